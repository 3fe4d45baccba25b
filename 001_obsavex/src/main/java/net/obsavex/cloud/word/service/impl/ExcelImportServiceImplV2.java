/*
 * Reads an XLSX workbook sheet by sheet and writes each data row into the database table named on
 * that sheet. Row 0 holds the table name in cell 0, an optional generated-key column in cell 2 and
 * optional match-key columns in cell 4, separated by "|". Row 2 holds column names and row 3 holds
 * column types, and data starts at row 4. For each row, saveExcelData fills a shared rowData map
 * and checks existsRecord to choose between buildInsertSql and buildUpdateSql. It then binds every
 * value under the hex parameter name produced by param.
 */
package net.obsavex.cloud.word.service.impl;

import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.info.DBIntoConfig;
import net.obsavex.cloud.word.model.xdb.StkIndexCat;
import net.obsavex.cloud.word.model.xdb.StkIndexDict;
import net.obsavex.cloud.word.service.ExcelImportServiceI;
import net.obsavex.cloud.word.service.IndexCatServiceI;
import net.obsavex.cloud.word.service.IndexDictServiceI;
import net.obsavex.cloud.word.service.IndexParameterServiceI;
import net.obsavex.cloud.word.util.PoiUtil;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.lang.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.CellValue;
import org.apache.poi.ss.usermodel.DataFormatter;
import org.apache.poi.ss.usermodel.FormulaEvaluator;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.xbrl.word.tagging.Range;
import org.xbrl.word.utils.BaseRange;
import org.xbrl.word.utils.RangeUtils;

/**
 * Excel数据导入处理封装类。
 * <p>
 * 此类实现将excel对应的sheet单据页解析，根据特定值的要求构建对应sql，最终批量执行入库操作
 * 注意事项：针对excel中的空格、格式化数字、此类也进行相应的处理
 *
 */
public class ExcelImportServiceImplV2  extends BaseServiceImpl<Object> implements ExcelImportServiceI {
    /**
     * Runs every generated select, insert, update and delete through named parameters.
     */
    @Autowired
    private BaseDaoI dao;
    @Autowired
    private IndexParameterServiceI indexParameterService;
    @Autowired
    private IndexCatServiceI indexCatService;
    @Autowired
    private IndexDictServiceI indexDictService;
    /**
     * 带格式的数字获取
     */
    DataFormatter formatter = new DataFormatter();
    /**
     * 单元格公式计算器（只读取缓存的公式结果）
     */
    private static final FormulaEvaluator FORMULA_EVALUATOR = new FormulaEvaluator() {
        // Each method here either does nothing or returns the result type already stored in the
        // formula cell, so formula cells are read from their stored results and never
        // recalculated.
        public void clearAllCachedResultValues() {
        }

        public void notifySetFormula(Cell cell) {
        }

        public void notifyDeleteCell(Cell cell) {
        }

        public void notifyUpdateCell(Cell cell) {
        }

        public CellValue evaluate(Cell cell) {
            return null;
        }

        public Cell evaluateInCell(Cell cell) {
            return null;
        }

        public void evaluateAll() {
        }

        // Reports the stored result type so the formula cell can be formatted like a plain cell of
        // that type.
        public int evaluateFormulaCell(Cell cell) {
            return cell.getCachedFormulaResultType();
        }

        public void setDebugEvaluationOutputForNextEval(boolean value) {
        }

        public void setIgnoreMissingWorkbooks(boolean ignore) {
        }

        public void setupReferencedWorkbooks(Map<String, FormulaEvaluator> workbooks) {
        }

        public CellType evaluateFormulaCellEnum(Cell cell) {
            return cell.getCachedFormulaResultTypeEnum();
        }
    };

