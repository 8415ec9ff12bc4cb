/*
 * Produces the scripts served with the service pages. The test library is the main.js template
 * filled with the service URL and a propertyDesc map of field types; the stub library is its
 * template processed with no data. getTestJavaScriptLibrary calls the public getPropertyTypeDesc
 * on the instance, so a subclass can change the type map without touching the template.
 */
package com.evbetra.abaron.service.html;

import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.util.AbaronMethodUtil;
import com.evbetra.abaron.service.util.AbaronTextTemplate;

import java.lang.reflect.Method;
import java.util.Map;

public class AbaronJavaScriptPage {

	private AbaronContext context = null;

	private final String mainJsPath = "/misc/main.js";
	private final String stubJsPath = "/misc/AbaronServiceStub.js";
	private AbaronMethodUtil methodUtil = null;

	/**
	 * コンストラクタ.
	 * @param con リクエストコンテキスト.
	 */
	public AbaronJavaScriptPage(AbaronContext con){

		this.context = con;
		this.methodUtil = new AbaronMethodUtil();
	}

	/**
	 * JavaScriptライブラリを作成.
	 * @return JavaScript.
	 */
	public String getTestJavaScriptLibrary(){

		String target = "http://" + this.context.getParameter("requesturipath");

		AbaronTextTemplate template = new AbaronTextTemplate(this.mainJsPath);
		template.addTemplateData("target",target);
		template.addTemplateData("propertydesc", this.getPropertyTypeDesc());
		template.addTemplateData("jsonResponseType", "serviceType");
		template.addTemplateData("jsonpCallback","jsonpCallback");

		return template.processTemplate();
	}

	/**
	 * リクエストフィールドのデータ型情報をJavaScriptリテラルで表現.
	 * @return JavaScript.
	 */
	public String getPropertyTypeDesc(){

		StringBuffer buf = new StringBuffer("");
		Method[] methods = (Method[]) context.getParameter("inputmethodlist");
		Map descMap = (Map) context.getParameter("inputpropertydescs");

		// Each input method yields one line such as propertyDesc['age']='Integer'. For an array
		// parameter the component type name is passed on, so an array and its element type give
		// the same entry.
		for ( int i = 0 ; i < methods.length ; i++ )
		{
			Method method = methods[i];
			Class inputclass = method.getParameterTypes()[0];
			String inputClassName = null;
			Class inputArrayClass = null;
			if ( inputclass.isArray())
			{
				inputArrayClass = inputclass;
				inputClassName = inputArrayClass.getComponentType().getName();
			}
			else
			{
				inputClassName = inputclass.getName();
			}


			String className = methodUtil.getPackageLocalName(inputClassName);
			String fieldName = methodUtil.getFieldNameFromMethod(method.getName());

			buf.append("propertyDesc['" + fieldName + "']='" + className + "';\r\n");
		}

		return buf.toString();
	}

	/**
	 * スタブライブラリを取得.
	 * @return JavaScript.
	 */
	public String getCoreJavaScriptLibrary(){
		AbaronTextTemplate template = new AbaronTextTemplate(this.stubJsPath);
		return template.processTemplate();
	}
}
