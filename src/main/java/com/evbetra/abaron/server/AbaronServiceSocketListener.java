/*
 * Serves one HTTP connection on its own thread: it reads the request bytes from the socket, has
 * the request handler parse them, then answers through the response handler. Control runs from run
 * into dispatchService, which looks the path up in the server's service and gateway tables and
 * runs the matching engine. When neither table matches, serveResource streams a file from the
 * document root or builds a directory page from the listing helpers. Bodies are built in memory or
 * measured first so the length header can precede them, and the socket is closed when run ends.
 */
package com.evbetra.abaron.server;

import com.evbetra.abaron.constants.AbaronConstants;
import com.evbetra.abaron.log.AbaronLog;
import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.AbaronGeneralException;
import com.evbetra.abaron.service.base.AbaronCoreEngine;
import com.evbetra.abaron.service.base.AbaronGatewayBase;
import com.evbetra.abaron.service.base.AbaronGatewayEngine;
import com.evbetra.abaron.service.base.AbaronServiceBase;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One instance per accepted socket; the request and response handlers it creates hold state for
 * that connection only.
 */
public class AbaronServiceSocketListener extends Thread{

	private Socket socket = null;
	private AbaronServiceServer server = null;
	private AbaronServiceResponseHandler responseHandler = null;
	private AbaronServiceRequestHandler requestHandler = null;
	/**
	 * Inline CSS placed in the head of every page htmlHeader builds, which covers both the listing
	 * pages and the error pages.
	 */
	private final String styleSheet = new StringBuffer("") +
		  "h1 {font-family:Tahoma,Arial,sans-serif;color:black;background-color:gainsboro;font-size:22px;"+
		  "margin-left: 0px; margin-top: 0px;margin-bottom: 0px;padding-top: 3px; padding-bottom: 3px;}"+
		  "h2 {font-family:Tahoma,Arial,sans-serif;color:black;background-color:gainsboro;font-size:16px;}"+
		  "h3 {color:black;background-color:gainsboro;font-size:14px;;"+
		  "margin-left: 0px; margin-top: 0px;margin-bottom: 0px;padding-top: 3px; padding-bottom: 3px;}"+
		  " .header { color: #ffffff; font-size: 26px; font-weight: normal; background-color: #666666; " + 
		  "margin-top: 0px; margin-bottom: 0px; margin-left: 0px }";
	
	public AbaronServiceSocketListener(Socket socket, AbaronServiceServer server, ThreadGroup threadGroup){

		// Joins the caller's thread group under the name "listener"; the work in run begins only
		// when the caller starts the thread.
		super(threadGroup, "listener");
		
		this.socket = socket;
		this.server = server;
		// Fresh handlers per connection: requestHandler keeps the parsed header, which later calls
		// in run and dispatchService read back.
		this.responseHandler = new AbaronServiceResponseHandler();
		this.requestHandler = new AbaronServiceRequestHandler();

	}//end constructor

