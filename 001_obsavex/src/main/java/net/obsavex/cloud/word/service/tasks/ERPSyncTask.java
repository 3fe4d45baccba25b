/*
 * Spring service that runs scheduled imports of ERP users and daily trade data from dated files on
 * an FTP server, plus delegated refreshes of stock, company-block and report-user data. Each
 * public task first checks a task.effective.* switch in SystemConfig, defaulting to true;
 * syncTradeDataByDate and the boolean syncUser overload skip that check. The file-based syncs
 * build a SyncState and open an FTP gate into it. They scan from seven days before the sync date
 * up to that date, fetch each day's .flg and content file, and import it. They then write a local
 * .done marker so the day is skipped later, and close the gate in finally. lastError and syncCount
 * are shared fields reset at the start of each locked run.
 */
package net.obsavex.cloud.word.service.tasks;

import com.alibaba.fastjson.JSON;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.PostConstruct;

import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.base.SysRole;
import net.obsavex.cloud.word.model.base.SysUser;
import net.obsavex.cloud.word.service.BlockDictServiceI;
import net.obsavex.cloud.word.service.IdentifierService;
import net.obsavex.cloud.word.service.StockDictServiceI;
import net.obsavex.cloud.word.service.base.SysRoleServiceI;
import net.obsavex.cloud.word.service.base.SysUserServiceI;
import net.obsavex.cloud.word.util.ConfigUtil;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.utils.SendRequest;
import org.xbrl.word.utils.XdmHelper;

import system.io.FastByteArrayInputStream;
import system.io.IOHelper;
import system.qizx.xdm.XdmDocument;
import system.qizx.xdm.XdmElement;
import system.qizx.xdm.XdmNode;

/**
 * ERP 同步任务。
 * 实现装载ERP用户，行情等信息
 */
@Service("erpSyncTask")
public class ERPSyncTask {

    /**
     * userService also runs the raw SQL in saveTradeData, and roleService supplies the
     * ROLE_XBRL_BROWSER role.
     */
    @Autowired
    private SysUserServiceI userService;
    @Autowired
    private SysRoleServiceI roleService;

    //更新股票字典
    @Autowired
    private StockDictServiceI stockDictService;

    //更新股票用户关系表
    @Autowired
    StockDictServiceI stockUserService;

    //加載板塊信息
    @Autowired
    private BlockDictServiceI blockDictService;

    @Autowired
    private IdentifierService identifierService;

    /**
     * Message of the most recent failure. It is reset to null at the start of each locked sync
     * run, but syncStockDict only overwrites it on failure.
     */
    private String lastError;

    public int getSyncCount() {
        return syncCount;
    }

    public String getLastError() {
        return lastError;
    }

    /**
     * Counts users created or changed by the last user sync; trade-data runs reset it to 0 but
     * never increment it.
     */
    private int syncCount;//最后一次同步修改用户数

    /**
     * Static, so user and trade syncs exclude each other across all instances, on top of the
     * per-instance synchronized methods.
     */
    private static final Object lock = new Object();
    private static final Logger logger = LoggerFactory.getLogger(ERPSyncTask.class);

    /**
     * Runs once after dependency injection, before any task method can be called.
     */
    @PostConstruct
    public void initComponentRegister() {
        identifierService.initComponentRegister();
    }

    public synchronized void syncUser() {
        final String TaskName = "task.effective.erpSyncTask.syncUser";
        // Default true, so the task runs unless the key is explicitly false.
        boolean effective = SystemConfig.getInstance().getBoolean(TaskName, true);
        if (!effective) {
            logger.info("Task needn't execute, {}:{}", TaskName, effective);
            return;
        }
        syncUser(effective);
    }

