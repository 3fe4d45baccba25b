/*
 * Variable node that refers to data, optionally bound to an IndexInfo. Its name is the bound
 * info's alias when one is set. Otherwise it is the token's string with one leading "$" removed,
 * or "" when neither exists. getSampleData picks a placeholder value by the info's data type code.
 */
package net.obsavex.cloud.word.query.expr;

import net.obsavex.cloud.word.query.IndexInfo;

import org.codehaus.jackson.annotate.JsonIgnore;

/**
 * 公式变量 (引用数据) 
 */
public class FormulaVar extends Expression {
    
    public FormulaVar(RpnToken rpnToken)
    {
        super(rpnToken);
    }
    
    public FormulaVar(IndexInfo vm, RpnToken rpnToken)
    {
        super(rpnToken);
        mapInfo = vm;
    }
    
    /**
     * 字段名称
     */
    public String getName() {
        if (mapInfo != null) {
            return mapInfo.getAlias();
        }

        if (getRpnToken() != null) {
            // Example: token "$Sales" gives "Sales", token "Sales" stays as it is, and a null
            // token string gives "".
            return getRpnToken().getStrValue() != null ? (getRpnToken().getStrValue().startsWith("$") ? getRpnToken().getStrValue().substring(1) : getRpnToken().getStrValue()) : "";
        }

        return "";
    }

    private IndexInfo mapInfo;

    /**
     * 变量值
     */
    @JsonIgnore
    public IndexInfo getMapInfo() {
        return mapInfo;
    }

    /**
     * 变量值
     */
    public void setMapInfo(IndexInfo value) {
        mapInfo = value;
    }

    /**
     * Returns a string that represents the current object.
     * 
     * @return A string that represents the current object.
     */
    @Override
    public String toString() {
        // The bound info takes precedence, so this text can differ from getName.
        if (mapInfo != null) {
            return mapInfo.toString();
        }

        return this.getName();
    }

    @Override
    public String getKind() {
        return "var";
    }

    @Override
    public String getImageKey()
    {
        return "FormulaItem";
    }
    
    @Override
    public FormulaVar cloneNew() {
        // The clone shares the same IndexInfo and token as the original; children and parent are
        // not copied.
        return new FormulaVar(mapInfo, getRpnToken());
    }

    @JsonIgnore
    public String getSampleData() {
        if (mapInfo != null) {
            // Type "D" gives a fixed date text, and "M", "N", "P" or "S" give "1". Any other
            // non-null code gives the quoted text literal. A missing info or a null type falls
            // through to "1".
            IndexInfo info = (mapInfo instanceof IndexInfo) ? mapInfo : null;
            if (info != null) {
                String type = info.getDataType();
                if (type != null) {
                    if (type.equals("D"))
                        return "2013-12-31";
                    if (type.equals("M") || type.equals("N") || type.equals("P")
                            || type.equals("S")) {
                        return "1";
                    } else {
                        return "'TextAbc'";
                    }
                }
            }
        }
        
        return "1";
    }
}
