/*
 * Mutable holder for the outcome of an HTML report operation: a JSON result string, a message for
 * the ajax reply, an error count and the underlying validation result. Each value is set and read
 * through plain accessors.
 */
package net.obsavex.cloud.word.service.report;

import org.xbrl.word.report.ValidateResult;

/**
 * Class name: HtmlValidateResult <br>
 */
public class HtmlValidateResult {
    private String jsonResult;
    private String ajaxMessage;
    private int errorCount;
    private ValidateResult validateResult;

    public String getAjaxMessage() {
        return ajaxMessage;
    }

    public void setAjaxMessage(String ajaxMessage) {
        this.ajaxMessage = ajaxMessage;
    }

    public String getJsonResult() {
        return jsonResult;
    }

    public void setJsonResult(String jsonResult) {
        this.jsonResult = jsonResult;
    }

    public int getErrorCount() {
        return errorCount;
    }

    public void setErrorCount(int errorCount) {
        this.errorCount = errorCount;
    }

    /**
     * Returns the stored validation result, which is null until setValidateResult has been called.
     */
    public ValidateResult getValidateResult(int errorCount) {
        return this.validateResult;
    }

    public void setValidateResult(ValidateResult validateResult) {
        this.validateResult = validateResult;
    }

}