    //同步ERP系统用户，同步的用户自动配置 ROLE_XBRL_BROWSER 角色
    public synchronized void syncUser(boolean effective) {
        if (!effective) {
            return;
        }
        SyncState state = new SyncState();
        state.roleService = roleService;
        state.userService = userService;

        // Throwables from the run are logged here, not rethrown; lastError holds only what the
        // inner steps set themselves.
        synchronized (lock) {
            lastError = null;
            this.syncCount = 0;
            try {
                this.runUserSync(state);
            } catch (Throwable ex) {
                logger.error("erpSyncTask.syncUser fail", ex);
            } finally {
                closeFtpGate(state);
            }
        }
    }

    // The FTP gate opened during a run is always closed, and any close failure is ignored.
    private static void closeFtpGate(SyncState state) {
        if (state.ftpGate != null) {
            try {
                state.ftpGate.close();
            } catch (Throwable ex) {
            }
        }
    }

    public synchronized void syncTradeData() {
        final String TaskName = "task.effective.erpSyncTask.syncTradeData";
        boolean effective = SystemConfig.getInstance().getBoolean(TaskName, true);
        if (!effective) {
            logger.info("Task needn't execute, {}:{}", TaskName, effective);
            return;
        }
        SyncState state = new SyncState();
        state.syncDate = new Date();

        synchronized (lock) {
            lastError = null;
            this.syncCount = 0;
            try {
                // Unlike syncUser, unchecked exceptions from the run reach the caller, after
                // finally has closed the gate.
                this.runTradeDataSync(state);
            } finally {
                closeFtpGate(state);
            }
        }
    }

    /**
     * Skips the config switch, and a null date means now. The run still scans from seven days
     * before that date up to it.
     */
    public synchronized void syncTradeDataByDate(Date date) {
        SyncState state = new SyncState();
        state.syncDate = date == null ? new Date() : date;

        synchronized (lock) {
            lastError = null;
            this.syncCount = 0;
            try {
                this.runTradeDataSync(state);
            } finally {
                closeFtpGate(state);
            }
        }
    }

    public synchronized void syncStockDict() {
        final String TaskName = "task.effective.erpSyncTask.syncStockDict";
        boolean effective = SystemConfig.getInstance().getBoolean(TaskName, true);
        if (!effective) {
            logger.info("Task needn't execute, {}:{}", TaskName, effective);
            return;
        }
        try {

            // Any Throwable is kept as lastError and logged. lastError is not reset first, so it
            // can still hold an earlier error after a success.
            this.stockDictService.updateStockDictFromCbmn();

        } catch (Throwable ex) {
            lastError = ex.getMessage();
            logger.error("syncStockDict fail. ", ex);
        }
    }

    //同步报告用户信息
    @SuppressWarnings({"unchecked", "all"})
    public void compUserMap() {
        final String TaskName = "task.effective.erpSyncTask.compUserMap";
        boolean effective = SystemConfig.getInstance().getBoolean(TaskName, true);
        if (!effective) {
            logger.info("Task needn't execute, {}:{}", TaskName, effective);
            return;
        }
        // Fetches the company list as JSON from the cbmn service. Each element's COMPANY_CODE goes
        // to stock_id and its LOGNAME, lower-cased, to userName, or an empty string if absent. All
        // pairs are saved in one call. Blank or unparseable responses are logged and nothing is
        // saved, and this task does not take the sync lock.
        String cbmnUrl = SystemConfig.getInstance().getString("cbmn.web.url");
        String apiUrl=cbmnUrl+"/action?XBRLAuditAction=22&sqlId=INFO_COMPANY_INFO";
        String returnContent = SendRequest.sendGet(apiUrl);
        if(logger.isDebugEnabled()){
            logger.info("Api result content,{}",returnContent);
        }
        List<Object> list = null;
        if(StringUtils.isBlank(returnContent)){
            logger.error("同步报告审核用户信息时，调用接口错误，返回值为空:"+returnContent);
            return;
        }
        try {
            list = JSON.parseArray(returnContent);
        } catch (Exception e) {
            logger.error("同步报告审核用户信息时，调用接口错误:"+returnContent, e);
            return;
        }
        List<Map<String,Object>> dataList = new ArrayList<>();
        for (Object obj : list) {
            Map<String,Object> insert_map = new HashMap<>();
            // Each element is serialized and parsed again to get a map view of it.
            Map<String,String> map = (Map)JSON.parse(obj.toString());
            insert_map.put("stock_id",map.get("COMPANY_CODE"));
            insert_map.put("userName",map.get("LOGNAME")!=null?map.get("LOGNAME").toLowerCase():"");
            dataList.add(insert_map);
        }
        stockUserService.saveUserName(dataList);
    }

