/*
 * Pulls report listings from a remote RSS feed, stores and converts the reported Word documents to
 * XBRL instances, and drives HTML generation for them. Each scheduled entry point first reads a
 * boolean SystemConfig switch, which defaults to true, and then hands a date to getChannel and
 * autoCollectReport, or to autoIntoReport. autoCollectReport filters feed items with isCollectable
 * and lets requestInfoService register the accepted ones into a shared list. It then makes three
 * passes over that list: XBRL conversion, then two HTML processing calls. Other entry points
 * re-download missing Word files for today's reports, import zip files dropped into a configured
 * directory as new records, and convert reports that have no HTML yet.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.obsavex.cloud.direct.protocol.ResultType;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.info.RequestInfo;
import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;
import net.obsavex.cloud.word.service.ReportInfoService;
import net.obsavex.cloud.word.service.RequestInfoService;
import net.obsavex.cloud.word.service.WordService;
import net.obsavex.cloud.word.service.XbrlDbServiceI;
import net.obsavex.cloud.word.util.ConfigUtil;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.cloud.word.util.DownLoadRemoteFileUtils;
import net.obsavex.recognizer.InputFixer;

import org.apache.commons.lang.StringUtils;
import org.aspectj.util.FileUtil;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.WildcardMatching;
import org.xbrl.word.tagging.Channel;
import org.xbrl.word.tagging.Item;
import org.xbrl.word.tagging.RssDocument;

import system.io.IOHelper;
import system.io.compression.ZipStream;

@Service
public class CollectReportTask
{
    @Autowired
    private RequestInfoService requestInfoService;

    @Autowired
    private ReportInfoService  reportInfoService;

    @Autowired
    private XbrlDbServiceI     xbrlDbService;

    @Autowired
    private RssTaskServiceImpl rssTaskService;

    /**
     * Supplies the running StartupParams, which hold the remote collect URL, and the StorageGate
     * that turns stored relative paths into absolute files.
     */
    @Autowired
    private WordService        wordService;
    private static final Logger logger = LoggerFactory.getLogger(CollectReportTask.class);

    /**
     * Collects today's feed entries; setting task.effective.collectReportTask.collectRss to false
     * in SystemConfig turns the job into a logged no-op.
     */
    public void collectRss()
    {
        String taskKey = "task.effective.collectReportTask.collectRss";
        boolean effective = SystemConfig.getInstance().getBoolean(taskKey, true);
        if (!effective)
        {
            logger.info("Task needn't execute, {}:{}", taskKey, effective);
            return;
        }

        // 处理采集rss.do数据
        Date date = new Date(); // 设置时间
        logger.info("collectRss........., {}", date);

        Channel channel = this.getChannel(date);
        autoCollectReport(channel);
    }

    /**
     * Does the same as collectRss for the previous day; the Calendar keeps the current time of
     * day, but only the date part matters because getChannel formats it as yyyy-MM-dd.
     */
    public void collectYesterdayRss()
    {
        String taskKey = "task.effective.collectReportTask.collectYesterdayRss";
        boolean effective = SystemConfig.getInstance().getBoolean(taskKey, true);
        if (!effective)
        {
            logger.info("Task needn't execute, {}:{}", taskKey, effective);
            return;
        }

        // 处理采集rss.do数据
        Calendar cd = Calendar.getInstance();
        cd.add(Calendar.DATE, -1);

        Channel channel = this.getChannel(cd.getTime());
        autoCollectReport(channel);
    }

    /**
     * Converts stored reports that are not yet ingested, dated today, guarded by its own
     * SystemConfig switch.
     */
    public void reprotIntoXdb()
    {
        String taskKey = "task.effective.collectReportTask.reprotIntoXdb";
        boolean effective = SystemConfig.getInstance().getBoolean(taskKey, true);
        if (!effective)
        {
            logger.info("Task needn't execute, {}:{}", taskKey, effective);
            return;
        }

        // 把未入库的采集到的Word生成Xbrl
        Date now = new Date();
        autoIntoReport(now);
    }

    /**
     * Does the same as reprotIntoXdb for yesterday; the date is moved back one calendar day before
     * autoIntoReport formats it.
     */
    public void reprotYesterdayIntoXdb()
    {
        String taskKey = "task.effective.collectReportTask.reprotYesterdayIntoXdb";
        boolean effective = SystemConfig.getInstance().getBoolean(taskKey, true);
        if (!effective)
        {
            logger.info("Task needn't execute, {}:{}", taskKey, effective);
            return;
        }

        // 把未入库的采集到的Word生成Xbrl
        Calendar cd = Calendar.getInstance();
        cd.add(Calendar.DATE, -1);

        autoIntoReport(cd.getTime());
    }

    /**
     * 获取rss信息
     * 
     * @return
     */
    public Channel getChannel(Date d)
    {
        // A local formatter per call avoids sharing a SimpleDateFormat, which is not thread-safe,
        // between tasks; a null date falls back to the current time.
        SimpleDateFormat fossl = new SimpleDateFormat("yyyy-MM-dd");
        if (d == null || "".equals(d))
        {
            d = new Date();
        }

        StartupParams sp = wordService.getServer().getRunningParams();

        // The request URL is the configured collect root followed by /xbrl/rss/rss.do, with the
        // date as a yyyy-MM-dd query parameter.
        StringBuffer url = new StringBuffer(sp.getRssCollectUrl());
        url.append("/xbrl/rss/rss.do").append("?date=").append(fossl.format(d));
        RssDocument rss = new RssDocument();
        RssDocument rssDoc = null;
        Channel channel = null;
        // Any failure, such as a bad URL, a connection error or a parse error, is only logged, so
        // the caller gets null and autoCollectReport then collects nothing.
        try
        {
            rss.load(new URL(url.toString()).openConnection().getInputStream());
            rssDoc = rss;
            String rssXML = rssDoc.getInnerXml();
            channel = rssDoc.getChannel();

        }
        catch (Exception ex)
        {
            logger.error(ex.getMessage());
        }
        return channel;

    }

    /**
     * 自动把未采集到的Word放入到目录下保存，然后生成Xbrl实例文档
     */
    public void autoCollectReport(Channel channel)
    {
        // Filled by requestInfoService.addCollectRssRequest for each accepted item; it is the only
        // input to the three passes below, so a null channel or no accepted items leaves them with
        // nothing to do.
        List<Xdb2ReportInfo> hTaskList = new ArrayList<Xdb2ReportInfo>();
        if (channel != null)
        {
            List<Item> items = channel.getItems();
            SystemConfig config = SystemConfig.getInstance();

            List<String> xbrl2dbEffectiveStates = new ArrayList<String>();
            // Both settings are comma-separated lists; a blank value leaves the list empty, which
            // isCollectable reads as accepting every non-blank state for the states list, and as
            // no special types for the other.
            String val = config.getXbrl2dbEffectiveStates();
            if (StringUtils.isNotBlank(val))
                xbrl2dbEffectiveStates.addAll(Arrays.asList(StringUtils.split(val, ",")));

            List<String> xbrl2dbAllowSpecialReportTypes = new ArrayList<String>();
            val = config.getXbrl2dbAllowSpecialReportTypes();
            if (StringUtils.isNotBlank(val))
                xbrl2dbAllowSpecialReportTypes.addAll(Arrays.asList(StringUtils.split(val, ",")));

            // 增量采集Word
            if (items != null && items.size() > 0)
            {
                for (Item item : items)
                {
                    if (item == null)
                        continue;

                    // Items are filtered on their resultType, reportType and state values; when
                    // one item fails to register, the error is logged and the loop moves on.
                    if (isCollectable(xbrl2dbEffectiveStates, xbrl2dbAllowSpecialReportTypes, item.getValue("resultType"), item.getValue("reportType"),
                            item.getValue("state")))
                    {
                        try
                        {
                            requestInfoService.addCollectRssRequest(item, hTaskList);
                        }
                        catch (Exception e)
                        {
                            String msg = e.getMessage();
                            logger.error(msg);
                        }
                    }
                }
            }

        }

        // 归集到数据库
        for (Xdb2ReportInfo r : hTaskList)
        {
            // The passes run in sequence over the whole list, so every report has gone through
            // XBRL conversion before the first HTML call; each report is wrapped on its own so one
            // failure does not stop the rest.
            try
            {
                xbrlDbService.updateIntoXbrlInstance(r); // 把Word文件生成XBRL实例文档，并入库
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // 把XBRL实例文档生成HTML快照图片
        for (Xdb2ReportInfo r : hTaskList)
        {
            // This pass calls addWord2HtmlProcessor with false and the next one with true; a
            // report whose XBRL conversion failed is still passed to both.
            try
            {
                reportInfoService.addWord2HtmlProcessor(r, false); // 生成图片
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }

        // 把XBRL实例文档生成HTML快照
        for (Xdb2ReportInfo r : hTaskList)
        {
            try
            {
                reportInfoService.addWord2HtmlProcessor(r, true); // 生成图片
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * 验证是否可以采集
     * 
     * @param xbrl2dbEffectiveStates
     * @param xbrl2dbAllowSpecialReportTypes
     * @param resultType
     * @param reportType
     * @param state
     * @return
     */
    private boolean isCollectable(List<String> xbrl2dbEffectiveStates, List<String> xbrl2dbAllowSpecialReportTypes, String resultType, String reportType, String state)
    {
        // Checked in order: a blank state is never collectable; with no configured effective
        // states any non-blank state is accepted; otherwise the state must be in the list, or the
        // resultType must be OK or WARNING (ignoring case) and the reportType must wildcard-match
        // a special type. Example: states A,B, item state C, resultType ok and a reportType
        // matching a special pattern gives true; the same item with any other resultType gives
        // false.
        boolean isCollectable = false;

        if (StringUtils.isNotBlank(state))
        {
            if (xbrl2dbEffectiveStates != null && xbrl2dbEffectiveStates.size() > 0)
            {
                isCollectable = xbrl2dbEffectiveStates.contains(state);
                if (!isCollectable)
                {
                    if (StringUtils.isNotBlank(resultType) && (StringUtils.equalsIgnoreCase(resultType, ResultType.OK.name())
                            || StringUtils.equalsIgnoreCase(resultType, ResultType.WARNING.name())))
                    {
                        if (xbrl2dbAllowSpecialReportTypes != null && xbrl2dbAllowSpecialReportTypes.size() > 0)
                        {
                            if (StringUtils.isNotBlank(reportType))
                                isCollectable = WildcardMatching.isContainMatch(reportType, xbrl2dbAllowSpecialReportTypes);
                        }
                    }
                }
            }
            else
                isCollectable = true;
        }
        return isCollectable;
    }

    /**
     * Points url at rootUrl: a url that already contains rootUrl is returned unchanged; otherwise
     * everything before the first /xbrl/ is replaced by rootUrl, and when that prefix is empty
     * rootUrl is simply put in front. The path built in updateReportWord starts with /xbrl/, so it
     * becomes rootUrl followed by that path.
     */
    private String rebaseUrl(String rootUrl, String url)
    {
        if (!url.contains(rootUrl))
        {
            String p = url.substring(0, url.indexOf("/xbrl/"));
            if (null == p || "".equals(p))
                url = rootUrl + url;
            else
                url = url.replace(p, rootUrl);
        }

        return url;
    }

    /**
     * Re-fetches a report's Word file only when it is missing from storage. It finds the newest
     * request for the same company code and mapped report type and downloads that request's
     * validated file into the report's own storage path. It then regenerates the XBRL instance,
     * and the HTML too when updateHtml is set; null reports, reports whose file exists and reports
     * with no matching request are left untouched.
     */
    public void updateReportWord(Xdb2ReportInfo report, boolean updateHtml)
    {
        if (report != null)
        {
            StartupParams sp = wordService.getServer().getRunningParams();
            StorageGate storageGate = wordService.getServer().getStorageGate();

            String reportWord = report.getWordDoc();
            if (!(new File(storageGate.getAbsolutePath(reportWord)).exists()))
            {
                String stockCode = report.getCompanyCode();
                // Request records use the short report codes, so the stored report type is mapped
                // first.
                String reportType = this.toReportCode(report.getReportType());
                RequestInfo reportInfo = requestInfoService.getNewest(stockCode, reportType);
                if (null != reportInfo)
                {
                    String rssCollectUrl = sp.getRssCollectUrl();
                    StringBuffer dlUrl = new StringBuffer("/xbrl/info/downloadWordFile.do?requestFile=");
                    // The remote file is addressed by the request's validate directory joined with
                    // its request file name.
                    String requestFile = StorageGate.makePath(reportInfo.getValidateDir(), reportInfo.getValidateReqFile());
                    dlUrl.append(requestFile);

                    String absUrl = this.rebaseUrl(rssCollectUrl, dlUrl.toString());
                    DownLoadRemoteFileUtils.downLoadFile(absUrl, storageGate.getAbsolutePath(reportWord));

                    // 生成XBRL
                    try
                    {
                        xbrlDbService.updateIntoXbrlInstance(report);
                        if (updateHtml)
                            reportInfoService.addWord2HtmlProcessor(report, true);
                    }
                    catch (Exception e1)
                    {
                        e1.printStackTrace();
                    }

                    // merge runs even when conversion threw, so the report is merged back after
                    // every download.
                    reportInfoService.merge(report);
                }
            }
        }

    }

    /**
     * Maps GB- and SG-prefixed report types to four-digit request codes, for example GB0501
     * becomes 0102 and SG0308 becomes 0308; any other value, null included, is returned unchanged.
     */
    private String toReportCode(String reportType)
    {
        String rt = reportType;

        // GB0101 招股说明书-主板 0101
        // GB0501 招股说明书-创业板 0102
        // GB0301 招股说明书-中小板 0103
        // GB0701 上市公告书 0104

        if ("GB0101".equals(rt)) // 招股说明书-主板
            rt = "0101";
        else if ("GB0501".equals(rt)) // 招股说明书—创业板
            rt = "0102";
        else if ("GB0301".equals(rt)) // 招股说明书—中小板
            rt = "0103";
        else if ("GB0701".equals(rt)) // 上市公告书
            rt = "0104";

        else if ("SG0301".equals(rt)) // 首次公开发行股票并上市
            rt = "0301";
        else if ("SG0303".equals(rt)) // 股票增发
            rt = "0303";
        else if ("SG0305".equals(rt)) // 配股
            rt = "0305";
        else if ("SG0306".equals(rt)) // 可转换债券
            rt = "0306";
        else if ("SG0307".equals(rt))// 分离交易的可转换债券
            rt = "0307";
        else if ("SG0308".equals(rt))// 重大资产重组
            rt = "0308";
        else if ("SG0311".equals(rt))// 科创板首次公开发行股票并上市
            rt = "0311";

        return rt;

    }

    /**
     * 把未入库的采集到的Word生成Xbrl
     */
    public void autoIntoReport(Date d)
    {
        // Only the calendar date of d reaches the query: it is formatted as yyyy-MM-dd and passed
        // as the milestone to getAllIntoAble; failures are logged per report so the batch
        // continues.
        SimpleDateFormat fossl = new SimpleDateFormat("yyyy-MM-dd");

        String milestone = fossl.format(d);
        List<Xdb2ReportInfo> reportList = reportInfoService.getAllIntoAble(milestone);
        for (Xdb2ReportInfo r : reportList)
        {
            try
            {
                xbrlDbService.updateIntoXbrlInstance(r); // 把Word文件生成XBRL实例文档，并入库
            }
            catch (Exception e)
            {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    public void updateWord()
    {
        logger.info("updateWord.......");
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");

        // The window spans the whole current day, from 00:00:00 to 23:59:59, and a report is
        // selected when either its postTime or its updateTime falls inside it.
        String startDate = fmt.format(new Date());
        Date d = DateUtil.parseDate(startDate + " 00:00:00", "yyyy-MM-dd hh:mm:ss");
        Date startTime = d;
        Date endTime = DateUtil.parseDate(startDate + " 23:59:59", "yyyy-MM-dd hh:mm:ss");

        StringBuffer hql = new StringBuffer("from Xdb2ReportInfo where ((postTime>=:startTime and postTime<=:endTime)  or (updateTime>=:startTime and updateTime<=:endTime)) ");

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("startTime", startTime);
        params.put("endTime", endTime);
        List<Xdb2ReportInfo> reports = reportInfoService.find(hql.toString(), params);
        for (Xdb2ReportInfo r : reports)
        {
            try
            {
                // updateHtml is true here, so reports whose Word file is re-downloaded also get
                // their HTML regenerated.
                this.updateReportWord(r, true);
            }
            catch (Exception e)
            {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

    /**
     * 批量导入zip文件到库中
     * 
     * @param zipFile
     */
    private void importZipFile(File zipFile)
    {
        // Each zip entry name is tried against the first pattern, then the second, and the first
        // entry matching either one supplies the metadata; a null or empty match map counts as no
        // match. When no entry matches or the zip cannot be read, the method returns and the zip
        // stays where it is.
        NamingRule rule = new NamingRule("CN_{COMP_ID}_{STOCK_CODE}_{REPORT_TYPE}_{REPORT_MARK_DATE}.xml");
        NamingRule rule1 = new NamingRule("CN_{STOCK_CODE}.{MARKET_CODE}_{REPORT_TYPE}_{REPORT_MARK_DATE}.xml");
        Map<String, String> pm = null;

        try
        {
            ZipStream zip = new ZipStream(zipFile.getAbsolutePath());
            for (Object entry : zip.getEntries())
            {
                String entryName = IOHelper.getFileName((String) entry);
                pm = rule.match(entryName);
                if (pm == null || pm.size() == 0)
                    pm = rule1.match(entryName);
                if (pm != null && pm.size() != 0)
                    break;
            }
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }
        if (pm == null || pm.size() == 0)
        {
            return;
        }

        Xdb2ReportInfo rptInfo = new Xdb2ReportInfo();
        rptInfo.setId(UUID.randomUUID().toString());

        rptInfo.setCompanyCode(pm.get("COMP_ID"));
        String stockCode = pm.get("STOCK_CODE");
        // A STOCK_CODE value replaces COMP_ID as the company code; the second pattern has no
        // COMP_ID, so only STOCK_CODE applies there.
        if (!StringUtils.isEmpty(stockCode))
        {
            rptInfo.setCompanyCode(stockCode);
        }
        rptInfo.setReportType(pm.get("REPORT_TYPE"));
        // The mark date is normalised by InputFixer and must then parse as yyyy-MM-dd; otherwise
        // the file is skipped without being moved.
        String reportEndTime = InputFixer.fixDateValue(pm.get("REPORT_MARK_DATE"));
        SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd");
        try
        {
            rptInfo.setReportEndTime(fmt.parse(reportEndTime));
        }
        catch (Exception e1)
        {
            return;
        }

        Date now = new Date();
        // The storage path is fund, then the report type, then the first four characters of the
        // report date, then today as yyyy-MM-dd, then the new id with .zip, so each import gets
        // its own file.
        String fileName = "fund/" + rptInfo.getReportType() + "/" + reportEndTime.substring(0, 4) + "/" + fmt.format(now) + "/" + rptInfo.getId() + ".zip";

        wordService.getServer().getRunningParams();
        StorageGate storageGate = wordService.getServer().getStorageGate();

        String absFileName = storageGate.getAbsolutePath(fileName);
        try
        {
            File afile = new File(absFileName);
            if (!afile.getParentFile().exists())
            {
                afile.getParentFile().mkdirs();
            }
            // The source is deleted only after a successful copy; a copy failure returns before
            // any record is saved.
            FileUtil.copyFile(zipFile, afile);
            zipFile.delete(); // 删除原文件
        }
        catch (IOException e)
        {
            e.printStackTrace();
            return;
        }

        String industry = "";

        // The new record names the stored zip as its XBRL document, has no Word document, has
        // isInto F, isNew T and isValidate T, and has resource FTP.
        rptInfo.setIntoMemo("");
        rptInfo.setIsInto("F");
        rptInfo.setIsNew("T");
        rptInfo.setResource("FTP");

        rptInfo.setPostTime(now);
        rptInfo.setUpdateTime(now);
        rptInfo.setWordDoc(null);
        rptInfo.setXbrlDoc(fileName);
        rptInfo.setIsValidate("T");
        rptInfo.setIndustry(industry);
        rptInfo.setRequestTime(now);

        reportInfoService.save(rptInfo);
    }

    public void scanXbrlFile()
    {
        // Only the top-level files of the XBRL_INPUT_HOME directory are scanned, and files not
        // ending in .zip are ignored; a missing setting or directory ends the scan quietly. An
        // IOException while resolving one path is printed and the loop continues.
        String inputDir = ConfigUtil.getConfigProperties().getProperty("XBRL_INPUT_HOME");
        if (StringUtils.isEmpty(inputDir))
        {
            return;
        }

        File f = new File(inputDir);
        if (!f.exists())
        {
            return;
        }

        for (File file : f.listFiles())
        {
            try
            {
                String fileUrl = file.getCanonicalPath();
                if (fileUrl.endsWith(".zip"))
                    importZipFile(file);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }
    
    /**
     * 自动转换XBRL2HTML文件
     */
    public void autoXbrl2HtmlFile()
    {
  
        // Each report returned by getAllNoHtml is converted by updateXbrlToHtml; errors are logged
        // per report and the loop goes on to the next one.
        List<Xdb2ReportInfo> reportList = reportInfoService.getAllNoHtml();
        for (Xdb2ReportInfo r : reportList)
        {
            try 
            {
                xbrlDbService.updateXbrlToHtml(r);
            }
            catch (Exception e)
            {
                logger.error(e.getMessage());
                e.printStackTrace();
            }
        }
    }

}
