/*
 * Replaces the parent page's reflection-based type map with one built from the gateway parameter
 * list in the context, and declares every parameter's type as String.
 */
package com.evbetra.abaron.service.html;

import com.evbetra.abaron.service.AbaronContext;

public class AbaronGwJavaScriptPage extends AbaronJavaScriptPage{

	private AbaronContext context = null;

	public AbaronGwJavaScriptPage(AbaronContext context) {
		super(context);
		this.context = context;
	}

	@Override
	public String getPropertyTypeDesc(){
		String[] paramList = (String[]) context.getParameter("abaron.gateway.parameters");
		// A missing parameter list gives an empty script instead of a NullPointerException.
		if ( paramList == null )
		{
			paramList = new String[0];
		}

		StringBuffer buf = new StringBuffer();
		for ( int i = 0 ; i < paramList.length ; i++ )
		{
			buf.append("propertyDesc['").append(paramList[i]).append("']='")
				.append("String").append("';\r\n");
		}

		return buf.toString();
	}
}
