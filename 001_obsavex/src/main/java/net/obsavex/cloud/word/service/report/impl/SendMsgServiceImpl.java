/*
 * Queues SMS requests in a Redis list and drains them on the primary server. saveMsg pushes a
 * two-element array of mobile number and text onto the left end of the list named by
 * RedisConstants. sendSMS pops entries from the right end, so messages go out in the order they
 * were queued.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.SendMsgServiceI;
import net.obsavex.cloud.word.util.SendMsgUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service("sendMsgServiceImpl")
public class SendMsgServiceImpl implements SendMsgServiceI {
	private final String sendMsgInfosKey = RedisConstants.REDIS_SEND_MSG_SERVICE_INFOS;

	@Autowired
	private RedisTemplate<String, String> redisTemplate;
	@Resource(name = "redisTemplate")
	private ListOperations<String, String[]> listOperations;
	@Autowired
    private SystemService systemService;
	
	Logger logger = Logger.getLogger(SendMsgServiceImpl.class);

	/**
	 * Standalone check that prints whether a sample number matches the mobile pattern. It is
	 * separate from the service methods.
	 */
	public static void main(String[] args) throws IOException {
		Matcher m = Pattern.compile("^((\\+86)|(86))?(13|14|15|18)[0-9]{9}").matcher("13000000000");
    	System.out.println(m.matches());
	}
	
	@Override
	public void sendSMS() throws IOException {
		logger.debug("begin send message");
		logger.debug("ActiveServer:" + systemService.getActiveServerId());
		logger.debug("Server:" + systemService.getServerId());
		// Non-primary servers return without reading or popping the list.
		if (systemService.isPrimary()) {
			SendMsgUtils sendMsgUtils = new SendMsgUtils();
			Long len = listOperations.size(sendMsgInfosKey);
			// The size is read again after each batch, so entries pushed during sending are
			// drained too. The loop ends only when a size check returns zero, and an empty list
			// gives one pass with no pops.
			do {
				for (int i = 0; i < len.intValue(); i++) {
					String[] infos = listOperations.rightPop(sendMsgInfosKey);// 获取发送短信信息
					sendMsgUtils.sendMsg(infos[0], infos[1]);// 发送短信
				}
				len = listOperations.size(sendMsgInfosKey);// 刷新发送短信信息列表长度
			} while (len.intValue() != 0);
		}
	}
	
	
    @Override
    public boolean saveMsg(String mobile, String msg) {
        logger.debug("save send message");
        // A null or empty mobile number or text returns false and queues nothing.
        if (StringUtils.isEmpty(msg) || StringUtils.isEmpty(mobile)) {
            return false;
        }
        listOperations.leftPush(sendMsgInfosKey, new String[]{mobile, msg});
		return true;
    }
 
}