    /**
     * Uses the user-file server erp.ftp.server; trade data reads erp.ftp.server.trade with the
     * same params and local home.
     */
    private boolean connectDefaultFtp(SyncState state) {
        ConfigProperties props = ConfigUtil.loadDefaultConfig();
        if (props == null) {
            lastError = "/config.properties nog found";
            logger.error("/config.properties nog found");
            return false;
        }
        String ftpUrl = props.getString("erp.ftp.server", "");
        String ftpParams = props.getString("erp.ftp.params", "");
        String localHome = props.getString("storage.gate.local_home", "");
        return connectFtp(state, ftpUrl, ftpParams, localHome);
    }

    /**
     * Requires a local home and a server URL. On success the started gate is stored in state so
     * closeFtpGate can release it; on failure lastError is set and false returned. startup is
     * given the gate's own remote home.
     */
    private boolean connectFtp(SyncState state, String ftpUrl, String ftpParams, String localHome) {
        FtpGate ftp = null;
        if (StringUtils.isEmpty(localHome)) {
            lastError = "storage.gate.local_home not config";
            logger.error("storage.gate.local_home not config");
            return false;
        }

        if (StringUtils.isEmpty(ftpUrl)) {
            lastError = "erp.ftp.server not config";
            logger.error("erp.ftp.server not config");
            return false;
        }

        if (StringUtils.isEmpty(ftpParams)) {
        }
        try {
            ftp = new FtpGate(ftpUrl, ftpParams, localHome);
            ftp.startup(ftp.getRemoteHome());
        } catch (IOException e) {

            lastError = new StringBuilder("erp.ftp.server not config: ").append(e.getMessage()).toString();
            logger.error("erp.ftp.server not config", e);

            return false;
        }
        state.ftpGate = ftp;
        return true;
    }

    /**
     * Prints the date one day before now as yyyyMMdd, using the same offset arithmetic as
     * fetchFile.
     */
    public static void main(String[] args) {
        Date now = new Date();
        int i = -1;
        if (i != 0) {
            Calendar cl = Calendar.getInstance();
            cl.setTime(now);
            cl.setTimeInMillis(cl.getTimeInMillis() + (i * 24 * 3600000));
            now = cl.getTime();
        }

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        String dt = df.format(now);
        System.out.println(dt);
    }

    /**
     * 读取指定日期偏移的用户文件。
     *
     * @param state 同步状态
     * @param offsetDay 第几天， 0=今天，-1=昨天，1=第二天(异常...),以此类推
     * @return 是否读取成功
     */
    private boolean fetchFileByOffset(SyncState state, int offsetDay) {
        return fetchFile(state, offsetDay, "se037bmxx");

    }

