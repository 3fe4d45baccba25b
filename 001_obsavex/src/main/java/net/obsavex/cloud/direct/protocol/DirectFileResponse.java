/*
 * Contract for the result of a direct file request: a process code and message, the task handle,
 * the file name and verification results. It also provides ways to render the result as JSON and
 * send it over a servlet response.
 */
package net.obsavex.cloud.direct.protocol;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import org.xbrl.word.common.Response;
import org.xbrl.word.report.XbrlErrorRoot;

/**
 * 文件处理异步响应请求结果。
 *
 */
public interface DirectFileResponse extends Response {
    public String toJson() throws IOException;

    public String getResultAsString() throws IOException;

    /**
     * DefaultFileResponse writes its JSON as UTF-8 and closes the servlet output stream
     * afterwards.
     */
    public void sendToClient(HttpServletResponse resp) throws IOException;

    /**
     * 获取状态代码，子类可以修改返回类型。
     */
    public String getProcessCode();

    /**
     * 获取状态的详细消息。如果是错误状态，那么Message内容应该传递错误消息。
     */
    public String getProcessMessage();

    /**
     * 设置处理结果
     *
     * @param processCode 状态代码
     * @param message     消息
     */
    public void setProcessResult(String processCode, String message);

    void setHandle(String handle);

    String getHandle();

    void setProcessCode(String processCode);

    void setProcessMessage(String processMessage);

    void setXbrlFileName(String xbrlFileName);

    //返回报文是否校验通过
    boolean getVerifyFlag();

    void setVerifyFlag(boolean verifyFlag);

    XbrlErrorRoot getVerifyMessages();

    //设置返回的校验消息
    void setVerifyMessages(XbrlErrorRoot value);
}
