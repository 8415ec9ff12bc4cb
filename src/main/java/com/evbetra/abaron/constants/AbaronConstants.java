/*
 * Collects the fixed names and codes the library shares: request attribute keys, integer
 * response-type codes with the request parameter and values that select them, keys looked up in
 * settings and context maps, mode signs, gateway setting keys, and the name and version strings
 * reported by the library and its stand-alone server. Nothing here is computed; every value is a
 * literal, so changing one changes what other code looks up or emits.
 */
package com.evbetra.abaron.constants;

public class AbaronConstants {

	// keys for HttpServletRequest attributes
	public static final String CURRENT_SERVLET_REQUEST = "currentservletrequest";
	public static final String CURRENT_SERVLET_JSON_DOCUMENT = "currentservletjson";

	// Processing modes(as servlet)
	public static int RESPONSE_TYPE_RESULT_XML = 0;	
	/**
	 * The response codes run from 0 to 7 with one value per kind of output, so each value must
	 * stay distinct from the others.
	 */
	public static final int RESPONSE_TYPE_JAVASCRIPT = 1;
	public static final int RESPONSE_TYPE_HTML = 2;
	public static final int RESPONSE_TYPE_XSD = 3;
	public static final int RESPONSE_TYPE_INTERFACE_PAGE = 4;
	public static final int RESPONSE_TYPE_CHECK_JS = 5;
	public static final int RESPONSE_TYPE_RESULT_JSON = 6;
	public static final int RESPONSE_TYPE_RESULT_JSONP = 7;
	
	// switch parameters for render responses javascript/json/html etc..
	public static final String RESPONSE_TYPE_SWITCH_PARAMETER_NAME = "serviceType";
	/**
	 * Besides the serviceType switch, a request may name a JSONP callback; the three values below
	 * are the upper-case values defined for the serviceType switch.
	 */
	public static final String RESPONSE_TYPE_SWITCH_JSONP_CALLBACK = "jsonpCallback";
	public static final String RESPONSE_TYPE_SWITCH_RAPAMETER_VALUE_XML = "XML";
	public static final String RESPONSE_TYPE_SWITCH_RAPAMETER_VALUE_JSON = "JSON";
	public static final String RESPONSE_TYPE_SWITCH_RAPAMETER_VALUE_JSONP = "JSONP";
		
	// property keys
	public static final String PROP_KEY_JSONP_CALLBACK_FUNCTION = "abaron.service.responsetype.jsonp.callback";
	/**
	 * AbaronServiceServer sets each of the three enable keys to the string "true" when it is
	 * built, so the stand-alone server starts with XML, JSON and JSONP output on unless a deployed
	 * service's context supplies another value.
	 */
	public static final String PROP_KEY_ENABLE_RESPONSE_XML = "abaron.service.response.xml.enabled";
	public static final String PROP_KEY_ENABLE_RESPONSE_JSON = "abaron.service.response.json.enabled";
	public static final String PROP_KEY_ENABLE_RESPONSE_JSONP = "abaron.service.response.jsonp.enabled";
	public static final String PROP_KEY_I_AM = "abaron.service.response.xml.iam";
	
	
	public static final String JSONP_DEFAULT_CALLBACK_FUNCTION = "jsonp_callback";
	
	// property keys for servlet context 
	public static final String TARGET_JS_FILENAME = "targetjsfilename";
	public static final String PROCESSING_MODE = "processingmode";
	public static final String SERVICE_CONTEXT = "servicecontext";
	public static final String SERVLET_CONFIG = "servletconfig";

	// XML case converting variables
	public static int XML_ELEMENT_CASE_TO_NORMAL = 0;
	/**
	 * Lower is 1 and upper is 2, the reverse of the order the names appear in, so compare against
	 * the constants rather than raw numbers.
	 */
	public static final int XML_ELEMENT_CASE_TO_UPPER = 2;
	public static final int XML_ELEMENT_CASE_TO_LOWER = 1;

