package com.evbetra.abaron.service.base;

import com.evbetra.abaron.service.AbaronContext;

import java.util.Map;

/**
 * This Interface must be implemented by all gateway services.
 */
public interface AbaronGatewayBase {
	
	/**
	 * Initialize the service.
	 * @param  context  The context holding the user properties of the properties file.
	 * User specific properties file should be stored in the same package of the implementation class,
	 * with the same name({this class's name}.properties).
	 */
	public void initialize(AbaronContext context);
	
	/**
	 * Initialize the service.
	 * This method can be used for implementations of AbaronGatewayBase.
	 */
	public void initializeBase();
	
	public AbaronContext getAbaronContext();
	
	/**
	 * This is the main method of the service.
	 */
	public String doExecute(Map paramsMap);
	
	/**
	 * AbaronGwServiceBaseInitializer calls this with abaron.service.name, which defaults to the
	 * package-local name of the implementing class unless a properties file overrides it.
	 */
	public void setServiceName(String serviceName);

	public String getServiceName();
	
	/**
	 * Returns the target URL of this gateway service.
	 * */
	public String getTargetUrl();
}
