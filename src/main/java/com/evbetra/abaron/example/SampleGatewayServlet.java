package com.evbetra.abaron.example;

import com.evbetra.abaron.service.AbaronGatewayBaseServlet;

/**
 * The gateway as a servlet (declared in web.xml); its settings are in
 * SampleGatewayServlet.properties.
 */
public class SampleGatewayServlet extends AbaronGatewayBaseServlet {
}
