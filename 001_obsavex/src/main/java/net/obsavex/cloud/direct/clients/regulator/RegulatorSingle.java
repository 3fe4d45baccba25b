/*
 * Resolves regulator codes and ids, and the trustee login record used for a company, by reading
 * the database through the report service and caching the results in one shared instance.
 * getSingle creates that instance once and registers it for cache-clear callbacks. getTrustInfo,
 * getRegulatorCode and clearCache forward to the shared instance when they are called on another
 * object. getTrustInfo tries three configs in turn, each through a ReturningWork query run on a
 * Hibernate connection: the company's own config, then the config of the operating user's
 * organisation, then a default config. The regulator maps are filled lazily by getRegulatorCode,
 * and an RSAKey cache-clear event empties them along with the trustee caches.
 */
package net.obsavex.cloud.direct.clients.regulator;

import com.github.benmanes.caffeine.cache.Cache;
import com.github.benmanes.caffeine.cache.Caffeine;

import java.io.InputStream;
import java.sql.Blob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import net.obsavex.cloud.server.ServiceHolder;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrTrustee;
import net.obsavex.cloud.word.service.ClearCacheCallback;

import org.apache.commons.lang3.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.hibernate.jdbc.Work;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.cache.CacheType;

import system.io.IOHelper;

public class RegulatorSingle implements ClearCacheCallback {
  private static final Logger logger = LoggerFactory.getLogger(RegulatorSingle.class);
  protected final ServiceHolder holder;
  /**
   * Set once under the class lock in getSingle; volatile so readers outside the lock see the
   * constructed object.
   */
  volatile static RegulatorSingle instance;
  /**
   * Maps template path to regulator code, and also acts as the loaded flag, since getRegulatorCode
   * loads whenever this map is empty.
   */
  private final Map<String, String> codeByTemplatePath = new ConcurrentHashMap<>();
  /**
   * Despite its name, maps regulator code to regulator id; only loadRegulators fills it.
   */
  private final Map<String, String> templatePathByCode = new ConcurrentHashMap<>();
  /**
   * Maps regulator name to regulator id; only loadRegulators fills it.
   */
  private final Map<String, String> templatePathByName = new ConcurrentHashMap<>();
  /**
   * One Caffeine cache per ioCode, each keyed by compId and profile joined with '|'.
   */
  private final Map<String, Cache<String, CrTrustee>> trustCaches = new ConcurrentHashMap<>();

  protected RegulatorSingle(ServiceHolder holder) {
    this.holder = holder;
  }

  /**
   * The holder passed on the first call is kept and later holders are ignored; the callback is
   * registered only when the instance is created, so it is registered once.
   */
  public static RegulatorSingle getSingle(ServiceHolder holder) {
    synchronized (RegulatorSingle.class) {
      if (instance == null) {
        instance = new RegulatorSingle(holder);
        holder.getWordService().registerCacheCallback(instance);
      }
    }
    return instance;
  }

  public CrTrustee getTrustInfo(String ioCode, String profile, String compId, String opUserId,
      String regulatorId) {
    // Calls on any other object go to the shared instance, whose caches are the ones kept and
    // cleared.
    if (this != instance) {
      return instance.getTrustInfo(ioCode, profile, compId, opUserId, regulatorId);
    }

    Cache<String, CrTrustee> bcache = trustCaches.get(ioCode);
    if (bcache != null) {
      // For example, compId "C1" and profile "P" give the key "C1|P".
      CrTrustee trustee = bcache.getIfPresent(compId + "|" + profile);
      if (trustee != null) {
        return trustee;
      }
    }

    // An unknown company ends the lookup with null before any trustee query, and nothing is
    // cached.
    CrCompany company = holder.getCompanyService().getById(compId);
    if (company == null) {
      logger.error("cr_company not found: {}", compId);
      return null;
    }

    CrTrustee trustee = holder.getReportService()
        .doReturningWork(new TrustByCompanyQuery(ioCode, compId, profile, regulatorId));
    // Falls back to the operating user's organisation, read from SYS_USER, and queries again with
    // that org id in place of compId.
    if (trustee == null && !StringUtils.isEmpty(opUserId)) {
      String orgId = holder.getReportService().doReturningWork(new OrgIdQuery(opUserId));
      if (!StringUtils.isEmpty(orgId)) {
        trustee = holder.getReportService()
            .doReturningWork(new TrustByCompanyQuery(ioCode, orgId, profile, regulatorId));
      }
    }
    // Last resort: the config flagged as default for this ioCode and profile, whatever the
    // company.
    if (trustee == null) {
      trustee = holder.getReportService().doReturningWork(new DefaultTrustQuery(ioCode, profile, regulatorId));
    }
    // Results without a user name are not cached, so the next call repeats every query.
    if (trustee == null || trustee.getUserName() == null) {
      return null;
    }
    // Caches are kept per ioCode and keyed by compId and profile; each holds at most 20 entries and drops an
    // entry after two hours without access.
    if (bcache == null) {
      bcache = Caffeine.newBuilder().expireAfterAccess(2, TimeUnit.HOURS).maximumSize(20)
          .build();
      trustCaches.put(ioCode, bcache);
    }
    // Stored under the caller's compId even when the trustee came from the organisation or default
    // query.
    bcache.put(compId + "|" + profile, trustee);
    return trustee;
  }

