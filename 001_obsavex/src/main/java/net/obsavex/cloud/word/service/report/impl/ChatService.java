package net.obsavex.cloud.word.service.report.impl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.service.report.RecMessageI;

import org.apache.log4j.Logger;
import org.cometd.bayeux.server.BayeuxServer;
import org.cometd.bayeux.server.LocalSession;
import org.cometd.bayeux.server.ServerChannel;
import org.cometd.bayeux.server.ServerSession;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * Pushes notices to the browsers over CometD (the BayeuxServer of Configurer). A page subscribes
 * to "/message/&lt;userId&gt;" for its count of unread in-site messages and to
 * "/response/&lt;userId&gt;" for the results of its queued requests. TaskJob calls both sends on
 * its timer; users with no subscriber get nothing.
 */
@Service("chatService")
public class ChatService {

	private static final Logger logger = Logger.getLogger(ChatService.class);

	/** Channel prefix of the unread message counts; data {"count": n}. */
	public static final String MESSAGE_CHANNEL_PREFIX = "/message/";

	/**
	 * Channel prefix of the request results; data {"handle": h, "response": json}, the entries of
	 * the user's REDIS_AJAX_PREFIX hash.
	 */
	public static final String RESPONSE_CHANNEL_PREFIX = "/response/";

	@Autowired
	private BayeuxServer bayeuxServer;

	@Autowired
	private RecMessageI recMessageService;

	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	private LocalSession localSession;

	/**
	 * Publishes to each subscribed user the number of unread in-site messages (0 when none).
	 */
	public void sendMessage() {
		// With no subscriber, the database is not queried.
		Map<String, ServerChannel> channels = subscribedUserChannels(MESSAGE_CHANNEL_PREFIX);
		if (channels.isEmpty()) {
			return;
		}
		Map<String, Object> counts = new HashMap<String, Object>();
		// rows of findBySql: their keys are found whatever case the database gave the aliases
		List<Map> rows = recMessageService.getUnReadMessageCountbyUserId(new ArrayList<String>(channels.keySet()));
		if (rows != null) {
			for (Map row : rows) {
				Object user = row.get("rectid");
				// Rows without rectid are skipped.
				if (user != null) {
					counts.put(user.toString(), row.get("count"));
				}
			}
		}
		ServerSession from = sender();
		for (Map.Entry<String, ServerChannel> entry : channels.entrySet()) {
			Object count = counts.get(entry.getKey());
			Map<String, Object> data = new HashMap<String, Object>();
			// A subscriber with no row, or a non-numeric count, gets 0. longValue evens out driver
			// number types, so a BigDecimal 3 and a Long 3 both become 3L.
			data.put("count", count instanceof Number ? ((Number) count).longValue() : 0L);
			entry.getValue().publish(from, data);
		}
	}

	/**
	 * Delivers the waiting request results of each subscribed user (REDIS_AJAX_PREFIX + user
	 * hash, field handle, value response JSON) and removes the delivered fields from the hash.
	 */
	public void sendAjaxResponseMessage() {
		Map<String, ServerChannel> channels = subscribedUserChannels(RESPONSE_CHANNEL_PREFIX);
		if (channels.isEmpty()) {
			return;
		}
		ServerSession from = sender();
		for (Map.Entry<String, ServerChannel> entry : channels.entrySet()) {
			BoundHashOperations<String, String, String> hash = redisTemplate
					.boundHashOps(RedisConstants.REDIS_AJAX_PREFIX + entry.getKey());
			// This is a snapshot of the hash. Fields written after it is read are sent on the next
			// run.
			Map<String, String> responses = hash.entries();
			if (responses == null) {
				continue;
			}
			for (Map.Entry<String, String> response : responses.entrySet()) {
				Map<String, Object> data = new HashMap<String, Object>();
				data.put("handle", response.getKey());
				data.put("response", response.getValue());
				entry.getValue().publish(from, data);
				// Only the delivered field is removed, and only after its publish.
				hash.delete(response.getKey());
			}
		}
	}

	/**
	 * Channels "prefix + userId" that have subscribers, by user id.
	 */
	private Map<String, ServerChannel> subscribedUserChannels(String prefix) {
		Map<String, ServerChannel> result = new HashMap<String, ServerChannel>();
		// Without a BayeuxServer, both sends do nothing.
		if (bayeuxServer == null) {
			return result;
		}
		for (ServerChannel channel : bayeuxServer.getChannels()) {
			String id = channel.getId();
			if (id.startsWith(prefix) && !channel.isWild() && !channel.getSubscribers().isEmpty()) {
				String user = id.substring(prefix.length());
				// The user id must be one non-empty segment, so "/message/" and "/message/a/b" are
				// ignored.
				if (user.length() > 0 && user.indexOf('/') == -1) {
					result.put(user, channel);
				}
			}
		}
		return result;
	}

	/**
	 * The server-side session this service publishes from, handshaken on first use.
	 */
	private synchronized ServerSession sender() {
		// synchronized so that two sends running at once cannot each create a session. A session
		// that is no longer handshaken is replaced.
		if (localSession == null || !localSession.isHandshook()) {
			localSession = bayeuxServer.newLocalSession("chatService");
			localSession.handshake();
			logger.debug("chatService session " + localSession.getId());
		}
		return localSession.getServerSession();
	}
}
