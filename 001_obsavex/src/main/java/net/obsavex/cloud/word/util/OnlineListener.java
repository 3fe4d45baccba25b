/*
 * Listens to servlet context and session lifecycle events. At startup it keeps the Spring web
 * application context found in the servlet context. When a session ends, it logs the session id at
 * debug level and reads the session attribute named by ConfigUtil, checking whether it holds a
 * SystemUser. Session creation and context shutdown run no code.
 */
package net.obsavex.cloud.word.util;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import net.obsavex.cloud.api.SystemUser;

import org.apache.log4j.Logger;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

public class OnlineListener implements ServletContextListener,
		HttpSessionListener {

	private final static Logger logger = Logger.getLogger(OnlineListener.class);
	private ApplicationContext context = null; // 声明ApplicationContext
	/**
	 * The attribute name is read once, when the listener is built by the container.
	 */
	private final String sessionInfoName = ConfigUtil.getSessionInfoName();

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.ServletContextListener#contextInitialized
	 * (javax.servlet.ServletContextEvent)
	 */
	@Override
	public void contextInitialized(ServletContextEvent evt) {
		// Stays null if Spring's root context has not been started in this servlet context by
		// then.
		context = WebApplicationContextUtils.getWebApplicationContext(evt.getServletContext()); // 获取Spring容器 
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpSessionListener#sessionDestroyed(javax.servlet.
	 * http.HttpSessionEvent)
	 */
	@Override
	public void sessionDestroyed(HttpSessionEvent evt) {

		HttpSession session = evt.getSession();

		// The instanceof test alone would also reject a null attribute.
		if (session != null) {
			logger.debug("sessionDestroyed: " + session.getId());

			Object obj = session.getAttribute(sessionInfoName);
			if ((obj != null) && (obj instanceof SystemUser)) {
				SystemUser user = (SystemUser) obj;
			}
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.http.HttpSessionListener#sessionCreated(javax.servlet.http
	 * .HttpSessionEvent)
	 */
	@Override
	public void sessionCreated(HttpSessionEvent event) {
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.
	 * ServletContextEvent)
	 */
	@Override
	public void contextDestroyed(ServletContextEvent evt) {

	}
}