  private void loadRegulators() {
    // Only the path map is cleared; the code and name maps are overwritten entry by entry, so ids
    // from rows no longer present remain.
    codeByTemplatePath.clear();
    // The sentinel keeps the map non-empty after a load that finds no rows, so the next
    // getRegulatorCode call is not treated as a first call.
    codeByTemplatePath.put("---", "---");
    holder.getReportService().doWork(new Work() {

      public void execute(Connection connection) throws SQLException {
        // 查询监管机构配置字典
        String regulatorSql = "select regulator_code, template_path, regulator_id, regulator_name from CR_REGULATOR where template_path is not null";
        PreparedStatement statement = null;
        ResultSet rs = null;
        try {
          statement = connection.prepareStatement(regulatorSql);
          rs = statement.executeQuery();
          while (rs.next()) {
            String regulatorCode = rs.getString(1);
            String tempPath = rs.getString(2);
            String regulatorId = rs.getString(3);
            String regulatorName = rs.getString(4);
            // template_path may hold several paths separated by '|'; for example, "a|b" maps both
            // "a" and "b" to this code. A path listed by two rows is logged and the later row
            // wins.
            for (String path : StringUtils.split(tempPath, '|')) {
              if (RegulatorSingle.this.codeByTemplatePath.containsKey(path)) {
                logger.error("多个监管机构配置目录目录为：" + path + " : " + regulatorCode);
              }
              if (logger.isErrorEnabled()) {
                logger.debug("监管机构：" + regulatorCode + " 模板路径：" + path);
              }
              RegulatorSingle.this.codeByTemplatePath.put(path, regulatorCode);
            }
            // Rows with an empty code or name add nothing to the matching id map.
            if(!StringUtils.isEmpty(regulatorCode)){
              RegulatorSingle.this.templatePathByCode.put(regulatorCode,regulatorId);
            }
            if(!StringUtils.isEmpty(regulatorName)){
              RegulatorSingle.this.templatePathByName.put(regulatorName,regulatorId);
            }
          }

        } catch (SQLException e) {
          logger.error("获取监管机构信息失败：" + regulatorSql, e);
        } finally {
          if (statement != null) {
            statement.close();
          }
          if (rs != null) {
            rs.close();
          }
        }
      }
    });
  }

  /**
   * Synchronized so that a lookup never sees the path map between a load's clear and its refill.
   */
  public synchronized String getRegulatorCode(String templatePath) {
    if (this != instance) {
      return instance.getRegulatorCode(templatePath);
    }
    // Records whether this call has already loaded, so a miss causes at most one reload per call.
    boolean firstCall = false;
    if (codeByTemplatePath.isEmpty()) {
      firstCall = true;
      loadRegulators();
    }

    String regulatorCode = null;
    if (templatePath != null) {
      regulatorCode = codeByTemplatePath.get(templatePath);
    }
    // A miss after an earlier load reloads once to pick up regulators added since, so each lookup
    // of an unknown or null path queries the database again.
    if (StringUtils.isEmpty(regulatorCode) && !firstCall) {
      loadRegulators();
      if (templatePath != null) {
        regulatorCode = codeByTemplatePath.get(templatePath);
      }
    }
    return regulatorCode;
  }

  /**
   * Empties every lookup map and the trustee caches; the next getRegulatorCode reloads, while
   * getRegulatorId returns null until that happens.
   */
  public void clearCache() {
    if (this != instance) {
      instance.clearCache();
    }
    codeByTemplatePath.clear();
    trustCaches.clear();
    templatePathByCode.clear();
    templatePathByName.clear();
  }

