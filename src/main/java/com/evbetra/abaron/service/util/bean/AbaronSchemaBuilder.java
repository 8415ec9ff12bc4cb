/*
 * Builds an XML Schema DOM with the JAXP DOM API. createXsdDocument creates the Document and its
 * xsd-prefixed schema root, the create methods make prefixed elements in the XSD namespace, and
 * addElement attaches them to a parent. Every create method writes into the doc field, so
 * createXsdDocument must be called first on each instance.
 */
package com.evbetra.abaron.service.util.bean;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AbaronSchemaBuilder {

	private final String namespacePrefix = "xsd";
	private final String xsdNamespace = "http://www.w3.org/2001/XMLSchema";

	public Document doc;

	public AbaronSchemaBuilder() {

	}

	public void addElement(Element parent, Element child) {

		parent.appendChild(child);

	}

	public Element createXsdDocument(String targetNamespace, String logicalName) {
		Element schema = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory
					.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			DOMImplementation impl = builder.getDOMImplementation();
			// Each call replaces doc with a new document, so elements created earlier belong to
			// the old document rather than the new root.
			doc = impl.createDocument(xsdNamespace, "schema", null);
			schema = doc.getDocumentElement();
			// The explicit xmlns:xsd declaration keeps type values such as xsd:int resolvable,
			// because those values are plain attribute strings that the DOM does not track as
			// namespace references.
			schema.setAttribute("xmlns:" + namespacePrefix, xsdNamespace);

			// With a target namespace, logicalName becomes the prefix bound to it; buildSchema
			// passes null for both, so no target namespace is set.
			if (targetNamespace != null) {
				schema.setAttribute("targetNamespace", targetNamespace);
				schema.setAttribute("xmlns:" + logicalName, targetNamespace);
			}
			schema.setPrefix(namespacePrefix);

		} catch (DOMException ex) {
			// On any of these failures the error is printed and null is returned, and doc is left
			// either unset or holding a partly built document.
			ex.printStackTrace();
		} catch (ParserConfigurationException ex) {
			ex.printStackTrace();
		} catch (FactoryConfigurationError factoryError) {
			factoryError.printStackTrace();
		}

		return schema;
	}

	public Element createXsdComplexType(String name) {
		Element complex = doc.createElementNS(xsdNamespace, "complexType");
		complex.setAttribute("name", name);
		complex.setPrefix(namespacePrefix);
		return complex;
	}

	public Element createXsdSequence() {
		Element seq = doc.createElementNS(xsdNamespace, "sequence");
		seq.setPrefix(namespacePrefix);
		return seq;
	}

	/*
	 * <xsd:element name="name" minOccurs="0"/>
	 */

	public Element createXsdElement(String propName, String propType,
			boolean array) {
		// minOccurs and maxOccurs are set only for arrays; a non-array element keeps the XSD
		// default of exactly one occurrence.
		Element element = doc.createElementNS(xsdNamespace, "element");
		element.setPrefix(namespacePrefix);
		element.setAttribute("name", propName);
		element.setAttribute("type", propType);
		if (array) {
			element.setAttribute("minOccurs", "0");
			element.setAttribute("maxOccurs", "unbounded");
		}
		return element;

	}

	public Document getDocument() {
		return doc;
	}

}
