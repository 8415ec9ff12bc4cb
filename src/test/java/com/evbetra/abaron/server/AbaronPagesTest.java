/*
 * Tests the HTML test page, the interface page and the two scripts that the stand-alone server
 * produces for a service and for the gateway, checking absolute URLs built from the server's own
 * address and rows built from the input properties.
 */
package com.evbetra.abaron.server;

import static com.evbetra.abaron.TestServers.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.TestServers;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbaronPagesTest {
	private static String base;
	private static String host;

	@BeforeClass
	public static void start() throws Exception {
		base = TestServers.standAlone();
		// host is "localhost:port", the form used in the interface page's heading.
		host = base.substring("http://".length());
	}

	@Test
	public void testPageHasARowForEachInputPropertyAndTheScripts() throws Exception {
		String page = get(base + "/sample");
		assertTrue(page, page.contains("<title>SampleService</title>"));
		// Each row holds the property name in bold, its type, a text input whose id is
		// abaron_input_ plus the name, and the text of its about method.
		assertTrue(page, page.contains("<td><b>name</b></td><td>String</td><td><input type=\"text\" size=\"30\" id=\"abaron_input_name\" name=\"name\"></td><td>your name</td>"));
		assertTrue(page, page.contains("id=\"abaron_input_count\""));
		assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"" + base + "/sample?js\"></script>"));
		assertTrue(page, page.contains("<script type=\"text/javascript\" src=\"" + base + "/sample?check\"></script>"));
		assertTrue(page, page.contains("<a href=\"" + base + "/sample?xsd\">"));
		assertTrue(page, page.contains("AbaronServiceStub.call(\"" + base + "/sample\", params, \"XML\""));
		// ?index and an unknown parameter give the same page as the bare path.
		assertEquals(page, get(base + "/sample?index"));
		assertEquals(page, get(base + "/sample?unknown=1"));
		// The renamed service answers its page request with an empty body.
		assertEquals("", get(base + "/renamed"));
	}

	@Test
	public void interfacePageHasTheQueryAndTheSchema() throws Exception {
		String page = get(base + "/sample?interface");
		// The sample query shows about texts for properties that have one and "value" for those
		// without.
		assertTrue(page, page.contains(base + "/sample?name=your name&count=value"));
		assertTrue(page, page.contains("&lt;xsd:complexType name=\"SampleResult\"&gt;"));
		assertTrue(page, page.contains("Sample query on " + host + "/sample"));
		assertTrue(page, page.contains("<a href=\"" + base + "/sample?check\">"));
	}

	@Test
	public void pagesHoldValuesWithDollarAndBackslashAsTheyAre() throws Exception {
		String page = get(base + "/greet?interface");
		// The $ of a nested class name and, below, text with $1 and a backslash appear in the
		// pages unchanged.
		assertTrue(page, page.contains("&lt;xsd:complexType name=\"GreetService$Greeting\"&gt;"));
		page = get(base + "/greet");
		assertTrue(page, page.contains("<td>how many, in $1 or \\ units</td>"));
	}

	@Test
	public void scriptsHoldThePropertyTypesAndTheLibrary() throws Exception {
		String check = get(base + "/sample?check");
		// The check script uses CRLF line ends and maps each input property to its type name.
		assertTrue(check, check.contains("var propertyDesc = new Object();\r\npropertyDesc[\"name\"]=\"String\";\r\npropertyDesc[\"count\"]=\"int\";"));
		assertTrue(check, check.contains("var abaronTarget = \"" + base + "/sample\";"));
		assertTrue(check, check.contains("AbaronServiceStub.typeParameter = \"serviceType\";"));
		String library = get(base + "/sample?js");
		assertTrue(library, library.contains("var AbaronServiceStub = {"));
		assertTrue(library, library.contains("callbackParameter: \"jsonpCallback\""));
	}

	@Test
	public void gatewayPagesListItsParameters() throws Exception {
		String page = get(base + "/gateway");
		// Every gateway parameter is typed String, and its description comes from the gateway's
		// settings.
		assertTrue(page, page.contains("<td><b>count</b></td><td>String</td><td><input type=\"text\" size=\"30\" id=\"abaron_input_count\" name=\"count\"></td><td>how many greetings</td>"));
		assertTrue(page, page.contains("src=\"" + base + "/gateway?check\""));
		String check = get(base + "/gateway?check");
		assertTrue(check, check.contains("propertyDesc[\"name\"]=\"String\";\r\npropertyDesc[\"count\"]=\"String\";"));
		assertTrue(get(base + "/gateway?js").contains("var AbaronServiceStub = {"));
	}
}
