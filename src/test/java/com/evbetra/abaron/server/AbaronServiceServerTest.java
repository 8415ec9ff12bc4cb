/*
 * Integration tests of the stand-alone server through HTTP: XML answers, schemas, error documents,
 * file serving and directory listings, raw socket requests and the gateway. All of them share the
 * server started by TestServers.standAlone, and two gateway tests build their own gateway units
 * with their own target and proxy settings.
 */
package com.evbetra.abaron.server;

import static com.evbetra.abaron.TestServers.call;
import static com.evbetra.abaron.TestServers.get;
import static com.evbetra.abaron.TestServers.text;
import static com.evbetra.abaron.TestServers.xml;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.TestServers;
import com.evbetra.abaron.example.SampleGateway;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.AbaronGatewayBaseUnit;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;

public class AbaronServiceServerTest {
	private static String base;

	@BeforeClass
	public static void start() throws Exception {
		base = TestServers.standAlone();
	}

	@Test
	public void answersTheResultBeanAsXml() throws Exception {
		// The root element is result and carries library and version attributes added by the
		// server.
		Document doc = xml(get(base + "/sample?name=Ann&count=2"));
		assertEquals("result", doc.getDocumentElement().getTagName());
		assertEquals("Ajax Baron", doc.getDocumentElement().getAttribute("library"));
		assertEquals("0.9.8", doc.getDocumentElement().getAttribute("version"));
		assertEquals("Hello Ann", text(doc, "message", 0));
		assertEquals(2, doc.getElementsByTagName("greetings").getLength());
		assertEquals("Hello Ann 2", text(doc, "greetings", 1));
		assertEquals("3", text(doc, "length", 0));
	}

	@Test
	public void runsTheServiceOnPostAndOnOneInputProperty() throws Exception {
		// A form POST runs the service too, and substring(4) drops the "200 " prefix; the second
		// request gives only one of the two input properties and still runs.
		assertEquals("Hello Bo", text(xml(call(base + "/sample", "name=Bo&count=1").substring(4)), "message", 0));
		assertEquals("Hello Cy", text(xml(get(base + "/sample?name=Cy")), "message", 0));
	}

	@Test
	public void answersTheXmlSchema() throws Exception {
		String schema = get(base + "/sample?xsd");
		assertEquals("xsd:schema", xml(schema).getDocumentElement().getTagName());
		assertTrue(schema.contains("<xsd:complexType name=\"SampleResult\">"));
		// The schema declares the error element with the service's exception type.
		assertTrue(schema.contains("<xsd:element name=\"error\" type=\"SampleException\"/>"));

		schema = get(base + "/greet?xsd");
		xml(schema);
		// Splitting on the type declaration yields 2 pieces only if it appears exactly once, even
		// though Item refers to itself through next; \\$ escapes the dollar for the regex.
		assertEquals(schema, 2, schema.split("<xsd:complexType name=\"GreetService\\$Item\">").length);
		assertTrue(schema, schema.contains("<xsd:element name=\"next\" type=\"GreetService$Item\"/>"));
	}

	@Test
	public void answersErrorsAsErrorDocuments() throws Exception {
		// An empty name makes SampleService throw SampleException, answered as an error document
		// with the class name and message.
		Document user = xml(get(base + "/sample?name=&count=1"));
		assertEquals("error", user.getDocumentElement().getTagName());
		assertEquals("com.evbetra.abaron.example.SampleException", text(user, "errorType", 0));
		assertEquals("name is empty.", text(user, "errorMessage", 0));

		Document number = xml(get(base + "/sample?name=Ann&count=two"));
		assertEquals("java.lang.NumberFormatException", text(number, "errorType", 0));

		// count=-1 reaches new String[-1] in SampleService, so the error type is
		// NegativeArraySizeException.
		Document other = xml(get(base + "/sample?name=Ann&count=-1"));
		assertEquals("java.lang.NegativeArraySizeException", text(other, "errorType", 0));
	}

	@Test
	public void servicePropertiesRenameTheRootAndHideLocalErrors() throws Exception {
		// The renamed service's root element is answer instead of result.
		Document doc = xml(get(base + "/renamed?name=Di&count=1"));
		assertEquals("answer", doc.getDocumentElement().getTagName());
		assertEquals("Hi Di", text(doc, "message", 0));

		Document error = xml(get(base + "/renamed?name=fail&count=1"));
		assertEquals("Internal Error", text(error, "errorType", 0));
		// With local errors hidden the message element is present but empty.
		assertEquals("", text(error, "errorMessage", 0));
	}

	@Test
	public void servesFilesListingsAndMissingFiles() throws Exception {
		assertEquals("h1 {color:red}", get(base + "/hello.css"));
		String listing = get(base + "/");
		assertTrue(listing.contains("Registered Services"));
		// The root listing shows registered services and gateways, then the files of the document
		// root, with folders linked by a trailing slash.
		assertTrue(listing.contains("<a href=\"/sample\">"));
		assertTrue(listing.contains("Registered Gateway Services"));
		assertTrue(listing.contains("<a href=\"hello.css\">hello.css</a>"));
		assertTrue(listing.contains("<a href=\"sub/\">sub</a>"));
		String missing = call(base + "/nothing.html", null);
		assertTrue(missing, missing.startsWith("404 ") && missing.contains("File not found"));
		// %3C and %3E decode to angle brackets, which the 404 page shows escaped.
		missing = call(base + "/no%3Cb%3E.html", null);
		assertTrue(missing, missing.contains("'/no&lt;b&gt;.html'"));
		assertTrue(get(base + "/%3Ci%3E/").contains("Directory '/&lt;i&gt;/'"));
	}

