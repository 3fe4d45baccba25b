package net.obsavex.cloud.pof;

import static org.junit.Assert.assertEquals;

import net.obsavex.cloud.AppTestBase;
import net.obsavex.cloud.api.DefaultUser;
import net.obsavex.cloud.pof.model.StgStockUser;
import net.obsavex.cloud.pof.model.StgStockUserMap;
import net.obsavex.cloud.pof.service.PofInvestorsXmlServiceI;

import org.apache.shiro.SecurityUtils;
import org.apache.shiro.mgt.DefaultSecurityManager;
import org.apache.shiro.util.ThreadContext;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * The investors' data of the logged-in company that an upload leaves pending in Redis: one hash of
 * investors and one of their fund links, each under its own form of key.
 */
public class PofInvestorsJobsTest extends AppTestBase {

	@Autowired
	private PofInvestorsXmlServiceI investorsService;

	@Test
	public void showingOrClearingPendingInvestorsRemovesTheirFundLinksToo() {
		String org = "ptest" + System.nanoTime();
		DefaultUser user = new DefaultUser();
		user.setOrgId(org);
		ThreadContext.bind(new DefaultSecurityManager());
		try {
			SecurityUtils.getSubject().getSession().setAttribute("SysUser", user);
			pending(org);
			investorsService.showRedisPofStock(null, null, org);
			assertEquals(0, objRedisTemplate.opsForHash().size("stgStockMapRedis" + org).intValue());

			pending(org);
			investorsService.deleteRedisPofStock();
			assertEquals(0, objRedisTemplate.opsForHash().size("stgStockMapRedis" + org).intValue());
		} finally {
			ThreadContext.unbindSecurityManager();
			objRedisTemplate.delete("stgStockUserRedis" + org);
			objRedisTemplate.delete("stgStockMapRedis" + org);
		}
	}

	/** Investor 110 (type 0) of fund F1 for June 2020, under the keys the upload writes. */
	private void pending(String org) {
		StgStockUser investor = new StgStockUser();
		investor.setCertificateType("0");
		investor.setCertificateId("110");
		investor.setCompanyId(org);
		investor.setStockCode("F1");
		objRedisTemplate.opsForHash().put("stgStockUserRedis" + org, "0110" + org + "F1-2020-6", investor);
		objRedisTemplate.opsForHash().put("stgStockMapRedis" + org, org + "F1" + "0110-2020-6", new StgStockUserMap());
	}
}
