/*
 * Parses a Word document and then checks its numbers for consistency in two passes. The first pass
 * compares cells grouped under the same item name in cellItems with each other. The second pass
 * takes each value found in the text and checks it either as a ratio of two table items or against
 * table cells of its concept. Mismatches are sent as warnings through sendMessage. In update mode
 * a single agreed value goes to updateContent, which is a no-op here and is overridden by the
 * updater. validate fixes the order: parse fills cellItems and textBlocks, and both passes read
 * them.
 */
package net.obsavex.cloud.word.parser;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.obsavex.xbrl.core.MsgLevel;
import net.obsavex.xbrl.core.XbrlMessage;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.xbrl.word.tagging.WordDocument;

import system.xmlmind.util.ArrayUtil;

public class OpenXmlContentValidator extends OpenXmlParser {
	private static final Logger logger = Logger.getLogger(OpenXmlContentValidator.class);

	public OpenXmlContentValidator(WordDocument doc) {
		super(doc);
	}

	/**
	 * 检查表格内部数据是否前后一致
	 */
	private void processTables() {
		step("校验表格数据一致性...");
		for (Map.Entry<String, List<CellValue>> entry : cellItems.entrySet()) {
			List<CellValue> cs = entry.getValue();
			// Each unordered pair is visited once; a list of 3 gives (0,1), (0,2) and (1,2). A
			// warning needs both values decimal, with the same value type and equal axis
			// containers, but numerically different.
			for (int i = 0; i < entry.getValue().size() - 1; i++) {
				CellValue c = cs.get(i);
				if (c.isDecimal()) {
					// An exception here stops only the remaining comparisons for cell i.
					try {
						// check equal
						for (int j = i + 1; j < entry.getValue().size(); j++) {
							CellValue oc = cs.get(j);
							if (oc.isDecimal()) {
								if (StringUtils.equals(c.getValueType(), oc.getValueType()) && !c.isVEqual(oc) && c.getAxisContainer().equals(oc.getAxisContainer())) {
									String msg = "表格数据不一致“" + entry.getKey() + "”: " + c.getText() + "; " + oc.getText() + "[" + c.getAxisContainer().toString()
											+ "]";
									XbrlMessage m = new XbrlMessage("NLP", msg, MsgLevel.Warning, null);
									System.err.println(msg);
									sendMessage(m);
								}
							}
						}

					} catch (Throwable tt) {
						logger.error("check table data", tt);
					}
				}
			}
		}
	}

	/**
	 * 分析文本
	 */
	private void analyzeDocument() {
		step("校验段落内容一致性...");

		for (TextBlock tb : textBlocks) {
			if (tb.getSentences().size() > 0) {
				checkBlock(tb);
			}
		}
	}

	private void checkBlock(TextBlock tb) {
		for (SentenceBlock p : tb.getSentences()) {
			for (InlineValue v : p.getValues()) {
				if (!v.isValid())
					continue;

				// A value with a value type is treated as a ratio; one without is compared with
				// the table directly.
				if (!StringUtils.isEmpty(v.getValueType())) {
					checkRatio(tb, p, v);

				} else {
					checkValueAgainstTable(tb, p, v);
				}
			}
		}
	}

	/**
	 * The numerator comes from cellItems under conceptName, and the denominator comes from
	 * v.denominator or one of its aliases. Each must resolve to exactly one distinct decimal in
	 * the same axis context.
	 */
	private void checkRatio(TextBlock tb, SentenceBlock p, InlineValue v) {
		Set<BigDecimal> rs = new HashSet<BigDecimal>();// ratio number
		List<CellValue> cs = cellItems.get(v.conceptName);// numerator
		if (cs != null && cs.size() != 0) {
			for (int j = 0; j < cs.size(); j++) {
				CellValue c = cs.get(j);
				if (c.isDecimal()) {
					if (c.getAxisContainer().equals(v.getAxisContainer())) {
						rs.add(c.getDecimalValue());
					}
				}
			}

			// HashSet uses equals, so 1.0 and 1.00 count as two values; no matching cell gives
			// size 0, and both cases stop the check.
			if (rs.size() != 1) {
				logger.info(v.toString() + " 分子值不唯一：" + ArrayUtil.toString(rs, "、"));
				return;
			}
			if (StringUtils.isEmpty(v.denominator)) {
				return;
			}

			List<CellValue> ds = cellItems.get(v.denominator);// denominator

			if (ds == null || ds.size() == 0) {
				// check aliases
				FinaItem[] als = FinaItems.getFinaItems().get(v.denominator);
				if (als != null && als.length > 0) {
					for (FinaItem fi : als) {
						ds = cellItems.get(fi.getLabel());
						if (ds != null && ds.size() > 0)
							break;

						if (fi.getAlias() != null) {
							for (String alia : fi.getAlias()) {
								ds = cellItems.get(alia);
								if (ds != null && ds.size() > 0)
									break;
							}

							if (ds != null && ds.size() > 0)
								break;
						}
					}
				}
			}

			if (ds == null || ds.size() == 0) {
				logger.info(v.toString() + " 分母值未找到");
				return;
			}
			Set<BigDecimal> drs = new HashSet<BigDecimal>();
			for (int j = 0; j < ds.size(); j++) {
				CellValue c = ds.get(j);
				if (c.isDecimal()) {
					if (c.getAxisContainer().equals(v.getAxisContainer())) {
						drs.add(c.getDecimalValue());
					}
				}
			}

			if (drs.size() != 1) {
				logger.info(v.toString() + " 分子值不唯一：" + ArrayUtil.toString(drs, "、"));
				return;
			}

			BigDecimal m = rs.iterator().next();
			BigDecimal d = drs.iterator().next();
			// A zero denominator is skipped, since divide would throw ArithmeticException.
			if (d.compareTo(BigDecimal.ZERO) == 0) {
				logger.info(v.toString() + " 分母为0：" + ArrayUtil.toString(drs, "、"));
				return;
			}

			int decimals = v.getDecimals();
			BigDecimal ratiov = v.getDecimalValue();
			// The text is flagged only if it matches neither HALF_UP nor HALF_EVEN rounding: with
			// 1/8 at two decimals, both 0.13 and 0.12 pass.
			BigDecimal ratio = m.divide(d, decimals, RoundingMode.HALF_UP);
			if (ratiov.compareTo(ratio) != 0) {
				if (ratiov.compareTo(m.divide(d, decimals, RoundingMode.HALF_EVEN)) != 0) {
					BigDecimal shown = ratio.divide(v.getValueScale(), RoundingMode.HALF_UP);
					int newscale = shown.scale() - 2;
					shown = shown.setScale(newscale, RoundingMode.HALF_UP);

					String strRatio = shown.toPlainString() + "%";

					String msg = "科目占比计算不一致“" + v.toString() + "”，计算值：" + strRatio + "[" + v.getAxisContainer().toString() + "]"
							+ p.getParagraph() + "；";

					XbrlMessage m1 = new XbrlMessage("NLP", msg, MsgLevel.Warning, null);
					System.err.println(msg);
					sendMessage(m1);

					// The computed ratio is in base units; the updater divides it by the value's
					// scale.
					if (this.getParseContext().isUpdate()) {
						updateContent(v, p, ratio);
					}
					return;
				}
			}
		}
	}

