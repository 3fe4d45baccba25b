/*
 * Holds a reporting period as start and end date strings, with an empty start marking a point in
 * time. The constructor and setPeriod both turn a null or empty start into the "" literal, and
 * isInstant and equals compare against that literal. Because equals treats two periods with the
 * same end as equal when either one is a point, hashCode uses only the end date.
 */
package net.obsavex.cloud.word.model.fact;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
* @ClassName: FactPeriod 
* @Description: 报告期定义 
*/
public final class FactPeriod {
	/** 开始时间**/
	private String startDate;
	/** 结束时间**/
	private String endDate;
	
	/**
	 * True only when the start given to the last constructor or setPeriod call was null or empty.
	 */
	public boolean isInstant(){
		return startDate == "" ? true : false;
	}

	public String getStartDate() {
		return startDate;
	}

	public String getEndDate() {
		return endDate;
	}
	
	@Override
	public boolean equals(Object obj) {
		if (obj == null){ 
			return false; 
		} 
		if (obj instanceof FactPeriod){ 
			FactPeriod period = (FactPeriod) obj;
			// 结束时间相同，且开始时间相同或任一方为时点
			if ((period.endDate.equals(endDate))
					&& ((startDate.equals(period.startDate))||(startDate == "")
								||period.startDate == "")){
				// Example: start S with end E equals start "" with end E, and equals start S with
				// end E, but does not equal start T with end E.
				return true; 
			} 
				return false;
		}
		else {
			return false; 
		}
	}

	
	@Override
	public int hashCode() {
        // Hashing the end date alone gives equal hashes to periods that equals matches through an
        // empty start.
        HashCodeBuilder hashCodeBuilder = new HashCodeBuilder(17, 37).
        append(endDate);
        return hashCodeBuilder.toHashCode();
    }

	
	public void setPeriod(String startDate,String endDate){
		this.startDate= StringUtils.isEmpty(startDate)?"":startDate;
		this.endDate = endDate;
	}
	
	public FactPeriod(String startDate,String endDate){
		this.startDate=StringUtils.isEmpty(startDate)?"":startDate;
		this.endDate = endDate;
	}
}
