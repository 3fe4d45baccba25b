/*
 * Maps cr_rest_day, one row per calendar date recording whether that date is a working day.
 */
package net.obsavex.cloud.word.model.report;

import java.util.Date;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

import org.hibernate.annotations.DynamicInsert;
import org.hibernate.annotations.DynamicUpdate;

/**
 * 工作及休息日历设置表
 */
@Entity
@Table(name = "cr_rest_day")
@DynamicInsert(true)
@DynamicUpdate(true)
public class CrRestDay {
    private Date day;
    private Boolean isWorking;

    /**
     * Mapped as DATE, so only the day is stored, and two Dates on the same day at different times
     * point to the same row.
     */
    @Id
    @Column(name = "day",unique = true, nullable = false)
    @Temporal(TemporalType.DATE)
    public Date getDay() {
        return day;
    }

    public void setDay(Date day) {
        this.day = day;
    }
    
    /**
     * A Boolean, so null is possible; with dynamic insert a null value leaves is_working out of
     * the insert.
     */
    @Column(name = "is_working")
    public Boolean getIsWorking() {
        return isWorking;
    }

    public void setIsWorking(Boolean isWorking) {
        this.isWorking = isWorking;
    }
}
