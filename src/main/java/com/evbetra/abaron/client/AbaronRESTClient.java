/*
 * Fetches XML from an HTTP or HTTPS endpoint, a given URL, a file or an already parsed DOM, and
 * turns its element tree into a tree of AbaronResultNode objects. Each doRequest overload records
 * a request mode and a descriptive string (URL or escaped file path), which result nodes can read
 * back through the protected getters because every result root holds this client. Endpoint
 * requests build a query string from the ordered parameter map, choose fetchHttp or fetchHttps by
 * URL prefix, read the body line by line and parse it with external entities turned off. Failures
 * are printed rather than thrown: an empty body or unparsable input gives a null document, so
 * doRequest returns null.
 */
package com.evbetra.abaron.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.Authenticator;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;

public class AbaronRESTClient {
	/**
	 * Text appended to an attribute-only element so the tree walk reaches a text node for it; the
	 * walk turns it back into "".
	 */
	private final String emptyElementMarker = "My_Parent_Node_Is_Having_Attribute_Nodes";

	private String proxyHost;

	private String proxyPort;

	private String encoding;

	private String protocol;

	private String endpointUrl;

	/**
	 * Passed to setCoalescing, so true merges CDATA sections into the surrounding text node.
	 */
	private boolean useCDATA = false;

	/**
	 * Keys map to String[] values; the LinkedHashMap keeps insertion order, so the query string
	 * follows setParameter order. A map given to setRequestParameter must hold String[] values
	 * too, or the cast in fetchWithParameters fails.
	 */
	private Map parameterMap;

	/**
	 * URL or file path of the last request; doRequest(Document) leaves it unchanged.
	 */
	private String requestPrimitiveInfo = "";

	public static int REQUEST_MODE_URL = 0;

	public static final int REQUEST_MODE_DIRECT_URL = 1;

	public static final int REQUEST_MODE_FILE = 2;

	public static final int REQUEST_MODE_DOCUMENT = 3;

	/**
	 * Set by each doRequest overload before it builds the result, so result nodes see the mode of
	 * the latest call.
	 */
	private int requestMode = REQUEST_MODE_URL;

	private boolean attributeOnlyElement = false;

	private String basicAuthUserName;

	private String basicAuthPassword;

	private boolean useBasicAuth = false;

	public void setBasicAuthUserNameAndPassword(String name, String password) {
		basicAuthUserName = name;
		basicAuthPassword = password;
	}

	public void setUseBasicAuth(boolean use) {
		this.useBasicAuth = use;
	}

	/**
	 * <p>
	 * Lets elements that carry only attributes appear in the result.
	 * </p>
	 * 
	 * <p>
	 * default value is false
	 * </p>
	 * 
	 * 
	 * @param enable
	 */
	public void setEnableAttributeOnlyElement(boolean enable) {
		attributeOnlyElement = enable;
	}

	protected int getRequestMode() {
		return requestMode;
	}

	protected String getRequestPrimitiveInfo() {
		return requestPrimitiveInfo;
	}

	protected Map getParameterMap() {
		return parameterMap;
	}

	/**
	 * proxyPort is parsed on every fetch even without a proxy host, so it must stay a numeric
	 * string.
	 */
	public AbaronRESTClient() {
		encoding = "UTF-8";
		protocol = "http";
		proxyPort = "8080";
		parameterMap = new LinkedHashMap();
	}

	/**
	 * With no endpoint URL set this returns an empty root node rather than null.
	 */
	public AbaronResultNode doRequest() {
		requestMode = REQUEST_MODE_URL;
		AbaronResultNode resultDocument = new AbaronResultNode();
		requestPrimitiveInfo = endpointUrl;
		resultDocument.setAbaronRESTClient(this);
		if(endpointUrl!=null){
			Document document = parseXmlString(fetchWithParameters());
			if (document != null) {
				buildResultTree(document.getDocumentElement(), null, resultDocument, null);
			} else {
				resultDocument = null;
			}
		}
		return resultDocument;
	}

	public AbaronResultNode doRequest(Document document) {
		requestMode = REQUEST_MODE_DOCUMENT;
		AbaronResultNode resultDocument = new AbaronResultNode();
		resultDocument.setAbaronRESTClient(this);
		if (document != null) {
			buildResultTree(document.getDocumentElement(), null, resultDocument, null);
		} else {
			resultDocument = null;
		}
		return resultDocument;
	}

	/**
	 * The file must not be null, since its absolute path is read before parsing.
	 */
	public AbaronResultNode doRequest(File file) {
		requestMode = REQUEST_MODE_FILE;
		requestPrimitiveInfo = file.getAbsolutePath();
		// Goes into a string literal of the generated source, so each backslash is doubled.
		requestPrimitiveInfo = requestPrimitiveInfo.replaceAll("\\\\", "\\\\\\\\");
		AbaronResultNode resultDocument = new AbaronResultNode();
		resultDocument.setAbaronRESTClient(this);
		Document document = parseFile(file);
		if (document != null) {
			buildResultTree(document.getDocumentElement(), null, resultDocument, null);
		} else {
			resultDocument = null;
		}
		return resultDocument;
	}

