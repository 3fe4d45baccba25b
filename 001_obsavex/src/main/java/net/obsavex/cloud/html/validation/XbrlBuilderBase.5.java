package net.obsavex.cloud.html.validation;
import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.html.HtmlControl;
import net.obsavex.xbrl.core.ConceptType;
import net.obsavex.xbrl.core.Fact;
import net.obsavex.xbrl.core.IXbrlDocument;
import net.obsavex.xbrl.core.QNameConstants;
import net.obsavex.xbrl.core.SchemaRef;
import net.obsavex.xbrl.core.TaxonomySet;
import net.obsavex.xbrl.core.XbrlConcept;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlSchema;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.report.ContextBuilder;
import org.xbrl.word.report.CurrencyValue;
import org.xbrl.word.report.DataFixer;
import org.xbrl.word.report.DataInfo;
import org.xbrl.word.report.ExtendBuilder;
import org.xbrl.word.report.IXbrlBuilder;
import org.xbrl.word.report.LoggingService;
import org.xbrl.word.tagging.IContentControl;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.tagging.XlRange;
import org.xbrl.word.tagging.XlRangeContext;
import org.xbrl.word.template.XmtSelect;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.ForEach;
import org.xbrl.word.template.mapping.FormatStyle;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapItemType;
import org.xbrl.word.template.mapping.MapTuple;
import org.xbrl.word.utils.CellValue;
import org.xbrl.word.utils.Decimal;
import org.xbrl.word.utils.RangeUtils;
import org.xbrl.word.utils.ScaleCellValue;
import org.xbrl.word.utils.StringHelper;
import system.lang.BigDecimalConstants;
import system.lang.GenericMutable;
import system.lang.Int32;
import system.qizx.api.QName;
import system.qizx.api.util.time.Date;
import system.qizx.xdm.XdmElement;

public abstract class XbrlBuilderBase extends BaseBuilder implements IXbrlBuilder {

	private static final Logger logger = Logger.getLogger(XbrlBuilderBase.class);

	protected XbrlInstance _instance;
	XbrlInstance instance;
	ContextBuilder contextBuilder;
	protected XmtTemplate _template;
	protected TaxonomySet _dts;

	Map<QName, List<Fact>> factsByName;

	ControlCellGroup controlGroup = new ControlCellGroup();
	int counter;
	Map<IContentControl, CellGroupContext> controlGroups = new HashMap<IContentControl, CellGroupContext>();
	HtmlProcessContext htmlContext;
	boolean gmjjNaming;

	String outputPath;

	/**
	 * 额外需要构建复杂规则的映射项
	 */
	private HashSet<MapItemType> cachedRuleItems = new HashSet<MapItemType>();

	/**
	 * 保存未找到mulRef信息，在解析内存中，只提示一次。
	 */
	HashSet<String> missingMulRefs;

	private ExtendBuilder extendBuilder;

	private class SelectBinding {
		XmtSelect select;
		Fact fact;
		MapItemType itemType;

		private SelectBinding(XmtSelect select, Fact fact, MapItemType itemType) {
			this.select = select;
			this.fact = fact;
			this.itemType = itemType;
		}
	}

	/**
	 * 保存映射规则和单元格定位之间的关联关系:范围、脚本事件、事实
	 */
	class CellLocator {
		Range range;
		Sheet sheet;

		// 所在的区域
		XlRange xlRange;

		int rowSpan;
		int colSpan;

		// 单元格所在的元组
		MapTuple tuple;

		// 如果该单元格属于ForEach语句，表明了ForEach语句对象
		ForEach forEach;

		// 脚本引擎所在映射源
		DocumentMapping mapping;

		// 单元格映射的事实列表
		List<Fact> facts;

		// 当前上下文范围对象
		XlRangeContext rangeContext;

		// ForEach语句当前范围
		Range currentRange;

		// ForEach语句递增 如：0，1，2...
		int offset;

