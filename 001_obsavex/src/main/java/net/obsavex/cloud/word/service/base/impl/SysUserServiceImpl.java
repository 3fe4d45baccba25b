/*
 * Manages SysUser accounts through Hibernate and mirrors them into Redis hashes. Each save, update
 * and saveOrUpdate writes a SysUserInfo copy into the REDIS_USER_PREFIX hash, keyed by user name,
 * and delete removes that entry. grantRole replaces a user's roles and adds the user id to, or
 * removes it from, four per-role Redis hashes. Two inner Work classes run plain JDBC through
 * doWork to bulk-load all user infos and the ids holding four role names; setSysUserRoleForRedis
 * pushes the role ids into the same hashes. The remaining methods are lookups and counts by name,
 * org, role and creation hour.
 */
package net.obsavex.cloud.word.service.base.impl;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.base.SysUserInfo;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

@Service("sysUserService")
public class SysUserServiceImpl extends BaseServiceImpl<SysUser> implements SysUserServiceI {

	Logger logger = Logger.getLogger(SysUserServiceImpl.class);

	@Autowired
	private BaseDaoI<SysRole> sysRoleDao;

	@Autowired
	private BaseDaoI<SysUser> sysUserDao;

	@Autowired
	private RedisTemplate<String, String> redisTemplate;

	/**
	 * Both views come from the bean named redisTemplate and differ only in the value type callers
	 * read: SysUserInfo here and String ids below.
	 */
	@Resource(name="redisTemplate")
	private HashOperations<String, String, SysUserInfo> userInfoOps;

	@Resource(name="redisTemplate")
	private HashOperations<String, String, String> roleKeyOps;
	/**
	 * Each role hash maps a user id to itself, so it works as a set of the user ids holding that
	 * role.
	 */
	private static final String redisAdminKey = RedisConstants.REDIS_USER_ROLE_OPER_ADMIN;
	private static final String redisAgencyAdminKey = RedisConstants.REDIS_USER_ROLE_OPER_AGEMANAGER;
	private static final String redisOrgAdminKey = RedisConstants.REDIS_USER_ROLE_OPER_ORGMANGER;
	private static final String redisSupportKey = RedisConstants.REDIS_USER_ROLE_OPER_SYSSUPPORT;
	
	/**
	 * Tokens are compared with SysRole.getToken in grantRole; flag indexes 0 to 3 follow this
	 * order: admin, agency admin, org admin, support.
	 */
	private static final String adminToken = "admin";
	private static final String agencyAdminToken = "ROLE_AGENCY_ADMIN";
	private static final String orgAdminToken = "ROLE_ORG_ADMIN";
	private static final String supportToken = "ROLE_SUPPORT";

