/*
 * Spring injects the container's value resolver when it creates this component. getPropertiesValue
 * then resolves placeholders such as "${name}" in the given text, and must not be called before
 * that injection.
 */
package net.obsavex.cloud.word.service.report.impl;

import org.springframework.context.EmbeddedValueResolverAware;
import org.springframework.stereotype.Component;
import org.springframework.util.StringValueResolver;

/**
 * 通过Spring容器解析配置属性值
 */
@Component
public class PropertiesUtils implements EmbeddedValueResolverAware{  
	
	private StringValueResolver valueResolver;
	
	@Override
	public  void setEmbeddedValueResolver(StringValueResolver resolver) {
		valueResolver=resolver;	
	}

	public String getPropertiesValue(String name){
		return valueResolver.resolveStringValue(name);
	}
	
}
