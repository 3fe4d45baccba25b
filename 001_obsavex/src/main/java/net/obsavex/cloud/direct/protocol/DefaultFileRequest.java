/*
 * Request for a direct file submission whose body arrives Base64-encoded and is written to a
 * per-request file under the report home. getBodyFile derives and caches that path on first use
 * and creates its folder. saveBodyAsFile relies on that path before it decodes and writes the
 * body, then drops the in-memory body. The response field lets a controller keep a response object
 * with the request for asynchronous handling.
 */
package net.obsavex.cloud.direct.protocol;

import com.fasterxml.jackson.annotation.JsonIgnore;

import java.io.File;
import java.io.IOException;
import java.util.Date;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.util.DateUtil;

import org.apache.commons.lang.StringUtils;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.exception.ServerException;

import system.io.IOHelper;
import system.xmlmind.util.Base64;

/**
 * 直接报送文件请求
 *
 */
public class DefaultFileRequest extends AbstractDirectFileRequest {
    private DefaultFileResponse response;
    private boolean debug;
    /**
     * Shadows the parent's xbrlFileName; both accessors in this class read and write this field
     * instead.
     */
    private String xbrlFileName2;
    //报告版本
    private String version;


    @JsonIgnore
    public boolean isDebug() {
        return debug;
    }

    public void setDebug(boolean debug) {
        this.debug = debug;
    }

    /**
     * 对于需要获取到响应结果并在方法体所属的Controller中响应客户端的情形，
     * 如果为异步方式，可以将响应对象放置在该属性中。
     *
     * @return 请求的响应对象
     */
    @JsonIgnore
    public DefaultFileResponse getResponse() {
        return response;
    }

    public void setResponse(DefaultFileResponse response) {
        this.response = response;
    }

    @Override
    public String getXbrlFileName() {
        return xbrlFileName2;
    }

    public void setXbrlFileName(String xbrlFileName) {
        this.xbrlFileName2 = xbrlFileName;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    @Override
    public void save(ServerContext svrContext) {
    }

    /**
     * 获取Body所保存的文件路径。方法只返回路径信息，如果需要持久化Body流内容，请调用saveBodyAsFile方法。
     *
     * @return 文件路径
     */
    @Override
    public String getBodyFile() {
        // Once a path has been stored, later calls return it unchanged, so the date folder is
        // fixed at first use.
        String file = super.getBodyFile();
        if (StringUtils.isEmpty(file)) {
            String date = DateUtil.toShortDate(new Date());
            StringBuilder sb = new StringBuilder(SystemConfig.getReportHome()).append(File.separator);
            sb.append("direct");
            String baseFolder = sb.toString();
            sb.append(File.separator);
            sb.append(date).append(File.separator);
            // For report home /data, a date folder D, entity E1, handle h1 and file name a.xml,
            // the result is /data/direct/D/E1/h1/a.xml.
            sb.append(getEntityCode()).append(File.separator).append(getHandle());
            String folder = sb.toString();

            sb.append(File.separator).append(getXbrlFileName());

            file = sb.toString();
            // Compares canonical paths. An entity code or handle that leaves the direct folder
            // throws, and so does a file name such as ../x, which resolves to /data/direct/D/E1/x
            // outside the handle folder. An empty file name also fails, because it resolves to the
            // folder itself.
            if (!isInsideFolder(baseFolder, folder) || !isInsideFolder(folder, file)) {
                throw new IllegalArgumentException("Invalid body file path: " + getXbrlFileName());
            }
            File fold = new File(folder);
            if (fold.exists() == false) fold.mkdirs();

            super.setBodyFile(file);
        }
        return file;
    }

    private static boolean isInsideFolder(String baseFolder, String path) {
        try {
            String base = new File(baseFolder).getCanonicalPath();
            String target = new File(path).getCanonicalPath();
            // Appending the separator keeps /a/bc from counting as inside /a/b.
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        } catch (IOException e) {
            // A path that cannot be resolved counts as outside, so getBodyFile rejects it.
            return false;
        }
    }

    @JsonIgnore
    public int getSaveTimes() {
        return 0;
    }

    /**
     * 将请求的Body保存到文件中
     *
     * @throws ServerException
     */
    @Override
    public String saveBodyAsFile() throws ServerException {
        // Called first even when there is no body, so the folder exists and the path is returned
        // either way.
        String file = this.getBodyFile(); // 确保body路径被初始化
        if (this.getBody() != null) {
            try {
                byte[] bs = Base64.decode(this.getBody());

                IOHelper.saveAsFile(bs, file);
                // Clearing the body frees the encoded text and keeps it out of later JSON. A
                // repeated call then returns the path without writing again.
                setBody(null);
            } catch (Exception ex) {
                // Decoding and writing errors are rethrown as ServerException, with the original
                // as cause.
                throw new ServerException(ex.getMessage(), ex);
            }
        }
        return file;
    }

    /**
     * 获取文件处理成功的通道类型号。
     */
    @JsonIgnore
    public int getChannel() {
        return 0;
    }

    /**
     * 创建一个临时结果返回给客户端。通常表示任务已经添加到消息队列，或者其状态不允许进行处理。
     */
    public DirectFileResponse createWaitingResponse(String message) {
        DefaultFileResponse response = new DefaultFileResponse();
        response.setProcessCode(ProcessCode.WAITING);
        response.setHandle(getHandle());
        // The text is fixed and does not depend on the message passed in.
        response.setProcessMessage("转换请求正在处理中");
        return response;
    }
}
