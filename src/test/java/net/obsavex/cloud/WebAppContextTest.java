package net.obsavex.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.word.dao.base.BaseDaoI;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.test.context.ContextConfiguration;
import org.springframework.test.context.ContextHierarchy;
import org.springframework.test.context.junit4.SpringRunner;
import org.springframework.test.context.web.WebAppConfiguration;

/**
 * The web application's Spring contexts (root and DispatcherServlet) come up against the local
 * PostgreSQL and Redis that scripts/services.sh starts.
 */
@RunWith(SpringRunner.class)
@WebAppConfiguration("001_obsavex/src/main/webapp")
@ContextHierarchy({ @ContextConfiguration("classpath:applicationContext.xml"),
		@ContextConfiguration("classpath:spring-mvc.xml") })
public class WebAppContextTest {

	@Autowired
	private BaseDaoI<Object> baseDao;

	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	@Resource(name = "redisTemplate")
	private RedisTemplate<String, Object> objRedisTemplate;

	@Test
	public void databaseAnswersThroughTheDao() {
		List<Map> rows = baseDao.findBySql("select :v as one", Collections.<String, Object>singletonMap("v", 1));
		assertEquals(1, ((Number) rows.get(0).get("ONE")).intValue());
		assertTrue(baseDao.getDialect().getClass().getName().contains("PostgreSQL"));
	}

	@Test
	public void redisAnswersThroughBothTemplates() {
		String key = "test:" + System.nanoTime();
		try {
			redisTemplate.opsForValue().set(key, "text");
			assertEquals("text", redisTemplate.opsForValue().get(key));
			objRedisTemplate.opsForValue().set(key, Integer.valueOf(7));
			assertEquals(Integer.valueOf(7), objRedisTemplate.opsForValue().get(key));
		} finally {
			redisTemplate.delete(key);
		}
	}
}
