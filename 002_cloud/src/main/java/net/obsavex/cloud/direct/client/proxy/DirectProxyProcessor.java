package net.obsavex.cloud.direct.client.proxy;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * 报送处理器
 */
@Component
@Scope("prototype")
public interface DirectProxyProcessor {
 
}