		/**
		 * 获得指定行号和列号的单元格范围。
		 * 
		 * @param row
		 *            行号
		 * @param column
		 *            列号
		 * @return 单元格存在时返回其范围，否则返回NULL。
		 */
		private Range cellAt(int row, int column) {

			// Missing rows or cells yield null rather than an empty range, so callers must check
			// the result.
			Row r = sheet.getRow(row);
			if (r != null) {
				Cell cell = r.getCell(column);
				if (cell != null) {
					return RangeUtils.create(cell);
				}
			}
			return null;
		}

		/**
		 * Decides the repeat direction for getRange2: false only when rowSpan > 1 and colSpan <=
		 * 1.
		 */
		private boolean isGridLayout() {
			if (rowSpan > 1) {
				if (colSpan > 1)
					return true;
				else
					return false;
			} else {// 纵向范围为1时按行递增

				return true;
			}
		}

		/**
		 * 获得指定行和指定列的范围引用
		 * 
		 * @param offsetRow
		 *            相对行
		 * @param offsetCol
		 *            相对列
		 */
		Range getRange2(int offsetRow, int offsetCol) {

			// Rows advance when the vertical span is 1 or when the block is at least two cells
			// each way; only a block that is taller than one row but one column wide advances by
			// columns. For example, xlRange row 10, rowSpan 3, offset 2 and offsetRow 1 give sheet
			// row 10 + 6 + 1 = 17.
			if (isGridLayout()) {
				// 按行递增
				offsetRow += (this.xlRange.getRowIndex() + offset * this.rowSpan);
				offsetCol += (this.xlRange.getColIndex());
			} else {
				// 按列递增
				offsetRow += (this.xlRange.getRowIndex());
				offsetCol += (this.xlRange.getColIndex() + offset * this.colSpan);
			}

			return cellAt(offsetRow, offsetCol);
		}

	}

