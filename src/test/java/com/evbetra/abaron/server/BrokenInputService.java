package com.evbetra.abaron.server;

import com.evbetra.abaron.service.AbaronServiceBaseServlet;
import com.evbetra.abaron.service.AbaronServiceBaseUnit;

/**
 * A service whose input bean cannot be created, so every call ends in AbaronGeneralException.
 */
public class BrokenInputService extends AbaronServiceBaseUnit {

	public static class Input {
		private String name;

		public Input(String name) {
			this.name = name;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}

	public String doExecute(Input input) {
		return input.getName();
	}

	/** The same service as a servlet. */
	public static class Servlet extends AbaronServiceBaseServlet {
		public String doExecute(Input input) {
			return input.getName();
		}
	}
}