    /**
     * Builds fileBase as prefix + yyyyMMdd + "001" for the sync date shifted by offsetDay. It
     * reads fileBase.flg, parses it into state.flag, then loads the content file it names, passing
     * its size and MD5, into state.fileContent. It returns false when the local .done marker
     * exists, when either file is missing, or when reading fails. fileBase is updated even when
     * false is returned.
     */
    private boolean fetchFile(SyncState state, int offsetDay, String flg) {
        if (StringUtils.isEmpty(flg)) {
            return false;
        }

        FtpGate ftp = state.ftpGate;

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd");
        Date now = state.syncDate == null ? new Date() : state.syncDate;
        if (offsetDay != 0) {
            Calendar cl = Calendar.getInstance();
            cl.setTime(now);
            // Shift in milliseconds using int arithmetic: -7 gives -604,800,000, well inside the
            // int range.
            cl.setTimeInMillis(cl.getTimeInMillis() + (offsetDay * 24 * 3600000));
            now = cl.getTime();
        }

        String dt = df.format(now);

        //fileBase = 前缀 + yyyyMMdd + 001
        state.fileBase = flg + dt + "001";

        // A .done marker means an earlier run already imported this day.
        if (ftp.localExists(state.fileBase + ".done")) {
            return false;
        }
        InputStream is = null;
        try {
            is = ftp.getInputStream(state.fileBase + ".flg");
            if (is != null) {
                FileFlag fi = new FileFlag().parse(IOHelper.toString(is));
                state.flag = fi;
                is.close();

                is = ftp.getInputStream(fi.getFileName(), fi.getFileSize(), fi.getMd5());
                if (is != null) {
                    state.fileContent = IOHelper.toBytes(is);
                    is.close();
                } else {
                    logger.warn("content file not found: {}", fi.getFileName());
                    lastError = new StringBuilder("xml not found: ").append(fi.getFileName()).toString();
                    return false;
                }
            } else {
                lastError = new StringBuilder("flg not found: ").append(state.fileBase).append(".flg").toString();

                logger.warn("flg not found: {}.flg", state.fileBase);
                return false;
            }
        } catch (FileNotFoundException ex) {
            logger.warn("{},{}", state.fileBase, ex.getMessage());
            return false;
        } catch (IOException ex) {
            logger.warn("{},{}", state.fileBase, ex.getMessage());
            return false;
        }

        return true;
    }

    /**
     * Copies the LOGNAME, Password, NAME, ID, MAIL and COMPANYTELEPHONE children into a new user
     * and ignores other elements. Rows without LOGNAME return false. A new name is saved with a
     * creation time and counted. For a known name only password, nickname, phone and email are
     * compared, and ID is not updated. Every named row returns true, changed or not, so callers
     * count processed rows while syncCount counts changes.
     */
    private boolean importUserRow(XdmElement e, SyncState state) {
        SysUser user = new SysUser();
        for (XdmNode c = e.getFirstChild(); c != null; c = c.getNextSibling()) {
            if (c.isElement()) {
                String name = c.getLocalName();
                String value = c.getInnerText();
                if ("LOGNAME".equals(name)) {
                    user.setUserName(value);
                } else if ("Password".equals(name)) {
                    user.setPwd(value);
                } else if ("NAME".equals(name)) {
                    user.setNickName(value);
                } else if ("ID".equals(name)) {
                    user.setId(value);
                } else if ("MAIL".equals(name)) {
                    user.setEmail(value);
                } else if ("COMPANYTELEPHONE".equals(name)) {
                    user.setTelePhone(value);
                }
            }
        }

        if (StringUtils.isEmpty(user.getUserName())) {
            return false;
        }

        SysUser storedUser = userService.getByUserName(user.getUserName());
        if (storedUser == null) {
            user.setCreateDateTime(new Date());
            userService.saveOrUpdate(user);
            // Looks the user up again after saving and adds the role to that stored copy.
            this.ensureRole(userService.getByUserName(user.getUserName()), state);
            this.syncCount++;
            return true;
        } else {
            if (!isSameValue(storedUser.getPwd(), user.getPwd())
                    || !isSameValue(storedUser.getNickName(), user.getNickName())
                    || !isSameValue(storedUser.getTelePhone(), user.getTelePhone())
                    || !isSameValue(storedUser.getEmail(), user.getEmail())) {

                storedUser.setPwd(user.getPwd());
                storedUser.setNickName(user.getNickName());
                storedUser.setTelePhone(user.getTelePhone());
                storedUser.setEmail(user.getEmail());
                storedUser.setUpdateDateTime(new Date());
                userService.saveOrUpdate(storedUser);
                this.syncCount++;
            }

            // The role is checked for unchanged users too, so a user missing it gets it on any
            // run.
            this.ensureRole(storedUser, state);
        }

        return true;

    }

