/*
 * Describes one calculation operand: the concept it matches against mapping items, the weight
 * symbol sumValues applies, and a fallback default.
 */
package net.obsavex.cloud.html.calc;

import java.math.BigDecimal;

import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.MapItemType;

/**
 * 计算项目。
 */
public interface CalcAtom {
	String getConcept();

	String getSegment();

	String getScenario();

	boolean isEqualItem(MapItemType m, XmtTemplate template);

	/**
	 * 得到权重符号。
	 * 
	 * @return
	 */
	String getWeight();

	/**
	 * 得到默认值。
	 * 
	 * @return
	 */
	BigDecimal getDefaultValue();
}
