/*
 * Tests the JSON and JSONP answers of the shared stand-alone server. Answers are parsed with a
 * default Jackson ObjectMapper, which rejects non-standard JSON, so each readTree also checks that
 * the output is valid.
 */
package com.evbetra.abaron.server;

import static com.evbetra.abaron.TestServers.get;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.TestServers;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import org.junit.BeforeClass;
import org.junit.Test;

public class AbaronJsonResponseTest {
	private static String base;
	private final ObjectMapper strict = new ObjectMapper();

	@BeforeClass
	public static void start() throws Exception {
		base = TestServers.standAlone();
	}

	@Test
	public void answersStrictJson() throws Exception {
		// serviceType=JSON selects JSON output, wrapped in an object with a "result" key.
		JsonNode result = strict.readTree(get(base + "/greet?name=Ann&count=2&serviceType=JSON")).get("result");
		assertEquals("Hello Ann", result.get("message").asText());
		assertEquals("Ann0", result.get("first").get("text").asText());
		// Null properties are written as JSON null rather than left out.
		assertTrue(result.get("tags").isNull());
		assertTrue(result.get("nothing").isNull());
		assertEquals(2, result.get("items").size());
		assertEquals(1, result.get("items").get(1).get("no").asInt());
		assertEquals("[0,10]", result.get("numbers").toString());
		assertEquals(0.5, result.get("ratio").asDouble(), 0);
		// A bean without properties becomes an empty object.
		assertEquals("{}", result.get("empty").toString());

		// count=0 gives an empty array, written as [] rather than left out; length 2 is the length
		// of "Bo".
		JsonNode empty = strict.readTree(get(base + "/sample?name=Bo&count=0&serviceType=JSON")).get("result");
		assertEquals("[]", empty.get("greetings").toString());
		assertEquals(2, empty.get("detail").get("length").asInt());
	}

	@Test
	public void answersErrorsAsJson() throws Exception {
		// count=x fails int conversion, so the error object names NumberFormatException.
		JsonNode error = strict.readTree(get(base + "/sample?name=Ann&count=x&serviceType=JSON")).get("error");
		assertEquals("java.lang.NumberFormatException", error.get("errorType").asText());
		assertTrue(error.get("errorMessage").asText().endsWith("For input string: \"x\""));

		// The renamed service hides local errors: errorType becomes "Internal Error" and
		// errorMessage is JSON null, where the XML answer gives an empty element.
		JsonNode hidden = strict.readTree(get(base + "/renamed?name=fail&count=1&serviceType=JSON")).get("error");
		assertEquals("Internal Error", hidden.get("errorType").asText());
		assertTrue(hidden.get("errorMessage").isNull());
	}

	@Test
	public void wrapsJsonpInThePlainCallbackName() throws Exception {
		String json = get(base + "/greet?name=Ann&count=1&serviceType=JSON");
		String jsonp = get(base + "/greet?name=Ann&count=1&serviceType=JSONP&jsonpCallback=app.show");
		// JSONP wraps exactly the JSON text in the callback name followed by a semicolon; a dotted
		// name is accepted.
		assertEquals("app.show(" + json + ");", jsonp);
		strict.readTree(json);
		// A callback with parentheses is not used; the default jsonp_callback takes its place.
		String fallback = get(base + "/greet?name=Ann&count=1&serviceType=JSONP&jsonpCallback=alert(1)");
		assertEquals("jsonp_callback(" + json + ");", fallback);
	}
}
