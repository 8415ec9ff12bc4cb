package com.evbetra.abaron.service.base;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.AbaronGeneralException;
import com.evbetra.abaron.service.html.AbaronInterfaceHtmlPage;
import com.evbetra.abaron.service.html.AbaronJavaScriptPage;
import com.evbetra.abaron.service.html.AbaronTestHtmlPage;
import com.evbetra.abaron.service.util.AbaronDomUtil;
import com.evbetra.abaron.service.util.AbaronExMethodInvoker;
import com.evbetra.abaron.service.util.AbaronJsonUtil;
import com.evbetra.abaron.service.util.AbaronObjectSerializer;
import com.evbetra.abaron.service.util.bean.AbaronBean2Schema;

import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.w3c.dom.Document;

/**
 * Dispatches one service request per thread. preProcess picks a processing mode from the request
 * parameters and stores it in a per-thread map, and process then writes the matching response. The
 * mode must be set on the same thread before process or getProcessingMode runs.
 */
public class AbaronCoreEngine{
    private AbaronExMethodInvoker methodInvoker=null;
    private AbaronObjectSerializer serializer=null;
    /**
     * Holds one Map per thread, so the mode and JSONP callback chosen for one request are not seen
     * by requests on other threads sharing this engine.
     */
    private ThreadLocal threadMap=new ThreadLocal();
    private AbaronContext context=null;
    private AbaronServiceBase serviceBase=null;
    private boolean initialized=false;
    private AbaronTestHtmlPage testHtmlPage=null;
    private AbaronInterfaceHtmlPage interfaceHtmlPage=null;
    private AbaronJavaScriptPage javaScriptPage=null;
    private AbaronDomUtil domUtil=null;
    private AbaronJsonUtil jsonUtil=null;

    /**
     * The context is built with this engine and handed to the serializer, so all helpers read the
     * same parameters.
     */
    public AbaronCoreEngine(AbaronServiceBase targetServiceBase){
           serviceBase=targetServiceBase;
           context=new AbaronContext(this);
           serializer=new AbaronObjectSerializer(context);
           domUtil=new AbaronDomUtil();
           jsonUtil=new AbaronJsonUtil();
    }
    
    /**
     * Creates the calling thread's map on first use. Later calls on the same thread return that
     * same map, so values from an earlier request stay until they are overwritten.
     */
    private Map threadLocalMap(){
          Map map=(Map)threadMap.get();
          if(map==null){
            map=new HashMap();
            threadMap.set(map);
          }
          return map;
    }    

    /**
     * After a successful run, initialized is true and methodInvoker is set, so repeated calls do
     * nothing. If AbaronGeneralException is thrown, it is logged and initialized stays false.
     */
    public final void initializeCore(){
          try{
        	  if(!initialized&&methodInvoker==null){
        		  methodInvoker=new AbaronExMethodInvoker(serviceBase);
        		  String rootElement=(String)context.getParameter("abaron.service.rootelement");
        		  serializer.setRootElementName(rootElement);
        		  AbaronLog.write(this,"methodInvoker:"+methodInvoker+" is generated.",AbaronLog.FINEST);
        		  initialized=true;
        	  }
          }catch(AbaronGeneralException err){
        	  AbaronLog.write(this,"Error occured while initializing methodInvoker:"+methodInvoker+ " initializing. Service Class is incorrect！",AbaronLog.WARN);
        	  err.printStackTrace();
          }
    }
    
