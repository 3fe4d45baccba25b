/*
 * Error response whose code and message are set at construction. The one-argument form uses
 * ProcessCode.ERROR_EXCEPTION and keeps the message as given. The two-argument form takes the code
 * and prefixes the message with a fixed notice.
 */
package net.obsavex.cloud.direct.protocol;

/**
 * 方法处理结果。
 *
 */
public class DirectFileExceptionResponse extends DefaultFileResponse {
    public DirectFileExceptionResponse(String message) {
        this.setProcessMessage(message);
        this.setProcessCode(ProcessCode.ERROR_EXCEPTION);
    }

    public DirectFileExceptionResponse(String procCode, String message) {
        this.setProcessMessage("直接报送异常，请检查错误消息联系系统管理员：" + message);
        this.setProcessCode(procCode);
    }
}
