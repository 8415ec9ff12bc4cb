/*
 * Non-HTTP counterpart of the gateway servlet: it owns a gateway engine and runs the same one-time
 * setup through the initializer and the initialize hook, and doExecute hands the form map straight
 * to the engine's process.
 */
package com.evbetra.abaron.service;

import com.evbetra.abaron.service.base.AbaronGatewayBase;
import com.evbetra.abaron.service.base.AbaronGatewayEngine;
import com.evbetra.abaron.service.base.AbaronGwServiceBaseInitializer;

import java.util.Map;

import javax.servlet.ServletConfig;

public class AbaronGatewayBaseUnit implements AbaronGatewayBase {

    private boolean initialized = false;
    private String serviceName;
    
    private AbaronGatewayEngine gatewayEngine;
    
		public AbaronGatewayBaseUnit() {
			super();
			gatewayEngine = new AbaronGatewayEngine();
    }

    
    @Override
    public String doExecute(Map form){
        return gatewayEngine.process(form);
    }

    /** サーブレットの初期化メソッドです。
     * @param sc ServletConfig
     */
    public final void init(ServletConfig sc) {
        // The ServletConfig argument is not used; this call only triggers the one-time setup.
        initializeBase();
    }

    @Override
    public final void initializeBase()
    {
        // Repeated calls return here. The flag is set only after initialize returns, so an
        // exception during setup leaves it false and a later call runs setup again.
        if (initialized)
            return;
        
        AbaronContext context = gatewayEngine.getAbaronContext();

        AbaronGwServiceBaseInitializer initializer = new AbaronGwServiceBaseInitializer();
        initializer.setProperties(this, this.getClass(), context);
        initialize(context);
        initialized = true;
    }
    
    @Override
    public void initialize(AbaronContext context){
    }

    @Override
    public String getServiceName() {
        return serviceName;
    }

    @Override
    public void setServiceName(String name) {
        serviceName = name;
    }

    @Override
    public AbaronContext getAbaronContext(){
        return gatewayEngine.getAbaronContext();
    }
    @Override
    public String getTargetUrl(){
        return (String)gatewayEngine.getAbaronContext().getParameter("abaron.gateway.targeturl");
    }
}
