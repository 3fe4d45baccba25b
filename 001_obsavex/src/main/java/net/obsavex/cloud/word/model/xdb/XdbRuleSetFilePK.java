/*
 * Composite key that pairs a rule id with a rule-set id. Both getters turn null into "", so equals
 * and hashCode never dereference null, and a null id counts as equal to an empty one.
 */
package net.obsavex.cloud.word.model.xdb;

import java.io.Serializable;

/**
 * <p>
 * Title: XdbRuleSetFilePK
 * </p>
 * <p>
 * Description: 规则-规则集关系表复合主键
 * </p>
 *
 */
public class XdbRuleSetFilePK implements Serializable {

    private static final long serialVersionUID = -5689784655001544220L;
    // 规则Id
    private String ruleId;
    // 规则集Id
    private String ruleSetId;

    /**
     * A null id reads as "", so a key with no rule id set still compares and hashes.
     */
    public String getRuleId() {
        if (ruleId == null) {
            return "";
        }
        return ruleId;
    }

    public void setRuleId(String ruleId) {
        this.ruleId = ruleId;
    }

    public String getRuleSetId() {
        if (ruleSetId == null) {
            return "";
        }
        return ruleSetId;
    }

    public void setRuleSetId(String ruleSetId) {
        this.ruleSetId = ruleSetId;
    }

    /**
     * Two keys are equal only when both ids match after null becomes "".
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof XdbRuleSetFilePK) {
            XdbRuleSetFilePK pk = (XdbRuleSetFilePK) o;
            if (this.getRuleId().equals(pk.getRuleId()) && this.getRuleSetId().equals(pk.getRuleSetId())) {
                return true;
            }
        }
        return false;
    }

    @Override
    public int hashCode() {
        // The hash is the sum of the two string hashes, so equal keys always share a hash. Swapped
        // pairs such as ("a","b") and ("b","a") also share one but are not equal.
        return this.getRuleId().hashCode() + this.getRuleSetId().hashCode();
    }

}
