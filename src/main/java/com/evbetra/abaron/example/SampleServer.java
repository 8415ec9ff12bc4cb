package com.evbetra.abaron.example;

import com.evbetra.abaron.server.AbaronServiceServer;

/**
 * Starts the stand-alone server with the sample service at /sample and the gateway at /gateway.
 * Arguments: [port (8080)] [document root (.)]
 */
public class SampleServer {

	public static void main(String[] args) {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		AbaronServiceServer server = new AbaronServiceServer(port);
		server.setDocumentRoot(args.length > 1 ? args[1] : ".");
		server.addService(new SampleService(), "sample");
		server.addGatewayService(new SampleGateway(), "gateway");
		server.startServer();
	}
}
