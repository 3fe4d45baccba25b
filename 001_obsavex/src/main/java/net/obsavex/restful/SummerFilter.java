package net.obsavex.restful;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.ClassPathScanningCandidateComponentProvider;
import org.springframework.core.type.filter.AnnotationTypeFilter;
import org.springframework.util.ClassUtils;
import org.springframework.util.StringUtils;

/**
 * A small servlet container in a filter, for restful URLs. On init it finds the classes annotated
 * with SummerServlet in the packages named by the init parameter "servletPackage" (comma
 * separated), creates and initialises one servlet of each (with the filter's context and init
 * parameters). A request whose decoded path (without the context path) matches a servlet's URL
 * pattern is served by that servlet (HttpServlet.service dispatches GET, POST, ...) with the
 * segments matched by "*" set as request attributes "p0", "p1", ...; other requests go on down
 * the chain.
 */
public class SummerFilter implements Filter, ServletContainer {

	private static final Logger logger = LoggerFactory.getLogger(SummerFilter.class);

	/** Init parameter naming the packages searched for servlets. */
	public static final String SERVLET_PACKAGE_PARAM = "servletPackage";

	/** Prefix of the request attributes that carry the matched segments. */
	public static final String PARAM_ATTRIBUTE_PREFIX = "p";

	/**
	 * LinkedHashMap keeps scan order. The first servlet whose pattern matches serves the request,
	 * and a repeated name replaces the earlier bean in its old position.
	 */
	private final Map<String, SummerServletBean> servlets = new LinkedHashMap<String, SummerServletBean>();

	private ServletContext servletContext;

	private String[] servletPackages = new String[0];

	private Map<String, String> initParams = new HashMap<String, String>();

	@Override
	public void init(FilterConfig filterConfig) throws ServletException {
		this.servletContext = filterConfig.getServletContext();
		Map<String, String> params = new HashMap<String, String>();
		Enumeration<String> names = filterConfig.getInitParameterNames();
		// A null enumeration is treated as having no parameters.
		while (names != null && names.hasMoreElements()) {
			String name = names.nextElement();
			params.put(name, filterConfig.getInitParameter(name));
		}
		this.initParams = params;
		// Packages may be separated by commas, semicolons or whitespace, and tokens are trimmed. A
		// missing parameter gives no packages: no servlets are created, and every request goes
		// down the chain.
		this.servletPackages = StringUtils.tokenizeToStringArray(params.get(SERVLET_PACKAGE_PARAM), ",; \t\n");
		try {
			initContainer();
		} catch (IllegalStateException e) {
			// The failure becomes a ServletException so the container sees the filter as not
			// started. The message and cause are kept.
			throw new ServletException(e.getMessage(), e.getCause());
		}
	}

	/**
	 * Finds, creates and initialises the servlets of the configured packages. A servlet that
	 * cannot be created or initialised stops the start (IllegalStateException).
	 */
	@Override
	public void initContainer() {
		// false turns off the default component filters, so only SummerServlet classes are found.
		ClassPathScanningCandidateComponentProvider scanner = new ClassPathScanningCandidateComponentProvider(false);
		scanner.addIncludeFilter(new AnnotationTypeFilter(SummerServlet.class));
		ClassLoader loader = ClassUtils.getDefaultClassLoader();
		for (String pkg : servletPackages) {
			for (BeanDefinition candidate : scanner.findCandidateComponents(pkg)) {
				String className = candidate.getBeanClassName();
				try {
					Class<?> type = ClassUtils.forName(className, loader);
					// A misplaced annotation is only logged and does not stop the start.
					if (!HttpServlet.class.isAssignableFrom(type)) {
						logger.warn("{} is annotated with SummerServlet but is not an HttpServlet", className);
						continue;
					}
					SummerServlet annotation = type.getAnnotation(SummerServlet.class);
					// The class needs an accessible no-argument constructor; otherwise the start
					// fails with IllegalStateException.
					HttpServlet servlet = (HttpServlet) type.getDeclaredConstructor().newInstance();
					// The servlet is initialised before it is registered, so one whose init throws
					// is never served.
					servlet.init(new SummerServletConfig(annotation.name(), servletContext, initParams));
					servlets.put(annotation.name(), new SummerServletBean(annotation.name(), annotation.urlPatterns(), servlet));
					logger.info("summer servlet {} ({}) on {}", annotation.name(), className,
							StringUtils.arrayToCommaDelimitedString(annotation.urlPatterns()));
				} catch (Exception e) {
					throw new IllegalStateException("cannot start summer servlet " + className, e);
				}
			}
		}
	}

