/*
 * Drives a service's core engine directly with a parameter map and a byte stream, with no servlet
 * in between. The tests check how a configured service type and the request's serviceType pick the
 * output, that one engine shared by two threads keeps each answer's root element, and that a
 * disabled format gives an empty line.
 */
package com.evbetra.abaron.service.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.evbetra.abaron.example.SampleService;
import com.evbetra.abaron.service.AbaronContext;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;

public class AbaronCoreEngineTest {

	private static Map<String, String[]> request(String type) {
		Map<String, String[]> request = new HashMap<String, String[]>();
		request.put("name", new String[] {"Ann"});
		request.put("count", new String[] {"1"});
		request.put("serviceType", new String[] {type});
		return request;
	}

	/**
	 * preProcess runs on the same map before process, and the output is read as UTF-8.
	 */
	private static String answer(AbaronCoreEngine engine, Map<String, String[]> request) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		engine.preProcess(request);
		engine.process(request, out);
		return out.toString("UTF-8");
	}

	@Test
	public void aConfiguredServiceTypeWinsOverTheRequest() throws Exception {
		SampleService service = new SampleService();
		service.initializeBase();
		AbaronContext context = service.getAbaronContext();
		AbaronCoreEngine engine = context.getCoreEngine();

		// With JSON configured, a request asking for XML still gets JSON and processing mode 6.
		context.setParameter("abaron.service.type", "JSON");
		assertTrue(answer(engine, request("XML")).startsWith("{\"result\":{"));
		assertEquals(6, engine.getProcessingMode());

		// With CSV configured, a JSONP request gets JSONP and mode 7, and a CSV request gets XML
		// and mode 0, so here the request's type decides.
		context.setParameter("abaron.service.type", "CSV");
		assertTrue(answer(engine, request("JSONP")).startsWith("jsonp_callback({\"result\":{"));
		assertEquals(7, engine.getProcessingMode());

		assertTrue(answer(engine, request("CSV")).contains("<result"));
		assertEquals(0, engine.getProcessingMode());
	}

	@Test
	public void concurrentAnswersKeepTheirOwnRootElement() throws Exception {
		SampleService service = new SampleService();
		service.initializeBase();
		final AbaronCoreEngine engine = service.getAbaronContext().getCoreEngine();
		// An empty name makes the engine answer with an error root. The second thread sends 300
		// such requests while this thread sends 300 good ones through the same engine, and every
		// answer with the wrong root goes into a synchronized list that must end empty.
		final Map<String, String[]> error = request("JSON");
		error.put("name", new String[] {""});
		final List<String> wrong = Collections.synchronizedList(new ArrayList<String>());
		Thread thread = new Thread(new Runnable() {
			public void run() {
				for (int i = 0; i < 300; i++) {
					try {
						String answer = answer(engine, error);
						if (!answer.startsWith("{\"error\":")) {
							wrong.add(answer);
						}
					} catch (Exception e) {
						wrong.add(e.toString());
					}
				}
			}
		});
		thread.start();
		for (int i = 0; i < 300; i++) {
			String answer = answer(engine, request("JSON"));
			if (!answer.startsWith("{\"result\":")) {
				wrong.add(answer);
			}
		}
		thread.join();
		assertEquals(new ArrayList<String>(), wrong);
	}

	@Test
	public void aDisabledFormatAnswersAnEmptyLine() throws Exception {
		SampleService service = new SampleService();
		service.initializeBase();
		// With the XML response turned off, an XML request gets only a newline.
		service.getAbaronContext().setParameter("abaron.service.response.xml.enabled", "false");
		assertEquals("\n", answer(service.getAbaronContext().getCoreEngine(), request("XML")));
	}
}
