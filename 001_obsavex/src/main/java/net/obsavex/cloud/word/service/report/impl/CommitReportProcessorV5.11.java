package net.obsavex.cloud.word.service.report.impl;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.xbrl.api.UnitsRegistryPlugin;
import net.obsavex.xbrl.excel.spreadjs.SpreadWorkbook;

import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Workbook;
import org.springframework.util.CollectionUtils;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;
import org.xbrl.word.utils.JSonHelper;

import system.io.IOHelper;
import system.qizx.api.QName;
import system.qizx.xdm.IQName;

public class CommitReportProcessorV5 extends HtmlReportSubProcessor {
    private static final Logger logger = Logger.getLogger(CommitReportProcessorV5.class);

    private final Map<IniReader, UnitsRegistryPlugin> unitsRegistryCache = new LRUMap<>(3);
    private static final QName reportFilesName = IQName.get("http://www.sse.com.cn/cbm", "reportFiles");

    /**
     * 导出Excel电子报表：将SpreadJs格式Json文件转换为Excel文件，处理结果写入redis。
     *
     * @param ticket 报文票据
     * @return xbrl2excel模式下返回生成插件的结果，否则返回null
     */
    private Response exportExcel(HtmlProcessRequest ticket) {
        // 检测配置文件，如果是xbrl2excel模式，那么使用Excel报表生成插件进行导出
        String mode = SystemConfig.getInstance().getString("action.ExportExcel.mode");
        if ("xbrl2excel".equals(mode)) {
            ExcelReportBuilder excelBuilder = new ExcelReportBuilder(this.processor);
            return excelBuilder.build(ticket);
        }

        HtmlProcessResponse response = new HtmlProcessResponse();
        response.setHandle(ticket.getHandle());
        String reportId = ticket.getReportId();
        CrReport model = this.reportService.getById(reportId);
        processor.updatePageContent(model);

        String averagePath = getDataPath(model);

        StringBuilder sb = new StringBuilder(100).append(model.getName());
        sb.append(".xlsx");
        String fileName = sb.toString();

        HtmlProcessResponse.FileDownload download = new HtmlProcessResponse.FileDownload();
        download.setFileName(fileName);
        download.setReportId(reportId);
        download.setUuidFile(ticket.getHandle() + ".xlsx");
        response.setFile(download);
        FileOutputStream stream = null;
        String tmpPath = StorageGate.makePath(averagePath, "tmp");
        File fout = new File(tmpPath);
        if (!fout.exists()) {
            fout.mkdirs();
        }
        String tmp = StorageGate.makePath(tmpPath, download.getUuidFile());

        try {
            context.deleteWhen(tmp, 6, TimeUnit.MINUTES);
            stream = new FileOutputStream(tmp);
            SpreadWorkbook bookBak = SpreadWorkbook.fromJson(IOHelper.readAll(ticket.getFileName(), "UTF-8"));
            if (bookBak != null) {
                Workbook work = bookBak.toExcel();
                work.write(stream);
                work.close();
                bookBak.close();
            }
        } catch (IOException e) {
            response.setError();
            sb.setLength(0);
            response.setMessage(sb.append("导出Excel失败：").append(e.getMessage()).toString());
            response.setFile(null);
            e.printStackTrace();
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
        }

        String ticketKey = new StringBuilder().append(RedisConstants.REDIS_AJAX_PREFIX).append(ticket.getUserId()).toString();
        this.redisTemplate.boundHashOps(ticketKey).put(ticket.getHandle(), fromObject(response));
        redisTemplate.expire(ticketKey, 5, TimeUnit.MINUTES);
        return null; // 无消息
    }

