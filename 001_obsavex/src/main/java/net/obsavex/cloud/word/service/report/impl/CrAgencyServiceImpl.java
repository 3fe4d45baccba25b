/*
 * Manages agency records through the inherited base service and keeps a Redis hash in step with
 * the database. Each save, update or saveOrUpdate writes the agency into the hash under
 * RedisConstants.REDIS_AGEN_PREFIX with the agency id as the field, and delete removes that field.
 * getAgencyAllForRedis reads every row of cr_agency over a raw JDBC connection and returns them
 * keyed by id. The other methods look agencies up by name or main account, or copy one into a view
 * object.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.model.report.AgencyInfo;
import net.obsavex.cloud.word.model.report.CrAgency;
import net.obsavex.cloud.word.model.report.CrAgencyVO;
import net.obsavex.cloud.word.model.report.OrgBase;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrAgencyServiceI;

import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.HashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * ClassName: CrAgencyServiceImpl 
 * @Description: 代办机构管理 
 */
@Service
public class CrAgencyServiceImpl extends BaseServiceImpl<CrAgency> implements
    CrAgencyServiceI {
  @Autowired
  private BaseDaoI<SysUser> sysUserDao;

  @Autowired
  private SysUserServiceI sysUserService;

  @Autowired
  private RedisTemplate<String, String> redisTemplate;

  /**
   * Hash view bound to the bean named "redisTemplate"; the field written is the agency id and the
   * value is an AgencyInfo, so one Redis key holds every cached agency.
   */
  @Resource(name="redisTemplate")
  private HashOperations<String, String, OrgBase> agencyCache;
  
  @Override
  public CrAgency getByAgencyName(String agencyName) {
   CrAgency ca=null;
    if(null!=agencyName) {
      // The query compares against the lowercased name, so "Abc" is looked up as "abc"; a null
      // name is passed through as null.
      agencyName=agencyName.toLowerCase();
    }
    String hql = "from CrAgency where name=:name";
    Map<String, Object> params = new HashMap<String, Object>();
    params.put("name", agencyName);
    List<CrAgency> list =super.find(hql, params);
    // Takes the first of any matches and returns null when nothing matches.
    if(null!=list&&list.size()>0) {
      ca = list.get(0);
    }
    return ca;
  }

  @Override
  public CrAgencyVO coverAgencyToAgencyVO(CrAgency CrAgency) {
    // The clone copies the entity's fields, and only the main account name is added here; it stays
    // null when there is no main account or the user is not found.
    CrAgencyVO crAgencyVO = CrAgency.clone(CrAgency);
    if ( CrAgency.getMainAccid()!= null) {
      String accid = CrAgency.getMainAccid().toString();
      SysUser sysUser = sysUserDao.getById(SysUser.class, accid);
      crAgencyVO.setMainAccName(sysUser != null ? sysUser.getNickName() : null);
    }
    return crAgencyVO;
  }

  public List<CrAgency> getCrAgencyListBySysUser(SysUser sysUser) {
    String sql = "from CrAgency where mainAccid=:mainAccid";
    Map<String, Object> namedParams = new HashMap<String, Object>();
    // The main account id is bound as an Integer because the mainAccid property is compared as a
    // number.
    namedParams.put("mainAccid", Integer.valueOf(sysUser.getId()));
    return super.find(sql, namedParams);
  }

  @Override
  public Map<String,AgencyInfo> getAgencyAllForRedis() {
    AgencyInfoLoader agencyLoader = new AgencyInfoLoader();
    // doWork hands the loader the session's connection, and the loader fills its map before this
    // returns.
    this.doWork(agencyLoader);   
    return agencyLoader.agencyInfos;
  }    
  /**
   * Collects id to AgencyInfo; a repeated agency_id would overwrite the earlier entry.
   */
  class AgencyInfoLoader implements Work {
    HashMap<String,AgencyInfo> agencyInfos=new HashMap<String,AgencyInfo>();
     public void execute(Connection connection) throws SQLException {    
       PreparedStatement prestat = connection.prepareStatement("select agency_id, name,main_acc_id from cr_agency");
       try {
         ResultSet rs = prestat.executeQuery();              
         try {
             while (rs.next()) {
               AgencyInfo agencyInfo = new AgencyInfo();
               agencyInfo.setId(rs.getString(1));
               agencyInfo.setName(rs.getString(2));
               agencyInfo.setMainAccId(rs.getString(3));
               agencyInfos.put(agencyInfo.getId(), agencyInfo);               
             }
         } finally {
           // The result set is closed before the statement, each in its own finally block, so both
           // are released even when reading a row fails.
           rs.close();
         }
       } finally {
         prestat.close();
       }
     }
  }

  @Override
  public Serializable save(CrAgency transientInstance) {
    // The cache is written only after the base save returns, so a failed save leaves Redis
    // untouched.
    Serializable rt = super.save(transientInstance);
    cacheAgency(transientInstance);
    return rt;
  }
  
  @Override 
  public void delete(CrAgency persistentInstance) {
    super.delete(persistentInstance);
    // Only the hash field for this id is removed; the other cached agencies stay.
    this.agencyCache.delete(RedisConstants.REDIS_AGEN_PREFIX, persistentInstance.getId());
  }
  
  @Override
  public void update(CrAgency transientInstance) {
    super.update(transientInstance);
    cacheAgency(transientInstance);
  }

  @Override
  public void saveOrUpdate(CrAgency transientInstance) {
    super.saveOrUpdate(transientInstance);
    cacheAgency(transientInstance);
  }
  
  private void cacheAgency(CrAgency transientInstance) {
    AgencyInfo agencyInfo = new AgencyInfo();
    agencyInfo.setId(transientInstance.getId());
    agencyInfo.setName(transientInstance.getName());
    agencyInfo.setMainAccId(transientInstance.getMainAccid());
    // put overwrites any existing entry for the same id, which is how updates refresh the cache.
    this.agencyCache.put(RedisConstants.REDIS_AGEN_PREFIX, transientInstance.getId(), agencyInfo);
  }

  /**
   * 保存代办机构及主账号信息
   * 
   * @Title: saveCrAgencyAndMainacc
   * @param crAgency
   * @param sysuser
   * @return: void
   */
  @Override
  public void saveCrAgencyAndMainacc(CrAgency crAgency, SysUser sysuser) {
    // The user is saved first; the agency then goes through this.save, so it is also cached.
    this.sysUserService.save(sysuser);
    this.save(crAgency);
  }
}
