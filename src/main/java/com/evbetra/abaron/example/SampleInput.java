package com.evbetra.abaron.example;

/**
 * Input bean of the sample service: each property with a getter and a setter is a request
 * parameter, and an about method gives its description on the test page.
 */
public class SampleInput {
	private String name;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String aboutName() {
		return "your name";
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}
