/*
 * Request object that carries only a task handle and reports the DirectFile process type. Both of
 * its response factories return null, so callers build responses themselves.
 */
package net.obsavex.cloud.direct.protocol;

import java.io.IOException;

import org.xbrl.word.common.processor.ProcessType;

public class DefaultQueryRequest implements DirectQueryRequest {
    private String handle;

    public DefaultQueryRequest() {

    }

    @Override
    public ProcessType getProcessType() {
        return ProcessType.DirectFile;
    }

    /**
     * 是否错误请求
     *
     * @return 是否错误请求
     */
    @Override
    public boolean isError() {
        return false;
    }

    @Override
    public DefaultFileResponse createErrorResponse(Object caseData) {
        return null;
    }

    @Override
    public DefaultFileResponse createWaitingResponse(Object processData) {
        return null;
    }

    public String getHandle() {
        return handle;
    }

    @Override
    public void setHandle(String handle) {
        this.handle = handle;

    }

    @Override
    public String toJson() throws IOException {
        String str = Jackson2Helper.fromObject(this);
        // Jackson2Helper returns null on failure; substituting an empty string means callers
        // always get a string.
        if (str == null) str = "";
        return str;
    }

}
