/*
 * Shared fixtures for the integration tests. standAlone and tomcat each start one server on a free
 * port the first time they are called and cache its base URL in a static field, so every test
 * class reuses the same instance. Both are synchronized, so concurrent first calls start only one
 * server. In each server the gateway is pointed back at the sample service of that same server.
 * call, get, xml and text form the reading path: call gives the code and body, get requires 200
 * and strips the code, and xml and text parse the body and pick out element text.
 */
package com.evbetra.abaron;

import com.evbetra.abaron.example.SampleGateway;
import com.evbetra.abaron.example.SampleService;
import com.evbetra.abaron.server.AbaronServiceServer;
import com.evbetra.abaron.server.BrokenInputService;
import com.evbetra.abaron.server.GreetService;
import com.evbetra.abaron.server.RenamedRootService;
import com.evbetra.abaron.service.AbaronGatewayBaseServlet;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringReader;
import java.net.InetSocketAddress;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.file.Files;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.catalina.Context;
import org.apache.catalina.Wrapper;
import org.apache.catalina.startup.Tomcat;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Starts the stand-alone server once for all tests, with the sample service and gateway as
 * SampleServer joins them, and reads its answers.
 */
public class TestServers {
	/**
	 * Null until the first standAlone call has a listening server; after that it is returned
	 * unchanged.
	 */
	private static String baseUrl;
	/**
	 * Same cache for the embedded Tomcat, set once tomcat() has started it.
	 */
	private static String tomcatUrl;

	public static synchronized String standAlone() throws Exception {
		if (baseUrl == null) {
			int port = freePort();
			// The document root is a fresh temp folder holding a subfolder, a folder whose name
			// has angle brackets, and one stylesheet; the file-serving tests fetch, list and
			// escape these.
			File documentRoot = Files.createTempDirectory("docroot").toFile();
			new File(documentRoot, "sub").mkdir();
			new File(documentRoot, "<i>").mkdir();
			Files.write(new File(documentRoot, "hello.css").toPath(), "h1 {color:red}".getBytes("UTF-8"));
			final AbaronServiceServer server = new AbaronServiceServer(port);
			server.setDocumentRoot(documentRoot.getPath());
			server.addService(new SampleService(), "sample");
			server.addService(new RenamedRootService(), "renamed");
			server.addService(new BrokenInputService(), "broken");
			server.addService(new GreetService(), "greet");
			SampleGateway gateway = new SampleGateway();
			server.addGatewayService(gateway, "gateway");
			// Set after registering the gateway, through the context the gateway holds; it targets
			// /sample on this same port, so gateway requests loop back into this server.
			gateway.getAbaronContext().setParameter("abaron.gateway.targeturl", "http://localhost:" + port + "/sample");
			// startServer runs on its own daemon thread so the calling thread can go on, and the
			// JVM can exit at the end of the tests without stopping the server.
			Thread thread = new Thread(new Runnable() {
				public void run() {
					server.startServer();
				}
			});
			thread.setDaemon(true);
			thread.start();
			// baseUrl is assigned only after waitFor returns, so a returned URL names a port that
			// already accepted a connection; if it never does, waitFor throws and the cache stays
			// null.
			waitFor(port);
			baseUrl = "http://localhost:" + port;
		}
		return baseUrl;
	}

	/**
	 * Starts Tomcat 7 with src/main/webapp, whose web.xml declares the sample servlets, and a servlet
	 * of BrokenInputService, and points the gateway servlet at the sample servlet of the same Tomcat.
	 */
	public static synchronized String tomcat() throws Exception {
		if (tomcatUrl == null) {
			int port = freePort();
			Tomcat tomcat = new Tomcat();
			tomcat.setPort(port);
			tomcat.setBaseDir(Files.createTempDirectory("tomcat").toString());
			// Mounting at the root context "" puts servlet paths such as /sample directly under
			// tomcatUrl.
			Context context = tomcat.addWebapp("", new File("src/main/webapp").getAbsolutePath());
			Tomcat.addServlet(context, "broken", new BrokenInputService.Servlet());
			context.addServletMapping("/broken", "broken");
			tomcat.start();
			// The wrapper is created from the web.xml declaration while Tomcat starts, so this
			// lookup must follow tomcat.start(); allocate hands back the servlet instance whose
			// context is changed next.
			Wrapper wrapper = (Wrapper) context.findChild("SampleGatewayServlet");
			AbaronGatewayBaseServlet gateway = (AbaronGatewayBaseServlet) wrapper.allocate();
			tomcatUrl = "http://localhost:" + port;
			gateway.getAbaronContext().setParameter("abaron.gateway.targeturl", tomcatUrl + "/sample");
		}
		return tomcatUrl;
	}

