/*
 * Result of a direct file process: a process code, a message, the task handle, an optional body
 * and the verification outcome. It is written to the client as UTF-8 JSON through the shared
 * Jackson mapper. fromJson reads such JSON back, and when strict parsing fails it salvages what it
 * can and still returns a response object.
 */
package net.obsavex.cloud.direct.protocol;

import com.alibaba.fastjson.JSONObject;
import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.IOException;
import java.io.OutputStream;
import java.util.UUID;

import javax.servlet.http.HttpServletResponse;

import org.xbrl.word.report.XbrlErrorRoot;

/**
 * 文件处理的响应结果。
 *
 */
public class DefaultFileResponse implements DirectFileResponse {
    private String processCode;
    private String processMessage;
    private String handle; // 任务唯一标识
    private String body;
    private String format;
    private String xbrlFileName;
    private String orgCode;
    private boolean verifyFlag = false;
    private XbrlErrorRoot verifyMessages = null;

    public DefaultFileResponse() {
    }

    public DefaultFileResponse(String msg) {
        this.processMessage = msg;
    }

    public DefaultFileResponse(DirectFileRequest request) {
        // A null request leaves the handle unset.
        if (request != null) this.handle = request.getHandle();
    }

    public String getOrgCode() {
        return orgCode;
    }

    public void setOrgCode(String orgCode) {
        this.orgCode = orgCode;
    }

    public String getXbrlFileName() {
        return xbrlFileName;
    }

    public void setXbrlFileName(String xbrlFileName) {
        this.xbrlFileName = xbrlFileName;
    }

    public String getFormat() {
        return format;
    }

    public void setFormat(String format) {
        this.format = format;
    }

    public String getProcessCode() {
        return processCode;
    }

    public void setProcessCode(String processCode) {
        this.processCode = processCode;
    }

    public void setProcessResult(String processCode, String message) {
        this.processCode = processCode;
        this.processMessage = message;
    }

    public String getProcessMessage() {
        return processMessage;
    }

    public void setProcessMessage(String processMessage) {
        this.processMessage = processMessage;
    }

    public String getHandle() {
        // While no handle is set, each call yields a new random UUID that is never stored, so two
        // reads differ.
        return handle != null ? handle : UUID.randomUUID().toString();
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getBody() {
        return body;
    }

    public void setBody(String body) {
        this.body = body;
    }

    public boolean isVerifyFlag() {
        return verifyFlag;
    }

    public void setVerifyFlag(boolean verifyFlag) {
        this.verifyFlag = verifyFlag;
    }

    @Override
    public String toJson() throws IOException {
        return Jackson2Helper.fromObject(this);
    }

    /**
     * 获取结果的字符串形式
     */
    @JsonIgnore
    @org.codehaus.jackson.annotate.JsonIgnore
    public String getResultAsString() throws IOException {
        return toJson();
    }

    /**
     * 发送结果到客户端
     */
    @Override
    public void sendToClient(HttpServletResponse resp) throws IOException {
        resp.setContentType("application/json");
        OutputStream os = resp.getOutputStream();
        // The JSON text is encoded as UTF-8 explicitly. The stream is closed after the write, so
        // nothing more can be sent on this response.
        byte[] bs = getResultAsString().getBytes("UTF-8");
        os.write(bs);
        os.flush();
        os.close();
    }

    @Override
    public boolean getVerifyFlag() {
        return verifyFlag;
    }

    public XbrlErrorRoot getVerifyMessages() {
        return verifyMessages;
    }

    public void setVerifyMessages(XbrlErrorRoot value) {
        verifyMessages = value;
    }

    public static DirectFileResponse fromJson(String json) {
        try {
            return Jackson2Helper.getObjectMapper().readValue(json, DefaultFileResponse.class);
        } catch (Exception ex) {
            // Fallback when Jackson rejects the text. Object-like text is read leniently with
            // fastjson, and only processCode, processMessage and handle are copied. Any other text
            // becomes code 99, with the raw text as message.
            DefaultFileResponse result = new DefaultFileResponse();

            if (json != null && json.length() > 1 && json.charAt(0) == '{') {
                JSONObject ret = JSONObject.parseObject(json);

                // If the parsed object is null, the result keeps all its fields unset.
                if (ret != null) {
                    result.setProcessCode(ret.getString("processCode"));
                    result.setProcessMessage(ret.getString("processMessage"));
                    result.setHandle(ret.getString("handle"));
                }
            } else {
                result.setProcessResult("99", json);
            }
            return result;
        }
    }
}
