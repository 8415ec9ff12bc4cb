package com.evbetra.abaron.example;

import com.evbetra.abaron.service.AbaronServiceBaseUnit;

/**
 * A service for the stand-alone server: one doExecute method from an input bean to a result bean.
 */
public class SampleService extends AbaronServiceBaseUnit {

	public SampleResult doExecute(SampleInput input) throws SampleException {
		String name = input.getName();
		if (name == null || name.equals("")) {
			throw new SampleException("name is empty.");
		}
		SampleResult result = new SampleResult();
		result.setMessage("Hello " + name);
		String[] greetings = new String[input.getCount()];
		for (int i = 0; i < greetings.length; i++) {
			greetings[i] = "Hello " + name + " " + (i + 1);
		}
		result.setGreetings(greetings);
		SampleDetail detail = new SampleDetail();
		detail.setLength(name.length());
		detail.setRatio(input.getCount() / 2.0);
		result.setDetail(detail);
		return result;
	}
}