    /**
     * 处理结果写入结果json文件
     *
     * @param ticket         票据
     * @param processCode    处理代码
     * @param processMessage 处理消息
     * @param verifyMessage  参数校验结果信息
     * @param verifyFlag     参数校验是否通过
     */
    private void writeResult(HtmlProcessRequest ticket, String processCode, String processMessage, String verifyMessage, boolean verifyFlag) throws IOException {
        String requestUUID = ticket.getHandle();
        String uuidPath = ticket.getMetaValue("uuidPath");

        String fundCode = ticket.getMetaValue("fundCode");
        String fundTaxType = ticket.getMetaValue("fundTaxType");
        String reportPeriod = ticket.getMetaValue("reportPeriod");
        String calMode = ticket.getMetaValue("calMode");
        String reportBeginDate = ticket.getMetaValue("reportBeginDate");
        String reportEndDate = ticket.getMetaValue("reportEndDate");
        String exportExcel = ticket.getMetaValue("export");
        String dataSync = ticket.getMetaValue("sync");
        String xbrlFile = ticket.getMetaValue("resultXbrlFilePath");
        String excelFile = ticket.getMetaValue("resultExcelFilePath");


        Map<String, Object> map = new HashMap<>();
        map.put("requestUUID", requestUUID);
        map.put("processCode", processCode);
        map.put("processMessage", processMessage);
        map.put("verifyFlag", verifyFlag);
        map.put("verifyMessage", verifyMessage);
        map.put("fundCode", fundCode);
        map.put("fundTaxType", fundTaxType);
        map.put("reportPeriod", reportPeriod);
        map.put("calMode", calMode);
        map.put("reportBeginDate", reportBeginDate);
        map.put("reportEndDate", reportEndDate);
        map.put("export", exportExcel);
        map.put("sync", dataSync);
        map.put("xbrlFile", xbrlFile);
        map.put("excelFile", excelFile);


        if (verifyFlag && StringUtils.equals(exportExcel, "1") || StringUtils.equals(exportExcel, "2")) {
            // 根据返回状态
            map.put("xbrlFile", xbrlFile);
            map.put("excelFile", excelFile);

        } else {
            map.put("xbrlFile", "");
            map.put("excelFile", "");
        }


        String json = JSonHelper.fromObject(map);
        if ("1".equals(dataSync)) {
            String key = RedisConstants.REDIS_AJAX_TAXSYNC;
            this.redisTemplate.boundHashOps(key).put(ticket.getHandle(), json);
            redisTemplate.expire(key, 5, TimeUnit.MINUTES);
            logger.debug("纳税申报表建报接口 - " + requestUUID + " - 处理结果写入redis，用以同步反馈。");
        }
        File file = new File(uuidPath + File.separator + "response.json");
        if (!file.exists()) {
            file.createNewFile();
        }
        try(FileOutputStream fileOutputStream = new FileOutputStream(file);
            Writer writer = new OutputStreamWriter(fileOutputStream, "UTF-8");) {
            writer.write(json);
            // 刷新缓冲区
            writer.flush();
        } catch (IOException e) {
            logger.error("纳税申报表建报接口 - " + requestUUID + " - 发生异常，处理结果写入response.json失败。");
            e.printStackTrace();
        }
    }




