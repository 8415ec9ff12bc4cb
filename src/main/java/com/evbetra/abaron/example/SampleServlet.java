package com.evbetra.abaron.example;

import com.evbetra.abaron.service.AbaronServiceBaseServlet;

/**
 * The sample service as a servlet (declared in web.xml); it hands on to SampleService.
 */
public class SampleServlet extends AbaronServiceBaseServlet {
	private final SampleService service = new SampleService();

	public SampleResult doExecute(SampleInput input) throws SampleException {
		return service.doExecute(input);
	}
}