	@Override
	public void run() {
		
		BufferedOutputStream packetBuffer = null;
		ByteArrayOutputStream packetSource = null;
		ByteArrayInputStream packet = null;
		InputStream input = null;
		OutputStream output = null;
		
		try{
		
			input = socket.getInputStream();
			output = socket.getOutputStream();
			// A read that waits 500 ms with no data throws SocketTimeoutException, which ends the
			// read loop below; whatever has arrived by then is taken as the request.
			socket.setSoTimeout(500);

			// Incoming bytes collect in packetSource through packetBuffer; the flush after each
			// write keeps packetSource current for the completeness check.
			packetSource = new ByteArrayOutputStream();
			packetBuffer = new BufferedOutputStream(packetSource);
			
			byte[] buffer = new byte[256];
			int readSize = 0;
			int anomalySize = 0;
			int readResult = 0;
			boolean readable = true;
			
			while(readable){			
				try{				
					// Sleeps 1 ms before each read.
					pause(1);
					
					readSize = input.read(buffer, 0, buffer.length);					
					packetBuffer.write(buffer, 0, readSize);
					packetBuffer.flush();
										
					// A full 256-byte read suggests more data is waiting, so completeness is only
					// tested after a short read; e.g. a 300-byte request arriving as 256 then 44
					// bytes is checked only after the second read.
					if(readSize < buffer.length && isCompleteRequest(packetSource.toByteArray()))
						readable = false;
				
				}catch(SocketTimeoutException stoe){
					
					// The usual way out when the client stops sending and the request was not
					// recognised as complete.
					readable = false;
					
				}catch(ArrayIndexOutOfBoundsException ex){
					
					// Each ArrayIndexOutOfBoundsException during a read is counted and reading
					// continues; after the 101st the loop stops and uses what it has.
					anomalySize++;
					if(anomalySize > 100){
						AbaronLog.write(this, "packet parsing padding problem! Auto checked.", AbaronLog.DEBUG);
						readable = false;
					}					
				}
			}//end while
			
			buffer = packetSource.toByteArray();
			
			// An empty buffer means the client sent nothing, so no response is written and the
			// finally block just closes the socket.
			if(buffer.length > 0){
			
				packet = new ByteArrayInputStream(buffer);
				
				packetBuffer.close();
				packetSource.close();
				
				// Parsing the http header
				int methodType = requestHandler.parseHttpHeader(packet);				
				packet.close();
				// Unsupported methods get a 501 page and no dispatch; the finally block still
				// closes the socket.
				if(methodType == AbaronServiceRequestHandler.METHOD_UNSUPPORTED){
					responseHandler.writeErrorMessage("HTTP/1.1 501 Not Implemented",
						this.errorPageHeader("501 Not Implemented") + this.errorPageFooter(), output);
					return;
				}
				
				// Getting the parsed http header values
				Map parameterMap = requestHandler.getParameterMap();//get http parameter map.
				// Valid only after parseHttpHeader has filled requestHandler; dispatchService
				// drops the first character of this value before its lookup, while serveResource
				// uses it whole.
				String serviceName = requestHandler.getRequestUriBody();
							
				boolean requestComplete = dispatchService(serviceName, output, parameterMap);
	
				// False means no service or gateway matched the path, so the same path is served
				// from the document root instead.
				if(!requestComplete){
					this.serveResource(serviceName, output);
				}
			}
			
		}catch(SocketException se){
			
			AbaronLog.write(this, "A client side force shutting down is occured while reading the socket.", AbaronLog.DEBUG);
		
		}catch(IOException e){

			e.printStackTrace();			
		
		}catch(ArrayIndexOutOfBoundsException ex){

			AbaronLog.write(this, "A client side force shutting down is occured while reading the socket.", AbaronLog.DEBUG);
			ex.printStackTrace();

		}catch(Exception e){

			e.printStackTrace();

		}finally{
			
			// Runs on every exit path, including the early return after a 501, so each connection
			// is closed once its single request is answered.
			if(socket != null){
				try{
					input.close();
					output.close();
					socket.close();
					socket = null;
					AbaronLog.write(this, "Listener socket closed.", AbaronLog.DEBUG);
				}catch(IOException e){
					e.printStackTrace();
				}
			}
				
		}
		
	}//end runner
	
	
	/**
	 * Returns true when the request was answered here, by a service, a gateway or a 500 page, and
	 * false when the path is in neither table, telling run to try a file. Service entries are
	 * checked before gateway entries, so a name registered in both goes to the service.
	 */
	private boolean dispatchService(String serviceName, OutputStream output, Map parameterMap){
				
		boolean result = false;
		
		try{
			
			ByteArrayOutputStream bufferedResponse = new ByteArrayOutputStream();
				
			// Drops the first character of the URI body, e.g. "/calc" becomes the key "calc".
			serviceName = serviceName.substring(1, serviceName.length());
			AbaronLog.write(this, "Search for service '"+serviceName+"'",AbaronLog.DEBUG);
				
			AbaronServiceBase service = (AbaronServiceBase)server.services.get(serviceName);			
			AbaronGatewayBase gatewayService = (AbaronGatewayBase)server.gatewayServices.get(serviceName);
			
			if(service != null){
				
				AbaronCoreEngine coreEngine = service.getAbaronContext().getCoreEngine();
				AbaronLog.write(this, "Invoking service '"+serviceName+"'",AbaronLog.DEBUG);
				
				AbaronContext abaronContext = coreEngine.getAbaronContext();
				
				// The request path is stored in the service's context only while no value is
				// present, so after the first request sets it, later requests leave it unchanged.
				if(abaronContext.getParameter("requesturipath") == null)
					abaronContext.setParameter("requesturipath", requestHandler.getRequestPathUri());
				
				// preProcess runs before process on the same parameter map; the whole result goes
				// to bufferedResponse so its size is known before the header is written.
				coreEngine.preProcess(parameterMap);
				coreEngine.process(parameterMap, bufferedResponse);
			
				// Response handling
				if(coreEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_XML ||
					coreEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_XSD){
					
					responseHandler.insertResponseHeader(
						null, bufferedResponse.size(), "text/xml", output);
					
				}else if(coreEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_JSON ||
					coreEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_JSONP){
				
					responseHandler.insertResponseHeader(
							null, bufferedResponse.size(), "text/javascript", output);
				}else{
					
					responseHandler.insertResponseHeader(
						null, bufferedResponse.size(), "text/html", output);					
				}
				// Buffered response to the client.
				bufferedResponse.writeTo(output);
				result = true;
															
			}else if(gatewayService != null){
				
				AbaronGatewayEngine gatewayEngine = gatewayService.getAbaronContext().getGatewayEngine();				
				AbaronContext abaronContext = gatewayService.getAbaronContext();
				
				if(abaronContext.getParameter("requesturipath") == null)
					abaronContext.setParameter("requesturipath", requestHandler.getRequestPathUri());
				
				gatewayEngine.preProcess(parameterMap);
				AbaronLog.write(this, "Invoking gateway service '"+serviceName+"'",AbaronLog.DEBUG);
				
				String response = "";
				
				// Only XML mode calls doExecute on the gateway itself; its string is encoded with
				// the charset named by the context parameter abaron.gateway.encoding, so the
				// header's byte count matches what is sent.
				if(gatewayEngine.getProcessingMode() == AbaronConstants.RESPONSE_TYPE_RESULT_XML){
					
					// doExecute receives its own map rather than parameterMap itself.
					Map sourceMap = copyMap(parameterMap);
					response = gatewayService.doExecute(sourceMap);
					bufferedResponse.write(response.
						getBytes((String)abaronContext.getParameter("abaron.gateway.encoding")));

					responseHandler.insertResponseHeader(
						null, bufferedResponse.size(), "text/xml", output);
					
				}else{
					
					// Other modes take the engine's string and write it through a PrintWriter in
					// the platform default charset; the flush must happen before size() is read
					// for the header.
					response = gatewayEngine.process(parameterMap);
					PrintWriter out = new PrintWriter(bufferedResponse);
					out.write(response);
					out.flush();
					
					responseHandler.insertResponseHeader(
						null, bufferedResponse.size(), "text/html", output);
				}
				// Buffered response to the client.
				bufferedResponse.writeTo(output);
				result = true;
				
			}else{

				AbaronLog.write(this, "No registered service '"+serviceName+"'",AbaronLog.DEBUG);
				result = false;
			}
			
		}catch(AbaronGeneralException age){
			
			String errorMessage = age.getMessage();			
			AbaronLog.writeStacktrace(this, "Server Error '"+errorMessage+"'", AbaronLog.WARN, age);
			StringBuffer errorPage = new StringBuffer("");
			errorPage.append(this.errorPageHeader("500 Internal Server Error"));
			errorPage.append("<br>");
			errorPage.append("Following error is occured.");
			errorPage.append("<br><br>");
			errorPage.append("<font color=red>");
			errorPage.append("Error Message:");
			errorPage.append(errorMessage);
			errorPage.append("</font>");
			errorPage.append(this.errorPageFooter());
			
			// Set to true so run does not go on to look for a file with the same name after the
			// 500 page.
			result = true;
			
			try{
				responseHandler.writeErrorMessage(
					"HTTP/1.1 500 Internal Server Error", errorPage.toString(), output);
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
			
		}catch(IOException ioe){
			ioe.printStackTrace();
		}
		
		return result;
	}
	
	/**
	 * Shallow copy: keys are cast to String, so a non-String key throws ClassCastException, and
	 * values are shared with the source map.
	 */
	private Map copyMap(Map source){
		
		Map destination = new HashMap();
		Set set = source.keySet();
		Iterator keys = set.iterator();
		
		while(keys.hasNext()){
			
			String key = (String)keys.next();
			destination.put(key, source.get(key));
		}
		
		return destination;
	}
	
	
	/** This function to return the target document, that named as target name.
	* 
	* 
	* this function return the local resource that requested, located under the webroot.
	*/
	
	private void serveResource(String targetUri, OutputStream output) throws IOException{
		
		// Strip parent directory references so the path stays under the document root.
		targetUri = targetUri.replace("..", "");
		// Example: with documentRoot "/srv/www" and URI "/img/a.png" the file is
		// "/srv/www/img/a.png"; the removal above turns "/../etc" into "//etc".
		String webRoot = server.documentRoot;
		String filePath = webRoot + targetUri;
				
		try{
			
			// A path ending in "/" is answered with a generated listing page; anything else is
			// opened as a file.
			if(!filePath.endsWith("/")){
				
				FileInputStream fileInput = null;
				BufferedInputStream input = null;
				BufferedOutputStream buffer = null;
				File file = new File(filePath);
				String contentType = "text/html";
				
				// Content type follows the lower-cased extension; unknown extensions stay
				// text/html.
				if(filePath.toLowerCase().endsWith(".png")){
					contentType = "image/png";
				}
				
				if(filePath.toLowerCase().endsWith(".jpg")){
					contentType = "image/jpeg";
				}
				
				if(filePath.toLowerCase().endsWith(".gif")){
					contentType = "image/gif";
				}
	
				if(filePath.toLowerCase().endsWith(".css")){
					contentType = "text/css";
				}
				
				if(filePath.toLowerCase().endsWith(".js")){
					contentType = "text/javascript";
				}
				
				// Opening a missing file throws FileNotFoundException, which the handler below
				// turns into a 404 page.
				fileInput = new FileInputStream(file);					
				input = new BufferedInputStream(fileInput);
				buffer = new BufferedOutputStream(output);
					
				// The header carries file.length() before any byte is streamed.
				responseHandler.insertResponseHeader(null, file.length(), contentType, output);
					
				byte[] readBuffer = new byte[10000];
				int readSize = 0;
				
				while( (readSize = input.read(readBuffer, 0, readBuffer.length)) > -1 ){					
					buffer.write(readBuffer, 0, readSize);
					buffer.flush();					
				}			
				
				// Closing the BufferedOutputStream also closes the socket's output stream it
				// wraps.
				buffer.close();						
				input.close();
				fileInput.close();
				
					
			}else{
				
				File directory = new File(filePath);
				// A trailing-slash path that is not a real directory is reported as a 404 by the
				// same handler as a missing file.
				if(!directory.isDirectory())
					throw new FileNotFoundException(filePath);
				StringBuffer result = new StringBuffer("");
				
				String serviceListing = this.serviceListing();
				String gatewayServiceListing = this.gatewayServiceListing();
				String fileListing = this.fileListing(directory, targetUri);
				
				String footer = "";
						
				// The page header and footer are added only when the service or file listing is
				// non-empty; a page with only the gateway listing gets neither.
				if(!serviceListing.equals("") || !fileListing.equals(""))
					footer = this.htmlFooter();
	
				if(!serviceListing.equals("") || !fileListing.equals(""))
					result.append(this.htmlHeader()); //header
	
				result.append(serviceListing);
				result.append(gatewayServiceListing);
				result.append(fileListing);		
	
				result.append(footer); //footer
				String writtenBody = result.toString();
	
				// The length comes from getBytes() in the default charset, and the
				// OutputStreamWriter below encodes with the same default, so the two agree.
				responseHandler.insertResponseHeader(null, writtenBody.getBytes().length, "text/html", output);
				
				OutputStreamWriter outputWriter = new OutputStreamWriter(output);
				BufferedWriter resultWriter = new BufferedWriter(outputWriter);
				resultWriter.write(writtenBody);
				resultWriter.flush();
				resultWriter.close();				
			}
				
		}catch(FileNotFoundException fne){
			
			StringBuffer errorPage = new StringBuffer("");			
			errorPage.append(this.errorPageHeader("404 File Not Found"));
			errorPage.append("<br>");
			errorPage.append("<font color=red>");
			// The path comes from the request, so it is escaped before going into the page.
			errorPage.append("File not found, file name '" + escapeHtml(targetUri) + "' ");
			errorPage.append("</font>");
			errorPage.append(this.errorPageFooter());
			
			try{
				AbaronLog.writeStacktrace(this, "Requested file not found.("+filePath+")", AbaronLog.INFO, fne);
				// The status line carries the requested path after 404 in place of a reason
				// phrase.
				responseHandler.writeErrorMessage("HTTP/1.1 404 "+targetUri, errorPage.toString(), output);
			}catch(IOException ioe){
				ioe.printStackTrace();
			}
		}
	}//end serveResource
	
	
	/**
	 * Opens html, a head holding the shared style sheet, and body; htmlFooter closes body and
	 * html.
	 */
	private String htmlHeader(){

		StringBuffer buffer = new StringBuffer("");
		
		buffer.append("<html>");
		buffer.append("<head><title></title>");
		buffer.append("<style>"+styleSheet+"</style>");
		buffer.append("</head>");
		buffer.append("<body leftmargin=\"0\" topmargin=\"0\" marginwidth=\"0\" marginheight=\"0\" >");
		
		return buffer.toString();	
	}

	/**
	 * Opens a table cell after the title heading; errorPageFooter closes that cell and table, so
	 * the two are used as a pair around the message.
	 */
	private String errorPageHeader(String title){

		StringBuffer buffer = new StringBuffer("");
				
		buffer.append(this.htmlHeader());		
		buffer.append("<h1>"+title+"</h1>");
		buffer.append("<table ><td width=10></td><td>");
		
		return buffer.toString();
	}

	/**
	 * Closes the body and html elements opened by htmlHeader, after a fixed heading line.
	 */
	private String htmlFooter(){
				
		StringBuffer buffer = new StringBuffer("");

		buffer.append("<h3>&nbsp;Ajax Baron Stand Alone Server 0.9.8 copyright 2006-2010 J.Doe at vendor.example</h3>");			
		buffer.append("</body>");
		buffer.append("</html>");

		return buffer.toString();	
	}

	private String errorPageFooter(){

		StringBuffer buffer = new StringBuffer("");
		buffer.append("</td></table>");
		buffer.append(this.htmlFooter());
		
		return buffer.toString();
	}
	
	/**
	 * Returns an empty string unless the server context parameter
	 * abaron.saserver.servicelisting.enabled equals "true"; otherwise a table with one row per
	 * registered service, linking to its path and to path?interface.
	 */
	private String serviceListing(){
		
		boolean isServiceListable = 
			server.getServerContext().getParameter("abaron.saserver.servicelisting.enabled").equals("true");
		
		if(!isServiceListable)
			return "";
		
		Map services = server.getServices();
		Iterator itr = services.keySet().iterator();
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append("<h1>");
		buffer.append("&nbsp;Registered Services");
		buffer.append("</h1>");
		buffer.append("<table><td width=16></td><td>");
		buffer.append("<table border=0 cellspacing=0 cellpadding=1>");		
		buffer.append("<tr>");
		buffer.append("<td width=300>");
		buffer.append("<b>service name</b>");
		buffer.append("</td>");
		buffer.append("<td width=100>");
		buffer.append("<b>path</b>");
		buffer.append("</td>");
		buffer.append("<td width=200>");
		buffer.append("<b>interface</b>");
		buffer.append("</td>");
		buffer.append("</tr>");
		
		while(itr.hasNext()){
						
			String path = (String)itr.next();
			
			AbaronServiceBase service = (AbaronServiceBase)services.get(path);
			
			buffer.append("<tr>");
			buffer.append("<td>");
			buffer.append("<a href=\"/");
			buffer.append(path);
			buffer.append("\">");
			buffer.append("<b>");
			buffer.append(service.getServiceName());
			buffer.append("</b>");
			buffer.append("</a>");
			buffer.append("</td>");
			buffer.append("<td>");
			buffer.append("<a href=\"/");
			buffer.append(path);
			buffer.append("\">");
			buffer.append("/"+path);
			buffer.append("</a>");
			buffer.append("</td>");
			buffer.append("<td>");			
			// The third column links the same path with the interface query, e.g. /calc?interface.
			buffer.append("<a href=\"/");
			buffer.append(path);
			buffer.append("?");
			buffer.append("interface");
			buffer.append("\">");
			buffer.append("/"+path+"?interface");
			buffer.append("</a>");
			buffer.append("</td>");
			buffer.append("<tr>");
		}	
	
		buffer.append("</table>");
		buffer.append("</td></table>");
		buffer.append("<br>");
		
		return buffer.toString();
	}
	
	/**
	 * Same switch and layout as serviceListing, for gateway services; the third column shows the
	 * target URL as plain text instead of a link.
	 */
	private String gatewayServiceListing(){

		boolean isServiceListable = 
			server.getServerContext().getParameter("abaron.saserver.servicelisting.enabled").equals("true");
		
		if(!isServiceListable)
			return "";
		
		Map services = server.getGatewayServices();
		Iterator itr = services.keySet().iterator();
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append("<h1>");
		buffer.append("&nbsp;Registered Gateway Services");
		buffer.append("</h1>");
		buffer.append("<table><td width=16></td><td>");
		buffer.append("<table border=0 cellspacing=0 cellpadding=1>");		
		buffer.append("<tr>");
		buffer.append("<td width=300>");
		buffer.append("<b>service name</b>");
		buffer.append("</td>");
		buffer.append("<td width=100>");
		buffer.append("<b>path</b>");
		buffer.append("</td>");
		buffer.append("<td width=200>");
		buffer.append("<b>target url</b>");
		buffer.append("</td>");
		buffer.append("</tr>");
		
		while(itr.hasNext()){
						
			String path = (String)itr.next();			
			AbaronGatewayBase service = (AbaronGatewayBase)services.get(path);			
			
			buffer.append("<tr>");
			buffer.append("<td>");
			buffer.append("<a href=\"/");
			buffer.append(path);
			buffer.append("\">");
			buffer.append("<b>");
			buffer.append(service.getServiceName());
			buffer.append("</b>");
			buffer.append("</a>");
			buffer.append("</td>");
			buffer.append("<td>");
			buffer.append("<a href=\"/");
			buffer.append(path);
			buffer.append("\">");
			buffer.append("/"+path);
			buffer.append("</a>");
			buffer.append("</td>");
			buffer.append("<td>");
			buffer.append(service.getTargetUrl());
			buffer.append("</td>");
			buffer.append("<tr>");
		}	
	
		buffer.append("</table>");
		buffer.append("</td></table>");
		buffer.append("<br>");
		
		return buffer.toString();
	}
	
	
	/**
	 * Lists the entries of fileObject when abaron.saserver.filelisting.enabled is "true";
	 * targetPath is that directory's request path, used for the heading and the parent link.
	 */
	private String fileListing(File fileObject, String targetPath){

		boolean isFileListable = 
			server.getServerContext().getParameter("abaron.saserver.filelisting.enabled").equals("true");
		
		if(!isFileListable)
			return "";
		
		File[] fileList = fileObject.listFiles();
		StringBuffer buffer = new StringBuffer("");
		
		buffer.append("<h1>");		
		buffer.append("&nbsp;Directory '"+escapeHtml(targetPath)+"'");
		buffer.append("</h1>");
		buffer.append("<table><td width=16></td><td>");
		buffer.append("<table border=0 cellspacing=0 cellpadding=1>");
			
		// Builds the parent path from all segments but the last: "/docs/img/" splits to "",
		// "docs", "img" (split drops trailing empties) and gives "/docs/"; for "/" the split is
		// empty, root stays "" and no ".." row is shown.
		String[] hier = targetPath.split("/");
		String root = "";
		int length = hier.length;
		
		StringBuffer rootBuffer = new StringBuffer("");
		
		for(int i=0; i<length-1; i++){
			
			rootBuffer.append(hier[i]);
			rootBuffer.append("/");
		}
		root = rootBuffer.toString();
		
		SimpleDateFormat formatter = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
		
		buffer.append("<tr>");
		buffer.append("<td width=300>");
		buffer.append("<b>name</b>");
		buffer.append("</td>");
		buffer.append("<td width=100>");
		buffer.append("<b>size</b>");
		buffer.append("</td>");
		buffer.append("<td width=200>");
		buffer.append("<b>last modified</b>");
		buffer.append("</td>");
		buffer.append("</tr>");
		
		if(!root.equals("")){
			
			buffer.append("<tr>");
			buffer.append("<td>");
			buffer.append("<a href=\"");
			buffer.append(escapeHtml(root));
			buffer.append("\">");
			buffer.append("<b>");
			buffer.append("..");
			buffer.append("</b></a>");
			buffer.append("</td>");
			buffer.append("<td>");
			buffer.append("</td>");
			buffer.append("<td>");
			buffer.append("</td>");
			buffer.append("</tr>");
		}

		for(int i=0; i<fileList.length; i++){
						
			buffer.append("<tr>");

			// Entries that are neither files nor directories get an empty row. Directory links end
			// in "/" so following them reaches the directory branch of serveResource; links are
			// relative to the current page.
			if(fileList[i].isFile() || fileList[i].isDirectory()){
				
				buffer.append("<td>");
				buffer.append("<a href=\"");
				buffer.append(fileList[i].getName());
				if(fileList[i].isDirectory())
					buffer.append("/");
				buffer.append("\">");
				buffer.append(fileList[i].getName());
				buffer.append("</a>");
				buffer.append("</td>");
				buffer.append("<td>");

				if(fileList[i].isFile()){				
					// Integer division plus one: 0 bytes shows 1KB, 2048 bytes shows 3KB.
					buffer.append(1+fileList[i].length() / 1024);
					buffer.append("KB");
				}
				buffer.append("</td>");
				buffer.append("<td>");
				buffer.append(formatter.format(new Date(fileList[i].lastModified())));
				buffer.append("</td>");
			}
			
			buffer.append("<tr>");
		}
	
		buffer.append("</table>");
		buffer.append("</td></table><br>");
		
		return buffer.toString();
	}

	// The request path goes into pages as text, never as markup.
	private String escapeHtml(String text){
		// Replaces & first so the entities added by the later replacements are not escaped again;
		// e.g. a<b" becomes a&lt;b&quot;.
		return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	// Complete once the header has ended and as many body bytes have come as Content-Length says.
	private boolean isCompleteRequest(byte[] request) throws IOException{
		// Decoded as ISO-8859-1 so each byte maps to one char and string indexes equal byte
		// offsets.
		String text = new String(request, "ISO-8859-1");
		int headerEnd = text.indexOf("\r\n\r\n");
		if(headerEnd < 0)
			return false;
		// Only the header part is searched; without a Content-Length the request counts as
		// complete once the blank line arrives.
		Matcher length = Pattern.compile("\r\ncontent-length:\\s*(\\d+)", Pattern.CASE_INSENSITIVE).matcher(text.substring(0, headerEnd));
		// Example: a blank line at index 100 with Content-Length 20 needs at least 100 + 4 + 20 =
		// 124 bytes.
		return !length.find() || request.length >= headerEnd + 4 + Integer.parseInt(length.group(1));
	}

	/**
	 * Sleeps the given milliseconds; an interruption is printed and the wait ends early.
	 */
	private void pause(long time){
		
		try{
			Thread.sleep(time);
		}catch(InterruptedException ie){
			ie.printStackTrace();
		}
	}
	
}//end AbaronServiceSocketListener
