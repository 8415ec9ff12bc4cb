/*
 * Checks two static AbaronConfig settings: the element case used when AbaronXMLUtil turns a bean
 * into a Document, and the log level that decides whether AbaronDomUtil.main prints its sample
 * document. Both settings are shared static state, so each test puts them back in a finally block
 * and later tests see the defaults.
 */
package com.evbetra.abaron.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.client.AbaronXMLUtil;
import com.evbetra.abaron.example.SampleResult;
import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.util.AbaronDomUtil;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;
import org.w3c.dom.Document;

public class AbaronConfigTest {

	@Test
	public void elementCaseAppliesToTheDocument() {
		SampleResult result = new SampleResult();
		result.setMessage("hi");
		try {
			// Case 2 makes tag names upper case and case 1 lower case, as the assertions below
			// show; the finally block resets it to 0.
			AbaronConfig.setXmlElementCase(2);
			Document upper = new AbaronXMLUtil().getDocumentFromObject(result);
			assertEquals("SAMPLERESULT", upper.getDocumentElement().getTagName());
			assertEquals("hi", upper.getElementsByTagName("MESSAGE").item(0).getTextContent());
			AbaronConfig.setXmlElementCase(1);
			assertEquals("sampleresult", new AbaronXMLUtil().getDocumentFromObject(result).getDocumentElement().getTagName());
		} finally {
			AbaronConfig.setXmlElementCase(0);
		}
	}

	private static String sampleDocumentLog(int level) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped for a UTF-8 buffer so that what main prints can be read; the old
		// stream and the INFO level are restored before the buffer is read.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			AbaronConfig.setLogLevel(level);
			AbaronDomUtil.main(new String[0]);
		} finally {
			AbaronConfig.setLogLevel(AbaronLog.INFO);
			System.setOut(out);
		}
		return printed.toString("UTF-8");
	}

	@Test
	public void theSampleDocumentIsLoggedAtDebugOnly() throws Exception {
		String debug = sampleDocumentLog(AbaronLog.DEBUG);
		assertTrue(debug, debug.contains("<element1>") && debug.contains("<element2>"));
		assertEquals("", sampleDocumentLog(AbaronLog.INFO));
	}
}
