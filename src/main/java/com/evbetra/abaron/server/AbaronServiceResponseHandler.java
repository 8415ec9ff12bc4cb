/*
 * Writes raw HTTP responses straight onto a socket's output stream: a status line, Content-Type,
 * Content-Length and Server headers, and the blank line, followed by an HTML body for errors.
 */
package com.evbetra.abaron.server;

import com.evbetra.abaron.constants.AbaronConstants;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

public class AbaronServiceResponseHandler {
	public void insertResponseHeader(String responseHeader,long length,String contentType,OutputStream out) {
		OutputStreamWriter writer  = new OutputStreamWriter(out);	
		BufferedWriter bWriter = new BufferedWriter(writer,20);
		// A null status becomes "HTTP/1.1 200 OK"; write failures are swallowed, so callers get no
		// sign the header was lost.
		if(responseHeader==null){
			responseHeader="HTTP/1.1 200 OK";
		}
		try{
			bWriter.write(responseHeader);
			bWriter.write("\r\n");
		
			StringBuffer headerBuilder= new StringBuffer("");
	
			headerBuilder.append("Content-Type: "+contentType+"\r\n");
			headerBuilder.append("Content-Length: "+length+"\r\n");
			headerBuilder.append("Server: " + AbaronConstants.ABBR_SERVER_PRODUCT_NAME+"\r\n");
			headerBuilder.append("\r\n");
			
			bWriter.write(headerBuilder.toString());
			bWriter.flush();
		}catch(IOException e){
			;;
		}
	}
	
	public void writeErrorMessage(String errorStatus,String messageStr,OutputStream out)throws IOException{
		// The length comes from getBytes with the default charset, the same one the
		// OutputStreamWriter encodes with, so Content-Length matches the body; the writers are
		// flushed, not closed, leaving the stream open.
		this.insertResponseHeader(errorStatus,messageStr.getBytes().length,"text/html",out);
		
		OutputStreamWriter writer  = new OutputStreamWriter(out);	
		BufferedWriter bWriter = new BufferedWriter(writer);
		bWriter.write(messageStr);
		bWriter.flush();
	}
}
