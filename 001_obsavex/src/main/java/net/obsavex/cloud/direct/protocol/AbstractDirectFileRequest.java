/*
 * Holds the shared state of a direct file submission request: credentials, a handle, report
 * identifiers, timing marks, attachments, and a Base64 body or the path of the file it is saved
 * to. It also gives the default behaviour for requests that are not errors. DefaultFileRequest and
 * ErrorRequest extend it, and the static error factory returns an ErrorRequest, whose isError
 * answers true. JSON conversion in both directions goes through Jackson2Helper, and getters marked
 * JsonIgnore keep the channel list, process type and timing values out of that JSON. close deletes
 * the body file when a path is set, so closing a request removes the body file it saved.
 */
package net.obsavex.cloud.direct.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import net.obsavex.cloud.word.model.report.CrReportFileVO;

import org.apache.commons.io.FileUtils;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.channel.InputChannel;
import org.xbrl.word.common.processor.ProcessType;

public abstract class AbstractDirectFileRequest implements DirectFileRequest {
    /**
     * Starts empty and grows through addInputChannel, which keeps nulls and duplicates out.
     */
    private List<InputChannel> inputChannels = new ArrayList<>();

    private String userName;
    private String pwd;
    private String handle;
    private boolean fromRedis;

    private String reportId;  //报告ID
    private long requestBeginTime;//请求创建时间
    private long requestEnqueTime;//排队时间
    private long requestSendTime;//请求发往DocServe的时间

    private String opUserId;
    private String opUserName;

    private List<CrReportFileVO> attachments;
    /**
     * Holds one of the AUTO_COMMIT_* values of DirectFileRequest; the default 0 matches
     * AUTO_COMMIT_UNKOWN.
     */
    private int autoCommit;

    private String entityCode;
    private String reportType;
    private String reportEndDate;
    private String xbrlFileName;
    private boolean async;

    private String checksum;
    private String bodyFile;
    private String body;
    private String compId;
    private String stockCode;


    public void setFromRedis(boolean bfromRedis) {
        this.fromRedis = bfromRedis;
    }

    public boolean isFromRedis() {
        return this.fromRedis;
    }


    public String getHandle() {
        return handle;
    }

