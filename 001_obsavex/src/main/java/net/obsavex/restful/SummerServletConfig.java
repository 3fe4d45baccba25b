/*
 * Implements ServletConfig over a servlet name, context and init-parameter map supplied by the
 * caller.
 */
package net.obsavex.restful;

import java.util.Enumeration;
import java.util.Map;
import java.util.Vector;

import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;

public class SummerServletConfig implements ServletConfig
{
	private String servletName;
	private ServletContext servletContext;
	private Map<String, String> initParams;

	public SummerServletConfig(String servletName, ServletContext servletContext, Map<String, String> params)
	{
		this.servletName = servletName;
		this.servletContext = servletContext;
		// The map is kept by reference, so later changes to it show through getInitParameter.
		this.initParams = params;
	}

	@Override
	public String getServletName()
	{
		return this.servletName;
	}

	@Override
	public ServletContext getServletContext()
	{
		return this.servletContext;
	}

	@Override
	public String getInitParameter(String name)
	{
		return this.initParams.get(name);
	}

	@Override
	public Enumeration<String> getInitParameterNames()
	{
		// Copies the current keys into a Vector to produce an Enumeration; keys added to the map
		// afterwards are not listed.
		Vector<String> vector = new Vector<String>();
		for(String str : this.initParams.keySet()) {
			vector.add(str);
		}
		return vector.elements();
	}
}
