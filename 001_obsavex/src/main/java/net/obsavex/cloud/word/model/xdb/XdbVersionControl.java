package net.obsavex.cloud.word.model.xdb;

import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;
import org.xbrl.word.common.db.impl.DefaultVersionControl;

/**
 * Dynamic insert and update leave null or unchanged columns out of the generated SQL statements.
 */
@Entity
@Table(name = "XDB_VERSION_CONTROL", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class XdbVersionControl extends DefaultVersionControl {

    /**
     * <p>
     * 方法名: getVersionId
     * <p>
     * <p>
     * 描述: 数据库版本标识，为空时使用UUID自动生成
     * <p>
     * 
     * @return
     */
    @Id
    @Column(name = "VERSION_ID", unique = true, nullable = false, length = 36)
    @Override
    public String getVersionId() {
        // A blank stored id yields a fresh random UUID on every call, so two reads can differ
        // until a non-blank id is set on the parent.
        if (!StringUtils.isBlank(super.getVersionId())) {
            return super.getVersionId();
        }
        // The UUID string is 36 characters, matching the column length of 36.
        return UUID.randomUUID().toString();
    }

    /**
     * <p>
     * 方法名: getUseDefaultSet
     * <p>
     * <p>
     * 描述: 是否使用默认规则集
     * <p>
     * 
     * @return
     */
    @Column(name = "USE_DEFAULT_SET", length = 1)
    @Override
    public String getUseDefaultSet() {
        return super.getUseDefaultSet();
    }

    @Override
    public void setUseDefaultSet(String useDefaultSet) {
        super.setUseDefaultSet(useDefaultSet);
    };

    /**
     * <p>
     * 方法名: getVersionDate
     * <p>
     * <p>
     * 描述: 数据库版本日期
     * <p>
     * 
     * @return
     */
    @Column(name = "VERSION_DATE", length = 20)
    @Override
    public String getVersionDate() {
        return super.getVersionDate();
    }

    /**
     * <p>
     * 方法名: getIndustryCode
     * <p>
     * <p>
     * 描述: 行业代码
     * <p>
     * 
     * @return
     */
    @Column(name = "INDUSTRY_CODE", length = 20)
    @Override
    public String getIndustryCode() {
        return super.getIndustryCode();
    }

    /**
     * <p>
     * 方法名: getReportType
     * <p>
     * <p>
     * 描述: 报告类型
     * <p>
     * 
     * @return
     */
    @Column(name = "REPORT_TYPE", length = 50)
    @Override
    public String getReportType() {
        return super.getReportType();
    }

    /**
     * <p>
     * 方法名: getMinAppVersion
     * <p>
     * <p>
     * 描述: 可用的最低程序版本
     * <p>
     * 
     * @return
     */
    @Column(name = "MIN_APP_VERSION", length = 30)
    @Override
    public String getMinAppVersion() {
        return super.getMinAppVersion();
    }

    /**
     * <p>
     * 方法名: getMinTemplateVersion
     * <p>
     * <p>
     * 描述: 可用的最低模板版本
     * <p>
     * 
     * @return
     */
    @Column(name = "MIN_TEMPLATE_VERSION", length = 30)
    @Override
    public String getMinTemplateVersion() {
        return super.getMinTemplateVersion();
    }

    /**
     * <p>
     * 方法名: getDeptCode
     * <p>
     * <p>
     * 描述: 机构代码
     * <p>
     * 
     * @return
     */
    @Transient
    @Column(name = "DEPT_CODE", length = 50)
    @Override
    public String getDeptCode() {
        return super.getDeptCode();
    }

}
