/*
 * Holds summary figures for one block: average, maximum, mid and minimum values as BigDecimal,
 * plus two int counts, each reached through a plain getter and setter. Nothing is computed here;
 * callers fill every field.
 */
package net.obsavex.cloud.word.query;

import java.math.BigDecimal;

public class BlockIndexValue
{
    private String blockId;
    /**
     * The BigDecimal fields stay null until set.
     */
    private BigDecimal avgValue;
    private BigDecimal maxValue;
    private BigDecimal midValue;
    private BigDecimal minValue;

    /**
     * discCount and compCount start at 0 until set.
     */
    private int discCount;
    private int compCount;

    public int getDiscCount()
    {
        return discCount;
    }

    public void setDiscCount(int discCount)
    {
        this.discCount = discCount;
    }
    
    public int getCompCount()
    {
        return compCount;
    }

    public void setCompCount(int compCount)
    {
        this.compCount = compCount;
    }

    public String getBlockId()
    {
        return blockId;
    }

    public void setBlockId(String blockId)
    {
        this.blockId = blockId;
    }

    public BigDecimal getAvgValue()
    {
        return avgValue;
    }

    public void setAvgValue(BigDecimal avgValue)
    {
        this.avgValue = avgValue;
    }

    public BigDecimal getMaxValue()
    {
        return maxValue;
    }

    public void setMaxValue(BigDecimal maxValue)
    {
        this.maxValue = maxValue;
    }

    public BigDecimal getMidValue()
    {
        return midValue;
    }

    public void setMidValue(BigDecimal midValue)
    {
        this.midValue = midValue;
    }

    public BigDecimal getMinValue()
    {
        return minValue;
    }

    public void setMinValue(BigDecimal minValue)
    {
        this.minValue = minValue;
    }
    
    

}
