/*
 * Holds the state a formula evaluation reads: a name-to-value variable map, plus the compiled
 * expressions, variable names and indexes, threshold, target column and report attributes that
 * callers set. Variable lookup first tries the exact key, then falls back to an index that ignores
 * case and a leading "$", built lazily from the map. setVariable discards that index so it is
 * rebuilt on the next miss.
 */
package net.obsavex.cloud.word.query.expr;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.query.CustomIndexInfo;

/**
 *  公式运行环境上下文
 */
public class ExecutionContext {

    private HashMap<String, Object> variables = new HashMap<String, Object>();

    /**
     * Lazily built case-insensitive index with the "$" prefix removed. It is discarded whenever a
     * variable is set and rebuilt on the next miss.
     */
    private Map<String, Object> upperCaseVariables;

    // --------------------- 字段运行符预编译模式 ------------------------

    private List<String> variableNameList;

    /**
     * The setter stores a copy of the passed array, but the getter hands out the stored array
     * itself.
     */
    private int[] variableIndexes;

    private CompiledExpression compiledExpression;

    // --------------------- 字段匹配模式属性扩展 ------------------------
    private CompiledExpression warnExpression;

    private CompiledExpression messageExpression;

    private Threshold threshold;

    private int targetColumnIndex;

    private CustomIndexInfo customIndexInfo;
    // --------------------- 三元匹配运算符属性扩展 ------------------------
    private String reportType;

    private String reportMarkDate;

    public Threshold getThreshold() {
        // Creates a default Threshold on demand, so this never returns null, even after
        // setThreshold(null).
        if (threshold == null) { threshold = new Threshold(); }
        return threshold;
    }

    public void setThreshold(Threshold threshold) {
        this.threshold = threshold;
    }

    public CompiledExpression getWarnExpression() {
        return warnExpression;
    }

    public void setWarnExpression(CompiledExpression warnExpression) {
        this.warnExpression = warnExpression;
    }

    public CompiledExpression getMessageExpression() {
        return messageExpression;
    }

    public void setMessageExpression(CompiledExpression messageExpression) {
        this.messageExpression = messageExpression;
    }

    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    public String getReportMarkDate() {
        return reportMarkDate;
    }

    public void setReportMarkDate(String reportMarkDate) {
        this.reportMarkDate = reportMarkDate;
    }

    public CustomIndexInfo getCustomIndexInfo() {
        return customIndexInfo;
    }

    public void setCustomIndexInfo(CustomIndexInfo customIndexInfo) {
        this.customIndexInfo = customIndexInfo;
    }

    public int getTargetColumnIndex() {
        return targetColumnIndex;
    }

    public void setTargetColumnIndex(int targetColumnIndex) {
        this.targetColumnIndex = targetColumnIndex;
    }

    // ------------------- 基础实现 ------------------------

    public CompiledExpression getCompiledExpression() {
        return compiledExpression;
    }

    public void setCompiledExpression(CompiledExpression compiledExpression) {
        this.compiledExpression = compiledExpression;
    }

    public int[] getVariableIndexes() {
        return variableIndexes;
    }

    public void setVariableIndexes(int[] variableIndexes) {
        this.variableIndexes = variableIndexes != null ? Arrays.copyOf(
                variableIndexes, variableIndexes.length) : null;
    }

    public List<String> getVariableNames() {
        return variableNameList;
    }

    public void setVariableNames(List<String> variableNames) {
        this.variableNameList = variableNames;
    }

    /**
     * A null key returns null, and an exact match wins. Example: with variables {"$Rev"→5},
     * getVariable("$Rev") hits directly. getVariable("rev") misses, builds the index {"REV"→5},
     * and its uppercased key "REV" finds 5. getVariable("$rev") likewise strips the "$" and looks
     * up "REV".
     */
    public Object getVariable(String key) {
        if (key == null)
            return null;

        // A stored null value counts as a miss and goes through the fallback index.
        Object obj = variables.get(key);
        if (obj == null) {
            if (upperCaseVariables == null) {
                // 变量需要不区分大小写
                upperCaseVariables = new HashMap<String, Object>();
                // If two keys normalize to the same name, for example "a" and "$A", the one the
                // HashMap iterates last wins.
                for (Map.Entry<String, Object> kv : variables.entrySet()) {
                    String k1 = kv.getKey().toUpperCase();
                    if (k1.startsWith("$")) {
                        k1 = k1.substring(1);
                    }
                    upperCaseVariables.put(k1, kv.getValue());
                }
            }

            String k2 = key.toUpperCase();
            if (k2.startsWith("$")) {
                k2 = k2.substring(1).toUpperCase();
            }
            obj = upperCaseVariables.get(k2);
        }

        return obj;
    }

    public void setVariable(String key, Object value) {
        // Dropping the index here keeps the fallback lookup in step with the map. Any other write
        // path must drop it too.
        variables.put(key, value);
        upperCaseVariables = null;
    }
}
