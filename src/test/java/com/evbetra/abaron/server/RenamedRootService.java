package com.evbetra.abaron.server;

import com.evbetra.abaron.example.SampleInput;
import com.evbetra.abaron.example.SampleResult;
import com.evbetra.abaron.service.AbaronServiceBaseUnit;

/**
 * A service whose RenamedRootService.properties renames the root element, hides local errors
 * and turns the test page off.
 */
public class RenamedRootService extends AbaronServiceBaseUnit {

	public SampleResult doExecute(SampleInput input) {
		if ("fail".equals(input.getName())) {
			throw new IllegalStateException("failed");
		}
		SampleResult result = new SampleResult();
		result.setMessage("Hi " + input.getName());
		return result;
	}
}
