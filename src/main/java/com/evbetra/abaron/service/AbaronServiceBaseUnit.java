/*
 * Non-HTTP counterpart of the service servlet. initializeBase creates a core engine, passes this
 * instance and its class with the engine's context to the initializer, runs initializeCore, and
 * finally calls the initialize hook.
 */
package com.evbetra.abaron.service;

import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.base.AbaronCoreEngine;
import com.evbetra.abaron.service.base.AbaronServiceBase;
import com.evbetra.abaron.service.base.AbaronServiceBaseInitializer;

public class AbaronServiceBaseUnit implements AbaronServiceBase {

	//------- Private Member ----------------------------
	private AbaronCoreEngine coreEngine = null;
	boolean initialized = false;
	private String serviceName;
	
	//------- Public Method ----------------------------
  @Override
  public final void initializeBase() {
      coreEngine = new AbaronCoreEngine(this);
      AbaronContext context = coreEngine.getAbaronContext();
      
      initialized = true;
      AbaronServiceBaseInitializer initializer = new AbaronServiceBaseInitializer();
      initializer.setProperties(this, this.getClass(), context);
      
      AbaronLog.write(this, "The StandAloneService " + this.getClass().getName() + " is Generated.", AbaronLog.FINEST);
    
      // The initializer has already seen the context by the time the core is initialized.
      coreEngine.initializeCore();
      
			AbaronLog.write(this, this.getClass().getName()+" is now initialized.", AbaronLog.FINEST);
			initialize(context);
  }
	

	
  @Override
  public void initialize(AbaronContext context){
  }

  
  @Override
  public AbaronContext getAbaronContext(){
  	// coreEngine stays null until initializeBase has run, so a call made before that throws
  	// NullPointerException.
  	return coreEngine.getAbaronContext();
  }
  	
  @Override
  public String getServiceName() {
      return serviceName;
  }

  @Override
  public void setServiceName(String name) {
      serviceName = name;
  }

}