	/**
	 * Replaces the user's role set with the comma-separated roleIds and then syncs the four role
	 * hashes: for each tracked role the user id is put in when a granted role carries its token,
	 * and deleted otherwise. Blank or unknown role ids are skipped, and an unknown user id changes
	 * nothing, Redis included.
	 */
	@Override
	public void grantRole(String id, String roleIds) {
		SysUser t = this.getById(id);

		Boolean[] redisUserRoleArr = new Boolean[] { false, false ,false,false};
		if (t != null) {
			// A fresh set drops all earlier roles, so roleIds must list every role to keep; for
			// example, an empty string splits to one blank entry, leaves no roles and clears the
			// id from all four hashes.
			t.setSyroles(new HashSet<SysRole>());
			for (String roleId : roleIds.split(",")) {
				if (!StringUtils.isBlank(roleId)) {
					SysRole r = this.sysRoleDao.getById(SysRole.class, roleId);
					if (r != null) {
						t.getSyroles().add(r);
						// 如果是管理员角色,设置true
						String token = r.getToken();
						if (adminToken.equals(token)) {
							redisUserRoleArr[0] = true;
						}
						if (agencyAdminToken.equals(token)) {
							redisUserRoleArr[1] = true;
						}
						if (orgAdminToken.equals(token)) {
							redisUserRoleArr[2] = true;
						}
						if (supportToken.equals(token)) {
							redisUserRoleArr[3] = true;
						}
					}
				}
			}
			// syncRedisRoleKey
			for (int i = 0; i < redisUserRoleArr.length; i++) {
				// Example: roleIds "r1,r2", where r1 has token admin and r2 has ROLE_SUPPORT,
				// gives flags {true,false,false,true}; the id is put into the admin and support
				// hashes and deleted from the agency and org admin hashes.
				Boolean b = redisUserRoleArr[i];
				
				if(i == 0){
					if(b){
						// hasKey is checked before put or delete so that no write is sent when the
						// hash already matches the flag.
						boolean hasRoleKey = roleKeyOps.hasKey(redisAdminKey, id);
						if(!hasRoleKey){
							roleKeyOps.put(redisAdminKey, id,id);
						}
					}else{
						boolean hasRoleKey = roleKeyOps.hasKey(redisAdminKey, id);
						if(hasRoleKey){
							roleKeyOps.delete(redisAdminKey, id);
						}
					}
				}else if(i == 1){
					if(b){
						boolean hasRoleKey = roleKeyOps.hasKey(redisAgencyAdminKey, id);
						if(!hasRoleKey){
							roleKeyOps.put(redisAgencyAdminKey, id,id);
						}
					}else{
						boolean hasRoleKey = roleKeyOps.hasKey(redisAgencyAdminKey, id);
						if(hasRoleKey){
							roleKeyOps.delete(redisAgencyAdminKey, id);
						}
					}
				}else if(i == 2){
					if(b){
						boolean hasRoleKey = roleKeyOps.hasKey(redisOrgAdminKey, id);
						if(!hasRoleKey){
							roleKeyOps.put(redisOrgAdminKey, id,id);
						}
					}else{
						boolean hasRoleKey = roleKeyOps.hasKey(redisOrgAdminKey, id);
						if(hasRoleKey){
							roleKeyOps.delete(redisOrgAdminKey, id);
						}
					}
				}else if(i == 3){
					if(b){
						boolean hasRoleKey = roleKeyOps.hasKey(redisSupportKey, id);
						if(!hasRoleKey){
							roleKeyOps.put(redisSupportKey, id,id);
						}
					}else{
						boolean hasRoleKey = roleKeyOps.hasKey(redisSupportKey, id);
						if(hasRoleKey){
							roleKeyOps.delete(redisSupportKey, id);
						}
					}
				}
				
				redisUserRoleArr[i] = false;
			}
		}
	}
	

	/**
	 * Finds the user through getByUserName after lower-casing the name. It returns an empty set if
	 * the user is missing or has no roles; otherwise it returns the entity's own role set, not a
	 * copy.
	 */
	@Override
	public Set<SysRole> getUserRoles(String userName) {
		Set<SysRole> rs = new HashSet<SysRole>();
		if (userName != null) {
			userName = userName.toLowerCase();
		}
		SysUser t = this.getByUserName(userName);
		if (t != null) {
			Set<SysRole> rs1 = t.getSyroles();
			if (rs1 != null && rs1.size() > 0) {
				rs = rs1;

			}
		}
		return rs;
	}

	/**
	 * Compares the stored userName directly with the lower-cased argument, unlike getByUserName2,
	 * which lowers the column as well. The first row wins if several match, and null means no
	 * match.
	 */
	@Override
	public SysUser getByUserName(String userName) {
		SysUser t = null;
		if (userName != null) {
			userName = userName.toLowerCase();
		}
		StringBuffer hql = new StringBuffer();
		hql.append("from SysUser where userName=:username");
		Map<String, Object> nps = new HashMap<>();
		nps.put("username", userName);
		List<SysUser> l = this.find(hql.toString(), nps);
		if (l != null && l.size() > 0) {
			t = l.get(0);
		}
		return t;
	}

	/**
	 * Returns 12 counts, one per two-hour slot of the day; index k covers hours 2k up to, but not
	 * including, 2k+2, so index 3 counts users created at hours 6 and 7.
	 */
	@Override
	public List<Long> userCreateDatetimeChart() {
		List<Long> lc = new ArrayList<Long>();
		// {0-2,2-4,4-6,6-8,8-10,10-12,12-14,14-16,16-18,18-20,20-22,22-24}
		int a = 0;
		int b = 0;
		for (int i = 0; i < 12; i++) {
			Map<String, Object> nps = new HashMap<String, Object>();
			b = a + 2;
			nps.put("a", a);
			nps.put("b", b);
			// The bounds are half-open (>= a and < b), so each hour falls into exactly one slot
			// and nothing is counted twice.
			Long l = this.count("select count(*) from SysUser t where HOUR(t.createDateTime)>=:a and HOUR(t.createDateTime)<:b", nps);
			a += 2;
			lc.add(l);
		}
		return lc;
	}