	/**
	 * 智能格式化数字格式：去掉千分符号、百分比转换；日期格式化为YYYY-MM-DD，无法识别的日期原样返回。
	 * 
	 * @param value
	 *            例如60%则表示0.6, 97.2%表示0.972
	 */
	protected String formatValue(String value, XbrlConcept xc, MapItemType mapItem,
			HtmlControl ctrl, DataInfo isApp) {
		// isApp is reset first so that flags from a previous call never leak into this result.
		// Empty input returns "" with the flags left cleared.
		isApp.reset();
		String origin = value;
		if (StringUtils.isEmpty(value)) {

			value = "";
			return value;
		}

		if (xc != null) {
			if (xc.isSimpleNumeric()) {
				if (ctrl != null && mapItem != null
						&& mapItem.getFormatStyle() == FormatStyle.NoComma
						&& !value.contains(",") && !value.contains("，"))
					;
				if (mapItem != null
						&& mapItem.getFormatStyle() == FormatStyle.Comma2Decimals
						&& value.endsWith(".00"))
					value = value.substring(0, value.length() - 3);
				value = StringUtils.replace(value, ",", "");
				value = StringUtils.replace(value, "，", ""); // 全角逗号

				value = trimNumber(value);
				if (Decimal.parse(value) != null) {
					return value;
				} else if ("-".equals(value) || "–".equals(value) || "—".equals(value)
						|| "－".equals(value) || "--".equals(value) || "——".equals(value)) {

					// a. Amount Unknown: Remove
					origin =  "";
					value =  "";
					isApp.setApplicable(false);
				}

				if (value.length() > 0) {
					char c = value.charAt(value.length() - 1);
					switch (c) {
					case ')':
					case '）':// 中文的括号
						if (value.charAt(0) == '(' || value.charAt(0) == '（') {
							// Accounting-style brackets mean a negative amount, e.g. "(1,234)"
							// becomes "-1234" once the commas are gone. Both ASCII and full-width
							// brackets are accepted.
							value = "-" + value.substring(1, value.length() - 1);
						}
						break;
					case '%':
					case '％': {
						// The percent sign is stripped in every case. The value is only divided by
						// 100 when the item is not itself a percent item, so "97.2%" gives 0.972
						// for a plain item but stays 97.2 for a percent item.
						value = value.substring(0, value.length() - 1);
						BigDecimal dec = DataFixer.decimalValueOf(value);
						if (dec != null && (mapItem == null || !mapItem.isPercentItem())) {
							dec = dec.divide(new BigDecimal(100)); // 将百分比数值转换为真实值。
							value = dec.toPlainString();
						}
					}
						break;
					case '‰': {
						// Per-mille values are always divided by 1000, e.g. "5‰" gives 0.005.
						BigDecimal dec = DataFixer.decimalValueOf(value.substring(0,
								value.length() - 1));
						if (dec != null) {
							dec = dec.divide(new BigDecimal(1000)); // 将千分比数值转换为真实值。
							value = dec.toPlainString();

						}
					}
						break;
					}
				}

				// 检查带后缀的值，如“20个百分点”、“9.8年”
				if (value.length() > 0 && (Decimal.parse(value) == null)) {
					int i = -1;
					if (value.length() > 1 && value.endsWith("年")) {
						String v2 = value.substring(0, value.length() - 1);
						if (Decimal.parse(v2) != null)
							value = v2; // 去掉后缀
						else {
							isApp.setApplicable(false);
						}
					} else if ("不适用".equals(value) || "/".equals(value)) {
						value = "";
						isApp.setApplicable(false);
					} else if ((i = value.indexOf("/")) != -1) {
						try {
							String v1 = value.substring(0, i).trim();
							String v2 = value.substring(i + 1);
							BigDecimal d1 = BigDecimalConstants.valueOf(v1), d2 = BigDecimalConstants.valueOf(v2);
							// A fraction such as "3/4" becomes 0.75. The division uses no
							// MathContext, so a non-terminating quotient such as 1/3 throws; it
							// then lands in the catch and is marked not applicable.
							return d1.divide(d2).toPlainString();
						} catch (Exception e) {
							isApp.setApplicable(false);
							return value;
						}

					} else if (value.endsWith("个百分点")
							&& mapItem.getFormatStyle() != FormatStyle.PercentChange) {
						// "增加1.5个百分点" becomes "1.5" and "减少1.5个百分点" becomes "-1.5". With a base
						// scale of exactly 1 the result is divided by 100 (0.015); with any other
						// base scale the bare number is returned so that normalizeValue scales it.
						String sp = value.replace("个百分点", "");
						if (sp.startsWith("增加"))
							sp = StringUtils.replace(sp, "增加", "");
						else if (sp.startsWith("减少"))
							sp = "-" + StringUtils.replace(sp, "减少", "");
						BigDecimal p = Decimal.parse(sp);
						if (p != null) {
							if (!BigDecimal.ONE.equals(mapItem.getBaseScale())) {
								return sp;
							} else {
								p = p.divide(BigDecimal.valueOf(100));
								value = p.toPlainString();
							}
						} else {
							value = origin.trim();
							isApp.setApplicable(false);
						}
					} else {
						value = origin.trim();
						isApp.setApplicable(false);
					}
				}
			} else if (xc.isTypeOf(ConceptType.DateItem)
					|| xc.isTypeOf(ConceptType.DateTimeItem)) {
				// Year, month, dot and slash separators all become '-', so "2020年1月5日" turns into
				// "2020-1-5日" before the trailing day mark is removed.
				value = StringUtils.replaceChars(value, "年月.//", "----");
				value = trimNumber(value);
				if (origin != value)
					value = value.replace("日", ""); // 字符串有变化时去掉中文尾部
				// 处理无效日期
				if (value.length() <= 10) {
					try {
						if (xc.isTypeOf(ConceptType.GYearItem)) {
							// 年份直接以字符串方式返回
							if (value == null || value.length() != 4)
								return value;
						} else {
							Date date = StringHelper.tryParseDate(value);
							if (date != null)
								value = date.toString();
							else {
								// An unparsable date is flagged as a format error and returned
								// unchanged rather than dropped.
								if (isApp != null)
									isApp.setFormatError(true);
								return value;
							}
						}
					} catch (Exception e) {
						return value;
					}
				} else {
					value = origin;
				}
			} else if (xc.isTypeOf(ConceptType.TimeItem)) {
				value = StringHelper.normalizeTime(value);
			} else if (mapItem != null) {
				switch (mapItem.getFormatStyle()) {
				case TimeYyyyhmm:
				case TimeYyyySpaceh_mm:
					value = StringHelper.normalizeTime(value);
				}
			}
		}
		return value;
	}

