/*
 * Writes a JSON string to an output stream as UTF-8 and, when DEBUG logging is on, logs the whole
 * string. writeToStream closes the stream, so it cannot be reused after a call.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.log.AbaronLog;

import java.io.BufferedWriter;
import java.io.OutputStream;
import java.io.OutputStreamWriter;

/**
 * レスポンスをJson文字列でシリアライズするためのユーティリティ
 *
 */

public class AbaronJsonUtil {

	/**
	 * 引数で渡されたjson文字列をoutputstreamにシリアライズする
	 * 
	 * @param json　json文字列
	 * @param out シリアライズ先のstream
	 */
	public void writeJson2OutputStream(String json,OutputStream out){
		// A null string or stream skips the write but not the logging.
		if(json != null && out!=null){
			writeToStream(json,out,"UTF-8");
		}
		
		if(AbaronLog.checkLogLevel(AbaronLog.DEBUG)){
			AbaronLog.write(this,"Start json-serializing the object.",AbaronLog.DEBUG);
			AbaronLog.write(this,"\n****JSON Document Follows****\n\n"
					+ json + "\n********** E O F **********",AbaronLog.INFO);
			AbaronLog.write(this,"Finish json-serializing the object.",AbaronLog.DEBUG);
		}

	}
	
	/**
	 * writeJson2OutputStreamのサブルーチンで、
	 * 実際にjson文字列をoutputstreamに書き出す。
	 * 
	 * ここでストリームのクローズもする。
	 * @param json　書き込む文字列
	 * @param out　対象となるストリーム
	 * @param charset キャラクタセット
	 */
	private void writeToStream(String json,OutputStream out,String charset){
		try{
			OutputStreamWriter writer = new OutputStreamWriter(out,charset);
			BufferedWriter bwriter = new BufferedWriter(writer);
			bwriter.write(json);
			bwriter.flush();
			bwriter.close();
			writer.close();
			out.close();
		}catch(Exception ex){
			// Write failures are printed and the method returns normally.
			ex.printStackTrace();
		}		
	}	
}
