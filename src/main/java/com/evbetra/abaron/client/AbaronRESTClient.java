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
import java.net.URL;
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
	private final String emptyElementMarker = "My_Parent_Node_Is_Having_Attribute_Nodes";

	private String proxyHost;

	private String proxyPort;

	private String encoding;

	private String protocol;

	private String endpointUrl;

	private boolean useCDATA = false;

	private Map parameterMap;

	private String requestPrimitiveInfo = "";

	public static int REQUEST_MODE_URL = 0;

	public static final int REQUEST_MODE_DIRECT_URL = 1;

	public static final int REQUEST_MODE_FILE = 2;

	public static final int REQUEST_MODE_DOCUMENT = 3;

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

	public AbaronRESTClient() {
		encoding = "UTF-8";
		protocol = "http";
		proxyPort = "8080";
		parameterMap = new LinkedHashMap();
	}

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

	public void setParameter(String key, String value) {
		parameterMap.put(key, new String[] { value });
	}

	public void setParameter(String key, String[] values) {
		parameterMap.put(key, values);
	}

	public void setParameter(String key, int value) {
		String valueString = String.valueOf(value);
		parameterMap.put(key, new String[] { valueString });
	}

	public void setParameter(String key, long value) {
		String valueString = String.valueOf(value);
		parameterMap.put(key, new String[] { valueString });
	}

	public void setParameter(String key, float value) {
		String valueString = String.valueOf(value);
		parameterMap.put(key, new String[] { valueString });
	}

	public void setParameter(String key, double value) {
		String valueString = String.valueOf(value);
		parameterMap.put(key, new String[] { valueString });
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

	private void buildResultTree(Node currentNode, Node parentNode, AbaronResultNode currentResultNode, AbaronResultNode parentResultNode) {
		if (currentNode.hasChildNodes() || currentNode.hasAttributes()) {
			AbaronResultNode myResultNode = new AbaronResultNode();
			myResultNode.name = currentNode.getNodeName();
			NamedNodeMap attrs = currentNode.getAttributes();
			int size = attrs.getLength();
			if (size > 0) {
				if (attributeOnlyElement && !currentNode.hasChildNodes()) {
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
				int c = 13;
				int nl = 10;
				int tab = 9;
				String sc = String.valueOf((char) c);
				String snl = String.valueOf((char) nl);
				String stab = String.valueOf((char) tab);
				str = str.replace(" ", "");
				str = str.replace(snl, "");
				str = str.replace(sc, "");
				str = str.replace(stab, "");
				if (str.length() > 0) {
					currentResultNode.str = currentNode.getNodeValue();
					if (attributeOnlyElement && (currentResultNode.str).equals(emptyElementMarker)) {
						currentResultNode.str = "";
					}
					parentResultNode.addChildXmlElement(parentNode.getNodeName(), currentResultNode);
				}
			}
		}

	}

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

	private String fetchWithParameters() {
		String result = "";
		try {
			Set set = parameterMap.keySet();
			Iterator bmenu = set.iterator();
			StringBuffer query = new StringBuffer();
			String key;
			while (bmenu.hasNext()) {
				key = (String) bmenu.next();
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
	private void installTrustAllSsl(HttpsURLConnection urlCon) {
		HostnameVerifier hnv = new TrustAllHostnameVerifier(this);
		urlCon.setHostnameVerifier(hnv);
		KeyManager[] keyManagers = null;
		javax.net.ssl.TrustManager[] trustAllCerts = new javax.net.ssl.TrustManager[] { new TrustAllCertsManager(this) };
		try {
			SSLContext sc = SSLContext.getInstance("SSL");
			sc.init(keyManagers, trustAllCerts, new java.security.SecureRandom());
			urlCon.setSSLSocketFactory(sc.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}

	private String fetchHttps(String endPointUrl) {
		String phost = proxyHost;
		String pport = proxyPort;
		String enc = encoding;
		String ssl = protocol;
		if (useBasicAuth) {
			Authenticator.setDefault(new CredentialAuthenticator(this, basicAuthUserName, basicAuthPassword));
		}
		int proxyPort = Integer.parseInt(pport);
		StringBuffer sbf = new StringBuffer("");
		URL url = null;
		HttpsURLConnection urlCon = null;
		String xmlstring = null;
		BufferedReader reader = null;
		try {
			if (phost == null) {
				urlCon = (HttpsURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionNoProxy();
			} else {
				urlCon = (HttpsURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionWithProxy(phost, proxyPort);
			}
			installTrustAllSsl(urlCon);
			urlCon.setRequestMethod("GET");
			reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), enc));
			xmlstring = null;
			while ((xmlstring = reader.readLine()) != null) {
				sbf.append(xmlstring).append('\n');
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
		String phost = proxyHost;
		String pport = proxyPort;
		String enc = encoding;
		String ssl = protocol;
		if (useBasicAuth) {
			Authenticator.setDefault(new CredentialAuthenticator(this, basicAuthUserName, basicAuthPassword));
		}
		int proxyPort = Integer.parseInt(pport);
		StringBuffer sbf = new StringBuffer("");
		URL url = null;
		HttpURLConnection urlCon = null;
		String xmlstring = null;
		BufferedReader reader = null;
		try {
			if (phost == null) {
				urlCon = (HttpURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionNoProxy();
			} else {
				urlCon = (HttpURLConnection) (new AbaronURLWrapper(endPointUrl)).openConnectionWithProxy(phost, proxyPort);
			}
			urlCon.setRequestMethod("GET");
			reader = new BufferedReader(new InputStreamReader(urlCon.getInputStream(), enc));
			xmlstring = null;
			while ((xmlstring = reader.readLine()) != null) {
				sbf.append(xmlstring).append('\n');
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

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	public String getProtocol() {
		return protocol;
	}

	public void setProtocol(String ssl) {
		this.protocol = ssl;
	}

	public String getProxyHost() {
		return proxyHost;
	}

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
