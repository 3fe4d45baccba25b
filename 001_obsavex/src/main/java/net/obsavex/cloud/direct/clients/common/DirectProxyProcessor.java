package net.obsavex.cloud.direct.clients.common;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;
import org.xbrl.word.common.processor.RedisProcessor;

/**
 * 直接通道文件处理器， 负责中间文件的具体处理环节。
 */
@Component
@Scope("prototype")
public interface DirectProxyProcessor extends RedisProcessor {

}