    public void setHandle(String handle) {
        this.handle = handle;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPwd() {
        return pwd;
    }

    public void setPwd(String pwd) {
        this.pwd = pwd;
    }

    /**
     * Returns the live list, so callers that add to it directly bypass the null and duplicate
     * checks of addInputChannel.
     */
    @JsonIgnore
    public List<InputChannel> getInputChannels() {
        return inputChannels;
    }

    @JsonIgnore
    public ProcessType getProcessType() {
        return ProcessType.DirectFile;
    }

    @Override
    public void addInputChannel(InputChannel input) {
        // contains compares with equals, so adding an equal channel twice leaves one entry; a null
        // argument is ignored.
        if (input != null && this.inputChannels.contains(input) == false)
            this.inputChannels.add(input);
    }

    @Override
    public DirectFileResponse createWaitingResponse(String message) {
        // Returns null here; DefaultFileRequest overrides it to build a real waiting response.
        return null;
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

    /**
     * 创建一个错误请求
     *
     * @param message 错误消息
     * @return 客户端请求
     */
    public static AbstractDirectFileRequest error(String message) {
        // Gives callers a request object even when a request could not be built normally, so they
        // can test isError and answer through createErrorResponse.
        return new ErrorRequest(message);
    }

    @Override
    public String getErrorMessage() {
        return null;
    }

    @Override
    public DirectFileResponse createErrorResponse(String message) {
        // The response carries this request's handle so the client can match the error to its
        // submission.
        DirectFileResponse response = new DirectFileExceptionResponse(message);
        response.setHandle(getHandle());
        return response;
    }

    @Override
    public DirectFileResponse createErrorResponse(String procCode, String message) {
        // DirectFileExceptionResponse prefixes the message with a fixed notice in this form, while
        // the one-argument variant keeps the message as given.
        DirectFileResponse response = new DirectFileExceptionResponse(procCode, message);
        response.setHandle(getHandle());

        return response;
    }

    /**
     * 验证输入协议的合理性
     *
     * @return 合理性验证结果。如果验证通过，则返回Null
     */
    @Override
    public String validateProtocol() {
        return null;
    }

    @Override
    public String toJson() {
        // Returns null when serialization fails, and toString passes that result on.
        return Jackson2Helper.fromObject(this);
    }

    @Override
    public DirectFileRequest fromJson(String json) {
        // Builds a new instance of the runtime class rather than filling this one. The result is
        // null when the JSON cannot be parsed, and the shared mapper skips unknown fields.
        return Jackson2Helper.parseObject(json, this.getClass());
    }

    @Override
    public String toString() {
        return toJson();
    }

    public int getAutoCommit() {
        return this.autoCommit;
    }

    public void setAutoCommit(int commit) {
        this.autoCommit = commit;
    }

    @Override
    public String getEntityCode() {
        return entityCode;
    }

    @Override
    public void setEntityCode(String code) {
        this.entityCode = code;
    }

    @Override
    public String getReportType() {
        return reportType;
    }

    @Override
    public void setReportType(String reportType) {
        this.reportType = reportType;
    }

    @Override
    public boolean isAsync() {
        return async;
    }

    @Override
    public void setAsync(boolean async) {
        this.async = async;
    }

    public String getReportEndDate() {
        return reportEndDate;
    }

    public void setReportEndDate(String value) {
        this.reportEndDate = value;
    }

    public String getXbrlFileName() {
        return xbrlFileName;
    }

    public void setXbrlFileName(String value) {
        this.xbrlFileName = value;
    }

    public String getChecksum() {
        return checksum;
    }

    public void setChecksum(String value) {
        this.checksum = value;
    }

    @Override
    public String getBodyFile() {
        return bodyFile;
    }

    @Override
    public void setBodyFile(String bodyFile) {
        this.bodyFile = bodyFile;
    }

    @Override
    public String getBody() {
        return this.body;
    }

    @Override
    public void setBody(String body) {
        this.body = body;
    }

    @Override
    public String getCompId() {
        return compId;
    }

    @Override
    public void setCompId(String compId) {
        this.compId = compId;
    }

    @Override
    public String getStockCode() {
        return stockCode;
    }

    @Override
    public void setStockCode(String stockCode) {
        this.stockCode = stockCode;
    }

    @Override
    public void close() {
        // The file is deleted quietly, so a missing file or a failed delete raises nothing. In
        // DefaultFileRequest the overridden getBodyFile derives a path even when none was set.
        if (StringUtils.isEmpty(getBodyFile()) == false) {
            FileUtils.deleteQuietly(new File(getBodyFile()));
        }
    }

    @Override
    public String getReportId() {
        return reportId;
    }

    @Override
    public void setReportId(String id) {
        this.reportId = id;
    }

    /**
     * Ignoring the getter makes Jackson drop the whole property, so this and the other two timing
     * values do not travel through toJson and fromJson.
     */
    @JsonIgnore
    @Override
    public long getRequestBeginTime() {
        return requestBeginTime;
    }

    @Override
    public void setRequestBeginTime(long requestCreateTime) {
        this.requestBeginTime = requestCreateTime;
    }

    @JsonIgnore
    @Override
    public long getRequestEnqueTime() {
        return requestEnqueTime;
    }

    @Override
    public void setRequestEnqueTime(long requestEnqueTime) {
        this.requestEnqueTime = requestEnqueTime;
    }

    @JsonIgnore
    @Override
    public long getRequestSendTime() {
        return requestSendTime;
    }


    @Override
    public void setRequestSendTime(long requestSendTime) {
        this.requestSendTime = requestSendTime;
    }

    @Override
    public String getOpUserId() {
        return opUserId;
    }

    @Override
    public void setOpUserId(String opUserId) {
        this.opUserId = opUserId;
    }

    public String getOpUserName() {
        return opUserName;
    }

    public void setOpUserName(String opUserName) {
        this.opUserName = opUserName;
    }

    @Override
    public List<CrReportFileVO> getAttachments() {
        return attachments;
    }

    @Override
    public void setAttachements(List<CrReportFileVO> files) {
        this.attachments = files;
    }
}
