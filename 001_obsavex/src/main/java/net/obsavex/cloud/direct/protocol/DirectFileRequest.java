/*
 * Contract for a direct file submission request: report identifiers, credentials, a Base64 body or
 * the file it is saved to, timing marks, attachments, and factories for waiting and error
 * responses. It extends Closeable so implementations can release the saved body file when the
 * request is finished. The JsonIgnore marks keep computed and response-building methods out of the
 * JSON form.
 */
package net.obsavex.cloud.direct.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.Closeable;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrReportFileVO;

import org.xbrl.word.common.Request;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.exception.ServerException;

/**
 * 文件处理请求接口
 *
 */
public interface DirectFileRequest extends Closeable, Request {
    /**
     * Values for getAutoCommit; 0 means no choice was given.
     */
    public static final int AUTO_COMMIT_UNKOWN = 0;
    public static final int AUTO_COMMIT_TRUE = 1;
    public static final int AUTO_COMMIT_FALSE = 2;

    public int getAutoCommit();

    public void setAutoCommit(int commit);

    String getUserName();

    void setUserName(String userName);

    String getPwd();

    void setPwd(String pwd);

    String getEntityCode();

    void setEntityCode(String code);

    String getReportType();

    void setReportType(String reportType);

    String getReportEndDate();

    void setReportEndDate(String value);

    String getXbrlFileName();

    void setXbrlFileName(String value);

    String getChecksum();

    void setChecksum(String value);

    String getBodyFile();

    void setBodyFile(String bodyFile);

    String getBody();

    void setBody(String body);

    String getHandle();

    void setHandle(String handle);

    /**
     * 是否错误请求
     *
     * @return 是否错误请求
     */
    @JsonIgnore
    boolean isError();

    boolean isAsync();

    void setAsync(boolean async);

    String getErrorMessage();

    @JsonIgnore
    DirectFileResponse createWaitingResponse(String message);

    @JsonIgnore
    DirectFileResponse createErrorResponse(String message);

    @JsonIgnore
    DirectFileResponse createErrorResponse(String procCode, String message);

    @JsonIgnore
    List<InputChannel> getInputChannels();

    void addInputChannel(InputChannel input);

    /**
     * Both DefaultFileRequest and ErrorRequest leave this empty.
     */
    void save(ServerContext svrContext);

    String getCompId();

    void setCompId(String compId);

    String getStockCode();

    void setStockCode(String stockCode);

    public String getReportId();

    public void setReportId(String id);

    public long getRequestBeginTime();//请求创建时间

    public void setRequestBeginTime(long requestCreateTime);

    public long getRequestEnqueTime();//排队时间

    public void setRequestEnqueTime(long requestEnqueTime);

    public long getRequestSendTime();//请求发往DocServe的时间

    public void setRequestSendTime(long requestSendTime);

    /**
     * 将请求的Body保存到文件中
     */
    String saveBodyAsFile() throws ServerException;

    List<CrReportFileVO> getAttachments();

    /**
     * Jackson derives a property name from each accessor, so JSON is written with attachments and
     * read with attachements.
     */
    void setAttachements(List<CrReportFileVO> files);

    /**
     * Returns null when the request is valid, otherwise a message describing the problem.
     */
    @JsonIgnore
    String validateProtocol();

    @JsonIgnore
    String toJson();

    /**
     * Returns a new request parsed from the JSON rather than changing the receiver.
     */
    DirectFileRequest fromJson(String json);

    String getOpUserId();

    void setOpUserId(String opUserId);
}