    @Override
	public void saveExcelData(XSSFWorkbook readWorkBook) throws Exception {
		// These locals hold per-sheet settings, and rowData and sql are reused for every row, so
		// each must be reset before it is reused.
		String tableName = "";
		String columnTitles = "";
		String typeTitles = "";
		String picKey = "";

		int iRows = 1;
		int iColumns = 0;

		LinkedHashMap<Integer, String> allPostion = new LinkedHashMap<Integer, String>();
		LinkedHashMap<Integer, String> allTypeColumn = new LinkedHashMap<Integer, String>();
		LinkedHashMap<String, Object> rowData = new LinkedHashMap<String, Object>();

		StringBuffer sql = new StringBuffer();

		List<String> paraList = null;
		Map<String, Object> paraArgs = new HashMap<String, Object>();
		// paraList gathers map statements for STK_INDEX_CAT, with placeholders numbered by list
		// size. paraArgs holds the values for all of them, so placeholder names stay unique within
		// one batch.
		StringBuffer paraSql = new StringBuffer(
				" DELETE FROM STK_INDEX_CAT_PARAMETER_MAP;  ");
		paraList = new ArrayList<String>();

		for (int i = 0; i < readWorkBook.getNumberOfSheets(); i++) {
			XSSFSheet sheet = readWorkBook.getSheetAt(i);
			// 获取当前sheet页第一行, 取出当前表名
			if (sheet.getRow(0) != null) {
				tableName = PoiUtil.getCellValue(sheet.getRow(0).getCell(0));
				if ("STK_INDEX_CAT".equalsIgnoreCase(tableName)) {
					// The delete is queued first, so it runs after the first data row's own
					// statement and before that row's map inserts.
					paraList.add(" DELETE FROM STK_INDEX_CAT_PARAMETER_MAP;  ");
				}
				// An empty or missing generated-key cell turns off UUID generation and the extra
				// key column in inserts.
				picKey = PoiUtil.getCellValue(sheet.getRow(0).getCell(2)) != null ? PoiUtil
						.getCellValue(sheet.getRow(0).getCell(2)).toLowerCase()
						: null;
				// 用于判断记录是否已存在的键列（多个以|分隔）
				String uKey = PoiUtil.getCellValue(sheet.getRow(0).getCell(4)) != null ? PoiUtil
						.getCellValue(sheet.getRow(0).getCell(4)).toLowerCase()
						: "";
				// 获取字段名行
				Row headRow = sheet.getRow(2);
				// Header names are trimmed and lowercased, so colName is always lowercase and
				// rowData keys such as "cat_id" match it.
				loadHeaderRow(headRow, allPostion);

				// 获取字段类型， 用于处理单元格格式为number类型对应sql 参数值的读
				loadHeaderRow(sheet.getRow(3), allTypeColumn);
				// The column count comes from the name row, so data cells beyond the last header
				// are ignored.
				iColumns = sheet.getRow(2).getLastCellNum();

				// Rows 0 to 3 are headers. Missing rows are skipped instead of failing.
				for (int k = 4; k <= sheet.getLastRowNum(); k++) {

					Row result = sheet.getRow(k);

					if (result == null) {
						continue;
					}
					sql.setLength(0);
					rowData.clear();
					if (picKey != null && !"".equals(picKey.trim())) {
						// Every row gets a new UUID for the generated-key column, including rows
						// later judged to be placeholders.
						String keyvalue = UUID.randomUUID().toString();
						rowData.put(picKey, keyvalue);
					}
					for (int o = 0; o < iColumns; o++) {
						// 单元格值Range
						Range cellRng = RangeUtils.create(result.getCell(o));
						
						// 获取单元格值（去除空格及千分位）
						String colName = allPostion.get(o);
						String cellText = getCellText(cellRng) != null ? getCellText(cellRng).trim() : null;
						
						
						//是否为空 行判断这里直接break
						if (o == 0 && StringUtils.isBlank(cellText)) {
							// A blank first cell stops reading the row. rowData then holds at most
							// the UUID, and isPlaceholderRow drops that row.
							break;
						}

						if ("STK_INDEX_CAT".equalsIgnoreCase(tableName)) {
							if ("CAT_ID".equalsIgnoreCase(colName)||"PID".equalsIgnoreCase(colName)) {
								resolveCatRef(rowData, colName, cellText);
								continue;
							} else if ("INDEX_PARAMS".equalsIgnoreCase(colName)) {
								if (cellText != null&&!StringUtils.isEmpty(cellText)) {
									String[] paramlist = StringUtils.defaultString(cellRng.text(), cellText).trim()
											.toLowerCase().split(",");
									for (String id : paramlist) {
										// Ids are lowercased and split on commas but not trimmed,
										// so "a, b" yields "a" and " b".
										String paraid = id;

										// rowData holds "cat_id" only if the CAT_ID column comes
										// before INDEX_PARAMS in the sheet. Otherwise "null" is
										// bound as the category id.
										String catId = rowData.get("cat_id") != null ? rowData
												.get("cat_id").toString() : "";
										//添加相应的参数内容
										paraSql.setLength(0);
										paraSql.append(" insert into STK_INDEX_CAT_PARAMETER_MAP (index_cat_id, parameter_id)");
										// For the third queued statement (size 2), this produces
										// placeholders :catId2 and :paramId2.
										paraSql.append(" values (:catId").append(paraList.size()).append(", :paramId").append(paraList.size()).append("); ");
										paraArgs.put("catId" + paraList.size(), String.valueOf(rowData.get("cat_id")));
										paraArgs.put("paramId" + paraList.size(), paraid);
										paraList.add(paraSql.toString());
									}
								}
								   continue;
							} else if ("TABLE_NAME".equalsIgnoreCase(colName)
									||"ORDER_BY_CLAUSE".equalsIgnoreCase(colName)
									||"ORDER_COLUMN".equalsIgnoreCase(colName)
									||"INDEX_NAME".equalsIgnoreCase(colName)
									||"PRIMARY_KEYS".equalsIgnoreCase(colName)) {
								rowData.put(
										colName,
										cellText != null ? cellText
												.toLowerCase() : null);
								continue;
							} else if ("REPORT_TYPES".equalsIgnoreCase(colName)) {
								rowData.put(
										colName,
										cellText != null ? cellText
												.toUpperCase() : null);
								continue;
							}
						} else if ("STK_INDEX_DICT".equalsIgnoreCase(tableName)) {
							if ("INDEX_ID".equalsIgnoreCase(colName)||"PID".equalsIgnoreCase(colName)||"CAT_ID".equalsIgnoreCase(colName)) {
								resolveDictRef(rowData, colName, cellText);
								continue;
							} else if ("TABLE_NAME".equalsIgnoreCase(colName)|| 
									"COLUMN_NAME".equalsIgnoreCase(colName)||
									"INDEX_NAME".equalsIgnoreCase(colName)) {
								rowData.put(
										colName,
										cellText != null ? cellText
												.toLowerCase() : null);
								continue;
							}  else if ("SHOW_TYPE".equalsIgnoreCase(colName)) {
								rowData.put(
										colName,
										cellText != null ? cellText
												.toUpperCase() : null);
								continue;
							}
						}else if("STK_INDEX_PARAMETERS".equalsIgnoreCase(tableName)){
							if ("ID".equalsIgnoreCase(colName)||"PARAMETER_NAME".equalsIgnoreCase(colName)) {
								rowData.put(
										colName,
										cellText != null ? cellText
												.toLowerCase() : null);
								continue;
							}
						} 

						// For number columns, a non-string cell gives its numeric value. Numeric
						// text such as "12.5" is converted through BigDecimal, other text gives 0,
						// and a missing cell gives 0.
						if ("number".equalsIgnoreCase(allTypeColumn.get(o))) {
							rowData.put(
									colName,
									result.getCell(o) != null ? (result.getCell(o).getCellTypeEnum() != CellType.STRING ? result.getCell(
											o).getNumericCellValue() : (isNumber(cellText) ? new BigDecimal(cellText).doubleValue() : 0d)) : 0d);
						} else {
							rowData.put(colName, cellText);
						}
					}

					// 判断处理行数据如下情况：如果整行数据大部分内容均为0,空,null 等，跳过对该行处理
					if (isPlaceholderRow(rowData, picKey)) {
						continue;
					}
					// With no match-key columns this is false, so every row is inserted.
					boolean isupdate = existsRecord(uKey, tableName, rowData);
					if (!isupdate) {
						// 构建对应的insert 入库sql 执行对应的指令
						buildInsertSql(allPostion, tableName, picKey, sql);

					} else {
						// 构建对应的update 入库sql 操作
						buildUpdateSql(allPostion, tableName, uKey, sql);

					}
					// An update built with no key columns is left empty, and nothing is executed.
					if (sql.length() > 0) {
						Map<String, Object> args = new HashMap<String, Object>();
						for (Map.Entry<String, Object> e : rowData.entrySet()) {
							// Keys become hex parameter names, matching the placeholders that the
							// builders emit for the same column names.
							args.put(param(e.getKey()), e.getValue());
						}
						dao.executeSql(sql.toString(), args);
					}
					
					
					if (paraList != null && paraList.size() > 0) {
						//批量插入
						for(String sqlitem:paraList){
							// Every queued statement gets the whole paraArgs map, which also holds
							// values for the other statements' placeholders.
							dao.executeSql(sqlitem, paraArgs);
						}
						paraList.clear();
						paraArgs.clear();
					}

				}

			}
		}
	}
    /**
     * 判断当前指标列表中是否已经存在关联关系
     * @param catId
     * @param paraid
     * @return
     */
    private boolean existsCatParameterMap(String catId,String paraid) {
    	// Looks for a category-to-parameter map row. Blank input on either side skips the query
    	// and returns false.
    	boolean existsWin = false;
    	String sql = "";
    	StringBuffer sqlSearch = new StringBuffer();
    	if (StringUtils.isNotBlank(catId) && StringUtils.isNotBlank(paraid)) {
			Map<String, Object> arguMap = new HashMap<String, Object>();
			arguMap.put("catId", catId);
			arguMap.put("paramId", paraid);
			sqlSearch.append("select * from STK_INDEX_CAT_PARAMETER_MAP where index_cat_id=:catId and parameter_id=:paramId");
			sql = sqlSearch.toString();
			List datalist = dao.findBySql(sql, arguMap);
			if (datalist != null && datalist.size() > 0) {
				existsWin = true;
			}
		}
		return existsWin;
    }

