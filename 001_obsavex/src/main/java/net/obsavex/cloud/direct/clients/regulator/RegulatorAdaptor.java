/*
 * Wraps one direct-file request together with its report, regulator details and trustee
 * credentials, and prepares the request for sending. getAdaptor resolves the regulator from the
 * report template's app key and picks the CFA subclass when that code matches. createRequestBody
 * completes the missing request fields and packs the body file and attachments into a zip. It then
 * encrypts an SM3 digest of the zip with the trustee's SM2 public key and Base64-encodes the zip
 * into the body. The active server and URI set on the adaptor feed both createKey and getTrust.
 */
package net.obsavex.cloud.direct.clients.regulator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.sql.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.direct.clients.common.DirectFileHistorySaver;
import net.obsavex.cloud.direct.clients.common.DirectIoException;
import net.obsavex.cloud.direct.conf.DirectIoServer;
import net.obsavex.cloud.direct.protocol.AbstractDirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileRequest;
import net.obsavex.cloud.direct.protocol.DirectFileResponse;
import net.obsavex.cloud.server.ServiceHolder;
import net.obsavex.cloud.word.model.report.CrCompany;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrReportFileVO;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.model.report.CrTrustee;

import org.apache.commons.lang3.StringUtils;

import system.io.IOHelper;
import system.io.compression.ZipStream;
import system.lang.CLRString;
import system.security.Sm2Utils;
import system.security.Sm3Utils;
import system.xmlmind.util.Base64;

/**
 * 不同监管机构的适配器，用于处理监管机构特有的业务处理逻辑
 */
public class RegulatorAdaptor {
    protected final ServiceHolder holder;
    private CrReport report;
    private String regulator;
    private String regulatorId;
    private String regulatorCode;
    private CrTrustee trust;
    /**
     * Marks that the trustee lookup has run once, so a null result is not looked up again.
     */
    private boolean trustLoaded;
    private DirectFileRequest request;
    /**
     * Absolute deadline in epoch milliseconds.
     */
    private long timeout;
    private String directHandle;
    private String opUserId;
    private DirectIoServer activeIoServer;
    private String serverURI;

    public String getDirectHandle() {
        return directHandle;
    }

    public void setDirectHandle(String directHandle) {
        this.directHandle = directHandle;
    }

    public String getRequestHandle() {
        return getRequest().getHandle();
    }

    public DirectFileRequest getRequest() {
        return request;
    }

    public String getRegulator() {
        return regulator;
    }

    public String getRegulatorCode() {
        return regulatorCode == null ? "" : regulatorCode;
    }

    public CrReport getReport() {
        return report;
    }

    protected RegulatorAdaptor(ServiceHolder holder) {
        this.holder = holder;
        // 30 * 60 * 1000 = 1800000 ms, so the deadline falls 30 minutes after construction.
        long waitingTimeMillis = 30 * 60 * 1000;
        timeout = System.currentTimeMillis() + waitingTimeMillis;
    }

    public long getTimeout() {
        return timeout;
    }

    /**
     * If the request has no company id, the report's id is used and written back onto the request,
     * so later calls skip the fallback.
     */
    public String getCompId() {
        String compId = request.getCompId();
        if (StringUtils.isEmpty(compId) && report != null) {
            compId = report.getCompId();
            request.setCompId(compId);
        }
        return compId;
    }

    /**
     * A non-empty ioCode on the server replaces the adaptor's regulator code for this lookup. The
     * profile defaults to "prod" when no server is given. Because the lookup runs only once, later
     * calls return the first result whatever server they pass.
     */
    public CrTrustee getTrust(DirectIoServer activeServer) {
        String regulatorCode = this.regulatorCode;
        if (activeServer != null && !StringUtils.isEmpty(activeServer.getIoCode()))
            regulatorCode = activeServer.getIoCode();
        if (trust == null && trustLoaded == false) {
            String profile = activeServer == null ? "prod" : activeServer.getProfile();
            trust = RegulatorSingle.getSingle(holder).getTrustInfo(regulatorCode, profile, getCompId(), opUserId, regulatorId);
            trustLoaded = true;
        }
        return trust;
    }

