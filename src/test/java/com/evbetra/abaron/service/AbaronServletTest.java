/*
 * Starts one servlet container for the class and sends it HTTP requests, checking the XML answers
 * to GET and POST, an error status and a gateway servlet that forwards to a service.
 */
package com.evbetra.abaron.service;

import static com.evbetra.abaron.TestServers.call;
import static com.evbetra.abaron.TestServers.get;
import static com.evbetra.abaron.TestServers.text;
import static com.evbetra.abaron.TestServers.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.TestServers;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class AbaronServletTest {
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		base = TestServers.tomcat();
	}

	@Test
	public void servletAnswersGetWithANonAsciiParameterAndPost() throws Exception {
		// The name is sent percent-encoded, and both message and greetings must hold the decoded
		// name.
		Document doc = xml(get(base + "/sample?name=%E5%A4%AA%E9%83%8E&count=1"));
		assertEquals("result", doc.getDocumentElement().getTagName());
		assertEquals("Hello \u592a\u90ce", text(doc, "message", 0));
		assertEquals("Hello \u592a\u90ce 1", text(doc, "greetings", 0));
		// call returns the status before the body, as "500 " below shows, so substring(4) drops
		// that prefix before parsing.
		assertEquals("Hello Bo", text(xml(call(base + "/sample", "name=Bo&count=1").substring(4)), "message", 0));
		assertTrue(call(base + "/broken?name=x&count=1", null).startsWith("500 "));
	}

	@Test
	public void gatewayServletForwardsToTheService() throws Exception {
		Document doc = xml(get(base + "/gateway?name=Ed&count=2"));
		assertEquals("Hello Ed", text(doc, "message", 0));
		assertEquals(2, doc.getElementsByTagName("greetings").getLength());
	}
}
