/*
 * Request built by AbstractDirectFileRequest.error to carry an error message, and answers isError
 * with true. Its report fields are discarded: the getters return null or 0 and the setters do
 * nothing. Its error response joins the stored message with any extra text and carries the handle.
 */
package net.obsavex.cloud.direct.protocol;

import org.xbrl.word.common.ServerContext;

public class ErrorRequest extends AbstractDirectFileRequest {
    private String errorMessage;
    private int errorCode;
    private String packageFormat;

    @Override
    public String getErrorMessage() {
        return this.errorMessage;
    }

    public ErrorRequest(String message) {
        this.errorMessage = message;
    }

    @Override
    public boolean isError() {
        return true;
    }

    public String getPackageFormat() {
        return packageFormat;
    }

    @Override
    public DefaultFileResponse createErrorResponse(String message) {
        String msg = this.errorMessage;
        if (message != null) {
            // The texts are joined without a separator, so stored "bad file" and "x" give "bad
            // filex". A null stored message becomes the text null.
            msg += message;
        }

        DirectFileResponse response = new DirectFileExceptionResponse(msg);
        response.setHandle(this.getHandle());

        // The cast always holds, because DirectFileExceptionResponse extends DefaultFileResponse.
        return (DefaultFileResponse) response;
    }

    @Override
    public void save(ServerContext svrContext) {

    }

    @Override
    public String getEntityCode() {
        return null;
    }

    @Override
    public void setEntityCode(String code) {
    }

    @Override
    public String getReportType() {
        return null;
    }

    @Override
    public void setReportType(String reportType) {
    }

    @Override
    public String getReportEndDate() {
        return null;
    }

    @Override
    public void setReportEndDate(String value) {
    }

    @Override
    public String getXbrlFileName() {
        return null;
    }

    @Override
    public void setXbrlFileName(String value) {
    }

    @Override
    public String getChecksum() {
        return null;
    }

    @Override
    public void setChecksum(String value) {
    }

    @Override
    public String getBody() {
        return null;
    }

    @Override
    public void setBody(String body) {
    }

    @Override
    public String toJson() {
        // Uses the Jackson2Helper of a different package, not the one beside this class.
        return net.obsavex.xbrl.excel.utils.Jackson2Helper.fromObject(this);
    }

    @Override
    public int getAutoCommit() {
        return 0;
    }

    @Override
    public void setAutoCommit(int commit) {
    }

    @Override
    public String getBodyFile() {
        // With no path, the inherited close deletes nothing and saveBodyAsFile returns null.
        return null;
    }

    @Override
    public void setBodyFile(String bodyFile) {
    }

    @Override
    public String saveBodyAsFile() {
        return getBodyFile();
    }
}
