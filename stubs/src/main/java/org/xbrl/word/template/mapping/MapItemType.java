// Stand-in for org.xbrl.word.template.mapping.MapItemType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtTemplate;

/**
 * A mapped item: the concept, period and axis values of one fact, how it is shown (control, prefix,
 * suffix, scale, format) and where it goes (table column, groups, rules). Plain stand-in: mapping files are
 * not read into nodes, so what only a file would set has its default here (no unit, prefix, decimals, scale,
 * groups or table column).
 */
public abstract class MapItemType extends MapConcept {
	/** Base scale of an item shown as a percentage. */
	public static final BigDecimal Percent = new BigDecimal("0.01");
	/** Base scale of an item shown as a negated percentage. */
	public static final BigDecimal NegatedPercent = new BigDecimal("-0.01");

	private String periodRef;
	private List<AxisValue> axisValues = new ArrayList<AxisValue>();
	private String selectOptions;
	private SimpleRule[] simpleRules = new SimpleRule[0];
	private ComplexRule[] complexRules = new ComplexRule[0];

	protected MapItemType() {
	}

	protected MapItemType(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}

	@Override
	public MapType getMapType() {
		return MapType.Item;
	}

	@Override
	public MapItemType clone() {
		try {
			MapItemType copy = (MapItemType) super.clone();
			copy.axisValues = new ArrayList<AxisValue>(this.axisValues);
			copy.simpleRules = this.simpleRules.clone();
			copy.complexRules = this.complexRules.clone();
			return copy;
		} catch (CloneNotSupportedException e) {
			throw new IllegalStateException(e);
		}
	}

	public String getPeriodRef() {
		return this.periodRef;
	}

	public void setPeriodRef(String periodRef) {
		this.periodRef = periodRef;
	}

	public String getUnitRef() {
		return null;
	}

	public boolean getEncodeValue() {
		return false;
	}

	public List<AxisValue> getAxisValues() {
		return this.axisValues;
	}

	public ControlType getControlType() {
		return ControlType.Default;
	}

	public ItemCellType getCellType() {
		return ItemCellType.Value;
	}

	public FormatStyle getFormatStyle() {
		return FormatStyle.NoComma;
	}

	public GroupRowType getGroupRowType() {
		return null;
	}

	public ExtendDirection getSerialDirection() {
		return null;
	}

	/** The concept of the nearest tuple above (no parent concept is set here). */
	public String getParentConcept() {
		for (IMapInfo info = getParent(); info != null; info = info.getParent()) {
			if (info instanceof ITuple)
				return info.getConcept();
		}
		return null;
	}

	/** The concept of the nearest tuple above (no parent concept is set here to inherit). */
	public String getTrueParentConcept(boolean inherit) {
		return getParentConcept();
	}

	/** The nearest section above; null when there is none. */
	public MapSection getTrueSection() {
		for (IMapInfo info = getParent(); info != null; info = info.getParent()) {
			if (info instanceof MapSection)
				return (MapSection) info;
		}
		return null;
	}

	/** The concept (no base concept is set here). */
	public String getBaseConcept() {
		return getConcept();
	}

	public XbrlConcept getXbrlConcept() {
		return null;
	}

	public String getPrefix() {
		return null;
	}

	public String getSuffix() {
		return null;
	}

	public String getWordText() {
		return null;
	}

	public String getMulRef() {
		return null;
	}

	public String getSelectOptions() {
		return this.selectOptions;
	}

	public void setSelectOptions(String selectOptions) {
		this.selectOptions = selectOptions;
	}

	public BigDecimal getBaseScale() {
		return BigDecimal.ONE;
	}

	/** The base scale is always one here: false. */
	public boolean hasBaseScale() {
		return false;
	}

	public String getBaseScaleAsDecimal() {
		return "1";
	}

	public boolean isPercentItem() {
		return false;
	}

	/** The value as shown: with a base scale of one, the value itself. */
	public String applyBaseScaleXbrl2View(String value, XmtTemplate template) {
		return value;
	}

	public String getDefaultHtmlScale() {
		return null;
	}

	public String getRowGroupTuple() {
		return null;
	}

	public String getColGroupTuple() {
		return null;
	}

	public String getRowGroupKey() {
		return null;
	}

	public String getColGroupKey() {
		return null;
	}

	public String getAttributeName() {
		return null;
	}

	public String getDefaultValue() {
		return null;
	}

	/** The text formatted by the format style: NoComma here, so the text as it is. */
	public String formatValue(String text) {
		return text;
	}

	public String getDecimals() {
		return null;
	}

