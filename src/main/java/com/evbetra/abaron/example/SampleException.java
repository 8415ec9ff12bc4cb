package com.evbetra.abaron.example;

import com.evbetra.abaron.service.AbaronUserException;

/**
 * The user exception of the sample service; it is answered as an error document.
 */
public class SampleException extends AbaronUserException {

	public SampleException(String message) {
		super();
		setErrorType(getClass().getName());
		setErrorMessage(message);
	}
}
