/*
 * Creates a report from uploaded parameters and returns the exported result. The caller's address
 * is first checked against an optional pipe-separated allowlist from the "cloud_ids" setting.
 * Parameters come from form fields when companyCode is present, otherwise from an XML or JSON
 * request body. proxyFileService saves the parameters and creates the report. If an Excel file
 * name was supplied, an import request runs through WordService before a commit/export request.
 * The export's returned file path is read and its content sent back. Every failure goes through
 * reportError as a JSON object carrying requestUUID, processCode and processMessage.
 */
package net.obsavex.cloud.hof.direct.servlet;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.concurrent.TimeUnit;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.obsavex.cloud.direct.client.service.CreateParams;
import net.obsavex.cloud.hof.direct.service.ProxyFileServiceI;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.impl.HtmlProcessRequest;
import net.obsavex.cloud.word.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jetty.util.StringUtil;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;

/**
 * 创建报告
 * 上传数据参数，生成报告。
 * 
 */
@Controller
public class CreateReportServlet extends HttpServlet {

    private static final long serialVersionUID = 1L;

    @Autowired
    private ProxyFileServiceI proxyFileService;

    @Autowired
    private WordService transferService;

    public void doGet(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    public void doPut(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
        doPost(req, res);
    }

    /**
     * Steps run strictly in order: access check, parameter loading, report creation, optional
     * Excel import, then export. Each failure writes one error response and returns, so later
     * steps never run.
     */
    @RequestMapping("/direct/create-report.do")
    public void doPost(HttpServletRequest request, HttpServletResponse response) {
    	String remoteAddr = request.getRemoteAddr();
    	if ("0:0:0:0:0:0:0:1".equals(remoteAddr)) {
    		remoteAddr = "127.0.0.1";
    	}
    	ConfigProperties props = ConfigUtil.getConfigProperties();
    	String cloudIds = props.getProperty("cloud_ids");
    	Boolean containId = false;
        if (StringUtil.isNotBlank(cloudIds)) {
        	String[] ids = cloudIds.split("\\|");
        	for (int i = 0; i < ids.length; i++) {
        		if(remoteAddr.equals(ids[i])) {
        			containId = true;
        			break;
        		}
        	}
        	if (!containId) {
        		this.reportError("", "500", "主机" + remoteAddr + "不具备访问权限", request, response);
        		return;
        	}
        }
    	
        CreateParams params = new CreateParams();
        try {
            // The presence of companyCode alone decides that form parameters are used and the body
            // is ignored.
            String compCode = request.getParameter("companyCode");
            if (!StringUtils.isEmpty(compCode)) {
                params.load(request);
            } else {
                // An empty body returns code 10002. Otherwise the first character picks the
                // format: "<" means XML and anything else is parsed as JSON.
                String xml = IOHelper.toString(request.getInputStream());
                if (StringUtils.isEmpty(xml)) {
                    this.reportError(params.getRequestUUID(), "10002", "私募管理人（P码）为空。", request, response);
                    return;
                } else if (xml != null && xml.startsWith("<")) {
                    params.loadXml(xml);
                } else {
                    params.loadJson(xml);
                }
            }
        } catch (Throwable t) {
            // Any Throwable raised while loading, including Errors, becomes code 500. The
            // requestUUID reported is whatever params held at the moment of failure and may be
            // empty.
            this.reportError(params.getRequestUUID(), "500", t.getMessage(), request, response);
            return;
        }
        // When no report is returned, the code and message the service placed on params are
        // preferred. Only if no process code was set is a generic 500 sent with
        // params.getException().
        CrReport report = proxyFileService.saveAndCreateReport(params);
        if (report == null) {
            if (!StringUtils.isEmpty(params.getProcessCode())) {
                this.reportError(params.getRequestUUID(), params.getProcessCode(), params.getProcessMessage(), request, response);
            } else {
                this.reportError(params.getRequestUUID(), "500", params.getException(), request, response);
            }
            return;
        }
        // The import step runs only when an Excel file name arrived with the parameters. It
        // completes, or its wait expires, before the export request is sent.
        if (!StringUtils.isEmpty(params.getExcelFileName())) {
            HtmlProcessRequest impReq = new HtmlProcessRequest();
            impReq.setActionType(ActionType.ImportFile);
            impReq.setFileName(params.getExcelFileName());
            String handle = params.getRequestUUID();
            // The import handle gets the suffix "_imp", for example "abc" becomes "abc_imp", so it
            // stays distinct from the export request, which uses the plain requestUUID.
            impReq.setHandle(new StringBuilder().append(handle).append("_imp").toString());
            impReq.setReportId(report.getId());
            impReq.setOverrideAll(true);
            impReq.setContextIdentifier(params.getFundCode());
            try {
                impReq.setSignalRedis(true);
                // Waits up to the caller-supplied sync timeout, in milliseconds.
                String ret = transferService.asyncRequest(impReq, params.getSyncTimeout(), TimeUnit.MILLISECONDS);
                // A result beginning with "500:" marks failure, and substring(4) removes that
                // prefix, for example "500:bad sheet" reports "bad sheet".
                if (ret != null && ret.startsWith("500:")) {
                    this.reportError(params.getRequestUUID(), "500", new StringBuilder().append("Excel导入失败:").append(ret.substring(4)).toString(), request, response);
                    return;
                }
            } catch (Throwable t) {
                t.printStackTrace();
                this.reportError(params.getRequestUUID(), "500", new StringBuilder().append("Excel导入失败:").append(t.getMessage()).toString(), request, response);
                return;
            }
        }
        // The export request reuses the report id and fund code from the import step but has a
        // fixed two-minute wait rather than the caller's timeout.
        HtmlProcessRequest expReq = new HtmlProcessRequest();
        expReq.setActionType(ActionType.CommitReportWithVDH);
        expReq.setFileName(params.getExcelFileName());
        expReq.setHandle(params.getRequestUUID());
        expReq.setReportId(report.getId());
        expReq.setContextIdentifier(params.getFundCode());
        try {
            // 将 requestUUID 作为元数据传递给导出处理
            expReq.addMetaValue("requestUUID", params.getRequestUUID());
            expReq.setSignalRedis(true);
            String ret = transferService.asyncRequest(expReq, 2L, TimeUnit.MINUTES);
            if (ret != null && ret.startsWith("500:")) {
                this.reportError(params.getRequestUUID(), "500", new StringBuilder().append("导出XBRL失败:").append(ret.substring(4)).toString(), request, response);
                return;
            }
            // On success the returned string is treated as the path of a JSON result file.
            String jsonFile = ret;
            File f = new File(jsonFile);
            // The file content is sent as text/html with UTF-8 through the Writer. reportError, by
            // contrast, uses the output stream with application/json.
            if (f.exists()) {
                String content = IOHelper.readAllUtf8(jsonFile);
                response.setContentType("text/html;charset=utf-8");
                response.getWriter().write(content);
                response.getWriter().flush();
                response.getWriter().close();
                return;
            }
            // When the path does not exist, the returned string is echoed in the 500 message.
            this.reportError(params.getRequestUUID(), "500", new StringBuilder().append("导出XBRL: 结果未生成: ").append(ret).toString(), request, response);
            return;
        } catch (Throwable t) {
            t.printStackTrace();
            this.reportError(params.getRequestUUID(), "500", new StringBuilder().append("导出XBRL异常:").append(t.getMessage()).toString(), request, response);
            return;
        }
    }

    /**
     * Builds the same three-key JSON object as the query servlet, in insertion order. A failure
     * while writing is printed and swallowed.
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
