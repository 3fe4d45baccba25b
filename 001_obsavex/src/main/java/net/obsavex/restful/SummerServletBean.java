/*
 * Holds a servlet's name, its URL patterns and the servlet instance.
 */
package net.obsavex.restful;

import java.util.Arrays;

import javax.servlet.http.HttpServlet;

public class SummerServletBean
{
	private String name;

	private String[] urlPatterns;

	private HttpServlet servlet;

	public SummerServletBean(String name, String[] urlPatterns, HttpServlet servlet)
	{
		this.name = name;
		// The constructor and setter copy the pattern array, so later changes to the caller's
		// array are not seen here; null stays null.
		this.urlPatterns = urlPatterns != null ? Arrays.copyOf(urlPatterns, urlPatterns.length) : null;
		this.servlet = servlet;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public String[] getUrlPatterns()
	{
		return urlPatterns;
	}

	public void setUrlPatterns(String[] urlPatterns)
	{
		this.urlPatterns = urlPatterns != null ? Arrays.copyOf(urlPatterns, urlPatterns.length) : null;
	}

	public HttpServlet getServlet()
	{
		return servlet;
	}

	public void setServlet(HttpServlet servlet)
	{
		this.servlet = servlet;
	}
}