	private void reportMissingMulRef(String mulRef) {
		// The set is created on first use; each unknown mulRef is logged only once for the
		// lifetime of this builder.
		if (missingMulRefs == null) {
			missingMulRefs = new HashSet<String>();
		}
		if (!missingMulRefs.contains(mulRef)) {
			missingMulRefs.add(mulRef);
			LoggingService.Error(mulRef + " mulRef not found. return.");
		}
	}

	/**
	 * 根据映射项，标准化输出数据。如：匹配下拉框标签、乘以标度值、保留正负号并补足小数位。
	 */
	String normalizeValue(HtmlControl ctrl, String value, MapItemType itemType,
			XdmElement element, GenericMutable<BigDecimal> scaleFactor) {
		// The scale factor defaults to 1 so that callers see 1 whenever no scaling happens on any
		// of the return paths.
		scaleFactor.value = BigDecimal.ONE;

		// 数值项转换为ANSI数字
		if (itemType != null && itemType.getXbrlConcept() != null
				&& itemType.getXbrlConcept().isSimpleNumeric()) {
			value = CurrencyValue.toAnsiDigitals(value);
		}

		if (!StringUtils.isEmpty(value) && !StringUtils.isEmpty(itemType.getSelectOptions())) {
			XmtSelect select = _template.getOptions().getSelectById(itemType.getSelectOptions());
			if (select != null) {
				String kv = select.getValue(value); // 可以是键或者值
				// The option label "空" maps to an empty value, which makes the method return null
				// further down.
				if (kv.equals("空"))
					kv = "";
				// 如果是组合下拉框，则按值匹配处理
				if (select.isCombined()) {
					return matchSelectValue(ctrl, value, itemType, element, scaleFactor, select);
				} else if ("_buildInISO4217".equals(select.getId()) && kv != null) {
					boolean b = kv.equals(value);
				}

				value = kv;
			}
		}

		// 百分比变化：需要去除 value 取值中的“文字”部分。
		if (itemType.getFormatStyle() == FormatStyle.PercentChange && !StringUtils.isEmpty(value)) {
			value = StringHelper.trimPercentChange(value);
		}

		// The leading sign is recorded before scaling and re-applied by applySignAndDecimals, so
		// an explicit "+" survives the numeric conversion.
		boolean positive = false, negative = false;
		if (null != value && value.length() > 0) {
			char c = value.charAt(0);
			positive = (c == '+');
			negative = (c == '-');
		}

		// 标度为1或0时不做转换
		if (itemType.getBaseScale().compareTo(BigDecimal.ONE) == 0
				|| itemType.getBaseScale().compareTo(BigDecimal.ZERO) == 0) {
		} else {
			BigDecimal d = DataFixer.decimalValueOf(value);
			if (d != null) {
				// A negative base scale never multiplies the value. It is negated only when
				// negated labels are enabled, and the scale factor stays 1.
				if (itemType.getBaseScale().compareTo(BigDecimal.ZERO) < 0) {// 标度是负数，
					// 仅在启用取反标签时取反，否则原样输出
					if (_template.isEnableNegatedLabel()) {
						value = d.multiply(BigDecimalConstants.MinusOne).toPlainString();
					}
				} else { // 标度为正
					// A positive base scale multiplies the value, e.g. "1.5" with scale 10000
					// gives 15000. Under gmjjNaming, percent items are padded to at least 4
					// decimal places.
					BigDecimal dv = Decimal.multiply(d, itemType.getBaseScale());
					scaleFactor.value = itemType.getBaseScale(); // 记录标度
					if (gmjjNaming && itemType.isPercentItem() && dv.scale() < 4) {
						dv = dv.setScale(4);
					}
					value = dv.toPlainString();

				}
			}
		}

		if (StringUtils.isEmpty(value))
			return null;

		if (!StringUtils.isEmpty(itemType.getMulRef())) {
			// mulRef names another mapping whose cell supplies the multiplier. If that mapping,
			// its cell or a valid scale is missing, the unscaled value is still returned with its
			// sign and decimals.
			IMapInfo baseValueItem = itemType.getOwnerDocument().getMapping(itemType.getMulRef());
			if (baseValueItem == null) {
				reportMissingMulRef(itemType.getMulRef());
				value = applySignAndDecimals(value, positive, negative, itemType);
				return value;
			}
			CellValue cellVal = findCellValue(element.getAttributeValue(QNameConstants.id),
					baseValueItem.getName(), element);
			if (cellVal == null) {
				value = applySignAndDecimals(value, positive, negative, itemType);
				return value;
			}
			ScaleCellValue sCellVal = (ScaleCellValue) cellVal;
			if (!sCellVal.isValid()) {
				LoggingService.Error(itemType.getMulRef() + " mulRef is not valid. return.");
				value = applySignAndDecimals(value, positive, negative, itemType);
				return value;
			}

			BigDecimal baseValue = (BigDecimal) sCellVal.getScale();

			try {
				// The multiplier is recorded as the scale factor even when the multiplication
				// below fails.
				scaleFactor.value = baseValue; // 记录标度
				if (baseValue.compareTo(BigDecimal.ONE) == 0) {
					return applySignAndDecimals(value, positive, negative, itemType);
				}
				BigDecimal d = DataFixer.decimalValueOf(value);
				if (d != null) {
					String beforePoint = "";
					value = (d = Decimal.multiply(d, baseValue)).toPlainString();
					// 标度大于1时，小数部分全为零则去掉小数部分
					if(baseValue.compareTo(BigDecimal.ONE)>0) {
						
						int i=value.indexOf(".");
						if(i!=-1) {
							boolean onlyzero=true;
							for (int k = i+1; k < value.length(); k++) {
								char c = value.charAt(k);
								if('0'!=c)
								{
									onlyzero=false;break;
								}
							}
							if(onlyzero) {
								beforePoint = value.substring(0, i);
								value=beforePoint;
							}
						}
					}
				}
			} catch (Exception e) {
				// On failure the value computed so far is kept and still receives its sign and
				// decimals.
				logger.error(itemType.getMulRef() + " mulRef * baseValue error. return.");
			}
		}
		value = applySignAndDecimals(value, positive, negative, itemType);
		return value;

	}

