/*
 * Parses one raw HTTP request from a socket stream. It reads header lines up to the blank line,
 * stores header fields by case-insensitive name, and splits the request line into method and path.
 * It then gathers query or form parameters into name-to-array values. parseHttpHeader must run
 * before the getters, which only return what the last parse stored, and it returns
 * METHOD_UNSUPPORTED for anything but GET or POST.
 */
package com.evbetra.abaron.server;

import com.evbetra.abaron.log.AbaronLog;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class AbaronServiceRequestHandler {
	
	final static int METHOD_UNSUPPORTED = -1;

	final static int GET_METHOD = 0;

	final static int GET_NO_PARAMETERS = 1;
	final static int POST_METHOD = 2;
	final static int POST_NO_PARAMETERS = 3;

	private Map parameterMap = new HashMap();
	private  String requestUriBody = null;
	/**
	 * Set only when a Host header is present; without one it keeps its earlier value, which is
	 * null on a new handler.
	 */
	private String requestPathUri= null;

	public int parseHttpHeader(InputStream is) throws IOException{

		int methodType = METHOD_UNSUPPORTED;
		InputStreamReader reader = new InputStreamReader(is);
	
		BufferedReader sReader = new BufferedReader(reader);

		// Header names are matched whatever their case.
		Map requestHeaderMap = new TreeMap(String.CASE_INSENSITIVE_ORDER);
		HashMap parameterHashMap = new HashMap();		
		HashMap valueListMap = new HashMap();

		String requestUriBody = null;
		String query = null;
		char ch = 'a';
		char previousCh = 'b';
		int lineSize=0;


		// read header lines until an empty line ends the header
		ArrayList headerLineList = new ArrayList();
		StringBuffer sb = new StringBuffer("");
		do{
			previousCh = ch;
			int read = reader.read();
			if(read==-1){
				throw new IOException("Connection closed before the end of the request header.");
			}
			ch = (char)read;
			sb.append(ch);
			if(previousCh=='\r'&&ch=='\n'){
				headerLineList.add(sb.toString().trim());
				sb = new StringBuffer("");
				lineSize++;
			}else if(previousCh=='\n'&&ch=='\r'){
				lineSize++;
			}else{
				lineSize=0;
			}			
		}while(lineSize!=3);

		// parse header fields.
		for(int i = 1;i<headerLineList.size()-1;i++){
			String headerLine = (String)headerLineList.get(i);
			String[] parts = headerLine.split(": ");
			if(parts.length<2){
				continue;
			}
			String key=parts[0];
			String value=parts[1];

			requestHeaderMap.put(key, value);
			AbaronLog.write(this,"Storing headers. header name='" + key + "' header value='" + value + "'" ,AbaronLog.DEBUG);
		}		

		// parse the first line. 
		String requestLine = (String)headerLineList.get(0);
		String[] requestLineParts = requestLine.split(" ");
		if(requestLineParts.length<3){
			throw new IOException("Malformed request line.");
		}

		String method = requestLineParts[0];
		String resource= requestLineParts[1];


		if(method.equals("POST")){
			
			// A POST without Content-Length has no body.
			String contentLengthValue = (String)requestHeaderMap.get("Content-Length");
			int contentLength = contentLengthValue == null ? 0 : Integer.parseInt(contentLengthValue.trim());

			sb = new StringBuffer("");
			// Reads up to Content-Length characters through the BufferedReader that wraps the same
			// reader used above, so the body continues where the header ended; a stream that ends
			// early gives a shorter body.
			for( int j=0; j<contentLength;j++){
				int read = sReader.read();
				if(read==-1){
					break;
				}
				sb.append((char)read);
			}

			query= sb.toString();
			
			// Only the part before the first colon is kept as the path; a POST path is not split
			// at "?".
			String[] resourceStrs = resource.split(":");
			requestUriBody = resourceStrs[0];
			String hostStr = (String)(requestHeaderMap.get("Host"));
			if(hostStr!=null)requestPathUri=hostStr+requestUriBody;
			methodType = POST_METHOD;
			
			AbaronLog.write(this,"HTTP method is [POST]. RequestMethod='" + requestLine + "' RequestUriBody='" + requestUriBody + "' QueryParameter='" + query + "'" ,AbaronLog.DEBUG);
		}else if(method.equals("GET")){

			// For "/svc?a=1" this gives "/svc" and "a=1"; a path with no "?", or with more than
			// one, takes the else branch and gets an empty query.
			String[] resourceStrs=resource.split("\\?");
			if(resourceStrs.length==2){
				String[] resourceStrs2= resourceStrs[0].split(":");
				requestUriBody = resourceStrs2[0];
				query = resourceStrs[1];
			}else{
				String[] resourceStrs2= resourceStrs[0].split(":");
				requestUriBody = resourceStrs2[0];
				query = "";
			}
			String hostStr = (String)(requestHeaderMap.get("Host"));
			if(hostStr!=null)requestPathUri=hostStr+requestUriBody;
			methodType = GET_METHOD;
			

			AbaronLog.write(this,"HTTP Method is [GET]. RequestMethod='" + requestLine + "' RequestUriBody='" + requestUriBody + "' QueryParameter='" + query + "'" ,AbaronLog.DEBUG);
		}else{
			// Answered as not implemented by the listener.
			query = "";
			requestUriBody = resource;
			AbaronLog.write(this,"Unsupported HTTP method. Only GET/POST method is supported." ,AbaronLog.WARN);
		}

		// process query parameters.
		String[] parameters = query.split("&");
		for(int i =0;i<parameters.length;i++){
			String parameter = parameters[i];
			String[] parameterAndValue=parameter.split("=", 2);
			String key = parameterAndValue[0];
			String value = null;
			// Only the first "=" splits; an empty value counts as none, as before.
			if(parameterAndValue.length==2&&parameterAndValue[1].length()>0){
				value = parameterAndValue[1];

				String nKey = URLDecoder.decode(key, "UTF-8");
				String nValue = URLDecoder.decode(value, "UTF-8");


				AbaronLog.write(this,"Analyzing the query parameters. ParameterName='" + nKey + "' value='" + nValue + "'" ,AbaronLog.DEBUG);			

				// Repeated names append, so "a=1&a=2" leaves the list ["1","2"].
				ArrayList list = (ArrayList)valueListMap.get(nKey);

				if(list==null&&nValue!=null){
					ArrayList valueList = new ArrayList();
					valueList.add(nValue);
					valueListMap.put(nKey, valueList);
				}else{
					list.add(nValue);
				}
				
			}else if(key!=null){
				// A name without a value is stored as it came, without URL-decoding, with an empty
				// list.
				String pName=parameterAndValue[0];
				if(!pName.equals(""))valueListMap.put(pName, new ArrayList());
				AbaronLog.write(this,"Analyzing the query parameters. ParameterName='" + pName + "' has no value, and the parameter will be ignored." ,AbaronLog.DEBUG);			

			}else{
				if(methodType==GET_METHOD){
					methodType = GET_NO_PARAMETERS;
				}else if(methodType==POST_METHOD){
					methodType = POST_NO_PARAMETERS;
				}
				AbaronLog.write(this,"Analyzing query parameters. Received request has no parameters." ,AbaronLog.DEBUG);
			}
		}

		Iterator keys =valueListMap.keySet().iterator();
		while(keys.hasNext()){
			String key =(String)keys.next(); 

			ArrayList list = (ArrayList)valueListMap.get(key);
			// Because toArray gets a one-slot array, a name with an empty list yields {null},
			// while a name with values yields exactly those values.
			String[] parameterValues = (String[]) list.toArray(new String[1]);
			parameterHashMap.put(key, parameterValues);

		}
		this.parameterMap = parameterHashMap;
		// Only the path is URL-decoded here; requestPathUri was built from the undecoded text.
		// Malformed percent escapes make URLDecoder throw IllegalArgumentException.
		this.requestUriBody= URLDecoder.decode(requestUriBody,"UTF-8");

		return methodType;
	}

	public Map getParameterMap(){
		return parameterMap;
	}
	
	public String getRequestUriBody(){
		return requestUriBody;
	}
	
	public String getRequestPathUri(){
		return requestPathUri;
	}

}