    /**
     * Looks up ROLE_XBRL_BROWSER once per run and caches it in state. If it is not found, the
     * lookup repeats for each user and no role is added. The user is saved only when the role is
     * not already in its set.
     */
    private void ensureRole(SysUser user, SyncState state) {
        if (state.roleId == null) {
            SysRole role = this.roleService.getByToken("ROLE_XBRL_BROWSER");
            if (role != null) {
                state.roleId = role.getId();
                state.role = role;
            }
        }
        if (!StringUtils.isEmpty(state.roleId) && state.role != null) {
            if (user.getSyroles().size() > 0 && user.getSyroles().contains(state.role)) {
                return;
            }

            user.getSyroles().add(state.role);
            this.userService.saveOrUpdate(user);
        }
    }

    /**
     * Treats null and "" as equal, so a blank value in the file does not trigger an update over a
     * null stored value.
     */
    private boolean isSameValue(String a, String b) {
        return (StringUtils.isEmpty(a) && StringUtils.isEmpty(b)) || StringUtils.equals(a, b);
    }

    /**
     * Scans offsets -7 to 0, oldest first. Each fetched file is parsed as XML, and every Row under
     * the root's G_USERINFO element goes through importUserRow. The .done marker holding the flag
     * text is written only when at least one row had a user name, so a file with none is fetched
     * again next run. Errors in one day's file are logged and the loop moves on to the next day.
     */
    private void runUserSync(SyncState state) {
        logger.info("doUserSync init...");

        if (!connectDefaultFtp(state)) {
            logger.warn("doUserSycn connect fail.");
            return;
        }
        logger.info("doUserSync 0.");
        for (int i = -7; i <= 0; i++) {
            if (fetchFileByOffset(state, i)) {
                logger.info("doUserSync doing... i = " + i);
                XdmDocument doc = new XdmDocument();
                try {
                    doc.load(new FastByteArrayInputStream(state.fileContent));
                    XdmElement root = doc.getDocumentElement();

                    XdmElement node2 = XdmHelper.element(root, "G_USERINFO");
                    int count = 0;
                    if (node2 != null) {
                        for (XdmNode n = node2.getFirstChild(); n != null; n = n.getNextSibling()) {
                            if (n.isElement() && "Row".equals(n.getLocalName())) {
                                if (importUserRow((XdmElement) n, state)) {
                                    count++;
                                }
                            }
                        }

                        if (count > 0) {
                            // getBytes uses the platform default charset.
                            byte[] bytes = state.flag.getSourceText().getBytes();
                            FastByteArrayInputStream mis = new FastByteArrayInputStream(bytes);
                            try {
                                state.ftpGate.saveLocal(state.fileBase + ".done", mis);
                            } catch (IOException e) {
                                lastError = e.getMessage();
                                logger.error("ftpGate.saveLocal fail", e);
                            }
                        }
                    }


                } catch (Throwable err) {
                    lastError = err.getMessage();
                    logger.error("process ftp file fail", err);
                }

            }
        }

    }

    /**
     * Upserts each trade keyed by stock_id and trade_time, using a select to choose between update
     * and insert. Both parameter maps are cleared and refilled per trade. Returns false for null
     * or empty input. On the first exception it stops, records lastError and returns false, with
     * statements for earlier trades already issued.
     */
    private boolean saveTradeData(List<TradeData> trades, SyncState state) {
        if (trades == null || trades.size() <= 0 || state == null) {
            return false;
        }

        String queryIf = "select stock_id from stk_dw_trade_data where stock_id=:stockId and trade_time=:tradeTime";
        String updateSql = "update stk_dw_trade_data set close_price=:closePrice, liutong_gs=:liutongGs, total_m_value=:totalMValue where stock_id=:stockId and trade_time=:tradeTime";
        String insertSql = "insert into stk_dw_trade_data (stock_id ,trade_time, close_price, liutong_gs, total_m_value) values(:stockId, :tradeTime, :closePrice, :liutongGs, :totalMValue)";
        Map<String, Object> params = new HashMap<String, Object>();
        Map<String, Object> params2 = new HashMap<String, Object>();
        try {
            for (TradeData trade : trades) {
                params.clear();
                params2.clear();
                params.put("stockId", trade.getStockId());
                params.put("tradeTime", trade.getTradeTime());

                params2.put("stockId", trade.getStockId());
                params2.put("tradeTime", trade.getTradeTime());
                params2.put("closePrice", trade.getClosePrice());
                params2.put("liutongGs", trade.getLiutongGs());
                params2.put("totalMValue", trade.getTotalMValue());

                List<Map<String, Object>> list = userService.findBySql(queryIf, params);
                if (list != null && list.size() > 0) {
                    userService.executeSql(updateSql, params2);
                } else {
                    userService.executeSql(insertSql, params2);
                }
            }
            return true;
        } catch (Exception ex) {

            lastError = ex.getMessage();

            logger.error("saveOrUpdateTradeData fail.", ex);
            return false;
        }
    }