	/**
	 * The inner join gives one row per matching role link, so only users holding roleId are
	 * counted.
	 */
	@Override
	public Long countUserByRoleId(String roleId) {
		Map<String, Object> nps = new HashMap<String, Object>();
		nps.put("roleId", roleId);
		return this.count("select count(*) from SysUser t join t.syroles role where role.id = :roleId", nps);
	}

	/**
	 * The left join keeps users without any role as rows with a null role.id, so this counts the
	 * users that have no roles at all.
	 */
	@Override
	public Long countUserByNotRoleId() {
		return this.count("select count(*) from SysUser t left join t.syroles role where role.id is null");
	}
	
	@Override
	public List<SysUser> getSysUserByOrgId(String orgid) {
		String hql="from SysUser where orgId=:orgId";
		Map<String, Object> nps = new HashMap<>();
		nps.put("orgId", orgid);
		return this.find(hql.toString(), nps);
	}

	/**
	 * Main accounts are users whose orgId is the empty string or null, sorted by nickName in
	 * descending order.
	 */
	@Override
	public List<SysUser> getSysUserForMainAccount() {
		String hql="from SysUser where orgId=:orgId or orgId is null order by nickName desc";
		Map<String, Object> nps = new HashMap<>();
		nps.put("orgId", "");
		return this.find(hql.toString(), nps);
	}
	
	/**
	 * Runs the same query as getSysUserByOrgId but returns the users indexed by id.
	 */
	@Override
	public HashMap<String, SysUser> getSysUserMapByOrgId(String orgid) {
		String hql="from SysUser where orgId=:orgId";
		Map<String, Object> nps = new HashMap<>();
		nps.put("orgId", orgid);
		List<SysUser> l = this.find(hql.toString(), nps);
		HashMap<String, SysUser> result=new HashMap<>();
		for (SysUser user : l) {
			result.put(user.getId(), user);
		}
		return result;
	}
	
	/**
	 * Native SQL that returns the ids of users whose status is null and who hold the role whose
	 * token equals roleCode. The subquery used with = must yield at most one role id, and rows
	 * with a null id are skipped.
	 */
	@Override
	public List<String> getSysUserIdByUserRole(String roleCode) {
		String hql="select syuser_id as id from sys_user_role inner join sys_user on sys_user_role.syuser_id = sys_user.id and sys_user.status is null and sys_user_role.syrole_id = (select id from sys_role where token = :roleCode)";
		Map<String, Object> nps = new HashMap<>();
		nps.put("roleCode", roleCode);
		List<Map<String, Object>> l = this.findBySql(hql, nps);
		List<String> result=new ArrayList<>();
		for (Map<String, Object> map : l) {
			if(map.get("id")!=null){
				result.add(map.get("id").toString());
			}
		}
		return result;
	}
	
    @Override
    public List<SysUser> getSysUserForRedis() {
        String hql="from SysUser";
        Map<String, Object> nps = new HashMap<>();
        return this.find(hql.toString(), nps);
    }

	/**
	 * JDBC work that reads every sys_user row into userInfoMap keyed by username. Rows with an
	 * empty username are logged and left out, and a later row with the same username replaces an
	 * earlier one.
	 */
	class UserInfoLoadWork implements Work {

		HashMap<String, SysUserInfo> userInfoMap = new HashMap();

		@Override
        public void execute(Connection con) throws SQLException {
            PreparedStatement pst = null;
            ResultSet rs = null;

			String sql = "select id, username,  nickname,  pwd, tele_phone, org_id, status "
					+ " from sys_user";

            // The nested finally blocks close the result set and then the statement even when
            // reading a row throws.
            pst = con.prepareStatement(sql);
            try {
                rs = pst.executeQuery();
                try {
                    while (rs.next()) {
                        SysUserInfo user = new SysUserInfo();
						user.setId(rs.getString(1));
						user.setUserName(rs.getString(2));
						user.setNickName(rs.getString(3));
						user.setPwd(rs.getString(4));
						user.setTelePhone(rs.getString(5));
						user.setOrgId(rs.getString(6));
						user.setStatus(rs.getString(7));

						if (StringUtils.isEmpty(user.getUserName())) {
							logger.error("error sys_user's username is null & User id is:" + user.getId()
									+ " : Method.invoke");
							continue;
						}

						userInfoMap.put(user.getUserName(), user);
					}
				} finally {
					rs.close();
				}
            } finally {
                pst.close();
            }

        }
    }

