/*
 * Builds an XML Schema DOM that describes a result bean class and an error bean class by
 * reflection. getXmlSchema wraps both classes in a two-entry AbaronBeanDesc. populateBeanDesc then
 * walks each class's matching getter/setter pairs, recursing into nested types to build a tree of
 * AbaronPropertyDesc nodes. buildSchema flattens that tree into one complexType per distinct class
 * and then appends the two top-level elements. typesBeingDescribed is instance state that the
 * recursion pushes to and pops from as it descends and returns.
 */
package com.evbetra.abaron.service.util.bean;

import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.util.AbaronMethodUtil;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class AbaronBean2Schema {

	private AbaronMethodUtil methodUtil = new AbaronMethodUtil();
	private AbaronContext context = null;

	/**
	 * Written as literal text into type attributes such as xsd:int, so it has to match the prefix
	 * that AbaronSchemaBuilder declares on the schema element.
	 */
	private final String xsdPrefix = "xsd";
	private final String separator = ":";
	/**
	 * Left null, so toXsdType refers to bean types by their bare simple name, with no prefix.
	 */
	private final String namespacePrefix = null;
	// The bean classes on the way from the top bean to the one being described.
	private List typesBeingDescribed = new ArrayList();

	public AbaronBean2Schema(AbaronContext context) {
		this.context = context;
	}

	/**
	 * The schema gets two top-level elements: one named by the "abaron.service.rootelement"
	 * context parameter and typed by resultBean, and "error" typed by errorBean.
	 */
	public Document getXmlSchema(Class resultBean, Class errorBean) {
		// The top-level description holds exactly two properties, root first and error second;
		// buildSchema reads them back by index 0 and 1, so this order must be kept.
		AbaronBeanDesc beanDesc = new AbaronBeanDesc();
		AbaronPropertyDesc propertyDesc = new AbaronPropertyDesc();
		AbaronBeanDesc childBeanDesc = new AbaronBeanDesc();
		final String rootElementName = (String) context
				.getParameter("abaron.service.rootelement");

		propertyDesc.setName(rootElementName);
		propertyDesc.setType(resultBean);
		propertyDesc.setArray(false);
		propertyDesc.setChildPropertyBeanDesc(childBeanDesc);
		beanDesc.add(propertyDesc);
		AbaronPropertyDesc errPropertyDesc = new AbaronPropertyDesc();
		AbaronBeanDesc errChildBeanDesc = new AbaronBeanDesc();

		errPropertyDesc.setName("error");
		errPropertyDesc.setType(errorBean);
		errPropertyDesc.setArray(false);
		errPropertyDesc.setChildPropertyBeanDesc(errChildBeanDesc);
		beanDesc.add(errPropertyDesc);
		// Each call fills the empty child list already attached above, so the wrapper properties
		// see the nested properties through that shared reference.
		populateBeanDesc(resultBean, childBeanDesc);
		populateBeanDesc(errorBean, errChildBeanDesc);
		return buildSchema(beanDesc);
	}

	private Document buildSchema(AbaronBeanDesc beanDesc) {
		AbaronSchemaBuilder builder = new AbaronSchemaBuilder();
		Document document = null;
		// Must run before any other builder call, because it creates the Document that the other
		// create methods write into.
		Element schema = builder.createXsdDocument(null, null);
		document = builder.getDocument();
		// The list is depth-first with each parent before its children: for a root Order with a
		// Customer customer property, the order is root(Order), customer(Customer), then error and
		// its nested beans.
		List complexType = flattenComplexProperties(beanDesc);
		AbaronPropertyDesc ppDesc;
		// A type used by several properties is written once.
		Set writtenTypes = new HashSet();
		for (int j = 0; j < complexType.size(); j++) {
			ppDesc = (AbaronPropertyDesc) complexType.get(j);
			// Deduplication is by Class, so the first occurrence in depth-first order supplies the
			// sequence. Later properties of the same type are skipped, including the case where
			// the same class serves as both the result and the error bean.
			if (!writtenTypes.add(ppDesc.getType())) {
				continue;
			}
			Element complex = builder
					.createXsdComplexType(simpleTypeName(ppDesc.getType()));
			builder.addElement(schema, complex);
			Element sequence = builder.createXsdSequence();
			builder.addElement(complex, sequence);

			AbaronBeanDesc childBeanDesc = ppDesc.getChildPropertyBeanDesc();
			if (childBeanDesc != null) {
				Iterator it = childBeanDesc.iterator();
				while (it.hasNext()) {
					AbaronPropertyDesc childPPDesc = (AbaronPropertyDesc) it
							.next();
					// Arrays were recorded by their component type, so a String[] tags property
					// becomes name=tags type=xsd:string with minOccurs 0 and maxOccurs unbounded.
					Element element = builder.createXsdElement(
							childPPDesc.getName(),
							toXsdType(childPPDesc.getType()),
							childPPDesc.isArray());

					builder.addElement(sequence, element);

				}

			}

		}

		// The top-level elements come after all complexTypes and refer to them by the same simple
		// name used to name each complexType.
		AbaronPropertyDesc rootDesc = (AbaronPropertyDesc) beanDesc.get(0);
		Element rootElement = builder.createXsdElement(rootDesc.getName(),
				toXsdType(rootDesc.getType()), false);
		builder.addElement(schema, rootElement);
		AbaronPropertyDesc errDesc = (AbaronPropertyDesc) beanDesc.get(1);
		Element errElement = builder.createXsdElement(errDesc.getName(),
				toXsdType(errDesc.getType()), false);
		builder.addElement(schema, errElement);
		return document;
	}

	/*
	 * Utility Methods
	 */

	private List flattenComplexProperties(AbaronBeanDesc beanDesc) {
		List list = new ArrayList();

		collectComplexProperties(beanDesc, list);
		return list;
	}

	/**
	 * Only properties that carry a child description are collected, meaning those populateBeanDesc
	 * described as nested beans. A property stopped by the recursion guard has no child
	 * description and is skipped, because its class was already collected further up the path.
	 */
	private void collectComplexProperties(AbaronBeanDesc beanDesc, List list) {
		AbaronPropertyDesc propertyDesc;
		AbaronBeanDesc childBeanDesc;
		for (int i = 0; i < beanDesc.size(); i++) {
			propertyDesc = (AbaronPropertyDesc) beanDesc.get(i);
			childBeanDesc = propertyDesc.getChildPropertyBeanDesc();
			if (childBeanDesc != null) {
				list.add(propertyDesc);
				collectComplexProperties(childBeanDesc, list);
			}

		}

	}

	/**
	 * Only int, double, float and String map to built-in XSD types, and int, double and float
	 * accept both primitive and boxed forms. Every other class is referenced by its simple name,
	 * which is the same name buildSchema gives the complexTypes.
	 */
	private String toXsdType(Class t) {
		if (t == int.class || t == Integer.class) {
			return xsdPrefix + separator + "int";

		} else if (t == double.class || t == Double.class) {
			return xsdPrefix + separator + "double";
		} else if (t == float.class || t == Float.class) {
			return xsdPrefix + separator + "float";
		} else if (t == String.class) {
			return xsdPrefix + separator + "string";
		} else if (t instanceof Object) {

			if (namespacePrefix == null) {
				return simpleTypeName(t);
			}
			return namespacePrefix + separator + simpleTypeName(t);
		} else {
			return null;
		}

	}

	/**
	 * Keeps the text after the last dot of Class.getName, so com.acme.Order gives Order and a
	 * nested class com.acme.Outer$Inner gives Outer$Inner.
	 */
	private String simpleTypeName(Class c) {
		String name = c.getName();
		String nameParts[] = name.split("\\.");
		return nameParts[nameParts.length - 1];

	}

	/**
	 * Makes two passes over the public methods, inherited ones included: the first maps each
	 * setter's derived field name to its parameter type, and the second keeps only getters whose
	 * return type is exactly that setter type. For example, getItems() returning Item[] together
	 * with setItems(Item[]) yields an array property of type Item, while a getter returning a
	 * subclass of the setter's type is ignored.
	 */
	private void populateBeanDesc(Class c, AbaronBeanDesc parentDesc) {
		Method[] methods = c.getMethods();
		String mName;
		Class[] paramClasses;
		Map propMap = new HashMap();
		// Pushed here and removed at the end, so the guard blocks only cycles along the current
		// path and not a class that appears in two sibling properties.
		typesBeingDescribed.add(c);

		for (int k = 0; k < methods.length; k++) {
			Method m = methods[k];
			mName = m.getName();
			paramClasses = m.getParameterTypes();

			if (mName.startsWith("set") && paramClasses.length == 1) {
				String name = methodUtil.getFieldNameFromMethod(mName);
				if (!methodUtil.isrestrictedClassType(paramClasses[0])) {
					// If several setters derive the same name, the last one seen overwrites the
					// others, so which type wins depends on the order getMethods returns.
					propMap.put(name, paramClasses[0]);
				}

			}

		}
		Class retType;
		Object setterType;
		for (int i = 0; i < methods.length; i++) {
			Method m = methods[i];
			mName = m.getName();
			paramClasses = m.getParameterTypes();
			String name = methodUtil.getFieldNameFromMethod(mName);

			if (mName.startsWith("get") && paramClasses.length == 0) {
				setterType = propMap.get(name);

				if ((setterType != null) && (setterType == m.getReturnType())) {
					retType = m.getReturnType();
					Class simpleType = null;

					AbaronPropertyDesc propertyDesc = new AbaronPropertyDesc();
					// Added before its name and type are set; the list holds a reference to this
					// object, so the later setter calls still show up in the list.
					parentDesc.add(propertyDesc);
					if (retType.isArray()) {
						simpleType = retType.getComponentType();
						propertyDesc.setArray(true);
					} else {
						simpleType = retType;
						propertyDesc.setArray(false);
					}
					propertyDesc.setName(name);
					propertyDesc.setType(simpleType);

					// Types rejected by checkClassType are described recursively as nested beans;
					// a type already being described further up is not described again.
					if (!methodUtil.checkClassType(simpleType) && !typesBeingDescribed.contains(simpleType)) {
						AbaronBeanDesc childBeanDesc = new AbaronBeanDesc();
						propertyDesc.setChildPropertyBeanDesc(childBeanDesc);
						populateBeanDesc(simpleType, childBeanDesc);

					}

				}

			}

		}
		typesBeingDescribed.remove(c);

	}

}
