package net.obsavex.cloud.direct.processor;

import org.springframework.beans.BeansException;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.stereotype.Component;

/**
 * Gives objects not created by Spring (worker threads, servlets) access to the beans of the
 * running application context, which Spring hands to this component at startup.
 */
@Component
public class SpringContextUtil implements ApplicationContextAware {

	/**
	 * Static so getBean works from any object. It holds the context of whichever Spring context
	 * created this component last.
	 */
	private static ApplicationContext applicationContext;

	@Override
	public void setApplicationContext(ApplicationContext context) throws BeansException {
		SpringContextUtil.applicationContext = context;
	}

	/**
	 * The bean of this name; throws IllegalStateException before the context is set and
	 * BeansException when there is no such bean.
	 */
	public static Object getBean(String name) {
		return context().getBean(name);
	}

	/**
	 * The single bean of this type; throws IllegalStateException before the context is set and
	 * BeansException when there is none or more than one.
	 */
	public static <T> T getBean(Class<T> type) {
		return context().getBean(type);
	}

	/**
	 * Failing here gives a clear message instead of a NullPointerException when a bean is asked
	 * for before Spring has started.
	 */
	private static ApplicationContext context() {
		if (applicationContext == null) {
			throw new IllegalStateException("Spring application context not set yet");
		}
		return applicationContext;
	}
}
