/*
 * Stores company groups through Hibernate and keeps group membership in the cr_company_ref_group
 * join table, which is written with plain JDBC. saveOrUpdate saves the group, flushes it, and then
 * replaces all of its join rows. delete removes the join rows before the group itself.
 * getCompanyGroups builds a filtered, paged HQL query and writes the unpaged total back into the
 * caller's map under "__totalCount".
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.report.CrCompanyGroup;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrCompanyGroupServiceI;
import net.obsavex.cloud.word.util.DateUtil;

import org.hibernate.jdbc.Work;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class CrCompanyGroupServiceImpl extends BaseServiceImpl<CrCompanyGroup> implements CrCompanyGroupServiceI {
  @Autowired
  private BaseDaoI<CrCompanyGroup> groupDao;

  @Override
  public List<CrCompanyGroup> findAllGroups() {
    // The inner join drops groups that have no companies, and a group can come back once for each
    // linked company.
    return groupDao.find("select g from CrCompanyGroup g inner  join g.crCompanys");
  }

  @Override
  public List<CrCompanyGroup> getMyGroups(String orgId) {
    Map params = new HashMap();
    params.put("orgId", orgId);
    return groupDao.find("from CrCompanyGroup where orgId = :orgId", params);
  }

  @Override
  public List<CrCompanyGroup> getUsingGroups(String orgId) {
    Map params = new HashMap();
    params.put("orgId", orgId);
    // Only groups with status 1 are returned.
    return groupDao.find("from CrCompanyGroup where orgId = :orgId and status = 1", params);
  }

  

  @Override
  public void saveOrUpdate(CrCompanyGroup o, Set<String> compIds) {
    super.saveOrUpdate(o);
    // The flush pushes the group row to the database before the JDBC work inserts join rows that
    // refer to its id.
    super.flush();
    this.doWork(new GroupCompanyRefWriter(o, compIds));
  }
  
  
  /**
   * Holds the group id and the full set of company ids; execute deletes the group's existing links
   * and inserts one row per id, so the set replaces the membership rather than adding to it.
   */
  static class GroupCompanyRefWriter implements Work {
    final String groupId;
    final Set<String> compIds;
    final CrCompanyGroup group;
    

    GroupCompanyRefWriter(CrCompanyGroup group, Set<String> compIds) {
      super();
      this.group = group;              
      this.groupId = group.getId();
      this.compIds = compIds;      
    }

    @Override
    public void execute(Connection connection) throws SQLException {
      //1. delete所有该组下的所有公司
      PreparedStatement prestat = connection.prepareStatement("delete from cr_company_ref_group where group_id = ?");
      try {
        prestat.setString(1, groupId);
        prestat.executeUpdate();
      } catch (SQLException e) {
        e.printStackTrace();        
      } finally {
        prestat.close();
      }
      //2. 往公司，组的关联表中批量插入数据
      prestat = connection.prepareStatement("insert into cr_company_ref_group (group_id, company_id) values (? , ?)");
      try {        
        prestat.setString(1, groupId);
        int count = 0;
        // compIds must not be null; an empty set leaves the group with no join rows after the
        // delete.
        for (String compId : compIds) {
          prestat.setString(1, groupId);
          prestat.setString(2, compId);
          prestat.addBatch();
          count++;          
          // A batch is sent each time the count passes 200. For example, 450 ids send batches of
          // 201 and 201, and the last 48 are sent below.
          if(count>200) {
            prestat.executeBatch();
            count=0;
          }   
        }
        if (count > 0) {
          prestat.executeBatch();
          count = 0;
        }    
      } catch (SQLException e) {
        e.printStackTrace(); 
        throw e;
      } finally {
        prestat.close();
      }
    }   
  }

  
  @Override
  public void delete(CrCompanyGroup o) {
    // The join rows are removed before the group so that no link still points at the group when it
    // is deleted.
    this.doWork(new GroupCompanyRefDeleter(o.getId()));
    super.delete(o);    
  }
  
  static class GroupCompanyRefDeleter implements Work {
    final String groupId;
    
    GroupCompanyRefDeleter(String groupId) {
      super();
      this.groupId = groupId;      
    }

    @Override
    public void execute(Connection connection) throws SQLException {
      deleteGroupCompanyRefs(connection);      
    }
    
    /**
     * A failure here is only printed, so the group delete in the caller still runs.
     */
    private void deleteGroupCompanyRefs(Connection connection) throws SQLException {
      //1. delete所有该组下的所有公司
      PreparedStatement prestat = connection.prepareStatement("delete from cr_company_ref_group where group_id = ?");
      try {
        prestat.setString(1, groupId);
        prestat.executeUpdate();
      } catch (SQLException e) {
        e.printStackTrace();        
      } finally {
        prestat.close();
      }      
    } 
  }
  
  
  /**
   * 根据查询条件分页
   */
  @Override
  public List<CrCompanyGroup> getCompanyGroups(Map<String, Object> params, int page, int rows) {
    Map<String, Object> namedParams = new HashMap<String, Object>();
    // "1=1" lets each optional filter below start with AND.
    StringBuffer hql = new StringBuffer("from CrCompanyGroup WHERE 1=1 ");
    String key = "groupName";
    Object value = params.get(key);
    if (value != null && !StringUtils.isEmpty(value)) {
      try {
        // If decoding fails, the raw value is still used. For example, "a+b" decodes to "a b" and
        // is matched as "%a b%".
        value = URLDecoder.decode(value.toString(), "utf-8");
      } catch (UnsupportedEncodingException e) {
        e.printStackTrace();
      }
     
      hql.append(" AND name like :groupName");
      namedParams.put(key, new StringBuilder("%").append(value).append("%").toString());
    }
    String openStartKey = "beginDate";
    Object openStartValue = params.get(openStartKey);
    if (openStartValue != null && !StringUtils.isEmpty(openStartValue)) {
      hql.append(" and createTime >= :" + openStartKey+" ");
      // The start bound is inclusive and is parsed as yyyy-MM-dd.
      namedParams.put(openStartKey, DateUtil.parseDate(openStartValue.toString(), "yyyy-MM-dd"));
    }
    String openEndKey = "endDate";
    Object openEndValue = params.get(openEndKey);
    if (openEndValue != null && !StringUtils.isEmpty(openEndValue)) {
      hql.append(" and createTime  <= :" + openEndKey);
      // The end bound is moved to the following day, so rows created on the end date itself are
      // included.
      namedParams.put(openEndKey, DateUtil.getNextDate(openEndValue.toString()));
    }
    String orgId = "orgId";
    Object orgIdValue = params.get(orgId);
    if (orgIdValue != null && !StringUtils.isEmpty(orgIdValue)) {
      hql.append(" and " + orgId + " = :" + orgId);
      namedParams.put(orgId, orgIdValue);
    }
    // The count reuses the same filters and parameters before ORDER BY is appended.
    String countHql = "SELECT count(*) " + hql.toString();
    Long total = super.count(countHql, namedParams);
    // params is both input and output: callers read the total from it after the call.
    params.put("__totalCount", total);
    hql.append(" ORDER BY createTime" + " desc");
    // page and rows are passed to the base find, which applies the paging.
    return super.find(hql.toString(), namedParams, page, rows);
  }
}
