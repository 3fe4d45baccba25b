/*
 * Resolves a resource name to a URL or an input stream by trying, in turn, the thread's context
 * class loader, this class's own loader, a Spring class path resource, and finally the servlet
 * context under /WEB-INF/classes. One instance, created when the class loads, holds the servlet
 * context, which has to be set through setServletContext before that last fallback can be used.
 * When nothing is found, getResource retries with a leading slash added and getResourceAsStream
 * retries with one leading slash removed.
 */
package net.obsavex.cloud.word.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;

import javax.servlet.ServletContext;

import net.obsavex.xbrl.core.WarResourceResolver;

import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;

/**
 * 资源解析器：依次通过类加载器、类路径以及ServletContext（/WEB-INF/classes）查找资源，
 * 可获取资源URL或输入流
 */
public final class ResourceResolver implements WarResourceResolver, org.xbrl.word.common.ResourceResolver {

	private ResourceResolver() {
	};

	private static ResourceResolver instance;

	// 初始化单例对象
	static {
		synchronized (ResourceResolver.class) {
			// The single instance is created eagerly when the class is loaded, so getInstance
			// never returns null.
			instance = new ResourceResolver();
		}
	}

	/**
	 * 编码资源路径中的空格和反斜杠
	 * 
	 * @param s
	 * @return
	 */
	public static String encodeResource(String s) {
		if (s == null) {
			return "";
		}
		// For example, "a b\c" becomes "a%20b/c"; a null input becomes an empty string.
		s = s.replace(" ", "%20");
		s = s.replace("\\", "/");
		return s;
	}

	/**
	 * 取得单例对象
	 * 
	 * @return
	 */
	public static ResourceResolver getInstance() {
		return instance;
	}

	private ServletContext servletContext;

	/**
	 * 获取全局servletContext
	 * 
	 * @return
	 */
	public ServletContext getServletContext() {
		return servletContext;
	}

	/**
	 * 设置servletContext
	 * 
	 * @param servletContext
	 */
	public void setServletContext(ServletContext servletContext) {
		this.servletContext = servletContext;
	}

	/**
	 * 获取资源URL
	 * 
	 * @param resource
	 *            URL字符串
	 * @return
	 */
	public static URL getResource(String resource) {
		if (resource == null) {
			resource = "";
		}
		URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
		if (url != null) {
			return url;
		}
		// Class.getResource looks up names without a leading slash relative to this class's
		// package and names with one from the root, so it can find what the context loader missed.
		url = ResourceResolver.class.getResource(resource);
		if (url != null) {
			return url;
		}
		Resource res = new ClassPathResource(resource);
		if (res != null && res.exists()) {
			try {
				url = res.getURL();
				return url;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		if (getInstance().getServletContext() != null) {
			String path = resource;
			String temp = null;
			// Names are mapped into the web application: "/x.xml" and "x.xml" both become
			// "/WEB-INF/classes/x.xml", while a name already under /WEB-INF is used unchanged.
			if (path.startsWith("/WEB-INF")) {
				temp = path;
			} else {
				if (path.startsWith("/")) {
					temp = "/WEB-INF/classes" + path;
				} else {
					temp = "/WEB-INF/classes/" + path;
				}
			}
			try {
				url = getInstance().getServletContext().getResource(temp);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			}
		}
		if (url == null && (!resource.startsWith("/"))) {
			// The retried name starts with a slash, so this recursion goes only one level deep.
			url = getResource("/" + resource);
		}
		return url;
	}

	/**
	 * 以输入流的形式获取资源
	 * 
	 * @param resource
	 * @return
	 */
	public static InputStream getResourceAsStream(String resource) {
		if (resource == null) {
			return null;
		}
		URL url = Thread.currentThread().getContextClassLoader().getResource(resource);
		InputStream ins = null;
		// File URLs are opened with caching switched off so that a file changed on disk is read
		// fresh.
		if (url != null && "file".equals(url.getProtocol())) {
			try {
				URLConnection conn = url.openConnection();
				conn.setUseCaches(false);
				ins = conn.getInputStream();
			} catch (IOException e) {
				e.printStackTrace();
			}
		} else {
			ins = ResourceResolver.class.getResourceAsStream(resource);
		}

		// A class path hit replaces any stream opened above, which is closed once replaced.
		Resource res = new ClassPathResource(resource);
		if (res != null && res.exists()) {
			try {
				InputStream previous = ins;
				ins = res.getInputStream();
				if (previous != null) {
					previous.close();
				}
				return ins;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		// The servlet context is used only when no stream was opened by the earlier steps and a
		// context has been set.
		if (ins == null && getInstance().getServletContext() != null) {
			String path = resource;
			String temp = null;
			if (path.startsWith("/WEB-INF")) {
				temp = path;
			} else {
				if (path.startsWith("/")) {
					temp = "/WEB-INF/classes" + path;
				} else {
					temp = "/WEB-INF/classes/" + path;
				}
			}
			ins = getInstance().getServletContext().getResourceAsStream(temp);
		}
		if (ins == null && resource.startsWith("/") && resource.length() > 1) {
			// One leading slash is removed on each retry, so "//a" is tried as "/a" and then as
			// "a".
			return getResourceAsStream(resource.substring(1));
		}
		return ins;
	}

	@Override
	public InputStream resolveAsStream(String uri) {
		return ResourceResolver.getResourceAsStream(uri);
	}
}
