/*
 * Holds one bean property: its name, its element type (the component type for arrays), an array
 * flag, and a child AbaronBeanDesc that is present only for nested beans and becomes a
 * complexType.
 */
package com.evbetra.abaron.service.util.bean;

public class AbaronPropertyDesc {
	private String name;
	private Class type;
	private boolean array;
	private AbaronBeanDesc childBeanDesc;

	public boolean isArray() {
		return array;
	}

	public void setArray(boolean array) {
		this.array = array;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Class getType() {
		return type;
	}

	public void setType(Class type) {
		this.type = type;
	}

	public AbaronBeanDesc getChildPropertyBeanDesc() {
		return childBeanDesc;
	}

	public void setChildPropertyBeanDesc(AbaronBeanDesc childBeanDesc) {
		this.childBeanDesc = childBeanDesc;
	}

}
