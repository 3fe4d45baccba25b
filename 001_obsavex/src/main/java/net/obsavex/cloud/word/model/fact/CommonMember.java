/*
 * Reads a mapping item's axis values into a bit flag built from this enum's values: None is 0, and
 * Seperate adds 1 when an axis value refers to the 母公司 member.
 */
package net.obsavex.cloud.word.model.fact;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.MapItemType;

public enum CommonMember{
	None(0),Seperate(1);
	private int value;
	
	CommonMember(int value){
		this.value = value;
	}
	
	public int value(){
		return this.value;
	}
	
	
	/**
	 * Returns 1 if any occRef equals that label and 0 otherwise, including for a null or empty
	 * list; the scan order does not change the result.
	 */
	public static int parseMember(MapItemType item){
		int result = 0;
		List<AxisValue> values = item.getAxisValues();
		if(values != null && values.size() != 0){
			for(int i=values.size()-1;i>-1;i--){				
				AxisValue av = values.get(i);
				if(StringUtils.equals(av.occRef, "母公司")){
					result = result | Seperate.value();
				}
			}
		}
		return result;
	}
	
}
