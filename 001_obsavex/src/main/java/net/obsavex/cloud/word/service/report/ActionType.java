/*
 * Lists the kinds of report-processing actions, such as validation, HTML, Word, PDF, Excel and
 * XBRL conversions, imports and database writes; the constants carry no data.
 */
package net.obsavex.cloud.word.service.report;

public enum ActionType {
    Validate,Html2Word,Html2Pdf,ExportXbrl,Word2Html,CommitReportWithVDH,Report2Html,Report2DB,ImportFile,
    ImportORCreateReport,CreateHtml,DirectFile,DirectProxy,CommitReport4Audit,ExportExcel,ImportAndValidate,
    ImportValidate2DB,ExportExcelByXbrl,OfficeData,ConvertXbrl,RecognitionXbrl,ParseOfficeFile,
    CompareReport,Xbrl2DB,RefreshWordDocument,
    BuildReviewPoints,ExportReportData
}