	/**
	 * Called only in update mode; the base implementation changes nothing.
	 */
	protected void updateContent(InlineValue text, SentenceBlock ph, BigDecimal okValue) {
	}

	private void checkValueAgainstTable(TextBlock tb, SentenceBlock p, InlineValue v) {
		// find table coresponding value
		List<CellValue> cs = cellItems.get(v.conceptName);
		if (cs == null || cs.size() == 0)
			return;

		List<CellValue> errorCells = null;
		Set<BigDecimal> okValues = null;

		// Becomes true when any matching cell agrees, and then no update happens even if other
		// cells disagree.
		boolean equal = false;
		for (int j = 0; j < cs.size(); j++) {
			CellValue c = cs.get(j);

			if (!c.isDecimal())
				continue;

			if (!c.getAxisContainer().equals(v.getAxisContainer()))
				continue;

			try {
				// 类型相同才能比较数的大小
				if (v.isDecimal() && StringUtils.equals(c.getValueType(), v.getValueType())) {
					BigDecimal d1 = c.getDecimalValue();// table cell
					BigDecimal d2 = v.getDecimalValue(); // 转成科目单位

					if (d1.compareTo(d2) == 0) {
						equal = true;
						continue;

					} else {
						// check scale
						BigDecimal ds1 = c.getValueScale();
						BigDecimal ds2 = v.getValueScale();
						// Both sides are divided by the larger scale, then compared after HALF_UP
						// and again after HALF_EVEN rounding. Cell 12345678 against text 1235 at
						// scale 10000 (12350000) gives 1235 on both sides.
						BigDecimal scale = ds1.compareTo(ds2) > 0 ? ds1 : ds2;
						d1 = d1.divide(scale, RoundingMode.HALF_UP);
						d2 = d2.divide(scale, RoundingMode.HALF_UP);
						if (d1.compareTo(d2) == 0) {
							equal = true;
							continue;
						}

						d1 = c.getDecimalValue().divide(scale, RoundingMode.HALF_EVEN);
						d2 = v.getDecimalValue().divide(scale, RoundingMode.HALF_EVEN);
						if (d1.compareTo(d2) == 0) {
							equal = true;
							continue;
						}

						// check value
						if (!c.isVEqual(v)) {
							if (errorCells == null)
								errorCells = new ArrayList<CellValue>();
							errorCells.add(c);

							if (okValues == null)
								okValues = new HashSet<BigDecimal>();
							// Collects the scaled cell value so that an update needs every
							// disagreeing cell to give the same value.
							okValues.add(d1);

							String msg = "段落和表格中数据不一致“" + c.getItem() + "”: " + v.numberPrefix + "[" + v.getAxisContainer().toString() + "]" + p.getParagraph() + "；"
									+ c.getText() + "[" + c.getAxisContainer().toString() + "]";

							XbrlMessage m = new XbrlMessage("NLP", msg, MsgLevel.Warning, null);
							System.err.println(msg);
							sendMessage(m);
						}
					}
				}

			} catch (Throwable tt) {
				logger.error("check table data", tt);
			}
		}

		// 由于是最后更新不一致的值，所以必须一次性检查完所有数据
		if (!equal && this.getParseContext().isUpdate()) {
			// Passes the first error cell's unscaled value. If no cell matched at all, okValues is
			// null and only the warning is logged.
			if (okValues != null && okValues.size() == 1) {
				CellValue c = errorCells.get(0);
				BigDecimal okValue = c.getDecimalValue();
				updateContent(v, p, okValue);

			} else {
				logger.warn("more table cell value , cannot update paragraph values: " + v.toString());
			}
		}
	}

	public void validate() {
		parse();

		// 表格内部检测
		processTables();

		// 段落值和表格一致性检测
		analyzeDocument();
	}

}