	/**
	 * Always takes the plain fetchHttp path whatever the scheme, so installPlatformSsl is not
	 * applied here.
	 */
	public AbaronResultNode doRequest(String url) {
		requestMode = REQUEST_MODE_DIRECT_URL;
		this.requestPrimitiveInfo = url;
		AbaronResultNode resultDocument = new AbaronResultNode();
		resultDocument.setAbaronRESTClient(this);
		Document document = parseXmlString(fetchHttp(url));
		if (document != null) {
			buildResultTree(document.getDocumentElement(), null, resultDocument, null);
		} else {
			resultDocument = null;
		}
		return resultDocument;
	}

	public void setRequestParameter(Map queryMap) {
		this.parameterMap = queryMap;
	}

	/**
	 * Replaces any earlier values for the key; a replaced key keeps its original position in the
	 * query string.
	 */
	public void setParameter(String key, String value) {
		parameterMap.put(key, new String[] { value });
	}

	/**
	 * Each value becomes its own pair: key "t" with {"a","b"} gives t=a&t=b.
	 */
	public void setParameter(String key, String[] values) {
		parameterMap.put(key, values);
	}

	public void setParameter(String key, int value) {
		parameterMap.put(key, new String[] { String.valueOf(value) });
	}

	public void setParameter(String key, long value) {
		parameterMap.put(key, new String[] { String.valueOf(value) });
	}

	public void setParameter(String key, float value) {
		parameterMap.put(key, new String[] { String.valueOf(value) });
	}

	public void setParameter(String key, double value) {
		parameterMap.put(key, new String[] { String.valueOf(value) });
	}

	private boolean hasElementChild(Node node) {
		boolean result = false;
		for (int i = 0; i < node.getChildNodes().getLength(); i++) {
			if (node.getChildNodes().item(i).getNodeType() == Node.ELEMENT_NODE) {
				result = true;
				break;
			}
		}
		return result;
	}

	/**
	 * Elements are registered with their parent only when they have element children; a text-only
	 * leaf is registered by its text node instead. For <a><b>x</b></a>: A is added to the root
	 * because a has child b; B is built but not added; the text "x" sets B.str and adds B to A
	 * under "b". Elements with neither element children nor non-blank text are dropped.
	 */
	private void buildResultTree(Node currentNode, Node parentNode, AbaronResultNode currentResultNode, AbaronResultNode parentResultNode) {
		if (currentNode.hasChildNodes() || currentNode.hasAttributes()) {
			AbaronResultNode myResultNode = new AbaronResultNode();
			myResultNode.name = currentNode.getNodeName();
			NamedNodeMap attrs = currentNode.getAttributes();
			int size = attrs.getLength();
			if (size > 0) {
				if (attributeOnlyElement && !currentNode.hasChildNodes()) {
					// This changes the DOM itself, including a Document passed to
					// doRequest(Document).
					currentNode.appendChild(currentNode.getOwnerDocument().createTextNode(emptyElementMarker));
				}
				for (int i = 0; i < size; i++) {
					Node nd = attrs.item(i);
					myResultNode.addAttribute(nd.getNodeName(), nd.getNodeValue());
				}
			}
			if (hasElementChild(currentNode)) {
				currentResultNode.addChildXmlElement(currentNode.getNodeName(), myResultNode);
			}
			NodeList children = currentNode.getChildNodes();
			for (int i = 0; i < children.getLength(); i++) {
				buildResultTree(children.item(i), currentNode, myResultNode, currentResultNode);
			}
		} else {
			if (currentNode.getNodeType() == Node.TEXT_NODE) {
				String str = currentNode.getNodeValue();
				// Stripping is only a blank test; the stored value below is the original,
				// unstripped text.
				str = str.replace(" ", "");
				str = str.replace("\n", "");
				str = str.replace("\r", "");
				str = str.replace("\t", "");
				if (str.length() > 0) {
					currentResultNode.str = currentNode.getNodeValue();
					// Any text exactly equal to the marker also becomes "" while the flag is on.
					if (attributeOnlyElement && (currentResultNode.str).equals(emptyElementMarker)) {
						currentResultNode.str = "";
					}
					parentResultNode.addChildXmlElement(parentNode.getNodeName(), currentResultNode);
				}
			}
		}

	}

