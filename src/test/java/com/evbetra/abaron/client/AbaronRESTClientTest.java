/*
 * Tests of the REST client against the shared stand-alone server, a recording proxy and temporary
 * XML files. Each test configures its own client, calls doRequest with parameters, a URL or a
 * file, and walks the returned node tree with getFirstChild, __, attr and str. The last test
 * writes a bean with AbaronXMLUtil and reads it back through the same client, so saving and
 * parsing are checked against each other.
 */
package com.evbetra.abaron.client;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.evbetra.abaron.TestServers;
import com.evbetra.abaron.example.SampleDetail;
import com.evbetra.abaron.example.SampleResult;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

import org.junit.Test;

public class AbaronRESTClientTest {

	@Test
	public void readsAServiceAnswerIntoANodeTree() throws Exception {
		AbaronRESTClient client = new AbaronRESTClient();
		client.setEndpointUrl(TestServers.standAlone() + "/sample");
		client.setParameter("name", "Ann");
		client.setParameter("count", 2);
		// doRequest returns a node above the document, so the service's root element "result" is
		// reached as its first child.
		AbaronResultNode result = client.doRequest().getFirstChild("result");
		assertEquals("Ajax Baron", result.attr("library"));
		assertEquals("Hello Ann", result.getFirstChild("message").stringValue());
		// __ returns every child of that name as an array; count 2 gives two greetings.
		assertEquals(2, result.__("greetings").length);
		assertEquals("Hello Ann 2", result.__("greetings")[1].str);
		// length 3 is the length of "Ann", and ratio 1.0 is count 2 divided by 2.0 in
		// SampleService.
		assertEquals(3, result.getFirstChild("detail").getFirstChild("length").intValue());
		assertEquals(1.0, result.getFirstChild("detail").getFirstChild("ratio").doubleValue(), 0);
		// Each name appears once even though greetings repeats, and the names are sorted because
		// their order is not relied on.
		String[] names = result.getChildElementNames();
		Arrays.sort(names);
		assertArrayEquals(new String[] {"detail", "greetings", "message"}, names);
		// A missing child gives a node with a null str and an empty array rather than null, so
		// chains of calls do not throw.
		assertNull(result.getFirstChild("missing").str);
		assertEquals(0, result.__("missing").length);

		// The URL overload sends the query exactly as written, without any setParameter calls.
		AbaronResultNode direct = new AbaronRESTClient().doRequest(TestServers.standAlone() + "/sample?name=Bo&count=1");
		assertEquals("Hello Bo 1", direct.getFirstChild("result").getFirstChild("greetings").str);

		client.setParameter("name", "two\nlines");
		// A newline in a parameter value survives the request and comes back unchanged in the
		// message.
		assertEquals("Hello two\nlines", client.doRequest().getFirstChild("result").getFirstChild("message").str);
	}

	@Test
	public void anHttpsRequestLeavesTheProcessDefaultsAlone() throws Exception {
		// Captured before the request so assertSame can detect whether the client replaced either
		// default.
		SSLSocketFactory factory = HttpsURLConnection.getDefaultSSLSocketFactory();
		HostnameVerifier verifier = HttpsURLConnection.getDefaultHostnameVerifier();
		AbaronRESTClient client = new AbaronRESTClient();
		// Nothing listens on a fresh free port, so the HTTPS connection fails and doRequest
		// returns null instead of throwing.
		client.setEndpointUrl("https://localhost:" + TestServers.freePort() + "/sample");
		client.setParameter("name", "Ann");
		assertNull(client.doRequest());
		assertSame(factory, HttpsURLConnection.getDefaultSSLSocketFactory());
		assertSame(verifier, HttpsURLConnection.getDefaultHostnameVerifier());
	}