	/**
	 * An HTTP proxy on loopback that forwards GET requests and records each request URI with its
	 * Authorization header; with requireAuth it first answers 401 to a request without one.
	 */
	public static HttpServer proxy(final List<String> seen, final boolean requireAuth) throws Exception {
		// Port 0 lets the system pick a free port, read later through getAddress(); the second 0
		// asks for the default backlog.
		HttpServer proxy = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		proxy.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				// A missing header is recorded as the text "null", which is what the tests compare
				// against.
				String auth = exchange.getRequestHeaders().getFirst("Authorization");
				seen.add(exchange.getRequestURI() + " " + auth);
				byte[] body = new byte[0];
				// Starts as 401 and becomes 200 only after a successful forward.
				int code = 401;
				if (requireAuth && auth == null) {
					exchange.getResponseHeaders().add("WWW-Authenticate", "Basic realm=\"test\"");
				} else {
					try {
						// A client sending through an HTTP proxy puts the absolute target URL in
						// the request line, so the request URI can be opened directly with get; an
						// Exception from the fetch is rethrown as IOException.
						body = get(exchange.getRequestURI().toString()).getBytes("UTF-8");
						code = 200;
					} catch (Exception e) {
						throw new IOException(e);
					}
				}
				// A length of -1 tells the JDK server there is no body, as for the 401 answer; 0
				// would mean a chunked body.
				exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
				exchange.getResponseBody().write(body);
				exchange.close();
			}
		});
		proxy.start();
		return proxy;
	}

	public static int freePort() throws Exception {
		// Binding to port 0 gets a free ephemeral port, and the socket is closed so the server can
		// bind it.
		ServerSocket socket = new ServerSocket(0);
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	public static void waitFor(int port) throws Exception {
		// Up to 100 tries 100 ms apart, about 10 seconds in all before giving up.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("localhost", port).close();
				return;
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		throw new IllegalStateException("server did not start on " + port);
	}

	/** The status line's code, a blank, then the body. */
	public static String call(String url, String postBody) throws Exception {
		HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
		// A null body sends a GET; setDoOutput makes HttpURLConnection send the form body as a
		// POST.
		if (postBody != null) {
			con.setDoOutput(true);
			con.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = con.getOutputStream();
			out.write(postBody.getBytes("UTF-8"));
			out.close();
		}
		int code = con.getResponseCode();
		// For codes of 400 and above getInputStream throws, so the body is read from the error
		// stream.
		InputStream in = code < 400 ? con.getInputStream() : con.getErrorStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		for (int n; (n = in.read(buf)) > 0;) {
			body.write(buf, 0, n);
		}
		in.close();
		// Example: a 404 whose body is "File not found" gives "404 File not found".
		return code + " " + body.toString("UTF-8");
	}

	public static String get(String url) throws Exception {
		String answer = call(url, null);
		// The AssertionError carries the whole answer, so a failing test shows both status and
		// body.
		if (!answer.startsWith("200 ")) {
			throw new AssertionError(url + " answered " + answer);
		}
		// Drops the three-digit code and the blank: "200 abc" gives "abc".
		return answer.substring(4);
	}

	public static Document xml(String text) throws Exception {
		// The default factory is not namespace aware, so prefixed tags such as a:e are looked up
		// by their full qualified name.
		return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(text)));
	}

	public static String text(Document document, String tag, int index) {
		// Throws NullPointerException when fewer than index + 1 elements carry the tag.
		return document.getElementsByTagName(tag).item(index).getTextContent();
	}
}