	private static final int parseDecimalsCount(String decimal) {
		// The common counts 0 to 6 are matched directly; any other text goes to Int32.parse with
		// -1 as the second argument.
		switch (decimal) {
		case "1":
			return 1;
		case "2":
			return 2;
		case "3":
			return 3;
		case "4":
			return 4;
		case "5":
			return 5;
		case "6":
			return 6;
		case "0":
			return 0;
		}
		return Int32.parse(decimal, -1);
	}

	public String appendTailZero(String value, String decimal) {
		try {
			int d = parseDecimalsCount(decimal);
			// Zero, negative or unparsable counts leave the value untouched.
			if (d <= 0)
				return value;
			int pos = value.lastIndexOf(".");

			// Only pads when the value has fewer fraction digits than d. Longer fractions are
			// never rounded or cut.
			if (pos == -1 || (value.length() - 1 - pos) < d) {
				// Non-numeric text is returned unchanged, without a point or zeros added.
				BigDecimal dec = Decimal.parse(value);
				if (dec != null) {
					// 没有小数点时先补小数点，再补足尾部的零
					if (pos == -1) {
						value += ".";
						pos = value.length() - 1;
					}
					int len = value.length();
					// Pads zeros until the fraction has d digits. For "12.3" with d = 2: pos = 2
					// and len = 4, so the loop runs 2 - 2 + 1 = 1 time and gives "12.30". For
					// "12": "." is appended, pos = 2 and len = 3, so it runs twice and gives
					// "12.00".
					for (int i = 0; i < d - (len - pos) + 1; i++) {
						value += "0";
					}
				}
			}
		} catch (Throwable e) {
			logger.error("normalize decimal", e);
		}
		return value;
	}

