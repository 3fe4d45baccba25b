/*
 * Holds one SQL-backed view definition: its SQL text, name, data source and a free-text
 * description. getPrefetch parses the names to run first out of that description.
 */
package net.obsavex.cloud.word.service.report;

import org.apache.commons.lang3.StringUtils;

/**
 * Class name: QViewConfig <br>
 * Description: 使用SQL执行的QView <br>
 * Remark:  <br>
 */
public class QViewConfig {
    /** QView执行SQL */
    private String sql;
    /** QViewName */
    private String qViewName;
    private String dataSource;
    /**
     * 描述信息，对于sql类型，此处书写，先执行的数据，示例：先执行{net,net2,r/o}
     *
     * @see #getPrefetch()
     */
    private String description;

    /**
     * Filled from description on the first getPrefetch call and then cached, so later description
     * changes do not refresh it.
     */
    private String[] prefetch;

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String[] getPrefetch() {
        // Finds the marker 先执行, then the first { after it and the first } after that. It
        // lowercases the text between and splits it on commas, so {net,net2,r/o} gives [net, net2,
        // r/o]. StringUtils.split drops empty entries. Without the marker or either brace, the
        // result is an empty array.
        if (prefetch == null) {
            if (StringUtils.isEmpty(description) == false) {
                int pos = description.indexOf("先执行");
                if (pos != -1) {
                    int pos1 = description.indexOf("{", pos);
                    if (pos1 != -1) {
                        int pos2 = description.indexOf("}", pos1);
                        if (pos2 != -1) {
                            String str = description.substring(pos1 + 1, pos2);
                            prefetch = StringUtils.split(str.toLowerCase(), ',');
                            return prefetch;
                        }
                    }
                }
            }
            prefetch = new String[0];
        }
        return prefetch;
    }

    public String getDataSource() {
        return dataSource;
    }

    public void setDataSource(String dataSource) {
        // The literal string "null" is stored as a Java null.
        this.dataSource = "null".equals(dataSource) ? null : dataSource;
    }

    public String getSql() {
        return sql;
    }

    public void setSql(String sql) {
        this.sql = sql;
    }

    public String getQViewName() {
        return qViewName;
    }

    public void setQViewName(String qViewName) {
        this.qViewName = qViewName;
    }
}
