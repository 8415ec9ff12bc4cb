/*
 * Converts a Java object to XML text. AbaronObjectSerializer builds a DOM Document whose root
 * element is named after the object's simple class name. AbaronRESTClient.doRequest then takes
 * that Document, and getXmlString renders its result. saveObjectAsXml chains both steps and writes
 * the text to a file.
 */
package com.evbetra.abaron.client;

import com.evbetra.abaron.service.util.AbaronObjectSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import org.w3c.dom.Document;

public class AbaronXMLUtil {

    public Document getDocumentFromObject(Object obj) {
        // An Order object gives the root element Order.
        String className = obj.getClass().getSimpleName();
        AbaronObjectSerializer abaronObjectSerializer = new AbaronObjectSerializer(null);
        abaronObjectSerializer.setRootElementName(className);
        return abaronObjectSerializer.serialize(obj);
    }

    public String getXmlStringFromDocument(Document doc) {
        AbaronRESTClient abaronRESTClient = new AbaronRESTClient();
        // A new client is made for each call; only its Document path is used, and no endpoint is
        // set.
        return abaronRESTClient.doRequest(doc).getXmlString();
    }

    public void saveObjectAsXml(Object obj, File file) throws IOException {
        String xmlString = getXmlStringFromDocument(getDocumentFromObject(obj));
        // Written as UTF-8. A file that cannot be opened or written is reported to the caller.
        PrintWriter pw = new PrintWriter(new BufferedWriter(
                new OutputStreamWriter(new FileOutputStream(file), "UTF-8")
        ));
        pw.write(xmlString);
        pw.flush();
        pw.close();
        // PrintWriter does not throw on write failures, so checkError after close is what reports
        // them, here as an IOException.
        if (pw.checkError()) {
            throw new IOException("Could not write " + file);
        }
    }

}
