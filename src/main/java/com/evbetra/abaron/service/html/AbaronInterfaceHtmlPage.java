/*
 * Renders the service interface page by filling a template with several values: a sample request
 * URL, the escaped XML schema of the output and user-exception classes, links to the schema
 * download and the script libraries, and the service name. getInterfacePage drives this, calling
 * buildQueryString, then buildXmlSchema, then escapeHtml on the schema text. The context must hold
 * requesturipath, inputmethodlist, inputpropertydescs, outputclass, userexceptionclass and
 * abaron.service.name before the call.
 */
package com.evbetra.abaron.service.html;

import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.util.AbaronDomUtil;
import com.evbetra.abaron.service.util.AbaronMethodUtil;
import com.evbetra.abaron.service.util.AbaronTextTemplate;
import com.evbetra.abaron.service.util.bean.AbaronBean2Schema;

import java.lang.reflect.Method;
import java.util.Map;

import org.w3c.dom.Document;

public class AbaronInterfaceHtmlPage {

	private AbaronContext context = null;

	private AbaronMethodUtil methodUtil = null;

	private final String pageTemplatePath = "/misc/interface.htm";
	private final String stylesheetPath = "/misc/style.css";
	private final String queryKey = "query";
	private final String valueKey = "value";
	private final String coreJsLibKey = "abaroncorejslib";
	private final String testLibKey = "testpagelib";

	/**
	 * コンストラクタ.
	 * @param con リクエストコンテキスト.
	 */
	public AbaronInterfaceHtmlPage(AbaronContext con){
		this.context = con;
		this.methodUtil = new AbaronMethodUtil();
	}

	/**
	 * インターフェースページを表示.
	 * @return HTML.
	 */
	public String getInterfacePage(){

		String requestUri = (String)context.getParameter("requesturipath");

		String jsOnlyUri = "http://" + requestUri;
		String coreJsLibUri = jsOnlyUri + "?" + "js";
		String testJsLibUri = jsOnlyUri + "?" + "check";

		AbaronTextTemplate template = new AbaronTextTemplate(this.pageTemplatePath);
		template.addTemplateData(this.queryKey,this.buildQueryString());

		// Escaping makes the schema show as text inside the page instead of being parsed as
		// markup, and its CRLF line breaks become br tags.
		String schema = this.buildXmlSchema();
		String html = this.escapeHtml(schema);
		template.addTemplateData("xmlschema",html);
		template.addTemplateDataFromFile("stylesheet",this.stylesheetPath);

		// Xmlスキーマダウンロード用リンク
		String xsddownload = "http://" + this.context.getParameter("requesturipath") ;
		String xsdPathParam = "xsddownload";
		template.addTemplateData(xsdPathParam,xsddownload + "?xsd");

		// ホスト名
		template.addTemplateData("hostname", (String)this.context.getParameter("requesturipath"));
		template.addTemplateData(this.coreJsLibKey, coreJsLibUri);
		template.addTemplateData(this.testLibKey, testJsLibUri);
		template.addTemplateData("servicename",(String)this.context.getParameter("abaron.service.name"));
		template.addTemplateData("servername",
			"<b><a href='http://vendor.example'>Ajax Baron 0.9.8</a></b> copyright 2006-2010 J.Doe at vendor.example");
		template.addTemplateData("title",(String)this.context.getParameter("abaron.service.name"));

		return template.processTemplate();
	}

	/**
	 * リクエストクエリ文字列を作成.
	 * @return 文字列.
	 */
	private String buildQueryString(){
		Method[] methods = (Method[]) context.getParameter("inputmethodlist");
		Map descMap = (Map) context.getParameter("inputpropertydescs");

		String localUri = "http://" + this.context.getParameter("requesturipath");

		StringBuffer querybuf = new StringBuffer("") ;
		querybuf.append(localUri);
		querybuf.append("?");

		// リクエストクエリ文字列を作成
		for ( int i = 0 ; i < methods.length ; i++ )
		{
			Method method = methods[i];
			// Only the first parameter type is read, so every listed method must take at least one
			// parameter.
			Class inputclass = method.getParameterTypes()[0];


			String inputClassName = null;
			Class inputArrayClass = null;
			if ( inputclass.isArray())
			{
				inputArrayClass = inputclass;
				inputClassName = inputArrayClass.getComponentType().getName() + "[&nbsp;]";
			}
			else
			{
				inputClassName = inputclass.getName();
			}

			String fieldName = methodUtil.getFieldNameFromMethod(method.getName());

			String fieldLabel = (String)descMap.get(fieldName);
			if ( fieldLabel == null )
			{
				fieldLabel = this.valueKey;
			}

			querybuf.append(fieldName);
			querybuf.append("=");
			querybuf.append(fieldLabel);
			querybuf.append("&");
		}

		String ansStr = querybuf.toString();
		// Drops the trailing ampersand. With no methods it drops the question mark instead,
		// leaving only the base URL.
		return ansStr.substring(0,ansStr.length()-1);
	}

	/**
	 * HTMLエスケープ.
	 * @param html XHTML.
	 * @return エスケープ済XHTML.
	 */
	private String escapeHtml(String html){

		// These patterns have no regex metacharacters, so replaceAll acts as a literal replace.
		// Angle brackets are escaped before CRLF becomes br, so the inserted tags stay markup.
		return html.replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\r\n","<br>");
	}

	/**
	 * XMLスキーマを作成.
	 * @return XMLスキーマ
	 */
	private String buildXmlSchema(){

		AbaronBean2Schema bean2Schema = new AbaronBean2Schema(this.context);

		Class outputClass = (Class)context.getParameter("outputclass");
		Class errorClass = (Class)context.getParameter("userexceptionclass");

		// The schema document is built from the output class and the user exception class, then
		// serialized as UTF-8 text.
		Document doc = bean2Schema.getXmlSchema(outputClass,errorClass);
		AbaronDomUtil domUtil = new AbaronDomUtil();
		return domUtil.getDocumentString(doc, "UTF-8");
	}
}