	/**
	 * Runs four queries in turn, one per role, each filling an id-to-id map. Here roles are
	 * matched by role_name, whereas grantRole matches them by token.
	 */
	class RoleUserIdLoadWork implements Work {
		HashMap<String, String> adminUserIds = new HashMap<>();
		HashMap<String, String> agencyAdminUserIds = new HashMap<>();
		HashMap<String, String> supportUserIds = new HashMap<>();
		HashMap<String, String> orgAdminUserIds = new HashMap<>();

		@Override
		public void execute(Connection con) throws SQLException {
            PreparedStatement pst = null;
            ResultSet rs = null;

            String sql = "SELECT a.id  FROM sys_user a, sys_user_role c, sys_role b "
                    + " where c.syrole_id=b.id and a.id=c.syuser_id and b.role_name='管理员'";

            // Each later query closes the previous statement before reassigning pst; the last is
            // closed in the outer finally.
            pst = con.prepareStatement(sql);
            try {
                rs = pst.executeQuery();
                try {
					while (rs.next()) {
						String rolekey = rs.getString(1);
						adminUserIds.put(rolekey, rolekey);
                    }
                } finally {
                    rs.close();
                }

                sql = "SELECT a.id  FROM sys_user a, sys_user_role c, sys_role b "
                        + " where c.syrole_id=b.id and a.id=c.syuser_id and b.role_name='券商管理员'";

                pst.close();
                pst = con.prepareStatement(sql);
                rs = pst.executeQuery();
                try {
                    while (rs.next()) {
                        String rolekey = rs.getString(1);
						agencyAdminUserIds.put(rolekey, rolekey);
                    }
                } finally {
                    rs.close();
                }

				sql = "SELECT a.id  FROM sys_user a, sys_user_role c, sys_role b "
						+ " where c.syrole_id=b.id and a.id=c.syuser_id and b.role_name='系统支持角色'";

				pst.close();
				pst = con.prepareStatement(sql);
				rs = pst.executeQuery();
				try {
					while (rs.next()) {
						String rolekey = rs.getString(1);
						supportUserIds.put(rolekey, rolekey);
                    }
                } finally {
                    rs.close();
                }

                sql = "SELECT a.id  FROM sys_user a, sys_user_role c, sys_role b "
                        + " where c.syrole_id=b.id and a.id=c.syuser_id and b.role_name='机构管理员'";

                pst.close();
                pst = con.prepareStatement(sql);
                rs = pst.executeQuery();
                try {
                    while (rs.next()) {
                        String rolekey = rs.getString(1);
                        orgAdminUserIds.put(rolekey, rolekey);
                    }
                } finally {
                    rs.close();
                }
            } finally {
                pst.close();
            }

        }
    }

	/**
	 * Runs UserInfoLoadWork on the session's connection through doWork and returns its map; it
	 * only reads and writes nothing to Redis itself.
	 */
	@Override
	public Map<String, SysUserInfo> getSysUserForRedis2() {
		UserInfoLoadWork wk = new UserInfoLoadWork();
		super.doWork(wk);
		return wk.userInfoMap;
	}
	
	/**
	 * Loads the four role id maps and merges each into its Redis hash with putAll. This only adds
	 * entries, so ids already in a hash stay until grantRole deletes them.
	 */
	@Override
	public void setSysUserRoleForRedis() {
		RoleUserIdLoadWork wk = new RoleUserIdLoadWork();
		super.doWork(wk);
		
		roleKeyOps.putAll(redisAdminKey, wk.adminUserIds);
		roleKeyOps.putAll(redisAgencyAdminKey, wk.agencyAdminUserIds);
		roleKeyOps.putAll(redisOrgAdminKey, wk.orgAdminUserIds);
		roleKeyOps.putAll(redisSupportKey, wk.supportUserIds);
	}

	/**
	 * The database write comes first, so Redis is updated only after it returns without throwing;
	 * the identifier returned is the base service's.
	 */
	@Override
	public Serializable save(SysUser o) {
		Serializable ret = super.save(o);
		syncUserToRedis(o);
		return ret;
	}

    /**
     * Removes the cached entry keyed by o's user name after the database delete, so that name must
     * match the one used when the entry was cached.
     */
    @Override
	public void delete(SysUser o) {
		super.delete(o);
		if (userInfoOps.hasKey(RedisConstants.REDIS_USER_PREFIX, o.getUserName())){
			userInfoOps.delete(RedisConstants.REDIS_USER_PREFIX, o.getUserName());
		}
	}