    /**
     * Same day scan as the user sync, against erp.ftp.server.trade and files prefixed se003ndzq.
     * Each content line becomes one TradeData. The .done marker is written only when saveTradeData
     * returns true, so an empty file or a failed save leaves the day to be retried.
     */
    private void runTradeDataSync(SyncState state) {
        logger.info("doTradeDataSync init...");
        ConfigProperties props = ConfigUtil.loadDefaultConfig();
        if (props == null) {
            lastError = "/config.properties nog found";
            logger.error("/config.properties nog found");
            return;
        }
        String ftpUrl = props.getString("erp.ftp.server.trade", "");
        String ftpParams = props.getString("erp.ftp.params", "");
        String localHome = props.getString("storage.gate.local_home", "");

        if (!connectFtp(state, ftpUrl, ftpParams, localHome)) {
            logger.warn("doTradeDataSycn connect fail.");
            return;
        }
        logger.info("doTradeDataSync 0.");

        for (int i = -7; i <= 0; i++) {
            if (fetchFile(state, i, "se003ndzq")) {
                logger.info("doTradeDataSync doing... i = " + i);
                InputStream in = null;
                InputStreamReader isr = null;
                BufferedReader read = null;
                String lineTxt = "";
                List<TradeData> list = new ArrayList<TradeData>();
                try {
                    in = new ByteArrayInputStream(state.fileContent);
                    // InputStreamReader without a charset decodes with the platform default.
                    isr = new InputStreamReader(in);
                    read = new BufferedReader(isr); //构造一个BufferedReader类来读取文件
                    while ((lineTxt = read.readLine()) != null) {
                        TradeData data = new TradeData();
                        data.parse(lineTxt);
                        list.add(data);
                    }

                    if (saveTradeData(list, state)) {
                        byte[] bytes = state.flag.getSourceText().getBytes();
                        FastByteArrayInputStream mis = new FastByteArrayInputStream(bytes);
                        try {
                            state.ftpGate.saveLocal(state.fileBase + ".done", mis);
                        } catch (IOException e) {
                            lastError = e.getMessage();
                            logger.error("ftp file saveLocal fail.", e);
                        }
                    }
                } catch (IOException e) {
                    logger.error("doTradeDataSync fail.", e);
                    lastError = e.getMessage();
                } finally {

                    // Each of the three streams is closed in turn, and close errors are ignored.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                        }
                    }
                    if (isr != null) {
                        try {
                            isr.close();
                        } catch (IOException e) {
                        }
                    }

                    if (read != null) {
                        try {
                            read.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }
        }
    }

    //同步股票相关板块信息
    public void syncCompanyBlockInfo(){
        final String TaskName = "task.effective.erpSyncTask.syncCompanyBlockInfo";
        boolean effective = SystemConfig.getInstance().getBoolean(TaskName, true);
        if (!effective) {
            logger.info("Task needn't execute, {}:{}", TaskName, effective);
            return;
        }
        // Not under the sync lock, and failures are not recorded in lastError here.
        this.blockDictService.updateCompanyBlockInfo();
    }


}
