/*
 * Walks an object graph by reflection and builds two renderings in one pass: a DOM document whose
 * elements mirror bean properties and array items, and a JSON string gathered in a per-thread
 * buffer. serialize creates a fresh SerializerState and a fresh buffer, then calls writeValue.
 * writeValue recurses through beans, using the getters that getSerializableMethods picks and
 * caches per class, and through arrays item by item. It uses state.depth to tell when it is in the
 * outermost call. The JSON is built from fragments that each end with a comma, and the last comma
 * is trimmed before each closing bracket; getJsonDocument reads the result on the same thread
 * after serialize.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;

import java.lang.reflect.Array;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.DOMImplementation;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Converts objects passed as Java Beans into an XML document and records a
 * JSON rendering of them per thread.
 */
@SuppressWarnings({"unused", "ConstantConditions"})
public class AbaronObjectSerializer {

	/**
	 * The cache of the class methods.
	 */
	@SuppressWarnings("rawtypes")
	private HashMap methodCache = new HashMap();
    // Element name given to each array item in flat mode, and passed to AbaronDomArrayUtil before
    // the final conversion.
    private final String arrayElementName = "valueOfArray";
    // Passed through methodUtil.getCorrectFieldName to name both the root element and the outer
    // JSON key; it stays null until setRootElementName receives a non-null name.
    private String rootElementName = null;
    private final int flatArrayMode = 0;
    private final int nestedArrayMode = 1;
    // Selects how array items are placed in the DOM; it starts in flat mode and no code in this
    // class assigns it again.
    private int arrayMode = flatArrayMode;
    private final String quote = "\"";
	private final int indentStep = 1;
	private boolean jsonCaptureEnabled = true;

	private int debugLevel = 0;
	/**
	 * The utility class that processes the fields and methods of the beans
	 * object.
	 */
	private AbaronMethodUtil methodUtil = null;

	/**
	 * The context whose parameters are consulted during the conversion.
	 */
	private AbaronContext context = null;

	// Holds one Map per thread, created lazily by getJsonContext; the JSON buffer lives in it
	// under the key currentservletjson, so serialize calls on different threads write to separate
	// buffers.
	private ThreadLocal threadLocalMaps = new ThreadLocal();

	/**
	 * The constructor.
	 * 
	 * @param context
	 *            <p>
	 *            The context whose parameters are consulted during the conversion.
	 *            </p>
	 */
	public AbaronObjectSerializer(AbaronContext context) {
		this.context = context;
		methodUtil = new AbaronMethodUtil();
	}

	/**
	 * Convert the object into an XML document.
	 * 
	 * @param value
	 *            The object to be converted.
	 * @return The converted XML document.
	 */
	public Document serialize(Object value) {
		// Each call gets its own state, so the document and depth are not carried over between
		// calls.
		SerializerState state = new SerializerState(this);
		AbaronDomArrayUtil arrayUtil = new AbaronDomArrayUtil();
		Document xmlDocument = null;
		if (jsonCaptureEnabled) {
			// The new buffer replaces this thread's previous one, so getJsonDocument returns the
			// JSON of the latest call on this thread.
			StringBuffer buffer = new StringBuffer();
			getJsonContext().put("currentservletjson", buffer);
		}
		// For a null value nothing is written: state.document stays null, the buffer stays empty,
		// and that null document is what reaches doConvertArrayElement.
		if (value != null) {
			state.depth = 0;
			writeValue(value, null, state);
		}
		// Plain XML mode is switched on only when this context parameter equals the exact string
		// shown; a null context skips the check.
		if (context != null && "K.Sample ,Japan".equals(context
				.getParameter("abaron.service.response.xml.iam"))) {
			arrayUtil.setPlainXmlMode(true);
		}
		arrayUtil.setArrayElementName(arrayElementName);
		// The built DOM is post-processed by AbaronDomArrayUtil, and that method's result, not
		// state.document itself, is returned.
		xmlDocument = arrayUtil.doConvertArrayElement(state.document);
		return xmlDocument;
	}