  @Override
  public void clearCache(CacheType type) {
    // Only RSAKey events clear anything; other types are ignored.
    if (CacheType.RSAKey == type) {
      logger.info("Clear RSAKey");
      clearCache();
    }
  }

  @Override
  public void clearCache(CacheType type, String params) {
    // params is not used; this behaves as the one-argument form.
    if (CacheType.RSAKey == type) {
      logger.info("Clear RSAKey");
      clearCache();
    }
  }

  /**
   * 通过监管机构名称或监管机构代码获取机构ID
   */
  public String getRegulatorId(String regulator,String regulatorCode){
    // The name is tried before the code, and an empty or unknown name falls through to the code.
    // Returns null when neither matches, including before any load.
    if(!StringUtils.isEmpty(regulator)){
      String regulatorId = templatePathByName.get(regulator);
      if(regulatorId != null){
        return regulatorId;
      }
    }
    if(!StringUtils.isEmpty(regulatorCode)){
      String regulatorId = templatePathByCode.get(regulatorCode);
      if(regulatorId!=null){
        return regulatorId;
      }
    }
    return null;
  }
  /**
   * Loads the enabled, default-flagged configs for an ioCode and io type and picks one by
   * regulator id.
   */
  static class DefaultTrustQuery implements ReturningWork<CrTrustee> {

    private final String ioCode;
    private final String ioType;
    private final String regulatorId;

    DefaultTrustQuery(String ioCode, String ioType, String regulatorId) {
      this.ioCode = ioCode;
      this.ioType = ioType;
      this.regulatorId = regulatorId;
    }

    public CrTrustee queryTrustee(Connection connection) throws SQLException {
      String trustSql = "select user_name, user_pwd, key_content, regulator_id from CR_DIRECT_CONFIG " +
              "where io_code = ? and io_type = ? and enabled='1' and default_io='1' ";
      PreparedStatement statement = null;
      ResultSet rs = null;
      try {
        statement = connection.prepareStatement(trustSql);
        statement.setString(1, ioCode);
        statement.setString(2, ioType);
        rs = statement.executeQuery();
        // Keyed by regulator id, with null stored as ""; a later row with the same id replaces an
        // earlier one.
        Map<String,CrTrustee> trustMap = new HashMap<>();
        CrTrustee defaultTrust = null;
        while (rs.next()) {
          String userName = rs.getString(1);
          String userPwd = rs.getString(2);
          CrTrustee trustee = new CrTrustee();
          trustee.setUserName(userName);
          trustee.setUserPwd(userPwd);
          // Key content is read as a Blob stream when the driver reports a BLOB column. Otherwise
          // an InputStream or byte[] value is accepted, and anything else, including null, is
          // logged and leaves the key empty.
          switch (rs.getMetaData().getColumnType(3)) {
            case Types.BLOB:
              java.sql.Blob blob = rs.getBlob(3);
              if (blob != null) {
                trustee.setKeyContent(IOHelper.toBytes(blob.getBinaryStream()));
              }
              break;
            default:
              Object object = rs.getObject(3);
              if (object instanceof InputStream) {
                trustee.setKeyContent(IOHelper.toBytes((InputStream) object));
              } else if (object instanceof byte[]) {
                trustee.setKeyContent((byte[]) object);
              } else {
                logger.error("获取KeyContent一次：" + trustSql);
              }
          }
          // Rows without key content are dropped; the first kept row becomes the fallback.
          if(trustee.getKeyContent()!=null){
            String rId = rs.getString(4);
            rId = rId == null ? "" : rId;
            trustMap.put(rId,trustee);
            if(defaultTrust==null){
              defaultTrust = trustee;
            }
          }
        }
        // The row whose regulator id equals the requested one wins, otherwise the first kept row.
        // A null regulatorId never equals the "" key. For example, kept rows with ids "R1" then
        // null and a request for "R2" return the "R1" row.
        for(Map.Entry<String,CrTrustee> item : trustMap.entrySet()){
          if(StringUtils.equals(regulatorId,item.getKey())){
            return item.getValue();
          }
        }
        return defaultTrust;
      } catch (SQLException e) {
        logger.error("获取监管机构信息失败：" + trustSql, e);
      } finally {
        if (statement != null) {
          statement.close();
        }
        if (rs != null) {
          rs.close();
        }
      }
      // Reached only after a SQLException, which is logged rather than thrown.
      return null;
    }

