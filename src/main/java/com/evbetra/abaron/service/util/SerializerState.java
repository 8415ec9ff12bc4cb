package com.evbetra.abaron.service.util;

import org.w3c.dom.Document;

/**
 * The object that the conversion state of the object to convert into the XML document
 * is recorded.
 *
 */
class SerializerState {

	/**
	 * The DOM document being built for the converted object.
	 */
	Document document;

	/**
	 * The depth of the field of the object to convert
	 */
	int depth;
	
	/**
	 * The conversion class.
	 */
	final AbaronObjectSerializer serializer;

	/**
	 * The constructor.
	 * @param serializer The conversion class.
	 */
	SerializerState(AbaronObjectSerializer serializer) {
		// One instance per serialize call, tied to the serializer that created it.
		this.serializer = serializer;
	}

}
