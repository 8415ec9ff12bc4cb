package com.evbetra.abaron.example;

import com.evbetra.abaron.service.AbaronGatewayBaseUnit;

/**
 * A gateway for the stand-alone server; its target and parameters are in SampleGateway.properties.
 */
public class SampleGateway extends AbaronGatewayBaseUnit {
}
