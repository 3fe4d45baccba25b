/*
 * Wires a CometD Bayeux server into Spring. The server is a bean started and stopped with the
 * context, and it is injected back here to build a ServerAnnotationProcessor once construction
 * finishes. Before each bean initialises, its CometD dependency, configuration and callback
 * annotations are processed, and before it is destroyed its callbacks are removed. The server is
 * also published in the servlet context under BayeuxServer.ATTRIBUTE.
 */
package net.obsavex.cloud.word.service.report.impl;

import javax.annotation.PostConstruct;
import javax.inject.Inject;
import javax.servlet.ServletContext;

import org.cometd.annotation.ServerAnnotationProcessor;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.server.BayeuxServerImpl;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.DestructionAwareBeanPostProcessor;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.context.ServletContextAware;

/**
 * cometd的Spring配置。
 */
@Configuration
public class Configurer implements DestructionAwareBeanPostProcessor, ServletContextAware {
	private BayeuxServer bayeuxServer;
	private ServerAnnotationProcessor annotationProcessor;

	@Inject
	public void setBayeuxServer(BayeuxServer bayeuxServer) {
		this.bayeuxServer = bayeuxServer;
	}

	@PostConstruct
	public void init() {
		this.annotationProcessor = new ServerAnnotationProcessor(bayeuxServer);
	}

	@Override
	public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
		// Runs before the bean's own init methods, so its injected CometD fields and listeners are
		// in place when those methods execute.
		annotationProcessor.processDependencies(bean);
		annotationProcessor.processConfigurations(bean);
		annotationProcessor.processCallbacks(bean);
		return bean;
	}

	@Override
	public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
		return bean;
	}

	@Override
	public void postProcessBeforeDestruction(Object bean, String beanName) throws BeansException {
		annotationProcessor.deprocessCallbacks(bean);
	}

	@Bean(initMethod = "start", destroyMethod = "stop")
	public BayeuxServer bayeuxServer() {
		return new BayeuxServerImpl();
	}

	@Override
	public void setServletContext(ServletContext context) {
		context.setAttribute(BayeuxServer.ATTRIBUTE, bayeuxServer);
	}

	@Override
	public boolean requiresDestruction(Object bean) {
		return false;
	}

}