	@Override
	public SummerServletBean getServlet(String name) {
		return servlets.get(name);
	}

	/**
	 * The segments the first matching servlet pattern gives for the uri (path without context
	 * path), or null when no pattern matches.
	 */
	@Override
	public String[] getParamsInUri(String uri) {
		for (SummerServletBean bean : servlets.values()) {
			String[] params = match(bean, uri);
			if (params != null) {
				return params;
			}
		}
		return null;
	}

	@Override
	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
			throws IOException, ServletException {
		if (request instanceof HttpServletRequest) {
			HttpServletRequest httpRequest = (HttpServletRequest) request;
			String pathInfo = httpRequest.getPathInfo();
			// Servlet path plus path info is the decoded path without the context path, the form
			// the URL patterns are written in.
			String path = httpRequest.getServletPath() + (pathInfo != null ? pathInfo : "");
			for (SummerServletBean bean : servlets.values()) {
				String[] params = match(bean, path);
				if (params != null) {
					for (int i = 0; i < params.length; i++) {
						// A null segment sets the attribute to null, which the servlet API treats
						// as removing it.
						request.setAttribute(PARAM_ATTRIBUTE_PREFIX + i, params[i]);
					}
					bean.getServlet().service(request, response);
					// A served request does not go on down the chain.
					return;
				}
			}
		}
		chain.doFilter(request, response);
	}

	@Override
	public void destroy() {
		for (SummerServletBean bean : servlets.values()) {
			try {
				bean.getServlet().destroy();
			} catch (Exception e) {
				logger.warn("destroy summer servlet " + bean.getName(), e);
			}
		}
		servlets.clear();
	}

	private static String[] match(SummerServletBean bean, String path) {
		// A bean without patterns never matches.
		if (bean.getUrlPatterns() == null) {
			return null;
		}
		for (String pattern : bean.getUrlPatterns()) {
			String[] params = match(pattern, path);
			if (params != null) {
				return params;
			}
		}
		return null;
	}

	/**
	 * Matches the path segment by segment: a literal segment must be equal, "*" takes one
	 * segment. Trailing "*" segments the path lacks give null values (so "/html/a" matches
	 * "/html/*&#47;*&#47;*" with p0 = "a"); a path longer than the pattern does not match. Returns
	 * one entry per "*" of the pattern, or null.
	 */
	static String[] match(String pattern, String path) {
		List<String> patternSegments = segments(pattern);
		List<String> pathSegments = segments(path);
		if (pathSegments.size() > patternSegments.size()) {
			return null;
		}
		List<String> params = new ArrayList<String>();
		for (int i = 0; i < patternSegments.size(); i++) {
			String expected = patternSegments.get(i);
			String actual = i < pathSegments.size() ? pathSegments.get(i) : null;
			if ("*".equals(expected)) {
				// A "*" past the end of the path is allowed only after an earlier "*" has taken a
				// segment. Otherwise a bare prefix such as "/html" would match.
				if (actual == null && params.isEmpty()) {
					return null;
				}
				params.add(actual);
			} else if (!expected.equals(actual)) {
				return null;
			}
		}
		// A pattern without "*" that matches gives an empty array, not null.
		return params.toArray(new String[params.size()]);
	}

	/**
	 * Empty segments are dropped, so "//a/" and "/a" compare alike, and "/" or "" gives no
	 * segments. A null path gives no segments too.
	 */
	private static List<String> segments(String path) {
		if (path == null) {
			return Collections.emptyList();
		}
		List<String> result = new ArrayList<String>();
		for (String segment : path.split("/")) {
			if (!segment.isEmpty()) {
				result.add(segment);
			}
		}
		return result;
	}
}
