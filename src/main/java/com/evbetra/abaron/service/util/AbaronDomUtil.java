/*
 * Serializes DOM documents as indented XML, either to a caller's output stream in UTF-8 or into a
 * string. When DEBUG logging is on, it also writes the whole document text to the log.
 * write2OutputStream and getDocumentString both go through serializeToStream, which closes the
 * stream it is given. main builds a two-element sample document and passes a null stream, so only
 * the logging path runs.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.log.AbaronLog;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * dom関連のストリーム出力などをサポートするユーティリティクラス
 *
 */

public class AbaronDomUtil {
	/**
	 * テスト用
	 * 
	 * @param args
	 */
	public static final void main(String[] args){
		AbaronDomUtil domUtil  = new AbaronDomUtil();
		domUtil.writeSampleDocument();
	}
	
	private final void writeSampleDocument(){
		try{
			Document resultDocument = null;
			resultDocument
						= DocumentBuilderFactory.newInstance().
							newDocumentBuilder().
							getDOMImplementation().
							createDocument("","root",null);

			Element rootElement = resultDocument.getDocumentElement();
			Element element1 =  resultDocument.createElement("element1");
			Element element2 =  resultDocument.createElement("element2");
			element1.appendChild(resultDocument.createTextNode("文字A"));
			element2.appendChild(resultDocument.createTextNode("文字B"));
			rootElement.appendChild(element1);
			rootElement.appendChild(element2);
			
			// A null stream skips the write, so the sample shows up only in the debug log.
			this.write2OutputStream(resultDocument,null);
		}catch(Exception ex){
			ex.printStackTrace();
		}
	}

	/**
	 * 渡されたdocumentを指定されたoutputstreamに出力する。
	 * 
	 * @param document 出力するdocument。このdocumentのエンコーディングはutf-8になる
	 * @param out 出力先のOutputStream
	 */
	public void write2OutputStream(Document document,OutputStream out){
		// Either argument being null skips the write but not the logging below it.
		if(document != null && out!=null){
			serializeToStream(document,out,"UTF-8");
		}
		if(AbaronLog.checkLogLevel(AbaronLog.DEBUG)){
			// The document is serialized a second time, into memory, just for the log; its body is
			// logged at INFO inside the DEBUG check.
			String documentStr = getDocumentString(document,"utf-8");
			AbaronLog.write(this,"Start serializing the object.",AbaronLog.DEBUG);
			AbaronLog.write(this,"\n****XML Document Follows****\n\n"
					+ documentStr + "\n********** E O F **********",AbaronLog.INFO);
			AbaronLog.write(this,"Finish serializing the object.",AbaronLog.DEBUG);
		}
	}
	
	/**
	 * 指定されたエンコーディングで文字列化したdocumentを返す。
	 * 
	 * @param document 変換元のdocument
	 * @param charset シリアライズ時に使用するcharset
	 * @return 渡されたdocumentを指定されたcharsetのもとで文字列化したもの
	 */
	public String getDocumentString(Document document,String charset){
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Closing a ByteArrayOutputStream, as serializeToStream does, leaves its bytes readable,
		// so toByteArray still works here. Decoding with the same charset used for encoding gives
		// back the text.
		serializeToStream(document,baos,charset);
		return new String(baos.toByteArray(), java.nio.charset.Charset.forName(charset));
	}
	
	/**
	 * documentをストリームにシリアライズする
	 * 
	 * @param document シリアライズしたいdocument
	 * @param out シリアライズ先のストリーム
	 * @param charset　シリアライズ時に使用するcharset
	 */
	private void serializeToStream(Document document,OutputStream out,String charset){
		try{
			// An unknown charset name throws UnsupportedEncodingException here, which reaches the
			// caller as IllegalStateException.
			OutputStreamWriter writer = new OutputStreamWriter(out,charset);
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.METHOD,"xml");
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			transformer.transform(new DOMSource(document),new StreamResult(writer));
			// Flushing pushes out the writer's buffered characters before closing; the caller's
			// stream is then closed and cannot be written to after this call.
			writer.flush();
			writer.close();
			out.close();
		}catch(Exception ex){
			// The caller is told that writing failed.
			throw new IllegalStateException("Could not write the document.", ex);
		}
	}
}
