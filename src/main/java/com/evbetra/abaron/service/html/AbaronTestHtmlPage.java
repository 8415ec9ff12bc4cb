/*
 * Renders the test index page for a service. The index template receives an input form table,
 * links to the script libraries and schema download, the shared stylesheet, and an escaped sample
 * page showing a client call. getIndexPage drives the flow through getInputTable and
 * buildSamplePage; getInputTable is public so the gateway subclass can replace the rows. The
 * context must hold requesturipath, inputmethodlist, inputpropertydescs and abaron.service.name.
 */
package com.evbetra.abaron.service.html;

import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.util.AbaronMethodUtil;
import com.evbetra.abaron.service.util.AbaronTextTemplate;

import java.lang.reflect.Method;
import java.util.Map;

public class AbaronTestHtmlPage {

	private AbaronContext context = null;

	private AbaronMethodUtil methodUtil = null;

	private final String emptyString = "";
	private final String indexPagePath = "/misc/index.htm";
	private final String stylesheetPath = "/misc/style.css";
	private final String rowTemplatePath = "/misc/index_table_row.htm";
	private final String coreJsLibKey = "abaroncorejslib";
	private final String testLibKey = "testpagelib";
	private final String inputDataKey = "inputdata";
	private final String propertyNameKey = "propertyName";
	private final String propertyDescKey = "propertyDesc";
	private final String typeNameKey = "typeName";
	/**
	 * This one key names both the context parameter holding the request path and the template
	 * placeholder that receives that path with a trailing question mark.
	 */
	private final String requestUriKey = "requesturipath";
	private final String xsdDownloadKey = "xsddownload";
	private final String stylesheetKey = "stylesheet";
	private final String sampleHtmlKey = "samplehtml";

	/**
	 * コンストラクタ.
	 * @param con リクエストコンテキスト.
	 */
	public AbaronTestHtmlPage(AbaronContext con){
		this.context = con;
		this.methodUtil = new AbaronMethodUtil();
	}

	/**
	 * インデックスページを表示.
	 * @return XHTML.
	 */
	public String getIndexPage(){

		String requestUri = (String)this.context.getParameter(this.requestUriKey);
		String jsOnlyUri = "http://" + requestUri;
		String coreJsLibUri = jsOnlyUri + "?" + "js";
		String testJsLibUri = jsOnlyUri + "?" + "check";

		AbaronTextTemplate template = new AbaronTextTemplate(this.indexPagePath);
		template.addTemplateData(this.inputDataKey,this.getInputTable());
		template.addTemplateData(this.coreJsLibKey,coreJsLibUri);
		template.addTemplateData(this.testLibKey,testJsLibUri);
		template.addTemplateData(this.requestUriKey,jsOnlyUri + "?");
		template.addTemplateData(this.xsdDownloadKey,jsOnlyUri + "?xsd");
		template.addTemplateDataFromFile(this.stylesheetKey,this.stylesheetPath);
		template.addTemplateData(this.sampleHtmlKey,this.buildSamplePage());

		// Concatenating with empty strings turns a missing service name into the text null,
		// whereas title receives the null itself.
		template.addTemplateData("servicename","" + (String)this.context.getParameter("abaron.service.name") + "");
		template.addTemplateData("servername",
			"<b><a href='http://vendor.example'>Ajax Baron 0.9.8</a></b> copyright 2006-2010 J.Doe at vendor.example");

		template.addTemplateData("title",(String)this.context.getParameter("abaron.service.name"));

		return template.processTemplate();
	}

	/**
	 * サンプルページを作成.
	 * @return HTML.
	 */
	private String buildSamplePage(){
		// The sample template is processed once with no data, escaped so its markup shows as text,
		// then processed again from the escaped string with the values added below. The highlight
		// spans are inserted after escaping, so they stay live markup around the lines a reader
		// should edit.
		AbaronTextTemplate tmp = new AbaronTextTemplate("/misc/sample.htm");
		String sample = this.escapeHtml(tmp.processTemplate());

		String requestUri = (String)this.context.getParameter(this.requestUriKey);
		String jsOnlyUri = "http://" + requestUri;
		String coreJsLibUri = jsOnlyUri + "?" + "js";

		String requestData = "<span id='id_responsedata' class='highlight'>alert('[EDIT HERE]request data preparing logic here')</span>";
		String responseData = "<span id='id_requestdata' class='highlight'>alert('[EDIT HERE]response data handling logic here')</span>";


		tmp.addTemplateData("id_responsedata", requestData);
		tmp.addTemplateData("id_requestdata", responseData);
		tmp.addTemplateData("abaroncorejslib", coreJsLibUri);
		tmp.addTemplateData("requesturi", jsOnlyUri);

		return tmp.processTemplateFromString(sample);
	}
	/**
	 * テスト用入力フォームテーブルのHTMLを取得.
	 * @return テスト用入力フォームテーブルのHTML.
	 */
	public String getInputTable(){

		StringBuffer buf = new StringBuffer(this.emptyString);
		Method[] methods = (Method[]) context.getParameter("inputmethodlist");
		Map descMap = (Map) context.getParameter("inputpropertydescs");

		for ( int i = 0 ; i < methods.length ; i++ )
		{
			Method method = methods[i];
			Class inputclass = method.getParameterTypes()[0];
			String inputClassName = null;
			Class inputArrayClass = null;
			// For arrays, the element type name followed by [&nbsp;] is passed on, so the type
			// column marks them with brackets that a non-breaking space keeps apart.
			if ( inputclass.isArray())
			{
				inputArrayClass = inputclass;
				inputClassName = inputArrayClass.getComponentType().getName() + "[&nbsp;]";
			}
			else
			{
				inputClassName = inputclass.getName();
			}


			String className = methodUtil.getPackageLocalName(inputClassName);
			String fieldName = methodUtil.getFieldNameFromMethod(method.getName());

			// A field without a description gets an empty label, not the literal value that the
			// interface page's query string uses.
			String fieldLabel = (String)descMap.get(fieldName);
			if ( fieldLabel == null )
			{
				fieldLabel = this.emptyString;
			}

			AbaronTextTemplate templateRow = new AbaronTextTemplate(this.rowTemplatePath);
			templateRow.addTemplateData(this.propertyNameKey,fieldName);
			templateRow.addTemplateData(this.propertyDescKey,fieldLabel);
			templateRow.addTemplateData(this.typeNameKey,className);

			buf.append(templateRow.processTemplate());
		}

		return buf.toString();
	}

	/**
	 * HTMLエスケープ.
	 * @param html XHTML.
	 * @return エスケープ済XHTML.
	 */
	private String escapeHtml(String html){

		// Angle brackets are escaped before CRLF becomes br, so the inserted line breaks stay
		// markup instead of being escaped themselves.
		return html.replaceAll("<","&lt;").replaceAll(">","&gt;").replaceAll("\r\n","<br>");
	}
}