	/** The decimals to show; none are set here. */
	public String getShowDecimals(boolean inherit) {
		return null;
	}

	/** Whether the concept is numeric; with no concept bound here, lenient gives the answer. */
	public boolean isNumericItem(boolean lenient) {
		return lenient;
	}

	public String getCompareKeyCode() {
		return null;
	}

	public String getColumnType() {
		return null;
	}

	public String getColumnComment() {
		return null;
	}

	public String getTableColumnName() {
		return null;
	}

	public String getTableComment() {
		return null;
	}

	public String getStopWordsAsString() {
		return null;
	}

	/** The stop words; none are set here (an empty list). */
	public List<String> getStopWords() {
		return new ArrayList<String>();
	}

	public SimpleRule[] getSimpleRules() {
		return this.simpleRules;
	}

	public void setSimpleRules(SimpleRule[] simpleRules) {
		this.simpleRules = simpleRules != null ? simpleRules : new SimpleRule[0];
	}

	/** Sets one simple rule; null removes them all. */
	public void setSimpleRule(SimpleRule simpleRule) {
		this.simpleRules = simpleRule != null ? new SimpleRule[] { simpleRule } : new SimpleRule[0];
	}

	/** The first simple rule; null when there is none. */
	public SimpleRule getSimpleRule() {
		return this.simpleRules.length > 0 ? this.simpleRules[0] : null;
	}

	public boolean hasSimpleRules() {
		return this.simpleRules.length > 0;
	}

	/** The first simple rule requiring the item; none does here (see SimpleRule): null. */
	public SimpleRule getRequiredRule(boolean inherit) {
		return null;
	}

	public ComplexRule[] getComplexRules() {
		return this.complexRules;
	}

	public void setComplexRules(ComplexRule[] complexRules) {
		this.complexRules = complexRules != null ? complexRules : new ComplexRule[0];
	}

	/** True when the item has a complex rule. */
	public boolean containsGeneralRule() {
		return this.complexRules.length > 0;
	}

	/** True when the item has rules or a compare type. */
	public boolean hasRuleDataApi() {
		return this.simpleRules.length > 0 || this.complexRules.length > 0 || getCompareType() != null;
	}

	public CheckLevel getCheckOption() {
		return null;
	}

	public FixedDataType getFixedType() {
		return FixedDataType.None;
	}

	/** True when the item extends serially; no serial direction is set here. */
	public boolean isSerialConcept() {
		return false;
	}

	public boolean isCompareDB() {
		return false;
	}

	public String getCascadeControls() {
		return null;
	}

	/** The item decimals; none are set here. */
	public String getItemDecimals(boolean inherit) {
		return null;
	}

	/** The fixed value of the item; none is set here. */
	public String getValue() {
		return null;
	}

	public void addAxisValue(AxisValue axisValue) {
		this.axisValues.add(axisValue);
	}

	public boolean isOptional() {
		return false;
	}

	public boolean isReadOnly() {
		return false;
	}

	public boolean getIsPrimary() {
		return false;
	}

	/** The instruction that writes the value back: the SetValue one; null when there is none. */
	public IKeyAction getSetDbAction() {
		return hasKeyAction(KeyActionType.SetValue)
				? new DefaultKeyAction(KeyActionType.SetValue, getKeyCode(KeyActionType.SetValue)) : null;
	}

	/** Plain stand-in: no period is checked; true. */
	public boolean IsWithinReportPeriod(XmtDateCache dates, XbrlConcept concept) {
		return true;
	}

	/** As isEquals(other, dates, otherDates); the concept is not consulted. */
	public boolean isEquals(MapItemType other, XmtDateCache dates, XmtDateCache otherDates, XbrlConcept concept) {
		return isEquals(other, dates, otherDates);
	}

	/**
	 * True when the other item has the same concept, period reference and axis values (OCC
	 * reference, dimension and member). The date caches are not consulted.
	 */
	public boolean isEquals(MapItemType other, XmtDateCache dates, XmtDateCache otherDates) {
		if (other == null || !StringUtils.equals(getConcept(), other.getConcept())
				|| !StringUtils.equals(this.periodRef, other.periodRef)
				|| this.axisValues.size() != other.axisValues.size())
			return false;
		for (int i = 0; i < this.axisValues.size(); i++) {
			AxisValue a = this.axisValues.get(i), b = other.axisValues.get(i);
			if (!StringUtils.equals(a.occRef, b.occRef) || !StringUtils.equals(a.dimension, b.dimension)
					|| !StringUtils.equals(a.member, b.member))
				return false;
		}
		return true;
	}
}