    private static void unzipStream(InputStream ins, String encoding, String targetDir) {
        ZipInputStream zin = null;
        BufferedInputStream bin = null;
        FileOutputStream fos = null;
        BufferedOutputStream out = null;
        try {
            zin = new ZipInputStream(ins, Charset.forName(encoding));
            bin = new BufferedInputStream(zin);

            ZipEntry zipEntry = null;
            while ((zipEntry = zin.getNextEntry()) != null) {
                try {
                    if (!zipEntry.isDirectory()) {
                        String entryName = zipEntry.getName();
                        String pre = "";
                        // 去掉路径分隔符及其前面的路径，只取: 文件名.后缀 格式
                        if (entryName.lastIndexOf("\\") != -1) { // windows
                            pre = entryName.substring(entryName.lastIndexOf("\\") + 1);
                            if (pre.lastIndexOf("/") != -1) {
                                pre = pre.substring(pre.lastIndexOf("/") + 1);
                            }
                        } else if (entryName.lastIndexOf("/") != -1) {
                            pre = entryName.substring(entryName.lastIndexOf("/") + 1);
                        } else {
                            pre = entryName;
                        }

                        File file = new File(targetDir, pre);
                        if (!file.exists()) {
                            new File(file.getParent()).mkdirs();
                        }
                        fos = new FileOutputStream(file);
                        out = new BufferedOutputStream(fos);
                        int b = 0;
                        while ((b = bin.read()) != -1) {
                            out.write(b);
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                } finally {
                    if (out != null) {
                        try {
                            out.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }
                }
            }
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            if (bin != null) {
                try {
                    bin.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }

            if (zin != null) {
                try {
                    zin.close();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
    }
    public static void deleteFile(File file) {
        //如果文件路径所对应的文件存在，并且是一个文件，则直接删除
        if (file.exists()) {
            if (file.isFile()) {
                file.delete();
            } else {
                //如果文件路径所对应的文件存在，并且是一个目录
                //（由于目录下有文件，所以也不能一次性删除，要逐个删除）
                File[] files = file.listFiles();
                for (File f : files) {
                    deleteFile(f);
                }
            }
            file.delete();//删除目录本身
        } else {
            System.out.println("该file路径不存在！！");
        }
    }
    /***
     * 提交报文到管理人直连控制库
     * @param ticket
     * @param report
     * @param handle
     */
    private void submitDirectRequest(HtmlProcessRequest ticket, CrReport report, String handle) {
        String processCode = "00";
        String processMessage = "报告创建成功";
        // 0. 检查请求参数中是否包含管理人直连信息，如果存在就优先使用
        String usrName = ticket.getMetaValue("directUserName");
        String pwd = ticket.getMetaValue("directPassword");
        String eKey = ticket.getMetaValue("directEKey");
        String autoCommit = ticket.getMetaValue("autoCommit");
        if (StringUtils.isBlank(usrName)) {
            logger.debug(handle + " - 直连报送 - 请求参数中未包含直连用户名、密码、公钥，将根据当前报告的管理人信息，获取直连报送参数");

            // 1. 依据管理人信息，在直连设置表中，获取直连用户名，密码，公钥等必要信息
            // 接收系统标识
            String recvSysFlag = "1";
            // 报告类型前是否2位为PB
            if (report.getReportType().startsWith("PB")) {
                recvSysFlag = "1";
            } else {
                recvSysFlag = "2";
            }
            Map map = new HashMap<>();
            // 管理人ID
            map.put("compId", report.getCompId());
            map.put("recvSysFlag", recvSysFlag);
            logger.debug(handle + " - 直连报送 - 从管理人直连报送信息表中获取直连报送参数【条件：compId=" + String.valueOf(report.getCompId()) + "；recvSysFlag=" + recvSysFlag + "】");
            String sqlQuery = "SELECT * FROM CR_COMPANY_DIRECT WHERE COMP_ID= :compId AND RECV_SYS_FLAG = :recvSysFlag ";
            List list = this.reportService.findBySql(sqlQuery, map);
            if (CollectionUtils.isEmpty(list)) {
                logger.debug(handle + " - 直连报送 - 管理人直连报送信息表中找不到匹配的数据");
                ticket.addMetaValue("direct_requestID", "");
                ticket.addMetaValue("direct_processCode", "20");
                ticket.addMetaValue("direct_processMessage", "未设置直连密钥或未启用直连");
                return;
            }
            // 检查是否启用直连
            if (StringUtils.equals("0", ((Map) list.get(0)).get("ENABLE_DIRECT").toString())) {
                logger.debug(handle + " - 直连报送 - 管理人直连报送信息表中获取的数据，未启用直连报送功能");
                ticket.addMetaValue("direct_requestID", "");
                ticket.addMetaValue("direct_processCode", "20");
                ticket.addMetaValue("direct_processMessage", "未设置直连密钥或未启用直连");
                return;
            }
            usrName = ((Map) list.get(0)).get("USER_NAME").toString();
            pwd = ((Map) list.get(0)).get("PWD").toString();
            eKey = ((Map) list.get(0)).get("E_KEY").toString();
            logger.debug(handle + " - 直连报送 - 从管理人直连报送信息表中获取直连报送参数完成【" + usrName + "】【******】【******】");
        }
        String id = String.valueOf(this.identifierService.getNextId("CTL_DIRECT_REQUEST"));
        // 2. 直连报送请求信息入库（请求中的文本值转义单引号）
        String sqlInsert = "INSERT INTO CTL_DIRECT_REQUEST(ID, REQ_DATE, FUND_CODE, REPORT_MARK_DATE, REPORT_TYPE, REPORT_ID, COMP_ID, USER_NAME, PWD, E_KEY, UPD_USER, UPD_TIME, AUTO_COMMIT, IF_REQUEST_UUID, IF_PROCESS_CODE, IF_PROCESS_MESSAGE) VALUES ('" + sqlText(id) + "',SYSDATE , '" + sqlText(report.getStockCode()) + "', DATE'" + sqlText(report.getEndDate()) + "', '" + sqlText(report.getReportType()) + "', '" + sqlText(report.getId()) + "', '" + sqlText(report.getCompId()) + "','" + sqlText(usrName) + "','" + sqlText(pwd) + "','" + sqlText(eKey) + "', 'admin', SYSDATE, '" + sqlText(autoCommit) + "', '" + sqlText(handle) + "','" + processCode + "','" + processMessage + "')";


        this.reportService.executeSql(sqlInsert);
        logger.debug(handle + " - 直连报送 - 直连报送请求信息写入 CTL_DIRECT_REQUEST 完成【ID=" + id + "】，等待定时任务自动发送直连报送请求");


        // 3. 其他附带返回信息的记录
        ticket.addMetaValue("direct_requestID", id);
        ticket.addMetaValue("direct_processCode", "100");
        ticket.addMetaValue("direct_processMessage", "已提交直连报送请求，等待定时任务发送直连报送请求");
    }

    private static String sqlText(Object value) {
        return StringUtils.replace(String.valueOf(value), "'", "''");
    }


}