    /**
     * Chooses the processing mode from the number and names of the request parameters. The modes
     * are: 0 XML service, 1 core JavaScript, 2 top page, 3 XML Schema, 4 interface page, 5 test
     * JavaScript, 6 JSON, 7 JSONP.
     */
    public final void preProcess(Map requestMap){
        int entryNumber=requestMap.size();
    	//Extract the Keys from Request Map
    	Set keys=requestMap.keySet();
    	
    	switch(entryNumber){
    	  case 0:
    	        threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_HTML));//mode=2:display Service Test top page.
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
    			if(keyName.equals("index")){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_HTML));//mode=2:return topPage
    				return;
    			}
    			if(keyName.equals("interface")){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_INTERFACE_PAGE));//mode=4:return InterfacePage
    				return;
    			}
    			if(keyName.equals("xsd")){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_XSD));//mode=3:return XmlSchema
    				return;
    			}
    			
    			//check request for specific parameter key
    			@SuppressWarnings("unchecked")
                List<String> inputParametersList=(List<String>)context.getParameter("inputpropertylist");
    			// A single parameter runs the service only when its name is a registered input
    			// property. For example, "?id=3" with "id" registered gives mode 0, while "?foo=1"
    			// gives mode 2.
    			if(inputParametersList.contains(keyName)){
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_XML));//mode=0:Normal service process
    				return;
    			}else{
    				threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_HTML));//mode=2:return top page.
    				return;
    			}
    	  default://2 or more parameters:
    	       //A valid service type property takes precedence over the serviceType request parameter.
        	   String serviceType=(String)context.getParameter("abaron.service.type");
        	   // Only XML, JSON and JSONP count as a configured service type. Any other configured
        	   // value is discarded, so the request's serviceType parameter decides instead.
        	   if(!(serviceType==null||serviceType.equals("XML")||serviceType.equals("JSON")||serviceType.equals("JSONP"))){
        		   serviceType=null;
        	   }
    	       if((serviceType!=null)||requestMap.containsKey("serviceType")){
    	          String stype=serviceType;
    	          String jsoncallback=null;
    	          if(stype==null){
    	              // Request parameter values arrive as arrays, and only the first value is
    	              // used.
    	              String[] values=(String[])requestMap.get("serviceType");
    	              stype=values[0];
    	          }
    	        //if ServiceType is JSON or JSONP then the response format is set as such.
    	          if(stype.equals("XML")){
    	              threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_XML));//mode=0:Normal service process　return XML
    	          }else if(stype.equals("JSON")){
    	              threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_JSON));//mode=6:Normal service process　return JSON            
    	          }else if(stype.equals("JSONP")){
    	              //this is JSONP's request.
    	              String[] values=(String[])requestMap.get("jsonpCallback");
    	              //only plain function names are accepted as callback, anything else falls back to the default
    	              if(values!=null&&values[0]!=null&&values[0].matches("[A-Za-z_$][A-Za-z0-9_$.]*")){
    	                  // Example: "app.onData" or "$cb_1" is accepted; "1cb" or "a(b)" falls
    	                  // back to "jsonp_callback".
    	                  jsoncallback=values[0];
    	                  threadLocalMap().put("abaron.service.responsetype.jsonp.callback",jsoncallback);
    	              }else{
    	                  threadLocalMap().put("abaron.service.responsetype.jsonp.callback","jsonp_callback");
    	              }
    	              threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_JSONP));//mode=7:Normal service process　return JSONP            
    	          }else{//Any other service type is answered as XML.
    	              threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_XML));//mode=0:Normal service process　return XML
    	          }
    	       }else{//In case of XML request. 
    	               threadLocalMap().put("processingmode",new Integer(AbaronConstants.RESPONSE_TYPE_RESULT_XML));//mode=0:Normal service process　return XML
    	       }
    	 
    	}
    	
    }
    
    /**
     * Writes the response for the mode that preProcess chose on this thread. For modes 0, 6 and 7
     * the service is invoked only when the matching response.*.enabled parameter is exactly
     * "true". Otherwise, as with a null result, the response is a single newline.
     */
    @SuppressWarnings("unchecked")
    public final void process(Map reqMap,OutputStream reqOutputStream)throws AbaronGeneralException{
    	AbaronLog.write(this,"Starting the service process.",AbaronLog.FINEST);
    	if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_XML){//mode=0:Normal service process
    		Object resultObject=null;
            if("true".equals(context.getParameter("abaron.service.response.xml.enabled")))resultObject=methodInvoker.invokeDoExcecuteMethod(reqMap);

            //check and set root element name for XML. 
            Document resultDocument=null;
            if(resultObject!=null){
                resultDocument=serializeResult(resultObject);
                domUtil.write2OutputStream(resultDocument,reqOutputStream);
            }else{
            	//If null is returned, respond with an empty line. 
            	PrintWriter out=new PrintWriter(reqOutputStream);
            	out.write("\n");
            	out.flush();
            }
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_JSON){//mode=6:Normal service process　return JSON
            Object resultObject=null;//doExecute method returns the OBJECT.
            if("true".equals(context.getParameter("abaron.service.response.json.enabled")))resultObject=methodInvoker.invokeDoExcecuteMethod(reqMap);
            
            //check and set root element name. 
            String jsonDocument=null;
            if(resultObject!=null){
        		// serialize is called here for its effect on the serializer; the JSON text is read
        		// back from this thread's buffer on the next line.
        		serializeResult(resultObject);
        		jsonDocument=serializer.getJsonDocument();
        		jsonUtil.writeJson2OutputStream(jsonDocument,reqOutputStream);
            }else{
            	//If null is returned, respond with an empty line. 
            	PrintWriter out=new PrintWriter(reqOutputStream);
            	out.write("\n");
            	out.flush();
            }
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_JSONP){//mode=7:Normal service process　return JSONP
            Object resultObject=null;//doExecute method returns the OBJECT.
            if("true".equals(context.getParameter("abaron.service.response.jsonp.enabled")))resultObject=methodInvoker.invokeDoExcecuteMethod(reqMap);
            
            //check and set root element name. 
            String jsonDocument=null;
            if(resultObject!=null){
        		serializeResult(resultObject);
        		jsonDocument=serializer.getJsonDocument();
                String jsonpCallback=(String)threadLocalMap().get("abaron.service.responsetype.jsonp.callback");
                // Example: callback "app.onData" and JSON {"result":1} give
                // app.onData({"result":1});
                String responseString=jsonpCallback+"("+jsonDocument+");";//"callback({"result":{......}})"
        		jsonUtil.writeJson2OutputStream(responseString,reqOutputStream);
            }else{
            	//If null is returned, respond with an empty line. 
            	PrintWriter out=new PrintWriter(reqOutputStream);
            	out.write("\n");
            	out.flush();
            }
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_JAVASCRIPT){//mode=1
    		this.writeResponse(getCoreJavaScript(),reqOutputStream);
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_CHECK_JS){//mode=5
    		this.writeResponse(getTestJavaScript(),reqOutputStream);
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_HTML){//mode=2
    		String isEnabled=(String)context.getParameter("abaron.service.indexpage.enabled");
    		if(isEnabled!=null&&isEnabled.equals("true"))this.writeResponse(getIndexPage(),reqOutputStream);
    		//if not enabled ,do nothing. returns empty response.
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_INTERFACE_PAGE){//mode=4
    		this.writeResponse(getInterfacePage(),reqOutputStream);
    	}else if(getProcessingMode() == AbaronConstants.RESPONSE_TYPE_XSD){//mode=3
    		this.writeResponse(buildXmlSchema(),reqOutputStream);
        }
    }
    
    /**
     * An Exception result is serialized under the root element "error". Otherwise the configured
     * root element is set again, since the serializer keeps the last name it was given; the
     * serializer is shared, so the name and its use go together.
     */
    private Document serializeResult(Object resultObject){
    	synchronized(serializer){
    		if(resultObject instanceof Exception){
    			serializer.setRootElementName("error");
    		}else{
    			String rootElement=(String)context.getParameter("abaron.service.rootelement");
    			serializer.setRootElementName(rootElement);
    		}
    		return serializer.serialize(resultObject);
    	}
    }
    
    /**
     * Flushes but does not close the writer, so the stream stays open for the caller.
     */
    private void writeResponse(String responseString,OutputStream reqOutputStream){
    	PrintWriter out=new PrintWriter(reqOutputStream);
    	out.write(responseString);
    	out.flush();
    }
    
    /**
     * Builds the schema from the "outputclass" and "userexceptionclass" context parameters and
     * returns it as a UTF-8 string.
     */
    private String buildXmlSchema(){
    	AbaronBean2Schema b2s=new AbaronBean2Schema(context);
    	Class outputClass=(Class)context.getParameter("outputclass");
    	Class userExceptionClass=(Class)context.getParameter("userexceptionclass");
    	Document xsdDocument=b2s.getXmlSchema(outputClass, userExceptionClass);
		return domUtil.getDocumentString(xsdDocument,"UTF-8");
    }
    
    private String getCoreJavaScript(){
    	// Page objects are created on first request and then reused. The core and test JavaScript
    	// share one javaScriptPage.
    	if(javaScriptPage==null)javaScriptPage=new AbaronJavaScriptPage(context);
    	return javaScriptPage.getCoreJavaScriptLibrary();
    }
    
    private String getIndexPage(){
    	if(testHtmlPage==null)testHtmlPage=new AbaronTestHtmlPage(context);
    	return testHtmlPage.getIndexPage();
    }    

    private String getTestJavaScript(){
    	if(javaScriptPage==null)javaScriptPage=new AbaronJavaScriptPage(context);
    	return javaScriptPage.getTestJavaScriptLibrary();
    }
    
    private String getInterfacePage(){
    	if(interfaceHtmlPage==null)interfaceHtmlPage=new AbaronInterfaceHtmlPage(context);
    	return interfaceHtmlPage.getInterfacePage();
    }
    
    /**
     * preProcess must have stored a mode on this thread first; a missing entry unboxes null and
     * throws NullPointerException.
     */
    public final int getProcessingMode(){
    	return ((Integer)threadLocalMap().get("processingmode")).intValue();
    }
    
	public final AbaronContext getAbaronContext(){
		return context;
	}
}
