/*
 * Holds optional value, minimum and maximum bounds, plus a block value and a flag for referring to
 * the previous block value; each bound getter returns the caller's default when the bound is null.
 */
package net.obsavex.cloud.word.query.expr;

import java.math.BigDecimal;

public class Threshold 
{
    public BigDecimal value;

    public BigDecimal minValue;

    public BigDecimal maxValue;
    
    private BigDecimal blockValue;
	
    private boolean refPrevBlockValue;

    public boolean isRefPrevBlockValue() {
        return refPrevBlockValue;
    }

    public void setRefPrevBlockValue(boolean refPrevBlockValue) {
        this.refPrevBlockValue = refPrevBlockValue;
    }

    public BigDecimal getBlockValue() {
        return blockValue;
    }

    public void setBlockValue(BigDecimal blockValue) {
        this.blockValue = blockValue;
    }

	public BigDecimal getValue(BigDecimal defaultValue)
    {
    	return value != null ? value : defaultValue;
    }

    public BigDecimal getMinValue(BigDecimal defaultValue)
    {
    	return minValue != null ? minValue : defaultValue;
    }

    public BigDecimal getMaxValue(BigDecimal defaultValue)
    {
    	return maxValue != null ? maxValue : defaultValue;
    }

	public BigDecimal getValue(int defaultValue)
    {
    	// The int overloads wrap the default with BigDecimal.valueOf, so a null value with default
    	// 5 returns BigDecimal 5 at scale zero.
    	return value != null ? value : BigDecimal.valueOf(defaultValue);
    }

    public BigDecimal getMinValue(int defaultValue)
    {
    	return minValue != null ? minValue : BigDecimal.valueOf(defaultValue);
    }

    public BigDecimal getMaxValue(int defaultValue)
    {
    	return maxValue != null ? maxValue : BigDecimal.valueOf(defaultValue);
    }

}
