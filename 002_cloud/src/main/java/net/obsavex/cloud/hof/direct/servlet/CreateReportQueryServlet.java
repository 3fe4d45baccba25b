/*
 * Returns the result of an earlier report-generation request, looked up by the requestUUID
 * parameter under a date-dependent index folder built by IndexFile from the configured data home.
 * The servlet checks today's folder first and then the previous day's, rejecting any requestUUID
 * whose resolved path falls outside that folder. If the result file exists, its UTF-8 contents are
 * returned as JSON. Otherwise reportError writes a small JSON status: 500 for bad input, 100 while
 * the result is not yet written, 99 when an exception occurs.
 */
package net.obsavex.cloud.hof.direct.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.api.data.IndexFile;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;
import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DateUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;

@Controller
public class CreateReportQueryServlet extends HttpServlet {

    private static final long serialVersionUID        = 1L;

    /**
     * Read once per servlet instance from SystemConfig and handed to every IndexFile this servlet
     * builds.
     */
    private String            dataHome                = SystemConfig.getInstance().getString("api.data.home");

    @Autowired
    private ProxyFileServiceI proxyFileService;

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    /**
     * Builds the path of the result file, for example index path "/d/idx" and requestUUID "abc"
     * give "/d/idx/abc/apiRes.json" with Unix separators.
     */
    private String getApiResFileName(String indexPath, String requestUUID) {
        return new StringBuilder().append(indexPath).append(File.separator).append(requestUUID).append(File.separator).append("apiRes.json").toString();
    }

    /**
     * Compares canonical paths, so ".." segments and symbolic links are resolved first. A
     * separator is appended to the base so that a sibling folder such as "/d/idx2" does not pass
     * as being inside "/d/idx".
     */
    private static boolean isUnderFolder(String folder, File file) throws IOException {
        String base = new File(folder).getCanonicalPath();
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        return file.getCanonicalPath().startsWith(prefix);
    }

    /**
     * Handles GET and PUT too, through doGet and doPut. Every exit writes exactly one JSON body,
     * either the stored result or a reportError status.
     */
    @RequestMapping("/direct/create-report-progress.do")
    public void doPost(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        String requestUUID = request.getParameter("requestUUID");
        if (StringUtils.isEmpty(requestUUID)) {
            this.reportError("", "500", "缺少参数requestUUID", request, response);
            return;
        }

        Date actDate = new Date();
        try {
            actDate = new Date();
            IndexFile indexFile = new IndexFile();
            indexFile.setDataHome(dataHome);
            indexFile.setFileDate(actDate);

            // The requestUUID goes straight into the path, so it must be checked before any file
            // access.
            String resFileName = getApiResFileName(indexFile.getIndexPath(), requestUUID);
            File resFile = new File(resFileName);
            // The check uses the same index path that built the file name, so a requestUUID
            // containing "../" that climbs out of the folder is rejected here.
            if (!isUnderFolder(indexFile.getIndexPath(), resFile)) {
                this.reportError("", "500", "参数requestUUID无效", request, response);
                return;
            }
            if (!resFile.exists()) {// 昨天如果生成报告，跨越00:00:00
                actDate = DateUtils.addDays(actDate, -1);
                // The index path is recomputed after the date changes, so the file name and the
                // second containment check both use the previous day's folder.
                indexFile.setFileDate(actDate);
                resFileName = getApiResFileName(indexFile.getIndexPath(), requestUUID);
                resFile = new File(resFileName);
                if (!isUnderFolder(indexFile.getIndexPath(), resFile)) {
                    this.reportError("", "500", "参数requestUUID无效", request, response);
                    return;
                }
            }
            // Still missing after both days gives code 100. An unknown requestUUID therefore gets
            // the same answer as one still in progress.
            if (resFile.exists()) {
                response.setContentType("application/json");
                OutputStream out = response.getOutputStream();
                // The whole file is read into memory as UTF-8 and written back as UTF-8 bytes
                // unchanged.
                String xml = IOHelper.readAllUtf8(resFileName);
                out.write(xml.getBytes("UTF-8"));
                out.flush();
                out.close();
            } else {
                this.reportError(requestUUID, "100", "报告正在处理中", request, response);
            }
        } catch (Exception e) {
            // Any failure, including a failed canonical-path lookup, ends as code 99 with the
            // exception message appended.
            e.printStackTrace();
            this.reportError(requestUUID, "99", new StringBuilder().append("查询异常：").append(e.getMessage()).toString(), request, response);
            return;
        }
    }

    /**
     * The LinkedHashMap keeps the JSON keys in insertion order: requestUUID, processCode,
     * processMessage. A failure while writing is only printed, so callers get no signal that the
     * response was not sent.
     */
    private void reportError(String requestUUID, String code, String message, HttpServletRequest request, HttpServletResponse response) {
        HashMap<String, Object> jsonMap = new LinkedHashMap<String, Object>();
        try {
            jsonMap.put("requestUUID", requestUUID);
            jsonMap.put("processCode", code);
            jsonMap.put("processMessage", message);
            response.setContentType("application/json");
            OutputStream out = response.getOutputStream();
            String xml = JSonHelper.fromObject(jsonMap);
            out.write(xml.getBytes("UTF-8"));
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
