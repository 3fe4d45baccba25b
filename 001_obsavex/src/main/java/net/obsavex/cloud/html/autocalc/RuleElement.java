/*
 * Describes one operand of an auto-calculation formula by concept, period, segment and scenario,
 * and matches it against a template's mapping items. isEqualItem checks parent concept, period,
 * segment text and scenario text in that order, stopping at the first mismatch. clone(segment)
 * makes per-class copies that turn the hierarchy marker into a class letter, while clone() copies
 * the segment unchanged. Children hold the per-class expansions that RuleDefinition adds when it
 * rewrites a sum.
 */
package net.obsavex.cloud.html.autocalc;

import java.util.ArrayList;
import java.util.List;

import junit.framework.Assert;

import net.obsavex.cloud.html.calc.CalcElementBase;

import org.apache.commons.lang3.StringUtils;
import org.springframework.util.CollectionUtils;
import org.xbrl.word.template.OccContextElement;
import org.xbrl.word.template.XmtOcc;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.AxisValue;
import org.xbrl.word.template.mapping.MapItemType;

public class RuleElement {
	/**概念相*/
	private  String concept;
	
	/** 上下文*/
	private String contextType;
	
	/**分级情况*/
	private String segment;
	
	/**维*/
	private String scenario;
	
	/**类型*/
	private String type;
	
	/** 期间*/
	private String period;
	
	/** 父分量概念相*/
	private String parentConcept;
	
	/** 加减乘除*/
	private String operator;
	
	/**公式中的函数名，如 sum*/
	private String mode;
	
	/**
	 * Sub-elements, created lazily by getChildren(); both clone methods copy them recursively.
	 */
	private List<RuleElement> children;
	
    public String getConcept() {
		return concept;
	}

	public void setConcept(String concept) {
		this.concept = concept;
	}

	public String getContextType() {
		return contextType;
	}

	public void setContextType(String contextType) {
		this.contextType = contextType;
	}

	public String getSegment() {
		return segment;
	}

	public void setSegment(String segment) {
		this.segment = segment;
	}

	public String getScenario() {
		return scenario;
	}

	public void setScenario(String scenario) {
		this.scenario = scenario;
	}
	
	public String getPeriod() {
		return period;
	}

	public void setPeriod(String period) {
		this.period = period;
	}
	
	/**
	 * Null, empty and whitespace-only values compare equal.
	 */
	private  boolean isEqualTrimmed(String a, String b) {
		return StringUtils.equals(StringUtils.trimToEmpty(a), StringUtils.trimToEmpty(b));
	}
    
    /**
     * 判断元素中的概念相，期间相，分级，等情况是否一致。
     * @param item
     * @param template
     * @return
     */ 
    public boolean isEqualItem(MapItemType item,  XmtTemplate template) { 
    	// A parent concept without a prefix gets a leading ':' before the child check.
    	String prcept = this.parentConcept;
    	if(!StringUtils.isEmpty(prcept)) {
    		if(!prcept.contains(":"))
    			prcept = ":" + prcept;

    		if(!CalcElementBase.isChildItemOf(prcept, item)) {
    			return false;
    		} 
    	} 
    	boolean eqprd = isEqualTrimmed(this.period, item.getPeriodRef());
    	if(!eqprd)
    		return false;
    	
    	// Joins the inner text of every axis value whose occurrence lies in the segment context,
    	// then compares it trimmed with this segment. An element with no segment therefore matches
    	// only items that have none.
    	StringBuilder sb = new StringBuilder();
		if (item.getAxisValues() != null) {
			for (AxisValue av : (List<AxisValue>) (List) item.getAxisValues()) {
				if (!StringUtils.isEmpty(av.getOccRef())) {
					XmtOcc val = template.getOcc(av.getOccRef());
					if (val != null && val.contextElement == OccContextElement.Segment) {
						sb.append(val.getInnerText());
					}
				}
			}
		}
		if(!isEqualTrimmed(this.segment, sb.toString())) {
			return false;
		}
    	
		// The same join for scenario occurrences, reusing the buffer.
		sb.setLength(0);
		if (item.getAxisValues() != null) {
			for (AxisValue av : (List<AxisValue>) (List) item.getAxisValues()) {
				if (!StringUtils.isEmpty(av.getOccRef())) {
					XmtOcc val = template.getOcc(av.getOccRef());
					if (val != null && val.contextElement == OccContextElement.Scenario) {
						sb.append(val.getInnerText());
					}
				}
			}
		}  
		
		if(!isEqualTrimmed(this.scenario, sb.toString())) {
			return false;
		}
    	return true;
    }