    /**
     * The report is loaded only when the request carries a report id. Without a report, the
     * adaptor has no regulator, and the base class is used.
     */
    public static RegulatorAdaptor getAdaptor(DirectFileRequest request, ServiceHolder holder) {
        RegulatorSingle single = RegulatorSingle.getSingle(holder);
        String reportId = request.getReportId();
        CrReport report = null;
        String regulator = null;
        if (!StringUtils.isEmpty(reportId)) {
            report = holder.getReportService().getById(reportId);
            if (report != null) {
                CrTemplate template = report.getTemplateId();
                if (template != null) {
                    String appKey = template.getAppKey();
                    //DEV:CFA|1|1_2
                    String[] toks = StringUtils.split(appKey, '|');
                    // A regulator is only taken when the key has at least two tokens. For example,
                    // "X|1" gives "X", while a bare "X" gives null.
                    regulator = (toks != null && toks.length > 1) ? toks[0] : null;
                }
            }
        }
        RegulatorAdaptor adaptor = null;
        String regulatorCode = null;
        if (!StringUtils.isEmpty(regulator)) {
            regulatorCode = RegulatorSingle.getSingle(holder).getRegulatorCode(regulator);
            if ("CFA".equals(regulatorCode)) {
                adaptor = new CfaAdaptor(holder);
            }
        }
        if (adaptor == null) {
            adaptor = new RegulatorAdaptor(holder);
        }
        adaptor.report = report;
        adaptor.regulator = regulator;
        adaptor.regulatorId = single.getRegulatorId(regulator, regulatorCode);
        adaptor.regulatorCode = regulatorCode;
        adaptor.request = request;
        // The operating user id is only copied from requests of the abstract base type; otherwise
        // it stays null until setOpUserId is called.
        if (request instanceof AbstractDirectFileRequest) {
            AbstractDirectFileRequest r = (AbstractDirectFileRequest) request;
            adaptor.opUserId = r.getOpUserId();
        }

        return adaptor;
    }

    /**
     * The response is handed to the report service as a history-saving work unit. The directIoCode
     * argument is not read here; subclasses receive it through their override.
     */
    public void saveResponse(DirectFileResponse response, int directIoCode) {
        DirectFileHistorySaver saver = new DirectFileHistorySaver(getRequest(), response);
        holder.getReportService().doWork(saver);
    }

    public String getOpUserId() {
        return opUserId;
    }

    public void setOpUserId(String opUserId) {
        this.opUserId = opUserId;
    }

    /**
     * Returns the lowercased suffix from the last dot, including the dot, so "Report.PDF" gives
     * ".pdf". A name with no dot, or an empty name, gives "".
     */
    private String getFileExtension(String fileDesc) {
        if (!StringUtils.isEmpty(fileDesc)) {
            int i = fileDesc.lastIndexOf(".");
            if (i != -1) {
                return fileDesc.substring(i).toLowerCase();
            }
        }
        return "";

    }

