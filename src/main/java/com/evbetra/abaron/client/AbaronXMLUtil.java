package com.evbetra.abaron.client;

import com.evbetra.abaron.service.util.AbaronObjectSerializer;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;

import org.w3c.dom.Document;

public class AbaronXMLUtil {

    /**
     * The root element is named after the object's simple class name.
     */
    public Document getDocumentFromObject(Object obj) {
        String className = obj.getClass().getSimpleName();
        AbaronObjectSerializer abaronObjectSerializer = new AbaronObjectSerializer(null);
        abaronObjectSerializer.setRootElementName(className);
        return abaronObjectSerializer.serialize(obj);
    }

    public String getXmlStringFromDocument(Document doc) {
        // The document is run through doRequest only to get its XML text, including the
        // declaration.
        AbaronRESTClient abaronRESTClient = new AbaronRESTClient();
        String xmlString = abaronRESTClient.doRequest(doc).getXmlString();
        return xmlString;
    }

    public void saveObjectAsXml(Object obj, File file) {
        String xmlString = getXmlStringFromDocument(getDocumentFromObject(obj));
        try {
            // Written as UTF-8. PrintWriter reports no write errors, and the other failures are
            // only printed.
            PrintWriter pw = new PrintWriter(new BufferedWriter(
                    new OutputStreamWriter(new FileOutputStream(file), "UTF-8")
            ));
            pw.write(xmlString);
            pw.flush();
            pw.close();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

}