    private void resolveCatRef(LinkedHashMap<String,Object> rowData, String colName,String cellText){
        // For category sheets, PID is resolved to a category id through the category service's
        // label-or-id lookup, and becomes null when nothing matches. CAT_ID is stored lowercased
        // as given.
        String inputTxt=cellText!=null?cellText.toLowerCase():null;
        if ("PID".equalsIgnoreCase(colName)){
            StkIndexCat cat=indexCatService.getByLabelOrId(inputTxt);
            rowData.put(colName,cat!=null?cat.getCatId():null);
        }else if ("CAT_ID".equalsIgnoreCase(colName)) {
            rowData.put(colName, inputTxt!=null?inputTxt.toLowerCase():null);
        }
    }

    private void resolveDictRef(LinkedHashMap<String,Object> rowData, String colName,String cellText){
        // For dictionary sheets, PID is resolved through the dictionary lookup and CAT_ID through
        // the category lookup, and either becomes null when nothing matches. INDEX_ID is stored
        // lowercased.
        String inputTxt=cellText!=null?cellText.toLowerCase():null;
        if ("PID".equalsIgnoreCase(colName)){
            StkIndexDict indexDict=indexDictService.getByNameOrId(inputTxt);
            rowData.put(colName,indexDict!=null?indexDict.getIndexId():null);
        }else if ("CAT_ID".equalsIgnoreCase(colName)) {
            StkIndexCat cat=indexCatService.getByLabelOrId(inputTxt);
            rowData.put(colName, cat!=null?cat.getCatId():null);
        }else if ("INDEX_ID".equalsIgnoreCase(colName)) {
            rowData.put(colName, inputTxt!=null?inputTxt.toLowerCase():null);
        }
    }