	public String appendTailZero(String value, int d) {
		try {

			if (d <= 0)
				return value;
			int pos = value.lastIndexOf(".");

			if (pos == -1 || (value.length() - 1 - pos) < d) {
				BigDecimal dec = Decimal.parse(value);
				if (dec != null) {
					// 没有小数点时先补小数点，再补足尾部的零
					if (pos == -1) {
						value += ".";
						pos = value.length() - 1;
					}
					int len = value.length();
					for (int i = 0; i < d - (len - pos) + 1; i++) {
						value += "0";
					}
				}
			}
		} catch (Throwable e) {
			logger.error("normalize decimal", e);
		}
		return value;
	}

	/**
	 * 应用正负符号输出到结果字符串，并按需补足小数位
	 */
	private String applySignAndDecimals(String value, boolean positive, boolean negative,
			MapItemType itemType) {
		if (positive) {
			if (!value.startsWith("+"))
				value = "+" + value;
		} else if (negative) {
			if (!value.startsWith("-"))
				value = "-" + value;
		}
		if (gmjjNaming && itemType != null) {
			String dec = itemType.getDecimals();
			// When no decimals are configured, percent items default to 4 places and share or
			// monetary concepts to 2. The concept check runs second, so it decides the count when
			// both apply.
			if (dec == null || dec.length() == 0) {
				if (itemType.isPercentItem()) {
					dec = "4";
				}
				XbrlConcept xc = itemType.getXbrlConcept();
				if (xc != null && (xc.isSharesItem() || xc.isMonetaryItem())) {
					dec = "2";
				}
			}
			if (dec != null && dec.length() > 0) {
				// Integer.MAX_VALUE is the value compared against to detect a count that is absent
				// or unusable; such counts and counts of zero or less add no padding.
				int d = Int32.parse(dec, Integer.MAX_VALUE);
				if (d != Integer.MAX_VALUE && d > 0) {
					value = appendTailZero(value, d);
				}
			}
		}
		return value;
	}

	/**
	 * 获取扩展模块构造器。
	 * 
	 * @return 扩展构造器。
	 */
	public ExtendBuilder getExtendBuilder() {
		// Created lazily from _dts and _instance as they stand at the first call, so both must be
		// set before that call.
		if (extendBuilder == null) {
			extendBuilder = new ExtendBuilder(_dts, _instance, this);
		}
		return extendBuilder;
	}

	/**
	 * 设置扩展构造器
	 * 
	 * @param builder
	 *            扩展构造器。
	 */
	void setExtendBuilder(ExtendBuilder builder) {
		this.extendBuilder = builder;
	}

	private void buildRules(IMapInfo map) {
		if (map == null || map.getChildren() == null)
			return;
		for (IMapInfo child : (List<IMapInfo>) (List) map.getChildren()) {
			if (child instanceof MapTuple) {
				MapTuple tuple = (MapTuple) child;
				// Tuples build their own complex rules, then their children.
				if (tuple.getComplexRules() != null && tuple.getComplexRules().size() > 0)
					this.getExtendBuilder().buildRule(tuple);

				if (child.getChildren() != null && child.getChildren().size() > 0) {
					buildRules(child);
				}
			} else {
				MapItemType mapItem = child instanceof MapItemType ? (MapItemType) child : null;
				// An item with complex rules builds them only when it contains a general rule or
				// is listed in cachedRuleItems. Otherwise its simple rules, if any, are built.
				// Children are visited recursively in both cases.
				if (mapItem != null && mapItem.getComplexRules() != null
						&& mapItem.getComplexRules().length > 0
						&& (mapItem.containsGeneralRule() || this.cachedRuleItems.contains(mapItem)))
					this.getExtendBuilder().buildRule(mapItem);
				else if (mapItem != null && mapItem.getSimpleRules() != null
						&& mapItem.getSimpleRules().length > 0)
					this.getExtendBuilder().buildRule(mapItem);

				if (child.getChildren() != null && child.getChildren().size() > 0) {
					buildRules(child);
				}
			}
		}
	}

	/**
	 * 构造映射表中的规则和脚本。
	 * 
	 * @param map
	 *            映射源。
	 */
	void buildMappingRules(IMapInfo map) {
		// Rules must all be registered before the formulas are compiled, and the extend builder is
		// cleared afterwards. A compile IOException is only printed, and the clear still runs.
		buildRules(map);
		try {
			this.getExtendBuilder().getFormulaBuilder().compileFormulas();
		} catch (IOException e) {
			e.printStackTrace();
		}
		this.getExtendBuilder().clear();
	}