	// Builds indentation for log messages only, three spaces per level, so depth 2 gives six
	// spaces; it has no effect on the XML or JSON.
	private String indent(int depth) {
		String indentStringValue = "";
		int indentSpace = depth * (indentStep * 3);
		for (int i = 0; i < indentSpace; i++) {
			indentStringValue = indentStringValue + " ";
		}
		return indentStringValue;
	}

	/**
	 * Convert the field value of the object to the value of the XML element.
	 * 
	 * @param value
	 *            The object to be converted.
	 * @param element
	 *            The XML element to write the field value as the value of the
	 *            element.
	 * @param state
	 *            The object that the conversion state of the object is
	 *            recorded.
	 */
	private void writeValue(Object value, Element element, SerializerState state) {
		StringBuffer jsonContext = null;
		if (jsonCaptureEnabled) {
			jsonContext = (StringBuffer) getJsonContext().get(
					"currentservletjson");
		}
		try {
			// Only the outermost call enters at depth 0, because every call raises depth before
			// recursing; so the opening brace here and the closing brackets at the end are written
			// once per document.
			if (state.depth == 0) {
				AbaronLog.write(this, "Creating JSON:" + indent(state.depth)
						+ "{ (top level bracket start)", AbaronLog.FINEST);
				appendJson("{", state.depth);

			}
			// A null element marks the root: a new document is created with its root element named
			// from rootElementName, and the same name opens the outer JSON object, giving
			// {"name":{ before any field.
			if (element == null) {
				String fieldName = methodUtil
						.getCorrectFieldName(rootElementName);
				DocumentBuilder docBuilder = DocumentBuilderFactory
						.newInstance().newDocumentBuilder();
				DOMImplementation domImpl = docBuilder.getDOMImplementation();
				state.document = domImpl
						.createDocument("", fieldName, null);
				if (jsonCaptureEnabled) {
					AbaronLog.write(this, "Creating JSON:"
							+ indent(state.depth) + quote + fieldName + quote
							+ ":{", AbaronLog.FINEST);
					appendJson(quote + fieldName + quote + ":{", state.depth);
				}
				element = state.document.getDocumentElement();
			}

			Class valueClass = value.getClass();
			// Depth is raised before children are written and lowered afterwards, so it tracks
			// nesting and returns to 0 only at the end of the outermost call.
			state.depth++;
			if (valueClass.isArray()) {
				Class elementClass = valueClass.getComponentType();
				AbaronLog.write(this,
						"Start scanning the element of the array field above. The type of the array element is '"
								+ elementClass.getName() + "'", AbaronLog.DEBUG);
				// Null items are skipped in both outputs, so an array holding a, null, b yields
				// two XML items and two JSON values.
				for (int i = 0; i < Array.getLength(value); i++) {
					Object fieldValue = Array.get(value, i);
					AbaronLog.write(this, "Scanning array elements level="
							+ state.depth + ", array element number='" + i
							+ "' value='" + fieldValue + "'", AbaronLog.DEBUG);
					// Items that checkClassType rejects are treated as nested beans or arrays:
					// each is wrapped in braces or brackets and written by recursion. Its trailing
					// comma is trimmed before the closer, which carries a comma of its own.
					if (fieldValue != null
							&& !methodUtil.checkClassType(fieldValue.getClass())) {
						Element arrayElement = null;
						AbaronLog.write(this, "Creating JSON:"
								+ indent(state.depth) + "{ (start of array)",
								AbaronLog.FINEST);
						if (fieldValue.getClass().isArray()) {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth) + "[ (i am array)",
									AbaronLog.FINEST);
							appendJson("[", state.depth);

						} else {
							AbaronLog
									.write(this, "Creating JSON:"
											+ indent(state.depth)
											+ "{ (i am not array)", AbaronLog.FINEST);
							appendJson("{", state.depth);
						}
						// In flat mode each item becomes a valueOfArray child of the array's
						// element; in nested mode it becomes a sibling with the array element's
						// name, and the original element is removed after the loop.
						if (arrayMode == flatArrayMode) {
							arrayElement = state.document
									.createElement(arrayElementName);
							element.appendChild(arrayElement);
						} else if (arrayMode == nestedArrayMode) {
							arrayElement = state.document.createElement(element
									.getNodeName());
							element.getParentNode().appendChild(arrayElement);
						}
						writeValue(fieldValue, arrayElement, state);
						truncateOutput(1);
						if (fieldValue.getClass().isArray()) {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth)
									+ "[ (end of array)", AbaronLog.FINEST);
							appendJson("],", state.depth);
						} else {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth) + "} (end of array)",
									AbaronLog.FINEST);
							appendJson("},", state.depth);
						}

					} else if (fieldValue != null
							&& methodUtil.checkClassType(fieldValue.getClass())) {
						Element arrayElement = null;
						if (arrayMode == flatArrayMode) {
							arrayElement = state.document
									.createElement(arrayElementName);
							arrayElement.appendChild(state.document
									.createTextNode(fieldValue.toString()));
							element.appendChild(arrayElement);
							if (fieldValue.getClass() != String.class) {
								AbaronLog.write(this, "Creating JSON:"
										+ fieldValue.toString() + ",", AbaronLog.FINEST);
								appendJson(fieldValue.toString() + ",",
										state.depth);
							} else {
								AbaronLog.write(this, "Creating JSON:" + quote
										+ fieldValue.toString() + quote + ","
										, AbaronLog.FINEST);
								appendJson(quote + escapeJson(fieldValue.toString()) + quote
										+ ",", state.depth);
							}

						} else if (arrayMode == nestedArrayMode) {
							arrayElement = state.document.createElement(element
									.getNodeName());
							arrayElement.appendChild(state.document
									.createTextNode(fieldValue.toString()));
							element.getParentNode().appendChild(arrayElement);
							if (fieldValue.getClass() != String.class) {
								AbaronLog.write(this, "Creating JSON:"
										+ fieldValue.toString() + ",", AbaronLog.FINEST);
								appendJson(fieldValue.toString() + ",",
										state.depth);
							} else {
								AbaronLog.write(this, "Creating JSON:" + quote
										+ fieldValue.toString() + quote + ","
										, AbaronLog.FINEST);
								appendJson(quote + escapeJson(fieldValue.toString()) + quote
										+ ",", state.depth);
							}
						}
					}
				}
				if (arrayMode == nestedArrayMode) {
					element.getParentNode().removeChild(element);
				}
			} else {
				// Beans contribute only the getters chosen by getSerializableMethods, in the order
				// that array holds them.
				Method[] serializableMethods = getSerializableMethods(
						value.getClass(), state);

				// Serialize every getter that has a setter of the same name
				// and type.
				for (int i = 0; i < serializableMethods.length; i++) {
					Method getterMethod = serializableMethods[i];
					// Getters are called with no arguments; an exception from one ends the walk
					// through the catch below, leaving the document and JSON partly written.
					Object getterReturnValue = getterMethod.invoke(value);
					String methodName = getterMethod.getName();
					String fieldName = methodUtil
							.getFieldNameFromMethod(methodName);
					Element childElement = state.document
							.createElement(fieldName);
					AbaronLog.write(this, "Creating JSON:"
							+ indent(state.depth) + quote
							+ fieldName + quote, AbaronLog.FINEST);
					// The key goes out first and the ":value" follows from the branches below. For
					// a null result the child element stays empty and the value is null.
					appendJson(quote
							+ fieldName + quote, state.depth);
					element.appendChild(childElement);
					AbaronLog.write(this, "Scanning elements level="
							+ state.depth + ", field name='" + fieldName
							+ "' value='" + getterReturnValue + "'", AbaronLog.DEBUG);
					// A nested bean or array gets a child element that the recursive call fills
					// in; the JSON opener written here pairs with the closer appended after that
					// call returns.
					if (getterReturnValue != null
							&& !methodUtil.checkClassType(getterReturnValue
									.getClass())) {
						if (getterReturnValue.getClass().isArray()) {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth)
									+ ":[ (child is array)", AbaronLog.FINEST);
							appendJson(":[",
									state.depth);
						} else {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth)
									+ ":{ (child is not array)", AbaronLog.FINEST);
							appendJson(":{",
									state.depth);
						}
						writeValue(getterReturnValue, childElement, state);
						if (getterReturnValue.getClass().isArray()) {
							AbaronLog.write(this, "Creating JSON:]," ,
									AbaronLog.FINEST);
							// An empty array leaves the buffer ending with [, so nothing is
							// trimmed and the result is :[],; otherwise the last item's comma is
							// removed first.
							if (jsonContext.toString().endsWith(",")) {
								truncateOutput(1);
							} else {
								AbaronLog.write(this, "Creating JSON: JSON Array size = 0 "
										, AbaronLog.FINEST);
							}
							appendJson("],", state.depth);
						} else {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth)
									+ "} (child element is not array)", AbaronLog.FINEST);
							// A nested bean with no serializable getters leaves the buffer ending
							// with {, so truncateOutput removes nothing and the result is :{},.
							truncateOutput(1);
							appendJson("},", state.depth);
						}
					} else if (getterReturnValue != null
							&& methodUtil.checkClassType(getterReturnValue
									.getClass())) {
						// Scalar values become one text node holding toString, and the JSON uses
						// the same quoted-or-unquoted rule as array items, so Boolean true gives
						// :true,.
						childElement.appendChild(state.document
								.createTextNode(getterReturnValue.toString()));
						if (getterReturnValue.getClass() != String.class) {
							AbaronLog.write(this, "Creating JSON:"
									+ indent(state.depth) + ":"
									+ getterReturnValue.toString() + ",", AbaronLog.FINEST);
							appendJson(":"
									+ getterReturnValue.toString() + ",",
									state.depth);
						} else {
							AbaronLog.write(this, "Creating JSON:" + indent(state.depth) + ":"
									+ quote + getterReturnValue.toString() + quote
									+ ",", AbaronLog.FINEST);
							appendJson(":" + quote + escapeJson(getterReturnValue.toString()) + quote
									+ ",", state.depth);
						}
					} else {
						appendJson(":null,", state.depth);
					}
				}
			}
			state.depth--;
			// Back at the outermost level the final comma is trimmed and both the root object and
			// the outer brace are closed, so root name r with one field f holding 1 yields
			// {"r":{"f":1}}.
			if (state.depth == 0) {
				AbaronLog.write(this, "Creating JSON:" + indent(state.depth)
						+ "}}(top level bracket close)", AbaronLog.FINEST);
				truncateOutput(1);
				appendJson("}}", state.depth);
			}
		} catch (Exception e) {
			// Failures are printed and swallowed, so serialize still goes on to convert whatever
			// state.document holds.
			e.printStackTrace();
		}
	}

	/**
	 * Get the getter methods to be serialized.
	 * 
	 * @param c
	 *            The object class to obtain the methods.
	 * @param state
	 *            The object that the conversion state of the object is
	 *            recorded.
	 * @return The getter methods to be serialized.
	 */
	private Method[] getSerializableMethods(Class c,
			SerializerState state) {

		// Get all the methods or get them from the cache.
		Method[] methodArray = (Method[]) methodCache.get(c);
		// Results are cached per class in methodCache, so the scan below runs once per class for
		// this serializer instance.
		if (methodArray != null) {
			return methodArray;
		}

		AbaronLog.write(this, "Scanning methods level=" + state.depth
				+ ", target class name='" + c + "'", AbaronLog.FINEST);
		// getMethods returns public methods, inherited ones included, in no particular order, and
		// that order fixes the element and key order for the class.
		Method methods[] = c.getMethods();
		HashMap setterMap = new HashMap();
		ArrayList serializableMethodList = new ArrayList();

		// Record the type of all setter methods.
		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			String methodName = method.getName();
			Class[] params = method.getParameterTypes();
			// Setters are keyed by the text after set; if a name is overloaded, as with setX(int)
			// and setX(String), the one seen last replaces the other.
			if (methodName.startsWith("set") && params.length == 1) {
				String fieldName = methodName.substring(3, methodName.length());
				setterMap.put(fieldName, params[0]);
			}
		}

		for (int i = 0; i < methods.length; i++) {
			Method method = methods[i];
			String methodName = method.getName();
			Class[] params = method.getParameterTypes();
			if (methodName.startsWith("get") && params.length == 0) {
				String fieldName = methodName.substring(3, methodName.length());
				Class fieldType = (Class) setterMap.get(fieldName);
				// A getter qualifies only if a same-named setter takes exactly its return type and
				// methodUtil does not restrict that type. getName():String with setName(Object) is
				// rejected, and getClass is left out unless a matching setClass exists.
				if (fieldType != null
						&& fieldType == method.getReturnType()
						&& !methodUtil.isrestrictedClassType(method
								.getReturnType())) {

					// Add the getter method if a setter method of the same
					// type is found.
					serializableMethodList.add(method);
				}
			}
		}
		methodArray = (Method[]) serializableMethodList
				.toArray(new Method[0]);
		methodCache.put(c, methodArray);
		AbaronLog.write(this, "Scanning methods level=" + state.depth
				+ ", the method list of the class '" + c + "' are chached.",
				AbaronLog.FINEST);

		return methodArray;
	}

	/**
	 * Sets the name of the root element of the generated document.
	 * 
	 * @param topelementname
	 *            The root element name
	 */
	public void setRootElementName(String topelementname) {
		// A null name is only logged, and any name set earlier stays in place.
		if (topelementname != null) {
			this.rootElementName = topelementname;
		} else {
			AbaronLog
					.write(this, "Top of the xml element name is null!!", AbaronLog.FINEST);
		}
	}

	// Takes the trailing comma off before a closing bracket; an empty object or array has none.
	private void truncateOutput(int size) {
		StringBuffer jsonContext = null;
		if (jsonCaptureEnabled) {
			jsonContext = (StringBuffer) getJsonContext().get(
					"currentservletjson");
		}
		if (jsonContext.toString().endsWith(",")) {
			jsonContext.setLength(jsonContext.length() - size);
		}
	}

	// Escapes a string value for a JSON string literal.
	private String escapeJson(String value) {
		StringBuffer escaped = new StringBuffer();
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			if (c == '"' || c == '\\') {
				escaped.append('\\').append(c);
			} else if (c < 0x20) {
				escaped.append(String.format("\\u%04x", (int) c));
			} else {
				escaped.append(c);
			}
		}
		return escaped.toString();
	}

	// Fragments are appended with no whitespace, so the JSON is a single line; the buffer must
	// already have been created by serialize on this thread.
	private void appendJson(String content, int depth) {
		StringBuffer jsonContext = (StringBuffer) getJsonContext().get(
				"currentservletjson");
		jsonContext.append(content);
	}

	// Returns the JSON from the latest serialize call on the calling thread, and relies on that
	// call having created the buffer.
	public String getJsonDocument() {
		StringBuffer jsonContext = (StringBuffer) getJsonContext().get(
				"currentservletjson");
		return jsonContext.toString();
	}

	// Creates this thread's map on first use, so each thread sees only its own buffer.
	private Map getJsonContext() {
		Map map = (Map) threadLocalMaps.get();
		if (map == null) {
			map = new HashMap();
			threadLocalMaps.set(map);
		}
		return map;
	}

}