    /**
     * The report must be set whenever any of the type, end-date or entity-code fields are empty,
     * and trust must hold the key content.
     */
    public void createRequestBody(CrTrustee trust) throws DirectIoException {
        byte[] data = null;
        try {
            if (StringUtils.isEmpty(request.getReportType())) {
                request.setReportType(report.getReportType());
            }
            if (StringUtils.isEmpty(request.getReportEndDate())) {
                java.util.Date date = report.getEndDate();
                // java.sql.Date.toString renders the end date as yyyy-mm-dd.
                request.setReportEndDate(new Date(date.getTime()).toString());
            }
            if (StringUtils.isEmpty(request.getEntityCode())) {
                String companyId = report.getCompId();
                String stockCode = report.getStockCode();
                // The mapping-table and NEEQ lookups run only when the company id equals the stock
                // code. In every other case, an empty entity code falls through to the stock code
                // below.
                if (StringUtils.equals(companyId, stockCode)) {
                    // 先从对照表取
                    if (holder.getSystemService().isTableExists("CR_COMPANY_ENTITY_CODE")) {
                        String sql = "SELECT entity_code FROM cr_company_entity_code WHERE REGULATOR_ID = :regulatorId AND COMPANY_ID = :compId";
                        Map<String, Object> param = new HashMap<>();
                        param.put("regulatorId", regulatorId);
                        param.put("compId", report.getCompId());
                        List<Map<String, Object>> countMap = holder.getCompanyService().findBySql2(sql, param, null, 1);
                        if (countMap.size() == 1) {
                            String tradingCode = (String) countMap.get(0).get("entity_code");
                            request.setEntityCode(tradingCode);
                        }else {
                            countMap.size();
                        }
                    }
                    if (StringUtils.isEmpty(request.getEntityCode())) {
                        //取公司的新三板代码
                        CrCompany company = holder.getCompanyService().getById(report.getCompId());
                        if (company != null) {
                            request.setEntityCode(company.getNeeqCode());
                        }
                    }
                }
            }
            if (StringUtils.isEmpty(request.getEntityCode())) {
                request.setEntityCode(report.getStockCode());
            }

            String bodyFile = request.getBodyFile();
            if (StringUtils.isEmpty(bodyFile)) {
                throw new DirectIoException("未设置报送文件bodyFile");
            }
            // The body file is read fully and then deleted, so this method can run only once for a
            // given file.
            FileInputStream input = new FileInputStream(bodyFile);
            try {
                data = IOHelper.toBytes(input);
            } finally {
                input.close();
            }
            new File(bodyFile).delete();
            request.setBody(null);
            // Zip entry names are decoded as GBK. When no XBRL file name is set, the file name of
            // the first entry ending in ".xml" is used.
            ZipStream zip = new ZipStream(data, "GBK");
            if (StringUtils.isEmpty(request.getXbrlFileName()))  // find xml by default.
            {
                for (String e : zip.getEntries()) {
                    if (!e.endsWith(".xml")) {
                        continue;
                    }
                    request.setXbrlFileName(IOHelper.getFileName(e));
                    break;
                }
            }
            if (request.getAttachments() != null && !request.getAttachments().isEmpty()) {
                for (CrReportFileVO fileVO : request.getAttachments()) {
                    String fileName = fileVO.getFileName();
                    if (new File(fileName).exists() == false) {
                        //不作为异常抛出
                        continue;
                    }

                    String entryName = IOHelper.getFileName(fileName);
                    String suffix1 = getFileExtension(fileName);
                    String suffix2 = getFileExtension(fileVO.getFileDesc());
                    //文件名的后缀名需和zipfile文件名后缀名一致才行
                    if (!StringUtils.isEmpty(suffix2) && suffix2.equals(suffix1)) {
                        entryName = fileVO.getFileDesc();
                    }
                    zip.putFile(entryName, fileName);
                }
                // The zip is rebuilt only when attachments exist. Otherwise the original file
                // bytes are sent unchanged.
                data = zip.toByteArray();
                zip.close();
            }
        } catch (IOException e) {
            throw new DirectIoException("打包请求内容异常", e);
        }
        //计算摘要
        String digest = Sm3Utils.encrypt(data);
        String body = null;
        //使用公钥加密摘要
        String pubKey = new String(trust.getKeyContent(), CLRString.UTF8);
        System.out.println("encrypt pubKey:" + pubKey);
        body = Sm2Utils.encrypt(pubKey, digest);
        request.setChecksum(body);
        body = Base64.encode(data);
        request.setBody(body);

    }

    public DirectIoServer getActiveIoServer() {
        return activeIoServer;
    }

    public void setActiveIoServer(DirectIoServer activeIoServer) {
        this.activeIoServer = activeIoServer;
    }

    /**
     * @return the serverURI
     */
    public String getServerURI() {
        return serverURI;
    }

    /**
     * @param serverURI the serverURI to set
     */
    public void setServerURI(String serverURI) {
        this.serverURI = serverURI;
    }

    /**
     * The user comes from the request, so requests whose credentials were filled in from different
     * trustees end up in different batches.
     */
    public DirectIoKey createKey() {
        return new DirectIoKey(activeIoServer, serverURI, request.getUserName());
    }
}
