/*
 * Builds the test form rows for a gateway service from two parallel context arrays, parameter
 * names and descriptions, instead of reflecting on input methods as the parent page does. Each
 * name becomes one row of the shared row template, with its type fixed to String. The parent's
 * getIndexPage picks up this override when it fills the input table.
 */
package com.evbetra.abaron.service.html;

import com.evbetra.abaron.service.AbaronContext;
import com.evbetra.abaron.service.util.AbaronTextTemplate;

public class AbaronGwTestHtmlPage extends AbaronTestHtmlPage{

	private final String rowTemplatePath = "/misc/index_table_row.htm";

	private final String propertyNameKey = "propertyName";
	private final String propertyDescKey = "propertyDesc";
	private final String typeNameKey = "typeName";

	private AbaronContext context = null;

	/**
	 * コンストラクタ.
	 * @param con リクエストコンテキスト.
	 */
	public AbaronGwTestHtmlPage(AbaronContext con){
		super(con);
		this.context = con;
	}

	/**
	 * テスト用入力フォームテーブルのHTMLを取得.
	 * @return テスト用入力フォームテーブルのHTML.
	 */
	@Override
	public String getInputTable(){
		String[] paramList = (String[]) context.getParameter("abaron.gateway.parameters");
		if ( paramList == null )
		{
			paramList = new String[0];
		}
		String[] descList = (String[]) context.getParameter("abaron.gateway.descriptions");
		if ( descList == null )
		{
			descList = new String[0];
		}

		StringBuffer buf = new StringBuffer();
		for ( int i = 0 ; i < paramList.length ; i++ )
		{
			AbaronTextTemplate template = new AbaronTextTemplate(this.rowTemplatePath);
			template.addTemplateData(this.propertyNameKey,paramList[i]);
			String desc = "";
			// Descriptions are matched to names by index, so a shorter description array leaves
			// the remaining rows blank. For example, three names and one description give two rows
			// with empty descriptions.
			if ( i < descList.length )
			{
				desc = descList[i];
			}
			template.addTemplateData(this.propertyDescKey,desc);
			template.addTemplateData(this.typeNameKey,
				"String");

			buf.append(template.processTemplate());
		}

		return buf.toString();
	}
}
