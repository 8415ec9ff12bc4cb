/*
 * Tests source generation and printing from node trees. feedFile builds a document with
 * attributes, repeated elements, nesting and prefixed names, which exercises every naming rule of
 * the generator. Generated files are checked as text for the expected access expressions, then
 * compiled with the system compiler against the test class path, and the generated Invoker is run,
 * so its code must compile and read the same input without error.
 */
package com.evbetra.abaron.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.TestServers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.junit.Test;

public class AbaronResultNodeTest {

	/**
	 * Two entry elements with ids, a nested author, a single title, a repeated a:e with a prefixed
	 * attribute, and a repeated a:n with a nested child.
	 */
	private static File feedFile() throws Exception {
		File file = File.createTempFile("feed", ".xml");
		Files.write(file.toPath(), ("<feed a=\"1\"><entry id=\"x\"><t>one</t></entry><entry id=\"y\"><t>two</t></entry>"
			+ "<author><name>N</name></author><title>T</title><a:e a:id=\"1\">x</a:e><a:e a:id=\"2\">y</a:e>"
			+ "<a:n><t>1</t></a:n><a:n><t>2</t></a:n></feed>").getBytes("UTF-8"));
		return file;
	}

	/** Compiles the files in dir against the test class path and runs Invoker.main. */
	private static void compileAndRun(File dir) throws Exception {
		// Every file in dir goes to javac, so dir must hold only the generated sources; three
		// sources give seven arguments.
		File[] sources = dir.listFiles();
		String[] args = new String[sources.length + 4];
		args[0] = "-cp";
		// The running JVM's class path lets the generated code see the client classes.
		args[1] = System.getProperty("java.class.path");
		args[2] = "-d";
		// Class files go into the same folder, which is where the loader below looks for Invoker.
		args[3] = dir.getPath();
		for (int i = 0; i < sources.length; i++) {
			args[i + 4] = sources[i].getPath();
		}
		JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
		// javac.run returns 0 on success; null streams make it use the standard streams.
		assertEquals(0, javac.run(null, null, null, args));
		// The test's class loader is the parent, so the client classes resolve to the ones already
		// loaded.
		URLClassLoader loader = new URLClassLoader(new URL[] {dir.toURI().toURL()}, AbaronResultNodeTest.class.getClassLoader());
		// The cast to Object passes the empty array as the single main argument instead of
		// spreading it as varargs.
		loader.loadClass("Invoker").getMethod("main", String[].class).invoke(null, (Object) new String[0]);
		loader.close();
	}

	@Test
	public void generatedSourceCompilesAndRunsOnTheSameFile() throws Exception {
		AbaronResultNode result = new AbaronRESTClient().doRequest(feedFile());
		File dir = Files.createTempDirectory("gen").toFile();
		result.generateAndSaveSourceCode(dir.getPath());
		String invoker = new String(Files.readAllBytes(new File(dir, "Invoker.java").toPath()), "UTF-8");
		// Attribute paths go through attr, repeated elements are indexed by an indexOf variable
		// named after the element, and in a:e the colons become underscores in Java names while
		// the string literals keep "a:e" and "a:id".
		assertTrue(invoker, invoker.contains("feed.attr.a=node.getFirstChild(\"feed\").attr(\"a\");"));
		assertTrue(invoker, invoker.contains("feed.entry[indexOfentry].t=node.getFirstChild(\"feed\").__(\"entry\")[indexOfentry].getFirstChild(\"t\").str;"));
		assertTrue(invoker, invoker.contains("feed.author.name=node.getFirstChild(\"feed\").getFirstChild(\"author\").getFirstChild(\"name\").str;"));
		assertTrue(invoker, invoker.contains("feed.a_e_attr_a_id[indexOfa_e]=node.getFirstChild(\"feed\").__(\"a:e\")[indexOfa_e].attr(\"a:id\");"));
		// An entry element with an attribute gets its own Entry_Attribute class file.
		assertTrue(new File(dir, "Entry_Attribute.java").exists());
		compileAndRun(dir);
	}

	@Test
	public void generatedSourceReadsATopLevelTextElementFromAPathWithABackslash() throws Exception {
		File dir = Files.createTempDirectory("gen").toFile();
		// Where backslash is not a path separator this is one file whose name holds a backslash;
		// compileAndRun fails unless the generated source still compiles with it.
		File file = new File(dir, "top\\level.xml");
		Files.write(file.toPath(), "<message xml:lang=\"en\">hi</message>".getBytes("UTF-8"));
		AbaronResultNode result = new AbaronRESTClient().doRequest(file);
		File out = new File(dir, "out");
		out.mkdir();
		result.generateAndSaveSourceCode(out.getPath());
		String invoker = new String(Files.readAllBytes(new File(out, "Invoker.java").toPath()), "UTF-8");
		// A top-level element with only text and an attribute yields a plain String variable,
		// named with both colons replaced.
		assertTrue(invoker, invoker.contains("String message_attr_xml_lang=node.getFirstChild(\"message\").attr(\"xml:lang\");"));
		compileAndRun(out);
	}

	@Test
	public void generatedSourceWithAPrefixReadsTheEndpointAgain() throws Exception {
		AbaronRESTClient client = new AbaronRESTClient();
		client.setEndpointUrl(TestServers.standAlone() + "/sample");
		client.setParameter("name", "Ann");
		client.setParameter("count", 2);
		String source = client.doRequest().generateAndGetSourceCodeString();
		// Source generated from an endpoint answer repeats the request, with each parameter value
		// as a quoted string.
		assertTrue(source, source.contains("client.setParameter(\"count\", \"2\");"));
		assertFalse(source, source.contains("._("));
		File dir = Files.createTempDirectory("gen").toFile();
		// The prefix replaces the start of generated class names: the result and detail elements
		// give MyResult and MyDetail.
		client.doRequest().generateAndSaveSourceCode(dir.getPath(), "My");
		assertTrue(new File(dir, "MyResult.java").exists());
		assertTrue(new File(dir, "MyDetail.java").exists());
		compileAndRun(dir);
	}

	@Test
	public void printShowsTheAccessPaths() throws Exception {
		AbaronResultNode result = new AbaronRESTClient().doRequest(feedFile());
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// System.out is swapped to capture the print output and restored in finally, so later
		// tests print normally even if print throws.
		System.setOut(new PrintStream(printed, true, "UTF-8"));
		try {
			result.print(true);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString("UTF-8");
		// print(true) follows each element with an arrow and its access path; the second entry is
		// reached as index 1.
		assertTrue(text, text.contains("<t>two</t>  --->  result.getFirstChild(\"feed\").__(\"entry\")[1].getFirstChild(\"t\")"));
		assertTrue(text, text.contains("<title>T</title>  --->  result.getFirstChild(\"feed\").getFirstChild(\"title\")"));
	}
}
