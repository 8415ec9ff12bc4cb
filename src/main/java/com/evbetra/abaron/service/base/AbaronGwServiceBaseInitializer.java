/*
 * Fills the context of a gateway service with settings in a fixed order: built-in defaults, then
 * entries from abaron.properties, then entries from a properties file named after the service
 * class, so each later source replaces keys set by an earlier one. Only after all sources are
 * loaded are the log level applied to AbaronLog and the service name handed to the service, so
 * both reflect any overrides. The two list properties, abaron.gateway.parameters and
 * abaron.gateway.descriptions, are stored as trimmed string arrays, which AbaronGatewayEngine
 * reads with casts to String[]; every other value is stored as a String.
 */
package com.evbetra.abaron.service.base;

import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.util.AbaronMethodUtil;

import java.io.InputStream;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

public class AbaronGwServiceBaseInitializer{
	private AbaronMethodUtil methodUtil=new AbaronMethodUtil();
	
	public void setProperties(AbaronGatewayBase targetServiceBase,Class targetServiceBaseClass,AbaronContext context){
		setDefaultParameters(targetServiceBaseClass,context);
		loadGeneralProperties(targetServiceBaseClass,context);
		loadPackageProperties(targetServiceBaseClass,context);
		configureLogLevel(targetServiceBaseClass,context);
		applyServiceName(targetServiceBase,context);
	}
	
	private void applyServiceName(AbaronGatewayBase targetServiceBase, AbaronContext context){
		//Apply the service name from the context.
		targetServiceBase.setServiceName((String)context.getParameter("abaron.service.name"));
	}
	
	private void setDefaultParameters(Class targetServiceBaseClass,AbaronContext context){
		// The service name defaults to the name methodUtil derives from the class name, the same
		// name used to find the package properties file.
		context.setParameter("abaron.service.name",methodUtil.getPackageLocalName(targetServiceBaseClass.getName()));
		context.setParameter("abaron.service.indexpage.enabled","true");
		context.setParameter("abaron.core.loglevel","2");//The default log level.
	}

	/**
	 * If the level is not a number, a warning is logged and AbaronLog keeps whatever level it had
	 * before.
	 */
	private void configureLogLevel(Class targetServiceBaseClass,AbaronContext context){
		//Set log level
		try{
			AbaronLog.setLogLevel(Integer.parseInt((String)context.getParameter("abaron.core.loglevel")));
		}catch(NumberFormatException e){
			AbaronLog.write(this,"The property 'abaron.core.loglevel' should be set number. ex)abaron.core.loglevel=2 (2 is default)",AbaronLog.WARN);
			e.printStackTrace();
		}
	}

	private void loadPackageProperties(Class targetServiceBaseClass,AbaronContext context){
		try{
			Properties properties=new Properties();
			String packageName=methodUtil.getPackageLocalName(targetServiceBaseClass.getName());
			// Looks first through this class's loader at the classpath root, then through
			// Class.getResourceAsStream relative to the service class's package; if neither finds
			// the file, nothing is loaded.
			InputStream inputStream=this.getClass().getClassLoader().getResourceAsStream(packageName+".properties");
			if(inputStream==null)inputStream=targetServiceBaseClass.getResourceAsStream(packageName+".properties");
			if(inputStream!=null){properties.load(inputStream);inputStream.close();}
			//Important!!! Setting of userProperties to context. If same property is stored in context already, 
	        //it will be replaced
            Set entries=properties.entrySet();
            Iterator entryIterator=entries.iterator();
	        while(entryIterator.hasNext()){
	        	Map.Entry entry=(Map.Entry)entryIterator.next();
	        	String propKey=(String)entry.getKey();
	        	String propValue=(String)entry.getValue();
	        	AbaronLog.write(this,"Setting user property key='"+propKey+"' value='"+propValue+"' to context.",AbaronLog.FINEST);
                if((propKey.equals("abaron.gateway.parameters")||propKey.equals("abaron.gateway.descriptions"))&&propValue!=null){
                	// Example: 'q, lang ,page' splits on commas and each piece is trimmed, giving
                	// [q, lang, page].
                	String[] stringArray=propValue.split(",");
                    for(int i=0;i<stringArray.length;i++){
                    	stringArray[i]=stringArray[i].trim();
                    }
                    context.setParameter(propKey,stringArray);
                }else if(propValue!=null){
                	context.setParameter(propKey,propValue);
                }
	        }

        }catch(Exception e){
        	// Any failure while reading ends this source; entries already copied stay in the
        	// context.
        	e.printStackTrace();
        }
	}
    
	private void loadGeneralProperties(Class targetServiceBaseClass,AbaronContext context){
		try{
			Properties properties=new Properties();
			InputStream inputStream=this.getClass().getClassLoader().getResourceAsStream("abaron.properties");
			if(inputStream==null)inputStream=targetServiceBaseClass.getResourceAsStream("abaron.properties");
			if(inputStream!=null){properties.load(inputStream);inputStream.close();}
			//Important!!! Setting of general properties to context. If same property is stored in context already, 
	        //it will be replaced
            Set entries=properties.entrySet();
            Iterator entryIterator=entries.iterator();
	        while(entryIterator.hasNext()){
	        	Map.Entry entry=(Map.Entry)entryIterator.next();
	        	String propKey=(String)entry.getKey();
	        	String propValue=(String)entry.getValue();
	        	AbaronLog.write(this,"Setting general property key='"+propKey+"' value='"+propValue+"' to context.",AbaronLog.FINEST);
	        	// The two list properties are split here too, as in loadPackageProperties.
	        	boolean isList=propKey.equals("abaron.gateway.parameters")||propKey.equals("abaron.gateway.descriptions");
	        	// Example: ' q , lang ' is trimmed and then split on commas with their surrounding
	        	// spaces, giving [q, lang], the same result as the per-item trim in
	        	// loadPackageProperties.
	        	if(propValue!=null)context.setParameter(propKey,isList?(Object)propValue.trim().split("\\s*,\\s*"):propValue);
	        }

        }catch(Exception e){
        	e.printStackTrace();
        }
	}
	
}
