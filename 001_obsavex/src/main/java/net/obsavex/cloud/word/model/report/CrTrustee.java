/*
 * Maps one row of cr_trustee: a trustee id and name, a main account, a login user name and
 * password, a certificate with its type, content and start time, and an enabled flag. As an
 * AccessUser it answers getId, getUserName, getUserPwd and isEnabled from these columns. getId and
 * isEnabled are transient views over trusteeId and enabled, so they add no columns.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Arrays;
import java.util.Date;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.Table;
import javax.persistence.Transient;

import net.obsavex.cloud.direct.AccessUser;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 证券代码托管表
 */
@Entity
@Table(name = "cr_trustee", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrTrustee implements AccessUser {
  public CrTrustee() {
  }

  /**
   * Leaves enabled null, so a trustee built this way reports isEnabled as false until
   * setEnabled(Boolean.TRUE) is called.
   */
  public CrTrustee(String trusteeId, String trusteeName, String mainAccId) {
    this.trusteeId = trusteeId;
    this.trusteeName = trusteeName;
    this.mainAccId = mainAccId;
  }

  public CrTrustee(String trusteeId, String trusteeName, String mainAccId, Boolean enabled, String userName,
                   String userPwd) {
    this.trusteeId = trusteeId;
    this.trusteeName = trusteeName;
    this.mainAccId = mainAccId;
    this.enabled = enabled;
    this.userName = userName;
    this.userPwd = userPwd;
  }

  /**
   * 托管表ID
   */
  private String trusteeId;

  /**
   * 托管表名
   */
  private String trusteeName;

  /**
   * 主帐号
   */
  private String mainAccId;


  /**
   * 用户名
   */
  private String userName;

  /**
   * 密码
   */
  private String userPwd;

  /**
   * Values for keyType, whose column holds at most 2 characters.
   */
  public static final String KEY_TYPE_PRIVIATE = "S";// 密证

  public static final String KEY_TYPE_PUBLIC = "P";// 公证

  /**
   * 证书类型
   */
  private String keyType;

  /**
   * 证书
   */
  private byte[] keyContent;

  /**
   * 证书生效时间
   */
  private Date keyTime;

  /**
   * 是否启用
   */
  private Boolean enabled;

  @Id
  @Column(name = "trustee_id", unique = true, nullable = false, length = 36)
  public String getTrusteeId() {
    return trusteeId;
  }

  public void setTrusteeId(String trusteeId) {
    this.trusteeId = trusteeId;
  }

  @Column(name = "trustee_name")
  public String getTrusteeName() {
    return trusteeName;
  }

  public void setTrusteeName(String trusteeName) {
    this.trusteeName = trusteeName;
  }

  @Column(name = "main_acc_id")
  public String getMainAccId() {
    return mainAccId;
  }

  public void setMainAccId(String mainAccId) {
    this.mainAccId = mainAccId;
  }

  /**
   * The user_name and user_pwd columns are each limited to 20 characters.
   */
  @Override
  @Column(name = "user_name", length = 20)
  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }


  @Override
  @Column(name = "user_pwd", length = 20)
  public String getUserPwd() {
    return userPwd;
  }

  public void setUserPwd(String userPwd) {
    this.userPwd = userPwd;
  }

  @Column(name = "key_type", length = 2)
  public String getKeyType() {
    return keyType;
  }

  public void setKeyType(String keyType) {
    this.keyType = keyType;
  }

  /**
   * Mapped as a large object fetched lazily, so the bytes may be read only on first access. The
   * getter hands back the stored array itself, so changes to it alter the entity.
   */
  @Column(name = "key_content", length = 1024)
  @Lob
  @Basic(fetch = FetchType.LAZY)
  public byte[] getKeyContent() {
    return keyContent;
  }

  public void setKeyContent(byte[] keyContent) {
    // Stores a copy, so later changes to the caller's array do not reach the entity; null stays
    // null.
    this.keyContent = keyContent == null ? null : Arrays.copyOf(keyContent, keyContent.length);
  }

  @Column(name = "key_time")
  public Date getKeyTime() {
    return keyTime;
  }

  public void setKeyTime(Date keyTime) {
    this.keyTime = keyTime;
  }

  @Column(name = "enabled", length = 1)
  public Boolean getEnabled() {
    return enabled;
  }

  @JsonIgnore
  @Transient
  @Override
  public boolean isEnabled() {
    // an unset flag counts as disabled
    return Boolean.TRUE.equals(getEnabled());
  }

  public void setEnabled(Boolean enabled) {
    this.enabled = enabled;
  }

  @Transient
  @Override
  public String getId() {
    return getTrusteeId();
  }
}