	// context information acquired at the method initialization 
	public static final String CONTEXT_KEY_INPUT_METHOD_LIST = "inputmethodlist";
	public static final String CONTEXT_KEY_INPUT_PROPERTY_DESCRIPTIONS = "inputpropertydescs";
	public static final String CONTEXT_KEY_OUTPUT_CLASS = "outputclass";
	public static final String CONTEXT_KEY_USER_EXCEPTION_CLASS = "userexceptionclass";
	public static final String CONTEXT_KEY_INPUT_PROPERTY_LIST = "inputpropertylist";
	
	// XML Element names in Result XML.
	public static final String RESULT_TOP_ERROR_ELEMENT_NAME = "error";

	/**
	 * Mode signs and the two request path keys are plain lower-case literals, and any code that
	 * compares against them depends on the exact spelling.
	 */
	public static final String MODE_SIGN_CHECK = "check";
	public static final String MODE_SIGN_INDEX = "index";
	public static final String MODE_SIGN_IINTERFACE = "interface";
	public static final String MODE_SIGN_JSLIB = "js";
	public static final String MODE_SIGN_XSD = "xsd";
	public static final String REQUEST_URI_PATH = "requesturipath";
	public static final String REQUEST_PATH = "requestpath";

	// version and name for the service library.
	public static final String LIB_COPYRIGHT = "copyright 2006-2010 J.Doe at vendor.example";
	public static final String LIB_PRODUCT_NAME = "Ajax Baron";
	public static final String LIB_VERSION = "0.9.8";
	public static final String LIB_URL = "http://vendor.example";

	// version and name for the stand alone valve.
	public static final String SERVER_COPYRIGHT = "copyright 2006-2010 J.Doe at vendor.example";
	public static final String SERVER_PRODUCT_NAME = "Ajax Baron Stand Alone Server";
	/**
	 * This is the value AbaronServiceResponseHandler writes in the Server header of every response
	 * it builds.
	 */
	public static final String ABBR_SERVER_PRODUCT_NAME = "AjaxBaron SAServer";
	public static final String SERVER_VERSION = "0.9.8";

	/**
	 * The product name is reported under the attribute name "library", not "product".
	 */
	public static final String ATTR_NAME_VERSION= "version";
	public static final String ATTR_NAME_PRODUCT_NAME= "library";
	public static final String ATTR_NAME_COPYRIGHT = "copyright";
	
	// property keys for generic service settings.
	public static final String PROP_KEY_ROOT_ELEMENT_NAME = "abaron.service.rootelement";
	public static final String PROP_KEY_ROOT_SERVICE_NAME = "abaron.service.name";
	public static final String PROP_KEY_ENABLE_INDEX_PAGE = "abaron.service.indexpage.enabled";
	public static final String PROP_KEY_CORE_LOG_LEVEL = "abaron.core.loglevel";
	
	/**
	 * AbaronServiceServer turns file listing and service listing on by default with "true"; the
	 * stats switch gets no default there.
	 */
	public static final String SASERVER_FILE_LISTING="abaron.saserver.filelisting.enabled";
	public static final String SASERVER_SERVICE_LISTING="abaron.saserver.servicelisting.enabled";
	public static final String SASERVER_SHOW_STATS = "abaron.saserver.showstats.enabled";
	
	public static final String PROP_KEY_DISABLE_LOCALERROR = "abaron.service.localerror.disabled";
	
	// setting file names
	public static final String GENERAL_SETTING_FILENAME = "abaron.properties";

	// gateway setting keys
	public static final String GW_PROXYHOST = "abaron.gateway.proxyhost";
	public static final String GW_PROXYPORT = "abaron.gateway.proxyport";
	public static final String GW_TARGETURL = "abaron.gateway.targeturl";
	public static final String GW_ENCODING = "abaron.gateway.encoding";
	public static final String GW_PROTOCOL = "abaron.gateway.protocol";
	public static final String GW_SERVICE_PARAMETER_NAMES = "abaron.gateway.parameters";
	public static final String GW_SERVICE_PARAMETER_DESCS = "abaron.gateway.descriptions";

	public static final String PROP_KEY_SERVICE_TYPE = "abaron.service.type";

	public static final String AUTHOR = "J.Doe ,Japan";


}