    /**
	 * 根据一行的非空比率 判断是否为占位行，还需结合主键情况
	 * @param rowData
	 * @param pkick
	 * @return
	 */
	private boolean isPlaceholderRow(LinkedHashMap<String, Object> rowData,String pkick) {
		//判断指定key 是否有值
		int pickRatio =0;
		// With a generated key present, other values are compared to the UUID instead of to blank.
		// For example, {uuid, null, null} counts 3 of 3 and is a placeholder.
		String pickValue = "";
		if(pkick!=null&&!"".equals(pkick.trim())){
			pickValue = rowData.get(pkick)!=null?rowData.get(pkick).toString():"";
		}
		// The scan stops at the first value that counts as real. The count then stays below the
		// map size, and the row is kept.
		for(Object objValue:rowData.values()){
			if(objValue==null){
				pickRatio+=1;
			} else {
				if("".equals(pickValue)){
					if("".equals(objValue.toString().trim()) || objValue.equals(0)){
						pickRatio+=1;
					} else {
						break;
					}
				} else {
					if(pickValue.equals(objValue.toString().trim()) || objValue.equals(0)){
						pickRatio+=1;
					} else {
						break;
					}
				}
			}
		}
		
		// An empty map counts 0 of 0 and is treated as a placeholder. This happens for a row with
		// a blank first cell when there is no generated key.
		if(pickRatio<rowData.values().size()){
			return false;
		} else {
			return true;
		}
	}
    
