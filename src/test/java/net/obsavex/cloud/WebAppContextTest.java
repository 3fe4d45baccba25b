package net.obsavex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * The web application's Spring contexts (root and DispatcherServlet, declared in AppTestBase) come
 * up against the local PostgreSQL and Redis that scripts/services.sh starts.
 */
public class WebAppContextTest extends AppTestBase {

	/**
	 * The DAO and both Redis templates come from AppTestBase, wired to the services
	 * scripts/services.sh starts.
	 */
	@Test
	public void databaseAnswersThroughTheDao() {
		List<Map> rows = baseDao.findBySql("select :v as one", Collections.<String, Object>singletonMap("v", 1));
		// The DAO hands the alias back upper-cased, so the row is read under ONE rather than one.
		assertEquals(1, ((Number) rows.get(0).get("ONE")).intValue());
		assertTrue(baseDao.getDialect().getClass().getName().contains("PostgreSQL"));
	}

	@Test
	public void redisAnswersThroughBothTemplates() {
		// The nanoTime suffix keeps runs from meeting on one key.
		String key = "test:" + System.nanoTime();
		try {
			redisTemplate.opsForValue().set(key, "text");
			assertEquals("text", redisTemplate.opsForValue().get(key));
			objRedisTemplate.opsForValue().set(key, Integer.valueOf(7));
			assertEquals(Integer.valueOf(7), objRedisTemplate.opsForValue().get(key));
		} finally {
			// Runs even when an assertion fails.
			redisTemplate.delete(key);
		}
	}
}
