/*
 * Holds server-wide settings in a plain HashMap by key; setting an existing key replaces its
 * value, and unknown keys return null.
 */
package com.evbetra.abaron.server;

import java.util.HashMap;
import java.util.Map;

public class AbaronServiceServerContext {

	
	private Map parameters = null;
	
	public AbaronServiceServerContext(){
		parameters = new HashMap();
	}
	
	
	public void setParameter(Object key, Object object) {
		parameters.put(key,object);
	}
	
	public Object getParameter(Object key){
		return parameters.get(key);
	}
}