	/**
	 * 加载excel表头行
	 * 
	 * @param headRow
	 * @param mapHead
	 */
	private void loadHeaderRow(Row headRow,LinkedHashMap<Integer, String> mapHead) {
		// Columns are keyed by index, and a blank header cell maps to null.
		mapHead.clear();
		for (int j = 0; j < headRow.getLastCellNum(); j++) {
			String value = PoiUtil
					.getCellValue(headRow.getCell(j));
			mapHead.put(j, value != null ? value.trim().toLowerCase() : null);
		}
	}

	/**
	 * 获取单元格值
	 * @param range 单元格
	 * @return 单元格值
	 */
	private String getCellText(Range range){
		try {
			if (range instanceof BaseRange) {
				// Reads the formatted text, then removes all spaces. A cell that is empty or only
				// a dash becomes "".
				String cellText= ((BaseRange) range).getText(formatter, FORMULA_EVALUATOR);
				cellText=cellText!=null?cellText.replace(" ",""):"";
				if(StringUtils.isEmpty(cellText) || "—".equals(cellText) || "-".equals(cellText)){
					return "";
				}
				// Commas are removed only for the numeric test, so "1, 234" becomes "1234".
				// Non-numeric cells instead return range.text() unchanged.
				cellText=cellText!=null?cellText.replace(",",""):"";
				if (isNumber(cellText)) {
					return cellText;
				}
				cellText = range.text();
				if (!StringUtils.isEmpty(cellText) && !"—".equals(cellText) && !"-".equals(cellText)) {
					return cellText;
				} else {
					return "";
				}
			} else {
				return range.text();
			}
		} catch (Exception ex) {
			// 取值失败时返回null
			return null;
		}
	}
	
	/**
	 * Accepts anything BigDecimal can parse, including "1e3" and "-0.5". null is rejected because
	 * the constructor throws.
	 */
	private boolean isNumber(String value) {
		try {
			BigDecimal bigvalue = new BigDecimal(value);
			return true;
		} catch (Throwable te) {
			return false;
		}
	}

	
	/**
	 * 执行入库sql构建 ：insert指令拼接
	 * @param selPosition
	 * @param targetTable
	 */
	private void buildInsertSql(LinkedHashMap<Integer, String> selPosition,String targetTable,String picKey,StringBuffer sql) {
		// For example, table t with generated key id and headers a and b gives: Insert into
		// "t"("id","a","b")  values (:p6964,:p61,:p62).
		sql.append("Insert into ").append(quote(targetTable)).append("(");
		if(picKey!=null&&!"".equals(picKey.trim())){
			sql.append(quote(picKey)).append(",");
		}
		for(String colkey:selPosition.values()){
			//STK_INDEX_CAT表index_params不存在实际的数据中，跳过
			if("INDEX_PARAMS".equalsIgnoreCase(colkey)&&"STK_INDEX_CAT".equalsIgnoreCase(targetTable)){
				continue;
			}
			sql.append(quote(colkey)).append(",");
		}
		// Removes the trailing comma left by the loop.
		sql.setLength(sql.length()-1);
		sql.append(") ");
		sql.append(" values (");
		
		if(picKey!=null&&!"".equals(picKey.trim())){
			sql.append(":").append(param(picKey)).append(",");
		}
		for(String colkey:selPosition.values()){
			//STK_INDEX_CAT表index_params不存在实际的数据中，跳过
			if("INDEX_PARAMS".equalsIgnoreCase(colkey)&&"STK_INDEX_CAT".equalsIgnoreCase(targetTable)){
				continue;
			}
			sql.append(":").append(param(colkey)).append(",");
		}
		sql.setLength(sql.length()-1);
		sql.append(") ");
	}