    @Override
    public CrTrustee execute(Connection connection) throws SQLException {
      return queryTrustee(connection);
    }
  }

  /**
   * Same row handling as DefaultTrustQuery, but limited to one comp_id and not requiring the
   * default flag; getTrustInfo passes either a company id or an org id as compId.
   */
  static class TrustByCompanyQuery implements ReturningWork<CrTrustee> {

    private final String ioCode;
    private final String compId;
    private final String ioType;
    private final String regulatorId;

    TrustByCompanyQuery(String ioCode, String compId, String ioType, String regulatorId) {
      this.ioCode = ioCode;
      this.compId = compId;
      this.ioType = ioType;
      this.regulatorId = regulatorId;
    }

    /**
     * Reads and selects rows exactly as DefaultTrustQuery.queryTrustee does; only the WHERE clause
     * differs.
     */
    public CrTrustee queryTrustee(Connection connection) throws SQLException {
      String trustSql = "select user_name, user_pwd, key_content, regulator_id from CR_DIRECT_CONFIG " +
              "where io_code = ? and comp_id = ? and io_type = ? and enabled = '1' ";
      PreparedStatement statement = null;
      ResultSet rs = null;
      try {
        statement = connection.prepareStatement(trustSql);
        statement.setString(1, ioCode);
        statement.setString(2, compId);
        statement.setString(3, ioType);
        rs = statement.executeQuery();
        Map<String,CrTrustee> trustMap = new HashMap<>();
        CrTrustee defaultTrust = null;
        while (rs.next()) {
          String userName = rs.getString(1);
          String userPwd = rs.getString(2);
          CrTrustee trustee = new CrTrustee();
          trustee.setUserName(userName);
          trustee.setUserPwd(userPwd);
          switch (rs.getMetaData().getColumnType(3)) {
            case Types.BLOB:
              java.sql.Blob blob = rs.getBlob(3);
              if (blob != null) {
                trustee.setKeyContent(IOHelper.toBytes(blob.getBinaryStream()));
              }
              break;
            default:
              Object object = rs.getObject(3);
              if (object instanceof InputStream) {
                trustee.setKeyContent(IOHelper.toBytes((InputStream) object));
              } else if (object instanceof byte[]) {
                trustee.setKeyContent((byte[]) object);
              } else {
                logger.error("获取KeyContent一次：" + trustSql);
              }
          }
          if(trustee.getKeyContent()!=null){
            String rId = rs.getString(4);
            rId = rId == null ? "" : rId;
            trustMap.put(rId,trustee);
            if(defaultTrust==null){
              defaultTrust = trustee;
            }
          }
        }
        for(Map.Entry<String,CrTrustee> item : trustMap.entrySet()){
          if(StringUtils.equals(regulatorId,item.getKey())){
            return item.getValue();
          }
        }
        return defaultTrust;
      } catch (SQLException e) {
        logger.error("获取监管机构信息失败：" + trustSql, e);
      } finally {
        if (statement != null) {
          statement.close();
        }
        if (rs != null) {
          rs.close();
        }
      }
      return null;
    }

    @Override
    public CrTrustee execute(Connection connection) throws SQLException {
      return queryTrustee(connection);
    }
  }

  /**
   * Reads ORG_ID for one SYS_USER id and returns the first row's value, or null when no row
   * matches or the query fails.
   */
  static class OrgIdQuery implements ReturningWork<String> {
    private final String userId;

    OrgIdQuery(String userId) {
      this.userId = userId;
    }

    public String queryOrgId(Connection connection) throws SQLException {
      String orgIdSql = "SELECT ORG_ID FROM SYS_USER su WHERE su.id  = ?";
      PreparedStatement statement = null;
      ResultSet rs = null;
      try {
        statement = connection.prepareStatement(orgIdSql);
        statement.setString(1, userId);
        rs = statement.executeQuery();
        if (rs.next()) {
          return rs.getString(1);
        }
      } catch (SQLException e) {
        logger.error("获取监管机构信息失败：" + orgIdSql, e);
      } finally {
        if (statement != null) {
          statement.close();
        }
        if (rs != null) {
          rs.close();
        }
      }
      return null;
    }

    @Override
    public String execute(Connection connection) throws SQLException {
      return queryOrgId(connection);
    }
  }
}
