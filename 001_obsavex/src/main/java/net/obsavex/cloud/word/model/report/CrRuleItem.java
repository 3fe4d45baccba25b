/*
 * Maps cr_rule_item, where each row is one item of a rule template keyed by rule id. An item holds
 * its order, check level and type, chapter, industry and module codes, the template id in reg_id,
 * its own item id and code, a parent item reference, content, options and help text. Items form a
 * hierarchy only through the parentId string; no JPA relation links them. Two extra values, a
 * manual and an automatic rule value, live only in memory and are never written.
 */
package net.obsavex.cloud.word.model.report;

import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Transient;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 规则模板项目表
 */
@Entity
@Table(name = "cr_rule_item")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrRuleItem {
    private String ruleId;//规则id
    private BigDecimal itemOrder;//内容项次序
    private String checkLevel;//检查级别
    private String itemChapter;//规则章节名称
    private String industryCode;//底稿行业
    private String regId;//对应的模板ID
    private String itemId;//内容类型编号
    private String itemCode;//此内容项的编号
    private String itemContent;//内容描述
    private String parentId;//父内容项的编号
    private String checkType;//检查类型
    private String selectOptions;//检查选项
    private String itemModule;//所属底稿模块代码
    private String itemHelp;//帮助说明
    
    
    //非数据库字段
    @Transient
    private String manRuleValue;
    //非数据库字段
    @Transient
    private String autoRuleValue;
    

    @Column(name = "item_chapter", length = 200)
    public String getItemChapter() {
        return itemChapter;
    }

    public void setItemChapter(String itemChapter) {
        this.itemChapter = itemChapter;
    }

    @Column(name = "industry_code")
    public String getIndustryCode() {
        return industryCode;
    }

    public void setIndustryCode(String industryCode) {
        this.industryCode = industryCode;
    }

    /**
     * Length 2 here, like the other lengths, is the column size JPA uses when it generates the
     * schema.
     */
    @Column(name = "check_level",length = 2)
    public String getCheckLevel() {
        return checkLevel;
    }

    public void setCheckLevel(String checkLevel) {
        this.checkLevel = checkLevel;
    }

    /**
     * A BigDecimal order lets an item sit between two others, e.g. 1.5 between 1 and 2.
     */
    @Column(name = "item_order")
    public BigDecimal getItemOrder() {
        return itemOrder;
    }

    public void setItemOrder(BigDecimal itemOrder) {
        this.itemOrder = itemOrder;
    }

    @Id
    @Column(name = "rule_id",length = 38)
    public String getRuleId() {
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    @Column(name = "select_options",length = 200)
    public String getSelectOptions() {
        return selectOptions;
    }

    public void setSelectOptions(String selectOptions) {
        this.selectOptions = selectOptions;
    }

    @Column(name = "reg_id",length = 38)
    public String getRegId() {
        return regId;
    }

    public void setRegId(String regId) {
        this.regId = regId;
    }

    @Column(name = "item_id",length = 20)
    public String getItemId() {
        return itemId;
    }

    public void setItemId(String itemId) {
        this.itemId = itemId;
    }

    @Column(name = "item_code",length = 20)
    public String getItemCode() {
        return itemCode;
    }

    public void setItemCode(String itemCode) {
        this.itemCode = itemCode;
    }

    /**
     * No length is given, so a generated schema uses the provider's default size.
     */
    @Column(name = "item_content")
    public String getItemContent() {
        return itemContent;
    }

    public void setItemContent(String itemContent) {
        this.itemContent = itemContent;
    }

    /**
     * Maps to parent_item_id and holds another item's identifier as a plain string of up to 20
     * characters; nothing in the mapping checks that the parent exists.
     */
    @Column(name = "parent_item_id",length = 20)
    public String getParentId() {
        return parentId;
    }

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    @Column(name = "check_type",length = 20)
    public String getCheckType() {
        return checkType;
    }

    public void setCheckType(String checkType) {
        this.checkType = checkType;
    }

    @Column(name = "item_module",length = 100)
    public String getItemModule() {
        return itemModule;
    }

    public void setItemModule(String itemModule) {
        this.itemModule = itemModule;
    }

    @Column(name = "item_help",length = 500)
    public String getItemHelp() {
        return itemHelp;
    }

    public void setItemHelp(String itemHelp) {
        this.itemHelp = itemHelp;
    }
    @Transient
    public String getManRuleValue() {
        return manRuleValue;
    }
    public void setManRuleValue(String manRuleValue) {
        this.manRuleValue = manRuleValue;
    }
    @Transient
    public String getAutoRuleValue() {
        return autoRuleValue;
    }
    public void setAutoRuleValue(String autoRuleValue) {
        this.autoRuleValue = autoRuleValue;
    }

}
