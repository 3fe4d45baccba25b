// Stand-in for org.xbrl.word.template.mapping.MapItemType, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

import java.math.BigDecimal;
import java.math.MathContext;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.obsavex.xbrl.core.XbrlConcept;

import org.apache.commons.lang3.StringUtils;
import org.xbrl.word.template.XmtDateCache;
import org.xbrl.word.template.XmtTemplate;

/**
 * A mapped item: the concept, period and axis values of one fact, how it is shown (control, prefix,
 * suffix, scale, format) and where it goes (table column, groups, rules).
 */
public abstract class MapItemType extends MapConcept {
	/** Base scale of an item shown as a percentage. */
	public static final BigDecimal Percent = new BigDecimal("0.01");
	/** Base scale of an item shown as a negated percentage. */
	public static final BigDecimal NegatedPercent = new BigDecimal("-0.01");

	private String periodRef;
	private String unitRef;
	private boolean encodeValue;
	private List<AxisValue> axisValues = new ArrayList<AxisValue>();
	private ControlType controlType = ControlType.Default;
	private ItemCellType cellType = ItemCellType.Value;
	private FormatStyle formatStyle = FormatStyle.NoComma;
	private GroupRowType groupRowType;
	private ExtendDirection serialDirection;
	private String parentConcept;
	private String baseConcept;
	private XbrlConcept xbrlConcept;
	private String prefix;
	private String suffix;
	private String wordText;
	private String mulRef;
	private String selectOptions;
	private BigDecimal baseScale = BigDecimal.ONE;
	private String defaultHtmlScale;
	private String rowGroupTuple;
	private String colGroupTuple;
	private String rowGroupKey;
	private String colGroupKey;
	private String attributeName;
	private String defaultValue;
	private String decimals;
	private String showDecimals;
	private String compareKeyCode;
	private String columnType;
	private String columnComment;
	private String tableColumnName;
	private String tableComment;
	private String stopWordsAsString;
	private SimpleRule[] simpleRules = new SimpleRule[0];
	private ComplexRule[] complexRules = new ComplexRule[0];
	private CheckLevel checkOption;
	private FixedDataType fixedType = FixedDataType.None;
	private String cascadeControls;
	private String itemDecimals;
	private String value;
	private boolean compareDB;
	private boolean optional;
	private boolean readOnly;
	private boolean primary;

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
		return this.unitRef;
	}

	public boolean getEncodeValue() {
		return this.encodeValue;
	}

	public List<AxisValue> getAxisValues() {
		return this.axisValues;
	}

	public ControlType getControlType() {
		return this.controlType;
	}

	public ItemCellType getCellType() {
		return this.cellType;
	}

	public FormatStyle getFormatStyle() {
		return this.formatStyle;
	}

	public GroupRowType getGroupRowType() {
		return this.groupRowType;
	}

	public ExtendDirection getSerialDirection() {
		return this.serialDirection;
	}

	/** The parent concept set, else the concept of the nearest tuple above. */
	public String getParentConcept() {
		if (this.parentConcept != null)
			return this.parentConcept;
		for (IMapInfo info = getParent(); info != null; info = info.getParent()) {
			if (info instanceof ITuple)
				return info.getConcept();
		}
		return null;
	}

	/** The concept of the nearest tuple above; with inherit, the parent concept set when there is no tuple. */
	public String getTrueParentConcept(boolean inherit) {
		for (IMapInfo info = getParent(); info != null; info = info.getParent()) {
			if (info instanceof ITuple)
				return info.getConcept();
		}
		return inherit ? this.parentConcept : null;
	}

	/** The nearest section above; null when there is none. */
	public MapSection getTrueSection() {
		for (IMapInfo info = getParent(); info != null; info = info.getParent()) {
			if (info instanceof MapSection)
				return (MapSection) info;
		}
		return null;
	}

	/** The base concept set, else the concept. */
	public String getBaseConcept() {
		return this.baseConcept != null ? this.baseConcept : getConcept();
	}

	public XbrlConcept getXbrlConcept() {
		return this.xbrlConcept;
	}

	public String getPrefix() {
		return this.prefix;
	}

	public String getSuffix() {
		return this.suffix;
	}

	public String getWordText() {
		return this.wordText;
	}

	public String getMulRef() {
		return this.mulRef;
	}

	public String getSelectOptions() {
		return this.selectOptions;
	}

	public void setSelectOptions(String selectOptions) {
		this.selectOptions = selectOptions;
	}

	public BigDecimal getBaseScale() {
		return this.baseScale;
	}

	/** True when the base scale is not one. */
	public boolean hasBaseScale() {
		return this.baseScale.compareTo(BigDecimal.ONE) != 0;
	}

	public String getBaseScaleAsDecimal() {
		return this.baseScale.toPlainString();
	}

	public boolean isPercentItem() {
		return Percent.compareTo(this.baseScale) == 0 || NegatedPercent.compareTo(this.baseScale) == 0;
	}

	/** The XBRL value divided by the base scale, as shown; the value itself when it is no number. */
	public String applyBaseScaleXbrl2View(String value, XmtTemplate template) {
		if (StringUtils.isEmpty(value) || !hasBaseScale())
			return value;
		try {
			BigDecimal v = new BigDecimal(value.trim());
			return v.divide(this.baseScale, MathContext.DECIMAL128).stripTrailingZeros().toPlainString();
		} catch (NumberFormatException e) {
			return value;
		}
	}

	public String getDefaultHtmlScale() {
		return this.defaultHtmlScale;
	}

	public String getRowGroupTuple() {
		return this.rowGroupTuple;
	}

	public String getColGroupTuple() {
		return this.colGroupTuple;
	}

	public String getRowGroupKey() {
		return this.rowGroupKey;
	}

	public String getColGroupKey() {
		return this.colGroupKey;
	}

	public String getAttributeName() {
		return this.attributeName;
	}

	public String getDefaultValue() {
		return this.defaultValue;
	}

	/**
	 * The text formatted by the format style: thousands separators for the comma styles, two or four
	 * decimals for the decimal styles; unchanged when it is no number or there is no such style.
	 */
	public String formatValue(String text) {
		if (StringUtils.isEmpty(text) || this.formatStyle == null)
			return text;
		String pattern;
		switch (this.formatStyle) {
		case Comma:
			pattern = "#,##0.##########";
			break;
		case Comma2Decimals:
			pattern = "#,##0.00";
			break;
		case Comma4Decimals:
			pattern = "#,##0.0000";
			break;
		case NoComma2Decimals:
			pattern = "0.00";
			break;
		default:
			return text;
		}
		try {
			return new DecimalFormat(pattern).format(new BigDecimal(text.trim().replace(",", "")));
		} catch (NumberFormatException e) {
			return text;
		}
	}

	public String getDecimals() {
		return this.decimals;
	}

	/** The decimals to show; with inherit, the decimals when none are set for showing. */
	public String getShowDecimals(boolean inherit) {
		return this.showDecimals != null || !inherit ? this.showDecimals : this.decimals;
	}

	/** True when the concept is numeric; without one, lenient gives the answer. */
	public boolean isNumericItem(boolean lenient) {
		return this.xbrlConcept != null ? this.xbrlConcept.isNumeric() : lenient;
	}

	public String getCompareKeyCode() {
		return this.compareKeyCode;
	}

	public String getColumnType() {
		return this.columnType;
	}

	public String getColumnComment() {
		return this.columnComment;
	}

	public String getTableColumnName() {
		return this.tableColumnName;
	}

	public String getTableComment() {
		return this.tableComment;
	}

	public String getStopWordsAsString() {
		return this.stopWordsAsString;
	}

	/** The stop words, split at commas, semicolons or spaces. */
	public List<String> getStopWords() {
		if (StringUtils.isEmpty(this.stopWordsAsString))
			return new ArrayList<String>();
		return Arrays.asList(StringUtils.split(this.stopWordsAsString, ",;，； "));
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

	/** The first simple rule requiring the item (minimum occurrences above 0); null when none does. */
	public SimpleRule getRequiredRule(boolean inherit) {
		for (SimpleRule rule : this.simpleRules) {
			if (rule.getMinOccurs() > 0)
				return rule;
		}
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
		return this.checkOption;
	}

	public FixedDataType getFixedType() {
		return this.fixedType;
	}

	/** True when the item extends serially (a serial direction is set). */
	public boolean isSerialConcept() {
		return this.serialDirection != null;
	}

	public boolean isCompareDB() {
		return this.compareDB;
	}

	public String getCascadeControls() {
		return this.cascadeControls;
	}

	/** The item decimals; with inherit, the decimals when none are set. */
	public String getItemDecimals(boolean inherit) {
		return this.itemDecimals != null || !inherit ? this.itemDecimals : this.decimals;
	}

	/** The fixed value of the item; null when there is none. */
	public String getValue() {
		return this.value;
	}

	public void addAxisValue(AxisValue axisValue) {
		this.axisValues.add(axisValue);
	}

	public boolean isOptional() {
		return this.optional;
	}

	public boolean isReadOnly() {
		return this.readOnly;
	}

	public boolean getIsPrimary() {
		return this.primary;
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
