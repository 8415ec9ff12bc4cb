package com.evbetra.abaron.example;

import com.evbetra.abaron.client.AbaronRESTClient;
import com.evbetra.abaron.client.AbaronResultNode;

import java.io.File;

/**
 * Reads XML from an URL or a file, prints the tree with its access paths and the Java source
 * generated from it. Arguments: url-or-file [folder to save the source into]
 */
public class SampleClient {

	public static void main(String[] args) {
		AbaronRESTClient client = new AbaronRESTClient();
		AbaronResultNode result;
		if (args[0].startsWith("http://") || args[0].startsWith("https://")) {
			result = client.doRequest(args[0]);
		} else {
			result = client.doRequest(new File(args[0]));
		}
		result.print(true);
		if (args.length > 1) {
			result.generateAndSaveSourceCode(args[1]);
		} else {
			result.generateAndPrintSourceCode();
		}
	}
}
