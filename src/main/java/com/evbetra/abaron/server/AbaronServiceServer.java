/*
 * Runs a stand-alone HTTP server. Services and gateway services are registered by URI path into
 * two maps, and each registration folds that service's context parameters into one shared server
 * context. startServer then accepts connections forever and hands each socket to a new listener
 * thread in a common thread group. Register services before calling startServer from the same
 * thread, since it does not return unless the server socket fails.
 */
package com.evbetra.abaron.server;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.base.AbaronGatewayBase;
import com.evbetra.abaron.service.base.AbaronServiceBase;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class AbaronServiceServer {
	private String host = null;
	private int port = 0;
	/**
	 * Keyed by the serviceUri passed to addService; a second service on the same URI replaces the
	 * first.
	 */
	HashMap services = new HashMap();
	String documentRoot=".";
	HashMap gatewayServices = new HashMap();
	private ThreadGroup listenerGroup ;
	private AbaronServiceServerContext serverContext = null;

	static final String LISTENER_NAME= "listener";

	public AbaronServiceServer(int port){
		this.port=port;

		listenerGroup= new ThreadGroup(LISTENER_NAME);

		serverContext = new AbaronServiceServerContext();
		initializeProperties();
	}

	public AbaronServiceServer(String host,int port){
		this.port=port;
		this.host=host;

		listenerGroup=new ThreadGroup(LISTENER_NAME);

		serverContext = new AbaronServiceServerContext();
		initializeProperties();
	}


	/**
	 * Defaults set at construction; addService and addGatewayService run later and overwrite any
	 * of these keys that a service context also sets.
	 */
	public void initializeProperties(){
		serverContext.setParameter(AbaronConstants.SASERVER_FILE_LISTING, "true");
		serverContext.setParameter(AbaronConstants.SASERVER_SERVICE_LISTING, "true");

		// build-in services response settings
		serverContext.setParameter(AbaronConstants.PROP_KEY_ENABLE_RESPONSE_XML, "true");
		serverContext.setParameter(AbaronConstants.PROP_KEY_ENABLE_RESPONSE_JSON, "true");
		serverContext.setParameter(AbaronConstants.PROP_KEY_ENABLE_RESPONSE_JSONP, "true");
	}


	public void startServer(){
		try{
			// Without a host it listens on every interface.
			ServerSocket serverSocket = new ServerSocket(port,-1,host==null?null:InetAddress.getByName(host));
			AbaronLog.write(this,"Starting the Ajax Baron Stand Alone Server 0.9.8 listening on port\uff1a" +port + " ",AbaronLog.INFO);

			while(true){
				Socket socket = serverSocket.accept();

				{
					AbaronServiceSocketListener client = new AbaronServiceSocketListener(socket,this,listenerGroup);
					client.setName(LISTENER_NAME);

					AbaronLog.write(this,"Client connection received. Starting listener:"+ client.toString()+" ",AbaronLog.DEBUG);
					client.start();
				}
			}

		}catch(IOException e){
			e.printStackTrace();
		}
	}

	public void addGatewayService(AbaronGatewayBase gatewayService, String serviceUri) {
		// The service is initialised before its context is copied, so the copy reflects the
		// context after initializeBase.
		gatewayService.initializeBase();
		gatewayServices.put(serviceUri, gatewayService);

		copyContextParameters(gatewayService.getAbaronContext());
		
		AbaronLog.write(this,"User gateway service '" + gatewayService.getServiceName() +"'("+ gatewayService.getClass().getName() +  ") is deployed on the path '/"
				+ serviceUri + "' ",AbaronLog.INFO);
	}

	public void addService(AbaronServiceBase serviceBase, String serviceUri) {
		serviceBase.initializeBase();
		services.put(serviceUri, serviceBase);
		
		copyContextParameters(serviceBase.getAbaronContext());
		
		AbaronLog.write(this,"User service '" + serviceBase.getServiceName() +"'("+ serviceBase.getClass().getName() +  ") is deployed on the path '/"
				+ serviceUri + "' ",AbaronLog.INFO);
	}

	public void setDocumentRoot(String docRoot){
		this.documentRoot=docRoot;
	}

	HashMap getServices(){
		return services;
	}

	HashMap getGatewayServices(){
		return gatewayServices;
	}

	AbaronServiceServerContext getServerContext(){
		return serverContext;
	}
	
	/**
	 * Copies every non-null entry of a service context into the server context; later services win
	 * on shared keys, and any exception is printed and stops the copy midway.
	 */
	private void copyContextParameters(AbaronContext source){
		try{
			Set contextEntrySet=source.getEntrySet();

			Iterator contextParams = contextEntrySet.iterator();
			while(contextParams.hasNext()){
				Map.Entry entry = (Map.Entry)contextParams.next();

				String key = (String)entry.getKey();
				Object value = entry.getValue();

				AbaronLog.write(this,"Setting user property key='" + key +"' value='" + value + "' to sasContext.",AbaronLog.FINEST);
				if(value!=null){
					serverContext.setParameter(key, value);
				}
			}

		}catch(Exception e){
			e.printStackTrace();
		}
	}
}
