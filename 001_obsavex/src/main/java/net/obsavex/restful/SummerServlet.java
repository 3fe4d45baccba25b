package net.obsavex.restful;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks an HttpServlet that a SummerFilter serves. Each "*" of a URL pattern (e.g.
 * "/html/*&#47;*&#47;*") matches one path segment; the matched segments reach the servlet as the
 * request attributes "p0", "p1", ...
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface SummerServlet {

	/**
	 * Servlet name, unique in the filter.
	 */
	String name();

	/**
	 * URL patterns relative to the context path.
	 */
	String[] urlPatterns();
}
