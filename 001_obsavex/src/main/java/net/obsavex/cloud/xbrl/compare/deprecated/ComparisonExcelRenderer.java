/*
 * Builds SpreadJS-style workbooks that summarize an XBRL comparison result and saves them as JSON
 * text. renderResult first runs countChanges, which builds the full workbook with V1 and V2 values
 * and writes it to the output file name. If a copy path is set, writeCopyFile then builds a second
 * workbook whose detail sheets leave out V1 values and writes it to that path. Both workbooks use
 * one layout: a protected summary sheet plus item and tuple detail sheets, filled by fillItemSheet
 * and fillTupleSheet, with a static ObjectMapper doing the JSON conversion. Each builder stores
 * its workbook on result, so result keeps whichever workbook was built last.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;

import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.excel.spreadjs.LineBorder;
import net.obsavex.xbrl.excel.spreadjs.SpreadCell;
import net.obsavex.xbrl.excel.spreadjs.SpreadSheet;
import net.obsavex.xbrl.excel.spreadjs.SpreadStyle;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

import org.apache.commons.lang.StringUtils;

import system.io.IOHelper;

class ComparisonExcelRenderer extends XbrlComparator {

	private static SimpleDateFormat dateFormat;
	/**
	 * Shared by every instance through toJson and built once in the static block below.
	 */
	private static ObjectMapper mapper;
	static {
		synchronized (ComparisonExcelRenderer.class) {
			dateFormat = new SimpleDateFormat("yyyy-MM-dd");
			mapper = new ObjectMapper();
			mapper.getSerializationConfig().with(dateFormat);
			try {
				mapper.configure(
						DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES,
						false);
			} catch (Throwable err) {

			}
		}
	}

	@Override
	protected void renderResult() throws IOException {
		// Order matters here. countChanges runs first and replaces result's workbook;
		// writeCopyFile, when it runs, replaces it again with the copy that lacks V1 values.
		countChanges();
		if (StringUtils.isNotEmpty(this.context.getCopyPathOutPutFileName())) {
			writeCopyFile();
		}
	}

	/**
	 * Serializes any object, here a SpreadWorkbook, with the shared mapper. On failure it prints
	 * the stack trace and returns null instead of throwing.
	 */
	public static String toJson(Object object) {
		try {
			return mapper.writeValueAsString(object);
		} catch (Exception err) {
			err.printStackTrace();
			return null;
		}
	}

	/**
	 * Lists every change fact whose isItem() is true, one per row. Each row holds the Chinese
	 * standard label taken from v1Dts, the period, the V1 text when containBaseFact is set, and
	 * the V2 text. Data rows start at row 0 because the four titles go into the column header row,
	 * not the data area.
	 */
	private void fillItemSheet(SpreadSheet itemSheet, boolean containBaseFact) {
		itemSheet.setColumnWidth(0, 260);
		itemSheet.setColumnWidth(1, 160);
		itemSheet.setColumnWidth(2, 150);
		itemSheet.setColumnWidth(3, 150);

		int r = 0;
		int c = 0;
		itemSheet.setColHeaderValue(r, c++, "元素名");
		itemSheet.setColHeaderValue(r, c++, "时期");
		itemSheet.setColHeaderValue(r, c++, "基准值(V1)");
		itemSheet.setColHeaderValue(r, c++, "比较值(V2)");

		SpreadWorkbook workbook = itemSheet.getWorkbook();
		applyBorder(workbook, itemSheet.getColHeaderCell(0, 0));
		applyBorder(workbook, itemSheet.getColHeaderCell(0, 1));
		applyBorder(workbook, itemSheet.getColHeaderCell(0, 2));
		applyBorder(workbook, itemSheet.getColHeaderCell(0, 3));

		// Starts at -1 so the increment at the top of each matching fact puts the first one on row
		// 0. Non-item facts leave no gap.
		r = -1;
		c = 0;
		SpreadStyle style;

		for (ChangeFact changeFact : this.result.getChangeFacts()) {
			if (changeFact.isItem()) {
				r++;
				c = 0;
				itemSheet.setValue(r, c++, XbrlHelper.getStandardLabel(
						v1Dts, changeFact.getConcept(), "zh"));
				itemSheet.setValue(r, c++, changeFact.getPeriod());
				// When this is false, column 2 stays empty, because V2 is always written at fixed
				// column 3 rather than at c.
				if (containBaseFact) {
					itemSheet.setValue(
							r,
							c++,
							(changeFact.getV1Fact() != null ? changeFact
									.getV1Fact().getInnerText() : null));
				}

				itemSheet.setValue(
						r,
						3,
						(changeFact.getV2Fact() != null ? changeFact
								.getV2Fact().getInnerText() : null));
				boolean isNum = changeFact.getConcept().isNumeric();

				// Ignored facts are green whether or not they are the same. Otherwise, differing
				// facts are red and equal ones keep the default color. Numeric concepts also get
				// horizontal alignment code 2.
				SpreadCell cell = itemSheet.getCell(r, 2, true);
				style = cell.createStyle();
				if (changeFact.isIgnored()) {
					style.setForeColor("green");
				} else {
					if (!changeFact.isSame()) {
						style.setForeColor("red");
					}
				}
				if (isNum) {
					style.sethAlign(2);
				}
				cell.setSpreadStyle(workbook.addStyle(style));

				// Column 3 reuses the style just registered for column 2, so both value cells look
				// alike.
				itemSheet.getCell(r, 3).setSpreadStyle(cell.getCellStyle());
			}
		}
		// leave one extra empty row at the end
		itemSheet.setRowCount(itemSheet.getRowCount() + 1);
	}

	/**
	 * Lists the tuple change facts. Each tuple takes one row holding only its label, followed by
	 * one row per child with label, period, optional V1 text and V2 text. A tuple with null
	 * children yields only its label row. Rows run on continuously, so row numbers depend on how
	 * many children the earlier tuples had.
	 */
	private void fillTupleSheet(SpreadSheet tupleSheet, boolean containBaseFact) {
		tupleSheet.setColumnWidth(0, 280);
		tupleSheet.setColumnWidth(1, 160);
		tupleSheet.setColumnWidth(2, 150);
		tupleSheet.setColumnWidth(3, 150);
		int r = 0;
		int c = 0;
		tupleSheet.setColHeaderValue(r, c++, "元素名");
		tupleSheet.setColHeaderValue(r, c++, "时期");
		tupleSheet.setColHeaderValue(r, c++, "基准值(V1)");
		tupleSheet.setColHeaderValue(r, c++, "比较值(V2)");
		SpreadStyle style;
		SpreadWorkbook workbook = tupleSheet.getWorkbook();

		applyBorder(workbook, tupleSheet.getColHeaderCell(0, 0));
		applyBorder(workbook, tupleSheet.getColHeaderCell(0, 1));
		applyBorder(workbook, tupleSheet.getColHeaderCell(0, 2));
		applyBorder(workbook, tupleSheet.getColHeaderCell(0, 3));

		r = -1;
		c = 0;
		for (ChangeFact tupleFact : this.result.getChangeFacts()) {
			if (tupleFact.isTuple()) {
				r++;
				c = 0;
				tupleSheet.setValue(r, c++, XbrlHelper.getStandardLabel(
						v1Dts, tupleFact.getConcept(), "zh"));
				// There is only a default branch, so every change type takes the same path.
				switch (tupleFact.getChangeType()) {
				default:
					SpreadStyle tupleLabelStyle;
					if (tupleFact.getChildren() != null) {
						for (ChangeFact childFact : tupleFact.getChildren()) {
							// Moves past the tuple's label row for each child. For example, a
							// tuple on row 0 with two children fills rows 1 and 2, and the next
							// tuple lands on row 3.
							r++;
							c = 0;
							tupleSheet.setValue(
									r,
									c++,
									XbrlHelper.getStandardLabel(v1Dts,
											childFact.getConcept(), "zh"));

							tupleSheet.setValue(r, c++,
									childFact.getPeriod());
							if (containBaseFact) {
								tupleSheet
										.setValue(
												r,
												c++,
												(childFact.getV1Fact() != null ? childFact
														.getV1Fact()
														.getInnerText()
														: null));
							}

							tupleSheet
									.setValue(
											r,
											3,
											(childFact.getV2Fact() != null ? childFact
													.getV2Fact()
													.getInnerText() : null));

							SpreadCell tupleLabelCell = tupleSheet.getCell(
									r, 0, true);

							tupleLabelStyle = tupleLabelCell.createStyle();

							tupleLabelStyle
									.setTextIndent((short) 2);
							tupleSheet.getWorkbook().addStyle(
									tupleLabelCell.createStyle());

							boolean isNum = childFact.getConcept()
									.isNumeric();
							// Columns 2 and 3 each get their own style, built with the same
							// green/red and numeric alignment rules as item rows.
							SpreadCell cell = tupleSheet.getCell(r, 2, true);
							style = cell.createStyle();
							if (childFact.isIgnored()) {
								style.setForeColor("green");
							} else {
								if (!childFact.isSame()) {
									style.setForeColor("red");
								}
							}
							if (isNum) {
								style.sethAlign(2);
							}
							cell.setSpreadStyle(workbook.addStyle(style));

							cell = tupleSheet.getCell(r, 3, true);
							style = cell.createStyle();
							if (childFact.isIgnored()) {
								style.setForeColor("green");
							} else {
								if (!childFact.isSame()) {
									style.setForeColor("red");
								}
							}
							if (isNum) {
								style.sethAlign(2);
							}
							cell.setSpreadStyle(workbook.addStyle(style));
						}
					}
					break;
				}
			}
		}
		// leave one extra empty row at the end
		tupleSheet.setRowCount(tupleSheet.getRowCount() + 1);
	}

	/**
	 * Gives a cell a bottom border from LineBorder(6) and registers the style with the workbook. A
	 * null cell is skipped silently.
	 */
	private void applyBorder(SpreadWorkbook workbook, SpreadCell cell) {
		if (cell == null) {
			return;
		}
		SpreadStyle style = cell.createStyle();
		style.setSpreadBorderBottom(new LineBorder(6));
		workbook.addStyle(style);
		cell.setSpreadStyle(style);
	}

	/**
	 * Builds the full workbook: the summary sheet, then item and tuple sheets with V1 values
	 * included. It saves the workbook as UTF-8 JSON when an output file name is set. The workbook
	 * is stored on result before any writing, so it is there even when no file is written.
	 */
	private void countChanges() throws IOException {
		SpreadWorkbook workbook = new SpreadWorkbook();
		workbook.setNewTabVisible(false);

		result.setSpreadWorkbook(workbook);
		SpreadSheet sheet = workbook.createSheet("比对结果");
		sheet.setIsProtected(true);

		sheet.setColumnCount(4);
		sheet.setColumnWidth(0, 130);
		sheet.setColumnWidth(1, 120);
		sheet.setColumnWidth(2, 120);
		sheet.setColumnWidth(3, 120);

		// Summary layout by row index: rows 0 to 2 hold the captions and overall verdict, 3 is
		// blank, 4 is the count header, 5 and 6 hold item and tuple counts, 7 is blank, 8 is the
		// revision header, and 9 and 10 hold add/change/remove counts with a subtotal.
		int r = 0;
		int c = 0;
		sheet.setValue(r, c++, "比较基准(V1)");
		sheet.setValue(r, c++, context.getV1Caption());
		r++;
		c = 0;
		sheet.setValue(r, c++, "比较对象(V2)");
		sheet.setValue(r, c++, context.getV2Caption());
		r++;
		c = 0;
		sheet.setValue(r, c++, "比较结果");
		if (!result.isIdentical()) {
			sheet.setValue(r, c++, "有差异");
			sheet.getCell(r, 1).createStyle().setForeColor("red");
		} else {
			sheet.setValue(r, c++, "相同");
		}

		r++;
		r++;
		c = 0;
		sheet.setValue(r, c++, "项目");
		sheet.setValue(r, c++, "比较基准(V1)");
		sheet.setValue(r, c++, "比较对象(V2)");

		applyBorder(workbook, sheet.getCell(r, 0));
		applyBorder(workbook, sheet.getCell(r, 1));
		applyBorder(workbook, sheet.getCell(r, 2));

		r++;
		c = 0;
		sheet.setValue(r, c++, "单科目");
		sheet.setValue(r, c++, result.getV1ItemCount());
		sheet.setValue(r, c++, result.getV2ItemCount());

		r++;
		c = 0;
		sheet.setValue(r, c++, "表格行");
		sheet.setValue(r, c++, result.getV1TupleCount());
		sheet.setValue(r, c++, result.getV2TupleCount());

		r++;
		r++;
		c = 0;
		sheet.setValue(r, c++, "修订内容");
		sheet.setValue(r, c++, "新增");
		sheet.setValue(r, c++, "修改");
		sheet.setValue(r, c++, "删除");
		sheet.setValue(r, c++, "小计");

		applyBorder(workbook, sheet.getCell(r, 0));
		applyBorder(workbook, sheet.getCell(r, 1));
		applyBorder(workbook, sheet.getCell(r, 2));
		applyBorder(workbook, sheet.getCell(r, 3));
		applyBorder(workbook, sheet.getCell(r, 4));

		r++;
		c = 0;
		sheet.setValue(r, c++, "单科目");
		sheet.setValue(r, c++, result.getAddItemCount());
		sheet.setValue(r, c++, result.getChangeItemCount());
		sheet.setValue(r, c++, result.getRemoveItemCount());
		// Sheet rows are 0-based but formula references are 1-based, hence r + 1. On row 9 this
		// gives sum(B10:D10), which adds the add, change and remove counts in columns 1 to 3.
		sheet.setFormula(
				r,
				c++,
				new StringBuilder().append("sum(").append("B")
						.append(r + 1).append(":").append("D").append(r + 1)
						.append(")").toString());

		r++;
		c = 0;
		sheet.setValue(r, c++, "表格行");
		sheet.setValue(r, c++, result.getAddTupleCount());
		sheet.setValue(r, c++, result.getChangeTupleCount());
		sheet.setValue(r, c++, result.getRemoveTupleCount());
		sheet.setFormula(
				r,
				c++,
				new StringBuilder().append("sum(").append("B")
						.append(r + 1).append(":").append("D").append(r + 1)
						.append(")").toString());

		// Adds one empty row after the last used one, as the detail sheets also do.
		sheet.setRowCount(sheet.getRowCount() + 1);
		SpreadSheet itemSheet = workbook.createSheet("单科目");
		SpreadSheet tupleSheet = workbook.createSheet("表格行");
		// Passing true puts V1 values into column 2 of both detail sheets.
		fillItemSheet(itemSheet, true);
		fillTupleSheet(tupleSheet, true);

		if (!StringUtils.isEmpty(this.context.getOutputFileName())) {

			File opFile = new File(this.context.getOutputFileName());
			// Creates any missing parent directories first. A bare file name has no parent, so
			// nothing is created.
			if (opFile.getParentFile() != null && !opFile.getParentFile().exists()) {
				opFile.getParentFile().mkdirs();
			}

			String json = toJson(workbook);
			IOHelper.saveAsFile(json.getBytes("UTF-8"),
					this.context.getOutputFileName());
		}
	}

	/**
	 * Builds the same workbook as countChanges, but with detail sheets that lack V1 values, and
	 * saves it to the copy path. renderResult only calls this when that path is non-empty, so the
	 * check below repeats that condition.
	 */
	private void writeCopyFile() throws IOException {
		SpreadWorkbook workbook = new SpreadWorkbook();
		workbook.setNewTabVisible(false);

		result.setSpreadWorkbook(workbook);
		SpreadSheet sheet = workbook.createSheet("比对结果");
		sheet.setIsProtected(true);

		sheet.setColumnCount(4);
		sheet.setColumnWidth(0, 130);
		sheet.setColumnWidth(1, 120);
		sheet.setColumnWidth(2, 120);
		sheet.setColumnWidth(3, 120);

		int r = 0;
		int c = 0;
		sheet.setValue(r, c++, "比较基准(V1)");
		sheet.setValue(r, c++, context.getV1Caption());
		r++;
		c = 0;
		sheet.setValue(r, c++, "比较对象(V2)");
		sheet.setValue(r, c++, context.getV2Caption());
		r++;
		c = 0;
		sheet.setValue(r, c++, "比较结果");
		if (!result.isIdentical()) {
			sheet.setValue(r, c++, "有差异");
			sheet.getCell(r, 1).createStyle().setForeColor("red");
		} else {
			sheet.setValue(r, c++, "相同");
		}

		r++;
		r++;
		c = 0;
		sheet.setValue(r, c++, "项目");
		sheet.setValue(r, c++, "比较基准(V1)");
		sheet.setValue(r, c++, "比较对象(V2)");

		applyBorder(workbook, sheet.getCell(r, 0));
		applyBorder(workbook, sheet.getCell(r, 1));
		applyBorder(workbook, sheet.getCell(r, 2));

		r++;
		c = 0;
		sheet.setValue(r, c++, "单科目");
		sheet.setValue(r, c++, result.getV1ItemCount());
		sheet.setValue(r, c++, result.getV2ItemCount());

		r++;
		c = 0;
		sheet.setValue(r, c++, "表格行");
		sheet.setValue(r, c++, result.getV1TupleCount());
		sheet.setValue(r, c++, result.getV2TupleCount());

		r++;
		r++;
		c = 0;
		sheet.setValue(r, c++, "修订内容");
		sheet.setValue(r, c++, "新增");
		sheet.setValue(r, c++, "修改");
		sheet.setValue(r, c++, "删除");
		sheet.setValue(r, c++, "小计");

		applyBorder(workbook, sheet.getCell(r, 0));
		applyBorder(workbook, sheet.getCell(r, 1));
		applyBorder(workbook, sheet.getCell(r, 2));
		applyBorder(workbook, sheet.getCell(r, 3));
		applyBorder(workbook, sheet.getCell(r, 4));

		r++;
		c = 0;
		sheet.setValue(r, c++, "单科目");
		sheet.setValue(r, c++, result.getAddItemCount());
		sheet.setValue(r, c++, result.getChangeItemCount());
		sheet.setValue(r, c++, result.getRemoveItemCount());
		sheet.setFormula(
				r,
				c++,
				new StringBuilder().append("sum(").append("B")
						.append(r + 1).append(":").append("D").append(r + 1)
						.append(")").toString());

		r++;
		c = 0;
		sheet.setValue(r, c++, "表格行");
		sheet.setValue(r, c++, result.getAddTupleCount());
		sheet.setValue(r, c++, result.getChangeTupleCount());
		sheet.setValue(r, c++, result.getRemoveTupleCount());
		sheet.setFormula(
				r,
				c++,
				new StringBuilder().append("sum(").append("B")
						.append(r + 1).append(":").append("D").append(r + 1)
						.append(")").toString());

		sheet.setRowCount(sheet.getRowCount() + 1);
		SpreadSheet itemSheet = workbook.createSheet("单科目");
		SpreadSheet tupleSheet = workbook.createSheet("表格行");
		// Passing false leaves column 2 blank on both detail sheets.
		fillItemSheet(itemSheet, false);
		fillTupleSheet(tupleSheet, false);

		if (!StringUtils.isEmpty(this.context.getCopyPathOutPutFileName())) {
			File opFile = new File(this.context.getCopyPathOutPutFileName());
			if (opFile.getParentFile() != null && !opFile.getParentFile().exists()) {
				opFile.getParentFile().mkdirs();
			}

			String json = toJson(workbook);
			IOHelper.saveAsFile(json.getBytes("UTF-8"), this.context
					.getCopyPathOutPutFileName());
		}
	}

}