	/**
	 * Like save, this writes to the database first and then overwrites the cached copy.
	 */
	@Override
	public void update(SysUser o) {
		super.update(o);
		syncUserToRedis(o);
	}

	@Override
	public void saveOrUpdate(SysUser o) {
		super.saveOrUpdate(o);
		syncUserToRedis(o);
	}

	/**
	 * Copies the same seven fields that UserInfoLoadWork reads into a SysUserInfo and puts it
	 * under the user name, replacing any earlier entry. A user with an empty name is only logged
	 * and is not cached.
	 */
	private void syncUserToRedis(SysUser user) {
		if (StringUtils.isEmpty(user.getUserName())) {
			logger.error("error SysUser's username is null & User id is:" + user.getId() + " : Method.invoke");
		} else {
			SysUserInfo userInfo = new SysUserInfo();
			userInfo.setId(user.getId());
			userInfo.setUserName(user.getUserName());
			userInfo.setNickName(user.getNickName());
			userInfo.setPwd(user.getPwd());
			userInfo.setTelePhone(user.getTelePhone());
			userInfo.setOrgId(user.getOrgId());
			userInfo.setStatus(user.getStatus());
			userInfoOps.put(RedisConstants.REDIS_USER_PREFIX, user.getUserName(), userInfo);
		}
	}

	/**
	 * Works like getUserRoles but looks the user up through getByUserName2, so names stored in any
	 * case are found.
	 */
	@Override
    public Set<SysRole> getUserRoles2(String userName) {
        Set<SysRole> rs = new HashSet<SysRole>();
		if (userName != null) {
			userName = userName.toLowerCase();
		}
		SysUser t = this.getByUserName2(userName);
		if (t != null) {
            Set<SysRole> rs1 = t.getSyroles();
            if (rs1 != null && rs1.size() > 0) {
                rs = rs1;

			}
		}
		return rs;

	}

	/**
	 * Lower-cases both the column and the argument, which makes the match case-insensitive; for
	 * example, "Alice" finds a stored "ALICE".
	 */
	@Override
    public SysUser getByUserName2(String userName) {
        SysUser t = null;
		if (userName != null) {
			userName = userName.toLowerCase();
		}
		StringBuffer hql = new StringBuffer();
        hql.append("from SysUser where lower(userName)=:username ");
        Map<String, Object> nps = new HashMap<>();
		nps.put("username", userName);
        List<SysUser> l = this.find(hql.toString(), nps);
		if (l != null && l.size() > 0) {
			t = l.get(0);
		}
		return t;
	}

	/**
	 * Maps every user by lower-cased id; if two ids differ only in case, the one read last
	 * replaces the other.
	 */
	@Override
	public Map<String, SysUser> getAll() {
		List<SysUser> userList = sysUserDao.find("from SysUser");
		Map<String, SysUser> userMap = new HashMap<>();
		for (SysUser user : userList) {
			// 用户名称大小写不敏感，要采用转小写的key
			userMap.put(user.getId().toLowerCase(), user);
		}

		return userMap;
	}

	/**
	 * upperCase sets the key case: null keeps ids as stored, true upper-cases them, and false
	 * lower-cases them as getAll() does.
	 */
	@Override
	public Map<String, SysUser> getAll(Boolean upperCase) {
		List<SysUser> userList = sysUserDao.find("from SysUser");
		Map<String, SysUser> userMap = new HashMap<>();

		if (upperCase == null) {
			for (SysUser user : userList) {
				userMap.put(user.getId(), user);
			}
			return userMap;
		}

		if (upperCase) {
			for (SysUser user : userList) {
				userMap.put(user.getId().toUpperCase(), user);
			}
			return userMap;
		}

		// 用户名称大小写不敏感，要采用转小写的key
		for (SysUser user : userList) {
			userMap.put(user.getId().toLowerCase(), user);
		}
		return userMap;
	}
	
	/**
	 * The status is null test is needed because status <> '-1' alone is not true for a null
	 * status, which would drop those users.
	 */
	@Override
	public List<SysUser> getValidUserByOrgId(String orgid) {
		String hql = "from SysUser where orgId=:orgId and (status is null or status <> '-1')";
		Map<String, Object> nps = new HashMap<>();
		nps.put("orgId", orgid);
		return this.find(hql, nps);
	}

}
