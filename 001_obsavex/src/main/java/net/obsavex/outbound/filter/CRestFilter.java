package net.obsavex.outbound.filter;

import javax.servlet.annotation.WebFilter;
import javax.servlet.annotation.WebInitParam;

import net.obsavex.restful.SummerFilter;

@WebFilter(urlPatterns = "/html/*",filterName = "restFilter", initParams = {
		@WebInitParam(name = "servletPackage", value = "net.obsavex.outbound.servlet") })
public class CRestFilter extends SummerFilter {

}
