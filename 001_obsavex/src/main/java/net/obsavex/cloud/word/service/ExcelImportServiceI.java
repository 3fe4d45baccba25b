/*
 * Contract for saving an XSSF workbook's data; failures surface as checked exceptions.
 */
package net.obsavex.cloud.word.service;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;

public interface ExcelImportServiceI extends BaseServiceI<Object> {
    void saveExcelData(XSSFWorkbook book) throws Exception;
}