	/**
	 * Maps class codes "1" to "7", after trimming, to letters "A" to "G"; for example " 3 " gives
	 * "C". Any other input, null included, gives null.
	 */
	static String toSegmentLetter(String s) {
		String ret = null;
		String n = StringUtils.trimToEmpty(s);
		if ("1".equals(n)) {
			ret = "A";
		} else if ("2".equals(n)) {
			ret = "B";
		} else if ("3".equals(n)) {
			ret = "C";
		} else if ("4".equals(n)) {
			ret = "D";
		} else if ("5".equals(n)) {
			ret = "E";
		} else if ("6".equals(n)) {
			ret = "F";
		} else if ("7".equals(n)) {
			ret = "G";
		}
		return ret;
	}
    

	/**
	 * Copy for one class: the segment becomes the code's letter only when this element carries the
	 * hierarchy marker and a code is given; otherwise it is cleared. A null scenario becomes "",
	 * and type and mode are not copied. Children are cloned with the same code and decide their
	 * own segment. An unknown code fails the assertion.
	 */
	public RuleElement clone(String segment) {
		RuleElement ret = new RuleElement(this.ra);
		ret.setConcept(this.concept);
		ret.setContextType(this.contextType);
		
		ret.setPeriod(this.period);
		ret.setScenario(StringUtils.trimToEmpty( this.scenario));
		
		ret.setOperator(this.operator);
		ret.setParentConcept(this.parentConcept);
		if(isHierarchical() && !StringUtils.isEmpty(segment)) {
	    	String l = this.toSegmentLetter(segment);
			Assert.assertNotNull("分级代码："+segment+"，未找到对应的字典", l);
	    	ret.setSegment(l);
		} else {
			ret.setSegment(null); 
		}
		
		if(!CollectionUtils.isEmpty(this.children)) {
			for(RuleElement a : this.children) {
				RuleElement at = a.clone(segment);
				ret.getChildren().add(at);
			}
		}
		return ret;
	}
	
	/**
	 * Like clone(segment) but keeps the segment text as it is; it does not use Object.clone.
	 */
	@Override
	public RuleElement clone() {
		RuleElement ret = new RuleElement(this.ra);
		ret.setConcept(this.concept);
		ret.setContextType(this.contextType);
		
		ret.setPeriod(this.period);
		ret.setScenario(StringUtils.trimToEmpty( this.scenario));
		
		ret.setOperator(this.operator);
		ret.setParentConcept(this.parentConcept); 
		ret.setSegment(this.segment); 
		
		if(!CollectionUtils.isEmpty(this.children)) {
			for(RuleElement a : this.children) {
				RuleElement at = a.clone();
				ret.getChildren().add(at);
			}
		}
		return ret;
	}
	
    
	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}
	public String getParentConcept() {
		return parentConcept;
	}

	public void setParentConcept(String parentConcept) {
		this.parentConcept = parentConcept;
	}
	
    /**
     * True only for the literal marker "分级", which clone(segment) replaces with a class letter.
     */
    boolean isHierarchical() {
    	if(this.segment != null && this.segment.equals("分级")) {
    		return true;
    	}
    	return false;
    }

	public String getOperator() {
		return operator;
	}

	public void setOperator(String operator) {
		this.operator = operator;
	}
	
	public String getMode() {
		return mode;
	}

	public void setMode(String mode) {
		this.mode = mode;
	}

	public List<RuleElement> getChildren() {
		if(this.children == null)
			this.children = new ArrayList<RuleElement>();
		return children;
	}
	
	/**
	 * Assembler shared with every clone.
	 */
	protected RuleAssembler ra;

	public RuleElement(RuleAssembler ruleAssembler) {
		super();
		this.ra = ruleAssembler;
	}

	@Override
	public String toString() {
		return "RuleElement [concept=" + concept + ", contextType="
				+ contextType + ", segment=" + segment + ", scenario="
				+ scenario + ", type=" + type + ", period=" + period
				+ ", parentConcept=" + parentConcept + ", operator=" + operator
				+ ", mode=" + mode + "]";
	}
}