	@Test
	public void goesThroughAProxyWithBasicAuth() throws Exception {
		List<String> seen = new ArrayList<String>();
		// requireAuth makes the proxy answer 401 to any request without an Authorization header.
		HttpServer proxy = TestServers.proxy(seen, true);
		try {
			AbaronRESTClient client = new AbaronRESTClient();
			client.setProxyHost("localhost");
			client.setProxyPort(String.valueOf(proxy.getAddress().getPort()));
			client.setUseBasicAuth(true);
			client.setBasicAuthUserNameAndPassword("user", "secret");
			client.setEndpointUrl(TestServers.standAlone() + "/sample");
			client.setParameter("name", "Cy");
			client.setParameter("count", 1);
			AbaronResultNode result = client.doRequest().getFirstChild("result");
			assertEquals("Hello Cy", result.getFirstChild("message").str);
			String uri = TestServers.standAlone() + "/sample?name=Cy&count=1";
			// The proxy records two requests for the same full URL: the first without
			// Authorization, answered 401, then a retry carrying a Basic header. The query lists
			// name before count, the order of the setParameter calls.
			assertEquals(Arrays.asList(uri + " null", uri + " Basic dXNlcjpzZWNyZXQ="), seen);
		} finally {
			proxy.stop(0);
		}
	}

	@Test
	public void readsAFileWithAttributesAndCdata() throws Exception {
		File file = File.createTempFile("feed", ".xml");
		// The fixture has two root attributes, an element with only an attribute, two entry
		// elements with ids, and CDATA text that contains markup.
		Files.write(file.toPath(), ("<feed a=\"1\" a2=\"2\"><link href=\"x\"/><entry id=\"e1\"><t><![CDATA[one <b>]]></t></entry>"
			+ "<entry id=\"e2\"><t>two</t></entry></feed>").getBytes("UTF-8"));
		AbaronRESTClient client = new AbaronRESTClient();
		// With these two settings the CDATA content comes back as plain text and the
		// attribute-only link element is kept, with an empty str.
		client.setUseCDATA(true);
		client.setEnableAttributeOnlyElement(true);
		AbaronResultNode feed = client.doRequest(file).getFirstChild("feed");
		assertEquals("1", feed.attr("a"));
		// attrValues gives every value of that attribute as an array, here a single one.
		assertArrayEquals(new String[] {"2"}, feed.attrValues("a2"));
		assertEquals("x", feed.getFirstChild("link").attr("href"));
		// An element without text has str "", unlike the null str of a missing child.
		assertEquals("", feed.getFirstChild("link").str);
		assertEquals("e2", feed.__("entry")[1].attr("id"));
		assertEquals("one <b>", feed.__("entry")[0].getFirstChild("t").str);
		assertEquals("two", feed.__("entry")[1].getFirstChild("t").str);
		// A file that does not exist makes doRequest return null instead of throwing.
		assertNull(client.doRequest(new File(file.getPath() + ".missing")));
	}

	@Test
	public void savesAnObjectAsXmlThatReadsBack() throws Exception {
		SampleResult result = new SampleResult();
		// The & and angle brackets check escaping on save and unescaping on read.
		result.setMessage("saved & <kept>");
		result.setGreetings(new String[] {"a", "b"});
		SampleDetail detail = new SampleDetail();
		detail.setLength(7);
		result.setDetail(detail);
		File file = File.createTempFile("saved", ".xml");
		new AbaronXMLUtil().saveObjectAsXml(result, file);

		AbaronResultNode read = new AbaronRESTClient().doRequest(file);
		// The saved root element takes the bean's simple class name.
		AbaronResultNode root = read.getFirstChild("SampleResult");
		assertEquals("saved & <kept>", root.getFirstChild("message").str);
		assertEquals("b", root.__("greetings")[1].str);
		assertEquals(7, root.getFirstChild("detail").getFirstChild("length").intValue());
		String xml = read.getXmlString();
		// getXmlString starts with the XML declaration followed by a newline and the root; a
		// second call gives the same text, so producing it leaves the tree as it was.
		assertTrue(xml, xml.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<SampleResult>\n"));
		assertTrue(xml, xml.contains("<message>saved &amp; &lt;kept&gt;</message>"));
		assertEquals(xml, read.getXmlString());

		try {
			// The parent folder does not exist, so saving must throw IOException; fail is reached
			// only if it does not.
			new AbaronXMLUtil().saveObjectAsXml(result, new File(file.getPath() + ".missing", "saved.xml"));
			fail("saved into a missing folder");
		} catch (IOException expected) {
		}
	}
}
