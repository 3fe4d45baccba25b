/*
 * Maps one row of STK_BLOCK_INDEX_DATA, which holds summary statistics of one index code across
 * the companies of one block for one report period and report type. The block is referenced only
 * by its id string in BLOCK_ID rather than by an entity relation, so no block is loaded with the
 * row. Besides the mean, maximum, minimum and median, the row records how many companies published
 * and how many were used in the calculation, plus a threshold band, each part with its own
 * computation time. Only getId contains logic; the other accessors pass values through.
 */
package net.obsavex.cloud.word.model.xdb;

import java.math.BigDecimal;
import java.util.Date;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * Index values in this block.
 */
@Entity
@Table(name = "STK_BLOCK_INDEX_DATA", schema = "")
@DynamicInsert(true)
@DynamicUpdate(true)
public class StkBlockIndexData {
    private String id;
    private String indexCode; // 指标代码
    /**
     * Holds the block's id as a plain value; nothing checks that a matching STK_BLOCK_DICT row
     * exists.
     */
    private String blockId; // 行业板块代码
    private Date reportMarkDate; // 报告期
    private String reportType;
    private BigDecimal blockValue; // 板块均值
    private BigDecimal maxValue; // 最大值
    private BigDecimal minValue; // 最小值
    private BigDecimal midValue; // 中位数
    private Integer discCount; // 发布公告公司数量
    private Integer compCount; // 计算公司几个
    /**
     * Records when blockValue and the other statistics were computed, separately from
     * thresholdTime.
     */
    private Date blockValueTime;
    private BigDecimal thresholdValue;// 行业阈值;
    private BigDecimal thresholdMinValue;// 最小提醒值
    private BigDecimal thresholdMaxValue;// 最大提醒值
    private java.util.Date thresholdTime;// 阈值计算的时间

    /**
     * The median sits beside blockValue, the mean, so a skewed block shows up as a gap between the
     * two.
     */
    @Column(name = "MID_VALUE")
    public BigDecimal getMidValue() {
        return midValue;
    }

    public void setMidValue(BigDecimal midValue) {
        this.midValue = midValue;
    }

    @Id
    @Column(name = "ID", unique = true, nullable = false, length = 36)
    public String getId() {
        // Uses isBlank, so an id of only spaces also leads to a generated 32-character UUID string
        // without dashes. The generated id is not assigned to the field, so repeated calls on an
        // unsaved row return different ids.
        if (StringUtils.isBlank(id))
            return StringUtils.replace(UUID.randomUUID().toString(), "-", "");
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    @Column(name = "INDEX_CODE", length = 20)
    public String getIndexCode() {
        return indexCode;
    }

    public void setIndexCode(String indexCode) {
        this.indexCode = indexCode;
    }

    @Column(name = "BLOCK_ID", length = 50)
    public String getBlockId() {
        return blockId;
    }

    public void setBlockId(String blockId) {
        this.blockId = blockId;
    }

    /**
     * Mapped as TIMESTAMP, so the time of day is stored and read back together with the date of
     * the report period.
     */
    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "REPORT_MARK_DATE", length = 7)
    public Date getReportMarkDate() {
        return reportMarkDate;
    }

    public void setReportMarkDate(Date reportMarkDate) {
        this.reportMarkDate = reportMarkDate;
    }

    @Column(name = "REPORT_TYPE", length = 20)
    public String getReportType() {
        return reportType;
    }

    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    @Column(name = "BLOCK_VALUE")
    public BigDecimal getBlockValue() {
        return blockValue;
    }

    public void setBlockValue(BigDecimal blockValue) {
        this.blockValue = blockValue;
    }

    @Column(name = "MAX_VALUE", length = 0, scale = 0)
    public BigDecimal getMaxValue() {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue) {
        this.maxValue = maxValue;
    }

    @Column(name = "MIN_VALUE", length = 0, scale = 0)
    public BigDecimal getMinValue() {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue) {
        this.minValue = minValue;
    }

    /**
     * DISC_COUNT and COMP_COUNT are kept apart because the number of companies that published can
     * differ from the number actually used in the statistics.
     */
    @Column(name = "DISC_COUNT", length = 2)
    public Integer getDiscCount() {
        return discCount;
    }

    public void setDiscCount(Integer discCount) {
        this.discCount = discCount;
    }

    @Column(name = "COMP_COUNT", length = 2)
    public Integer getCompCount() {
        return compCount;
    }

    public void setCompCount(Integer compCount) {
        this.compCount = compCount;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "BLOCK_VALUE_TIME")
    public Date getBlockValueTime() {
        return blockValueTime;
    }

    public void setBlockValueTime(Date blockValueTime) {
        this.blockValueTime = blockValueTime;
    }

    /**
     * The threshold value and its min/max alert bounds are stored next to the statistics they are
     * compared with, and thresholdTime records when they were computed.
     */
    @Column(name = "THRESHOLD_VALUE", length = 0, scale = 0 )
    public BigDecimal getThresholdValue() {
        return thresholdValue;
    }

    public void setThresholdValue(BigDecimal thresholdValue) {
        this.thresholdValue = thresholdValue;
    }

    @Column(name = "THRESHOLD_MIN_VALUE", length = 0, scale = 0)
    public BigDecimal getThresholdMinValue() {
        return thresholdMinValue;
    }

    public void setThresholdMinValue(BigDecimal thresholdMinValue) {
        this.thresholdMinValue = thresholdMinValue;
    }

    @Column(name = "THRESHOLD_MAX_VALUE", length = 0, scale = 0 )
    public BigDecimal getThresholdMaxValue() {
        return thresholdMaxValue;
    }

    public void setThresholdMaxValue(BigDecimal thresholdMaxValue) {
        this.thresholdMaxValue = thresholdMaxValue;
    }

    @Temporal(TemporalType.TIMESTAMP)
    @Column(name = "THRESHOLD_TIME")
    public Date getThresholdTime() {
        return thresholdTime;
    }

    public void setThresholdTime(Date thresholdTime) {
        this.thresholdTime = thresholdTime;
    }
}
