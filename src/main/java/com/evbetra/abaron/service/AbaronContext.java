/*
 * Per-engine key/value store that also keeps a reference to the engine that created it; which
 * constructor runs decides which engine field is set, and the other engine field stays null.
 */
package com.evbetra.abaron.service;

import com.evbetra.abaron.service.base.AbaronCoreEngine;
import com.evbetra.abaron.service.base.AbaronGatewayEngine;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class AbaronContext {

    //------- Private Member ----------------------------
    private AbaronCoreEngine coreEngine;
    private AbaronGatewayEngine gatewayEngine;
    /**
     * A raw HashMap, so null keys and null values are accepted, and setParameter on an existing
     * key replaces the old value.
     */
    private Map parameters = null;

    //------- Public Constructor ----------------------------
    public  AbaronContext(AbaronCoreEngine engine){
        parameters = new HashMap();
        this.coreEngine = engine;
    }
    public  AbaronContext(AbaronGatewayEngine engine){
        parameters = new HashMap();
        this.gatewayEngine = engine;
    }

    //------- Public Method ----------------------------
    public void setParameter(Object key, Object param){
        parameters.put(key, param);
    }

    public Object getParameter(Object key) {
        return parameters.get(key);
    }

    public AbaronCoreEngine getCoreEngine(){
        return coreEngine;
    }
    
    public AbaronGatewayEngine getGatewayEngine(){
        return gatewayEngine;
    }
    
    /**
     * Returns a live view backed by the parameter map, not a copy.
     */
    public Set getEntrySet(){
        return parameters.entrySet();
    }

}