	@Test
	public void readsRequestsThatComeInPiecesAndAnswersOtherMethods() throws Exception {
		String body = "name=Bo&count=1";
		// Headers and body go in separate writes 100 ms apart, with a lowercase header name, so
		// the server must wait for the declared content length before running the service.
		String answer = raw("POST /sample HTTP/1.1\r\nHost: localhost\r\ncontent-length: " + body.length() + "\r\n\r\n", body);
		assertTrue(answer, answer.startsWith("HTTP/1.1 200 OK") && answer.contains("<message>Hello Bo</message>"));
		// A method other than GET or POST gets 501.
		answer = raw("DELETE /sample HTTP/1.1\r\nHost: localhost\r\n\r\n");
		assertTrue(answer, answer.startsWith("HTTP/1.1 501 "));
	}

	@Test
	public void listensOnEveryInterfaceWithoutAHost() throws Exception {
		String other = base.replace("localhost", "127.0.0.2");
		assertEquals("Hello Ann", text(xml(get(other + "/sample?name=Ann&count=1")), "message", 0));
	}

	/** Sends each piece on its own, a little apart, and reads the whole answer. */
	private static String raw(String... pieces) throws Exception {
		Socket socket = new Socket("localhost", new URL(base).getPort());
		try {
			for (String piece : pieces) {
				socket.getOutputStream().write(piece.getBytes("UTF-8"));
				socket.getOutputStream().flush();
				// The pause makes the server receive each piece separately.
				Thread.sleep(100);
			}
			ByteArrayOutputStream answer = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			// Reads until the server closes the connection, so the whole answer is collected.
			for (int n; (n = socket.getInputStream().read(buf)) > 0;) {
				answer.write(buf, 0, n);
			}
			return answer.toString("UTF-8");
		} finally {
			socket.close();
		}
	}

	@Test
	public void answersAGeneralExceptionWithA500Page() throws Exception {
		String page = call(base + "/broken?name=x&count=1", null);
		// A general exception from the broken service gives a 500 page instead of an error
		// document.
		assertTrue(page, page.startsWith("500 ") && page.contains("Error occured while processing doExecute method."));
	}

	@Test
	public void gatewayForwardsItsRegisteredParameters() throws Exception {
		// other=x is not a registered gateway parameter and is not forwarded; count=1 gives one
		// greeting.
		Document doc = xml(get(base + "/gateway?name=Ed&count=1&other=x"));
		assertEquals("Hello Ed", text(doc, "message", 0));
		assertEquals(1, doc.getElementsByTagName("greetings").getLength());
		// %0A decodes to a newline, which survives the forward and comes back in the message.
		assertEquals("Hello two\nlines", text(xml(get(base + "/gateway?name=two%0Alines&count=1")), "message", 0));
		// The gateway has no schema and says so instead.
		assertTrue(get(base + "/gateway?xsd").contains("Xml Schema is not supported"));
	}

	@Test
	public void gatewayTakesItsParametersFromAbaronProperties() throws Exception {
		// A bare base unit with no subclass; initializeBase runs before its context is used.
		AbaronGatewayBaseUnit gateway = new AbaronGatewayBaseUnit();
		gateway.initializeBase();
		gateway.getAbaronContext().setParameter("abaron.gateway.targeturl", base + "/sample");
		Map<String, String[]> request = new LinkedHashMap<String, String[]>();
		request.put("name", new String[] {"Ed"});
		request.put("other", new String[] {"x"});
		// preProcess runs on the request map before doExecute, in the same order as the next test.
		gateway.getAbaronContext().getGatewayEngine().preProcess(request);
		// doExecute returns the target's answer as XML text, parsed here directly.
		assertEquals("Hello Ed", text(xml(gateway.doExecute(request)), "message", 0));
	}

	@Test
	public void gatewayGoesThroughItsProxy() throws Exception {
		List<String> seen = new ArrayList<String>();
		HttpServer proxy = TestServers.proxy(seen, false);
		try {
			SampleGateway gateway = new SampleGateway();
			gateway.initializeBase();
			AbaronContext context = gateway.getAbaronContext();
			context.setParameter("abaron.gateway.targeturl", base + "/sample");
			context.setParameter("abaron.gateway.proxyhost", "localhost");
			context.setParameter("abaron.gateway.proxyport", String.valueOf(proxy.getAddress().getPort()));
			Map<String, String[]> request = new LinkedHashMap<String, String[]>();
			request.put("name", new String[] {"Ed"});
			request.put("count", new String[] {"1"});
			context.getGatewayEngine().preProcess(request);
			assertEquals("Hello Ed", text(xml(gateway.doExecute(request)), "message", 0));
			// The proxy saw one request without Authorization, carrying only name and count in map
			// order.
			assertEquals(Arrays.asList(base + "/sample?name=Ed&count=1 null"), seen);
		} finally {
			proxy.stop(0);
		}
	}
}
