/*
 * A custom index request whose query type is always warnIndex, carrying a calcBlock flag and a
 * warnLimit. QueryResponse gives requests of this type a row index keyed by stock id.
 */
package net.obsavex.cloud.word.query;

import com.alibaba.fastjson.annotation.JSONType;

/**
 * fastjson leaves the allColumns property out when handling this type.
 */
@JSONType(ignores={"allColumns"})
public class WarnIndexQueryRequest extends CustomIndexQueryRequest {
	private boolean calcBlock;
	private int warnLimit;
	
	public WarnIndexQueryRequest(){
		this.queryType="warnIndex";
	}
	
	public boolean isCalcBlock() {
		return calcBlock;
	}

	public void setCalcBlock(boolean calcBlock) {
		this.calcBlock = calcBlock;
	}

	@Override
	public String getQueryType() {
		return "warnIndex";
	}

	// Extends the parent's hash with warnLimit and calcBlock, using 1231 and 1237 for true and
	// false as Boolean.hashCode does, matching the fields that equals compares.
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result + warnLimit;
		result = prime * result + ((calcBlock) ? 1231 : 1237);
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj == null)
			return false;
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		WarnIndexQueryRequest other = (WarnIndexQueryRequest) obj;

		if (warnLimit != other.warnLimit)
			return false;
		if (calcBlock != other.calcBlock)
			return false;
		return true;
	}

}
