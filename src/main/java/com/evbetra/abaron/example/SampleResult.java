package com.evbetra.abaron.example;

/**
 * Result bean of the sample service: a message, an array and a nested bean.
 */
public class SampleResult {
	private String message;
	private String[] greetings;
	private SampleDetail detail;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String[] getGreetings() {
		return greetings;
	}

	public void setGreetings(String[] greetings) {
		this.greetings = greetings;
	}

	public SampleDetail getDetail() {
		return detail;
	}

	public void setDetail(SampleDetail detail) {
		this.detail = detail;
	}
}