	/**
	 * 
	 * @param selPosition excel对应的栏目内容
	 * @param targetTable 入库的数据表
	 * @param picKey excel中 check列用于判断单据行是否存在
	 * @param sql 生成的sql内容
	 */
	private void buildUpdateSql(LinkedHashMap<Integer, String> selPosition,String targetTable,String picKey,StringBuffer sql) {
		// The SET list covers every header column, and the WHERE clause matches each "|"-separated
		// key column. For example, key "a|b" adds  and "a"=:p61 and "b"=:p62.
		if(picKey!=null&&!"".equals(picKey.trim())){
			sql.append(" update  ").append(quote(targetTable)).append(" set ");
			for(String colkey:selPosition.values()){
				//STK_INDEX_CAT表index_params不存在实际的数据中，跳过
				if("INDEX_PARAMS".equalsIgnoreCase(colkey)&&"STK_INDEX_CAT".equalsIgnoreCase(targetTable)){
					continue;
				}
				sql.append(quote(colkey)).append("=:").append(param(colkey)).append(",");
			}
			sql.setLength(sql.length()-1);
			sql.append(" where 1=1 ");
			String [] splitkey = picKey.split("\\|");
			for(String mykey:splitkey){
				sql.append(" and ").append(quote(mykey)).append("=:").append(param(mykey));
			}
		}
	}

	/**
	 * excel中的表名、列名按SQL标准加双引号（内含的双引号写两次，"."仍分隔模式与表名），
	 * 按小写匹配，与不加引号时一致
	 * @param name 表名或列名
	 * @return 加引号的名称
	 */
	private static String quote(String name) {
		// Example: "Sch.Tab" becomes "sch"."tab". A double quote inside a name is doubled.
		return "\"" + name.toLowerCase().replace("\"", "\"\"").replace(".", "\".\"") + "\"";
	}

	/**
	 * 列名对应的命名参数：列名可含任意文字，参数名取其UTF-8编码的十六进制
	 * @param name 列名
	 * @return 参数名
	 */
	private static String param(String name) {
		// For example, "id" gives "p6964". Names with spaces or non-ASCII letters still give valid
		// parameter names.
		return "p" + Hex.encodeHexString(name.getBytes(StandardCharsets.UTF_8));
	}

	private Boolean existsRecord(String checkpick, String tableName, LinkedHashMap<String, Object> rowData) {
		Boolean existsWin = false;
		String sql = "";
		StringBuffer sqlSearch = new StringBuffer();
		if(checkpick!=null&&!"".equals(checkpick.trim())){
			Map<String, Object> arguMap = new LinkedHashMap<String, Object>();
			String [] splitkey = checkpick.split("\\|");
			// Key columns missing from rowData are bound as empty strings, so they match only
			// empty stored values.
			sqlSearch.append("select * from ").append(quote(tableName)).append(" where 1=1 ");
			for(String mykey:splitkey){
				sqlSearch.append(" and ").append(quote(mykey)).append("=:").append(param(mykey));
				arguMap.put(param(mykey), rowData.get(mykey)!=null?rowData.get(mykey):"");
			}
			
			sql = sqlSearch.toString();
			
			List datalist = dao.findBySql(sql, arguMap);
			if(datalist!=null&&datalist.size()>0){
				existsWin = true;
			}
		}
		return existsWin;
	}
	
	
	private Connection openConnection() throws SQLException {
        // Loads the driver class named in the shared DBIntoConfig, then connects with its URL and
        // credentials. The caller must close the connection.
        DBIntoConfig dbconfig = DBIntoConfig.getInstance();
        Connection con = null;
        try {
            Class.forName(dbconfig.getDriverClass());
        } catch (ClassNotFoundException e) {
            // An unknown driver class prints a stack trace and returns null instead of throwing.
            e.printStackTrace();
            return null;
        }
        con = DriverManager.getConnection(dbconfig.getUrl(), dbconfig.getUserName(),dbconfig.getPassword());
        return con;
    }

    private void closeQuietly(Object obj) {
        // Closes a ResultSet, PreparedStatement or Connection and ignores close errors. Null and
        // other types are ignored.
        if (obj != null) {
            if (obj instanceof ResultSet) {
                ResultSet rs = (ResultSet) obj;
                try {
                    rs.close();
                } catch (SQLException e) {
                    // do nothing
                }
            } else if (obj instanceof PreparedStatement) {
                PreparedStatement stat = (PreparedStatement) obj;
                try {
                    stat.close();
                } catch (SQLException e) {
                    // do nothing
                }
            } else if (obj instanceof Connection) {
                Connection con = (Connection) obj;
                try {
                    con.close();
                } catch (SQLException e) {
                    // do nothing
                }
            }
        }
    }
}
