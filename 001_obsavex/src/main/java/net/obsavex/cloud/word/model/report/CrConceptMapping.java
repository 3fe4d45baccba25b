/*
 * Mapping from a qualified name to a database table, column and data type, plus unit and label.
 * The target can be given as one definition string that parse splits, and parse also decides
 * validity. isValid reflects only the outcome of the last parse call.
 */
package net.obsavex.cloud.word.model.report;

import org.apache.commons.lang.StringUtils;

public class CrConceptMapping{
		/**
		 * Package-private, so isEqual and other classes in this package read these fields
		 * directly.
		 */
		String qname;
		String tableName;
		String columnName;
		String dataType;
		String unit;
		String labelCn;
		private boolean update;
		String columnDef;
		boolean valid;
		
		public boolean isUpdate() {
			return update;
		}

		public void setUpdate(boolean update) {
			this.update = update;
		}

		public String getLabelCn() {
			return labelCn;
		}
		
		/**
		 * 只比较映射信息
		 */
		public boolean isEqual(CrConceptMapping cm) {
			// Null-safe, field-by-field comparison of the six mapping fields; the update flag,
			// columnDef and valid are ignored.
			if(StringUtils.equals(qname, cm.qname) && StringUtils.equals(tableName, cm.tableName)
					&& StringUtils.equals(columnName, cm.columnName) && StringUtils.equals(dataType, cm.dataType)
					&& StringUtils.equals(unit, cm.unit) 
					&& StringUtils.equals(labelCn, cm.labelCn)
					) {
				return true;
			}
			return false;
		}

		public void setLabelCn(String labelCn) {
			this.labelCn = labelCn;
		}

		public String getQName() {
			return qname;
		}

		public void setQName(String qname) {
			this.qname = qname;
		}

		public String getTableName() {
			return tableName;
		}

		public void setTableName(String tableName) {
			this.tableName = tableName;
		}

		public String getColumnName() {
			return columnName;
		}

		public void setColumnName(String columnName) {
			this.columnName = columnName;
		}

		public String getDataType() {
			return dataType;
		}

		public void setDataType(String dataType) {
			this.dataType = dataType;
		}

		public String getUnit() {
			return unit;
		}

		public void setUnit(String unit) {
			this.unit = unit;
		}

		public String getColumnDef() {
			return columnDef;
		}

		public void setColumnDef(String columnDef) {
			this.columnDef = columnDef;
		}

		public boolean isValid() {
			return valid;
		}
		
		//解析columnDef,得到table/column/datatype
		public void parse() {
			// Reset first, so a failed parse clears an earlier success. With an empty qname the
			// method stops here and leaves columnDef untouched.
			valid = false;
			if(StringUtils.isEmpty(qname))return;
			
			if(!StringUtils.isEmpty(columnDef)) {
				// The stored columnDef field itself is replaced by its upper-case form.
				columnDef = columnDef.toUpperCase();//全部转换为大写
				int indexOf = columnDef.indexOf(".");//表/列区分符
				if(indexOf != -1) {
					// Splits at the first dot, then at the first space after it. For example,
					// "cr_x.amt decimal(18,2)" gives table CR_X, column AMT, type DECIMAL(18,2)
					// and valid true. With a dot but no space, tableName is still overwritten,
					// while columnName and dataType keep their old values and valid stays false.
					tableName = columnDef.substring(0, indexOf).trim();
					
					String s = columnDef.substring(indexOf+1);
					int indexOf1 = s.indexOf(" ");//列/类型区分符
					if(indexOf1 != -1) {
						columnName = s.substring(0, indexOf1).trim();
						dataType = s.substring(indexOf1+1).trim();
						valid = true;
					} 
				}
			}
		}
	}
