/*
 * Fills a classpath text template by replacing each {key} placeholder with a value registered
 * through addTemplateData or read from another resource by addTemplateDataFromFile. Data must be
 * added before processTemplate, which reads the template and hands it to
 * processTemplateFromString.
 */
package com.evbetra.abaron.service.util;

import com.evbetra.abaron.service.base.AbaronCoreEngine;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.Iterator;
import java.util.regex.Matcher;

public class AbaronTextTemplate {

	private HashMap templateData = new HashMap();
	private String templateFile = null;

	public AbaronTextTemplate(String templateFile) {
		this.templateFile = templateFile;
	}

	public void addTemplateData(String key, String value) {
		templateData.put(key, value);
	}

	public void addTemplateDataFromFile(String key, String filePath) {
		String value = readResource(filePath);
		templateData.put(key, value);
	}

	public String processTemplate() {
		String output = readResource(templateFile);
		return processTemplateFromString(output);
	}

	public String processTemplateFromString(String output) {
		// Keys are substituted in HashMap iteration order, so a value that itself contains
		// {otherKey} is expanded only if that key comes later.
		for (Iterator keys = templateData.keySet().iterator(); keys.hasNext();) {
			String key = (String) keys.next();
			String value = (String) templateData.get(key);
			// The key is inserted into a regex; the value goes in as it is, "$" and "\" included.
			output = output.replaceAll("\\{" + key + "\\}", Matcher.quoteReplacement(value));
			// Every single quote becomes a double quote, in the template and in values inserted so
			// far; with no data added the loop never runs and single quotes stay.
			output = output.replaceAll("'", "\"");
		}
		return output;
	}

	private String readResource(String fileName) {
		InputStream inputStream = null;
		BufferedReader reader = null;
		StringBuffer fileContents = new StringBuffer("");
		try {
			// The class loader resolves the name from the classpath root; only if that fails is it
			// tried through AbaronCoreEngine.class, and a resource found by neither throws
			// IllegalStateException.
			inputStream = getClass().getClassLoader().getResourceAsStream(fileName);
			if(inputStream == null){
				inputStream = AbaronCoreEngine.class.getResourceAsStream(fileName);
			}
			if(inputStream == null){
				throw new IllegalStateException("Template not found: " + fileName);
			}
			
			// Reads with the platform default charset and ends every line, the last included, with
			// \r\n; an IOException is printed and the text read so far is returned.
			InputStreamReader isr = new InputStreamReader(inputStream);
			reader = new BufferedReader(isr);
			String line;
			while ((line = reader.readLine()) != null) {
				fileContents.append(line);
				fileContents.append("\r\n");
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return fileContents.toString();
	}
}
