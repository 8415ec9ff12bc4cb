/*
 * Plain bean with a length and a ratio that SampleService fills and SampleResult holds as its
 * detail.
 */
package com.evbetra.abaron.example;

/**
 * The nested bean of SampleResult.
 */
public class SampleDetail {
	private int length;
	private double ratio;

	public int getLength() {
		return length;
	}

	public void setLength(int length) {
		this.length = length;
	}

	public double getRatio() {
		return ratio;
	}

	public void setRatio(double ratio) {
		this.ratio = ratio;
	}
}