	/**
	 * 移除指定的事实。
	 * 
	 * @param fact
	 *            事实。
	 * @param deleteFromTree
	 *            是否要从树形结构中移除。
	 */
	@SuppressWarnings("unused")
	void removeFact(Fact fact, boolean deleteFromTree) {
		// The fact is removed from the name index first. It is detached from the XML tree only
		// when deleteFromTree is set.
		List<Fact> list=this.factsByName.get(fact.getNodeName());
		if(list!=null)
			list.remove(fact);
		// 从树形结构中移除。
		if (deleteFromTree) {
			XdmElement parent = fact.getParent();
			if (parent != null) {
				parent.removeChild(fact);
			}
		}
	}

	private List<IXbrlDocument> prepareSchemaDocuments() {
		// 扩展Schema为空时，以官方Schema替换实例中的schemaRef，并返回可移除的文档。
		boolean b = false;

		List<IXbrlDocument> removedDocs = new ArrayList<IXbrlDocument>();
		XbrlSchema targetSchema = this.getExtendBuilder().getTargetSchema();

		IniReader tplIni = this.htmlContext.getTemplateIni();
		String customSchemaRef = null;
		if (tplIni != null) {
			customSchemaRef = tplIni.getValue("xbrl", "custom_schema_ref");
		}

		// The schemaRef is rewritten only when official schemas are configured and the extension
		// schema is missing or has no elements.
		if (this.getExtendBuilder().getOfficialSchemas() != null
				&& this.getExtendBuilder().getOfficialSchemas().length > 0
				&& (targetSchema == null || targetSchema.getElements().size() == 0)) {
			List<XdmElement> list = instance.elements(QNameConstants.schemaRef);
			// The rewrite applies only when there is exactly one schemaRef and it points at the
			// extension schema itself.
			if (list.size() == 1 && list.get(0) instanceof SchemaRef) {
				SchemaRef sr = (SchemaRef) list.get(0);
				if (targetSchema != null && sr.getAbosoluteHref().equals(targetSchema.getBaseURI())) {
					List<XbrlSchema> referenceSchemaList = new ArrayList<XbrlSchema>();
					for (String uri : this.getExtendBuilder().getOfficialSchemas()) {

						IXbrlDocument document = _dts.getDocument(uri);
						if (document instanceof XbrlSchema) {
							referenceSchemaList.add((XbrlSchema) document);
						} else {
							// If any official URI does not resolve to a schema, the method returns
							// before the instance has been changed.
							return removedDocs;
						}
					}
					b = true;
					for (XbrlSchema schema : referenceSchemaList) {
						SchemaRef newschemaRef = this.instance.createSchemaRef(schema.getBaseURI());
						if (StringUtils.isNotEmpty(customSchemaRef))
							newschemaRef.setAttribute(QNameConstants.xlinkHref, customSchemaRef);
						// Each new reference is inserted before the old one so that the schemaRefs
						// keep their place in the instance. The optional custom_schema_ref
						// overrides the href of every new reference.
						this.instance.insertBefore(newschemaRef, sr);
					}
					this.instance.removeChild(sr);
					removedDocs.add(targetSchema);
				}
			}
		}

		if (b) {
			// Further removable files are added only after the rewrite has actually happened.
			for (String uri : (List<String>) (List) this.getExtendBuilder().getCanRemoveFiles()) {
				IXbrlDocument document = _dts.getDocument(uri);
				if (document != null) {
					removedDocs.add(document);
				}
			}
		}
		return removedDocs;
	}

	/**
	 * 设置输出文件路径。
	 * 
	 * @param outputDir
	 *            输出目录。
	 * @param instanceFileName
	 *            文件名称信息,为空时会给定默认实例文件名称
	 */
	void setOutputPath(String outputDir, String instanceFileName) {
		// An empty file name falls back to "instance.xbrl"; a "/" separator is always inserted
		// after the directory.
		if (StringUtils.isEmpty(instanceFileName))
			instanceFileName = "instance.xbrl";
		outputPath = outputDir + "/" + instanceFileName;
	}
}
