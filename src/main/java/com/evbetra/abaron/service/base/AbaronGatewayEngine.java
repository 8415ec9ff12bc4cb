/*
 * Runs a gateway service that forwards registered request parameters to a configured target URL
 * with an HTTP GET and returns the reply body as text, or returns a test page, a JavaScript
 * library or a fixed message instead. preProcess chooses a processing mode from the request keys
 * and stores it in a map held per thread, and process must then run on the same thread, since
 * getProcessingMode reads that map. Settings such as the target URL, encoding, proxy and
 * registered parameter names come from the AbaronContext, whose defaults the constructor sets. The
 * page and script generators are built lazily on first use and then reused.
 */
package com.evbetra.abaron.service.base;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.html.AbaronGwJavaScriptPage;
import com.evbetra.abaron.service.html.AbaronGwTestHtmlPage;
import com.evbetra.abaron.service.html.AbaronJavaScriptPage;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AbaronGatewayEngine{
    private AbaronContext context=null;
    /**
     * Holds one map per thread, so the mode chosen by preProcess for a request is seen only by
     * process calls on that same thread.
     */
    private ThreadLocal threadMap=new ThreadLocal();
    private AbaronGwTestHtmlPage testHtmlPage=null;
    /**
     * Declared as AbaronJavaScriptPage but only ever filled with an AbaronGwJavaScriptPage;
     * getCoreJavaScript and getTestJavaScript share it, so whichever runs first creates it.
     */
    private AbaronJavaScriptPage javaScriptPage=null;
    
    
    public AbaronGatewayEngine(){
           context=new AbaronContext(this);
           // The encoding serves both URL-encoding of forwarded values in process and decoding of
           // the reply in fetchUrl; the proxy port is read only when a proxy host is set.
           context.setParameter("abaron.gateway.encoding","UTF8");
           context.setParameter("abaron.gateway.protocol","http");
           context.setParameter("abaron.gateway.proxyport","8080");
    }
    
    public final void preProcess(Map requestMap){
        int entryNumber=requestMap.size();
    	//Extract the Keys from Request Map
    	Set keys=requestMap.keySet();
    	
    	// Mode by request size: no keys gives the top page, one key is checked against reserved
    	// names and then against the registered parameters, and two or more keys always go to the
    	// gateway call without checking names here, since process filters them.
    	switch(entryNumber){
    	  case 0:
    	        threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_HTML));//mode=2:display Gateway test top page.
    	        return;
    	  case 1://In case of requesting coreJavascript or XsdSchema
    	                              //or index.html(top page)
    			String keyName=(String)keys.toArray()[0];
    			//check request for some specific functional page
    			if(keyName.equals("js")){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_JAVASCRIPT));//mode=1:return coreJavaScript
    				return;
    			}
    			if(keyName.equals("check")){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_CHECK_JS));//mode=5:return TestJavaScript
    				return;
    			}
    			// The schema mode is kept so that process can answer with a fixed message saying
    			// schemas are not supported.
    			if(keyName.equals("xsd")){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_XSD));//mode=3:schema request (not supported).
    				return;
    			}
    			
    			// Example: with abaron.gateway.parameters set to [q, lang], a request holding only
    			// q calls the target, while a request holding only x gets the top page.
    			String[] inputParameters=(String[])context.getParameter("abaron.gateway.parameters");
    			// Without registered parameters a single key gives the top page.
    			if(inputParameters!=null&&Arrays.asList(inputParameters).contains(keyName)){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_XML));//mode=0:Normal service process
    				return;
    			}else{
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_HTML));//mode=2:return top page.
    				return;
    			}
    	  default://2 or more parameters:
    			  threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_XML));//mode=0:Normal service process
    			  return;
    	}
    	
    }
    
    @SuppressWarnings("unchecked")
    public String process(Map requestMap){
    	String gatewayResponse="";
       // Extract the Keys from Request Map
    	Set keys=requestMap.keySet();
    	if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_XML){
    		try{
    			String targetUrl=(String)context.getParameter("abaron.gateway.targeturl");
    			Iterator iter=keys.iterator();
    			StringBuffer strbuf=new StringBuffer();
    			// Only registered names are forwarded, and each value of a multi-valued parameter
    			// becomes its own pair; names are appended as given and only values are encoded.
    			// Example: q=[a b, c] gives q=a+b&q=c&.
    			while(iter.hasNext()){
    				String aParameterName=(String)iter.next();
    				String[] aParameterValue=(String[])requestMap.get(aParameterName);
    				String encoding=(String)context.getParameter("abaron.gateway.encoding");
    				
        			String[] inputParameters=(String[])context.getParameter("abaron.gateway.parameters");
        			List inputParametersList=Arrays.asList(inputParameters);
        			
        			if(inputParametersList.contains(aParameterName)){
        				if(aParameterValue!=null&&aParameterValue.length>0){
        				   for(int i=0;i<aParameterValue.length;i++){
        				       strbuf.append(aParameterName+"="+URLEncoder.encode(aParameterValue[i],encoding)+"&");
        				   }
        				}
        			}else{
        				AbaronLog.write(this,"The parameter name '"+aParameterName+ "' is not registered ,and it was removed from request.",AbaronLog.DEBUG);
        			}
    			}
    			//remove last '&' from parameterstring if it exists.
    			String parameterString=strbuf.toString();
    			// Example: q=a& becomes q=a; with no registered values the string stays empty and
    			// the target is called with only a trailing '?'.
    			if(parameterString.endsWith("&"))parameterString=parameterString.substring(0,parameterString.length()-1);
    			gatewayResponse=fetchUrl(targetUrl+"?"+parameterString);
    		}catch(UnsupportedEncodingException e){
    			// Reached when URLEncoder does not know the configured encoding name; the response
    			// then stays the empty string.
    			e.printStackTrace();
    		}
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_HTML){
    		// The top page is served only when abaron.service.indexpage.enabled is exactly 'true';
    		// otherwise the reply is empty.
    		String isEnabled=(String)context.getParameter("abaron.service.indexpage.enabled");
    		if(isEnabled!=null&&isEnabled.equals("true"))
    			gatewayResponse=this.getIndexPage();
    		//if not enabled ,do nothing. returns empty response.
	    }else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_JAVASCRIPT){
	    	gatewayResponse=this.getCoreJavaScript();
	    }else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_CHECK_JS){
	    	gatewayResponse=this.getTestJavaScript();
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_XSD){//mode=3
    		gatewayResponse="<html><body><font color=red>Xml Schema is not supported for response messages.(This is a 'Gateway Service.')</font></body></html>";
        }
    	// A mode matched by none of the branches leaves the empty string.
    	return gatewayResponse;
    }
    
    
    /**
     * Sends a GET and returns the body decoded with the configured encoding; on any exception
     * inside the try it prints the stack trace and returns whatever was read so far, possibly
     * nothing.
     */
    private String fetchUrl(String requestString){
    	String proxyhost=(String)context.getParameter("abaron.gateway.proxyhost");
    	String proxyport=(String)context.getParameter("abaron.gateway.proxyport");
    	String encoding=(String)context.getParameter("abaron.gateway.encoding");
    	String protocol=(String)context.getParameter("abaron.gateway.protocol");
    	
    	int proxyPortNumber=0;
    	// A missing or blank proxy host means a direct connection; the port is parsed only when a
    	// host is present, and this parse runs before the try block.
    	if(proxyhost!=null&&!proxyhost.trim().equals("")){
    	    proxyPortNumber=Integer.parseInt(proxyport);
    	}else{
    		proxyhost=null;
    	}
    	
    	URL url=null;
    	BufferedReader br=null;
    	StringBuffer strbuf=new StringBuffer("");
    	try{
    	    if(proxyhost==null){
                url=new URL(requestString);
    	        
    	    }else{
    	    	// With a proxy, the whole request string becomes the file part of a URL addressed
    	    	// to the proxy host and port.
    	    	url=new URL(protocol,proxyhost,proxyPortNumber,requestString);
    	    }
    	    
    	    
    	    AbaronLog.write(this,"Process gateway request '"+requestString+"'.",AbaronLog.DEBUG);
            HttpURLConnection  httpconnection=(HttpURLConnection)url.openConnection();
            httpconnection.setRequestMethod("GET");
            
            br=new BufferedReader(new InputStreamReader(httpconnection.getInputStream(),encoding));
            String line=null;
            // readLine drops line terminators, so each line gets its line break back.
            while((line=br.readLine())!=null){
            	strbuf.append(line).append('\n');
            }            
            br.close();
            httpconnection.disconnect();

    	}catch(Exception e){
    		e.printStackTrace();
    	}
    	return strbuf.toString();
    	
    }
    
    

    
    /**
     * preProcess must have run on this thread first; otherwise the map holds no mode and unboxing
     * the null throws NullPointerException.
     */
    public final int getProcessingMode(){
    	return ((Integer)threadLocalMap().get("processingmode")).intValue();
    }
    
	public final AbaronContext getAbaronContext(){
		return context;
	}
    
	/**
	 * Creates this thread's map on first use, so each thread gets its own.
	 */
	private Map threadLocalMap(){
       Map map=(Map)threadMap.get();
       if(map==null){
            map=new HashMap();
            threadMap.set(map);
       }
       return map;
	}    
	
    public String getIndexPage(){
    	if(testHtmlPage==null)testHtmlPage=new AbaronGwTestHtmlPage(context);
    	return testHtmlPage.getIndexPage();
    }
    
    private String getCoreJavaScript(){
    	if(javaScriptPage==null)javaScriptPage=new AbaronGwJavaScriptPage(context);
    	return javaScriptPage.getCoreJavaScriptLibrary();
    }
    
    private String getTestJavaScript(){
    	if(javaScriptPage==null)javaScriptPage=new AbaronGwJavaScriptPage(context);
    	return javaScriptPage.getTestJavaScriptLibrary();
    }
}