	/**
	 * Any parse or configuration error is printed and yields null.
	 */
	private Document parseFile(File file) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(useCDATA);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(file);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * An empty string from a failed fetch does not parse, so it also yields null here.
	 */
	private Document parseXmlString(String xmlResourceString) {
		Document doc = null;
		try {
			DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
			dbf.setCoalescing(useCDATA);
			// do not resolve external entities
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			DocumentBuilder db = dbf.newDocumentBuilder();
			doc = db.parse(new InputSource(new StringReader(xmlResourceString)));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return doc;
	}

	/**
	 * Example with UTF-8 and {"q":["a b"],"n":["1"]}: the loop builds q=a+b&n=1&, the last
	 * character is cut, and the URL becomes endpoint?q=a+b&n=1. An empty map still appends "?". A
	 * URL starting with neither prefix (the test is case-sensitive) returns "", which later parses
	 * to null.
	 */
	private String fetchWithParameters() {
		String result = "";
		try {
			Set set = parameterMap.keySet();
			Iterator keys = set.iterator();
			StringBuffer query = new StringBuffer();
			String key;
			while (keys.hasNext()) {
				key = (String) keys.next();
				String[] pValues = (String[]) parameterMap.get(key);
				if (pValues != null && pValues.length > 0) {
					for (int i = 0; i < pValues.length; i++) {
						query.append(URLEncoder.encode(key, encoding));
						query.append("=");
						query.append(URLEncoder.encode(pValues[i], encoding));
						query.append("&");
					}
				}
			}
			String qs = query.toString();
			// drop the trailing "&"
			if (qs.length() > 0) {
				qs = qs.substring(0, qs.length() - 1);
			}
			String url = endpointUrl + "?" + qs;
			if (url.startsWith("http://")) {
				result = fetchHttp(url);
			} else if (url.startsWith("https://")) {
				result = fetchHttps(url);
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		return result;
	}

	// Set on this connection only; the process-wide defaults stay as they are.
	private void installPlatformSsl(HttpsURLConnection urlCon) {
		HostnameVerifier hnv = new PlatformHostnameVerifier(this);
		urlCon.setHostnameVerifier(hnv);
		KeyManager[] keyManagers = null;
		TrustManager[] trustManagers = new TrustManager[] { new PlatformTrustManager(this) };
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			// Null key managers means no client certificate is offered; if the context cannot be
			// built, the connection keeps its default socket factory.
			sc.init(keyManagers, trustManagers, new SecureRandom());
			urlCon.setSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}

	private String fetchHttps(String endPointUrl) {
		if (useBasicAuth) {
			// Authenticator.setDefault is process-wide, so these credentials also answer
			// challenges for other connections in the JVM.
			Authenticator.setDefault(new CredentialAuthenticator(this, basicAuthUserName, basicAuthPassword));
		}
		// Parsed outside the try, so a non-numeric port throws NumberFormatException to the
		// caller.
		int port = Integer.parseInt(proxyPort);
		StringBuffer sbf = new StringBuffer("");
		HttpsURLConnection urlCon = null;
		String line = null;
		BufferedReader reader = null;
		try {
			if (proxyHost == null) {
				urlCon = (HttpsURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionNoProxy();
			} else {
				urlCon = (HttpsURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionWithProxy(proxyHost, port);
			}
			// Must run before getInputStream, which opens the connection and would ignore later
			// SSL settings.
			installPlatformSsl(urlCon);
			urlCon.setRequestMethod("GET");
			reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), encoding));
			while ((line = reader.readLine()) != null) {
				// Line endings are normalized to '\n' and a newline is added after the last line.
				sbf.append(line).append('\n');
			}
			reader.close();
			urlCon.disconnect();
		} catch (MalformedURLException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return sbf.toString();
	}

	private String fetchHttp(String endPointUrl) {
		if (useBasicAuth) {
			Authenticator.setDefault(new CredentialAuthenticator(this, basicAuthUserName, basicAuthPassword));
		}
		int port = Integer.parseInt(proxyPort);
		StringBuffer sbf = new StringBuffer("");
		HttpURLConnection urlCon = null;
		String line = null;
		BufferedReader reader = null;
		try {
			if (proxyHost == null) {
				urlCon = (HttpURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionNoProxy();
			} else {
				urlCon = (HttpURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionWithProxy(proxyHost, port);
			}
			urlCon.setRequestMethod("GET");
			reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), encoding));
			while ((line = reader.readLine()) != null) {
				sbf.append(line).append('\n');
			}
			reader.close();
			urlCon.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sbf.toString();
	}

	public String getEncoding() {
		return encoding;
	}

	/**
	 * Used both to URL-encode parameters and to decode response bodies.
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String protocol) {
		this.protocol = protocol;
	}

	public String getProxyHost() {
		return proxyHost;
	}

	/**
	 * A null host means connections open without a proxy.
	 */
	public void setProxyHost(String proxyHost) {
		this.proxyHost = proxyHost;
	}

	public String getProxyPort() {
		return proxyPort;
	}

	public void setProxyPort(String proxyPort) {
		this.proxyPort = proxyPort;
	}

	public String getEndpointUrl() {
		return endpointUrl;
	}

	public void setEndpointUrl(String endpointUrl) {
		this.endpointUrl = endpointUrl;
	}

	public boolean isUseCDATA() {
		return useCDATA;
	}

	public void setUseCDATA(boolean useCDATA) {
		this.useCDATA = useCDATA;
	}

}
