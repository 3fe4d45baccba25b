/*
 * Holds the application's configuration as one process-wide instance, built by a static
 * initializer from config.properties and layered with company-specific keys and rows from the
 * sys_config_info table, then copied into typed fields read by static and instance getters.
 * Loading runs loadProperties, which reads the file and passes each value through
 * CustomerPropertyConfigurer, then loadSettings, which merges the overlays before reading fields,
 * so the fields read there see the merged map; refresh repeats this pair under the class lock.
 * Memory sizing derives a report cache size and a large-report semaphore from the JVM heap, a
 * per-report size and the entry count of an entries file, computed on first use and kept in
 * fields. It also owns a lazily built keyed pool of JDBC connections, one key per datasource
 * prefix: getConnection borrows from it, returnConnection rolls back and returns or discards, and
 * close shuts it down.
 */
package net.obsavex.cloud.word.config;

import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.xml.stream.XMLStreamConstants;
import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamReader;

import net.obsavex.cloud.word.util.ResourceResolver;
import net.obsavex.xbrl.core.XbrlHelper;
import net.obsavex.xbrl.core.XbrlUrlResolver;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.pool2.KeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.common.ConfigProperties;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.PooledProcessor;
import org.xbrl.word.common.processor.ProcessType;

import system.io.IOHelper;
import system.lang.CLRString;
import system.lang.Int32;
import system.lang.MutableInteger;
import system.web.HttpUtility;

/**
 * 系统配置信息
 */
public class SystemConfig extends ConfigProperties implements Closeable {

    private static final Logger logger = LoggerFactory.getLogger(SystemConfig.class);
    /**
     * The single shared instance, created by the static initializer below; getInstance and every
     * static getter read through it.
     */
    protected static SystemConfig _systemConfig;

    /**
     * Cached result of getSettingHome, filled by the first call that finds it empty.
     */
    private static String settingHome;

    /**
     * Cached result of getSystemLocation, computed on the first call.
     */
    private static String systemLocation;

    /**
     * Report cache size chosen by computeMemoryLimits or by the fallback in getMaxReportsInMemory;
     * 0 means not yet computed.
     */
    private int maxReportsInMemory;

    /**
     * Split from qview.params (or qview_params) on '|'; null when neither is set.
     */
    private String[] qviewParams;

    /**
     * Switch set by setSupportSystemParameter; isSupportSystemParameter reads the property only
     * while this is true.
     */
    private static boolean supportSystemParameterEnabled;

    /**
     * Tri-state cache: null until isSupportSystemParameter runs with the switch on, then fixed to
     * the property's value for the life of the process.
     */
    private static Boolean supportSystemParameterCache;

    private static final String configFileName = "config.properties";

    /**
     * 是否提交到html格式文档
     */
    private boolean commitReportWord2Html = true;

    public boolean isCommitReportWord2Html() {
        return commitReportWord2Html;
    }

    void setCommitReportWord2Html(boolean commitReportWord2Html) {
        this.commitReportWord2Html = commitReportWord2Html;
    }

    /**
     * 是否支持servlet的异步处理方式
     */
    private static boolean supportAsyncServlet = true;

    /**
     * Takes effect only until isSupportSystemParameter has cached a result; after that the cached
     * value wins and this switch is ignored.
     */
    public static void setSupportSystemParameter(boolean v) {
        supportSystemParameterEnabled = v;
    }

    public static boolean isSupportSystemParameter() {
        // With the switch on, the first call reads system.supportParametes and caches it, so any
        // text other than "true" in any case caches false. With the switch off nothing is cached,
        // so each call returns false and checks again.
        if (supportSystemParameterCache == null) {
            if (supportSystemParameterEnabled) {
                String s = SystemConfig.getInstance().getProperty("system.supportParametes");
                supportSystemParameterCache = "true".equalsIgnoreCase(s);
            }
        }
        return supportSystemParameterCache != null ? supportSystemParameterCache.booleanValue() : false;
    }

    public boolean isSupportEmbeded() {
        // A missing or empty value gives false; otherwise Boolean.parseBoolean decides, so only
        // "true" in any letter case counts.
        String val = getProperty("system.embeded");
        if (!StringUtils.isEmpty(val)) {
            return Boolean.parseBoolean(val);
        }
        return false;
    }

    /**
     * Set by the static initializer when the class is first used.
     */
    public static SystemConfig getInstance() {
        return _systemConfig;
    }

    /**
     * 得到当前系统的主目录（WEB-INF 所在的目录）；
     */
    public static String getSystemLocation() {
        if (systemLocation == null) {
            // Derives the path from where this class was loaded, cut just before WEB-INF: for
            // C:\app\WEB-INF\classes\ the prefix C:\app\ loses its trailing backslash, giving
            // C:\app. When WEB-INF is not in the path, the whole local path is kept.
            String classPath = HttpUtility.toLocalPath(
                    SystemConfig.class.getProtectionDomain().getCodeSource().getLocation().toString());
            int i = classPath.lastIndexOf("WEB-INF");
            if (i != -1) {
                classPath = classPath.substring(0, i);
                if (classPath.endsWith("\\") || classPath.endsWith("//"))
                    classPath = classPath.substring(0, classPath.length() - 1);
            }
            systemLocation = classPath;
        }
        return systemLocation;
    }

    private static final String settingHomeEnvKey = "XBRL_SETTING_HOME";

    /**
     * 得到系统配置目录。 系统变量（属性、或者环境变量）：XBRL_SETTING_HOME，如果指定，返回此变量。 如果没有指定，
     * 那么切换到用户Home目录下的 XBRL/setting目录。
     */
    public static String getSettingHome() {
        // Lookup order: JVM system property XBRL_SETTING_HOME, then the environment variable of
        // that name, then user.home/XBRL/setting, created if absent. A failure while creating it
        // is only logged, and the path is returned either way.
        if (StringUtils.isEmpty(settingHome)) {
            settingHome = System.getProperty(settingHomeEnvKey);
            if (StringUtils.isEmpty(settingHome)) {
                settingHome = System.getenv(settingHomeEnvKey);
                if (StringUtils.isEmpty(settingHome)) {
                    settingHome = System.getProperty("user.home") + File.separator + "XBRL" + File.separator
                            + "setting";
                    try {
                        File f = new File(settingHome);
                        if (!f.exists()) {
                            f.mkdirs();
                        }
                    } catch (Throwable e) {
                        logger.error(e.toString());
                    }
                }
            }
        }
        return settingHome;
    }

    /**
     * Classes resolved by getConfigClass, keyed by configuration key; only successful loads are
     * stored.
     */
    private Map<String, Class<?>> configClasses = new ConcurrentHashMap<String, Class<?>>();

    static {
        // Builds the singleton from config.properties when the class is first used. Static fields
        // declared above it, such as supportAsyncServlet, are initialized before this block runs,
        // so the values loadSettings writes into them are not reset afterwards.
        synchronized (SystemConfig.class) {
            _systemConfig = new SystemConfig(configFileName);
        }
    }

    public String getTags() {
        return tags;
    }

    public String getSystemType() {
        return systemType;
    }

    /**
     * 加载配置
     */
    protected void loadProperties(String fileName) {
        try {
            // 先通过 ResourceResolver 查找资源
            InputStream stream = ResourceResolver.getInstance().resolveAsStream(fileName);
            if (stream == null) {
                // 再找文件系统
                stream = IOHelper.toInputStream(new File(fileName));
            }

            // Values are read as UTF-8 and then passed through the overrides. Any Throwable is
            // logged and swallowed, so construction still continues into loadSettings.
            super.load(stream, "utf-8");
            applyPropertyOverrides(getMap());
        } catch (Throwable e) {
            logger.error("loadProperties", e);
        }
    }

    private void applyPropertyOverrides(Map<String, String> map) {
        // Runs each entry through CustomerPropertyConfigurer.resolveValue and writes back only
        // when a different String object comes back. Keys are copied first so the loop walks a
        // fixed list while the map is being written.
        CustomerPropertyConfigurer cpc = new CustomerPropertyConfigurer();
        List<String> keys = new ArrayList<String>(map.keySet());
        String value;
        for (String key : keys) {
            value = map.get(key);
            String replaced = cpc.resolveValue(key, value);
            if (replaced != value)
                map.put(key, replaced);
        }
    }

    /**
     * 加载配置
     */
    protected void loadProperties(InputStream i) {
        // Same steps as the file variant, used by the public stream constructor; failures are
        // printed, logged and swallowed.
        try {
            super.load(i, "utf-8");
            applyPropertyOverrides(getMap());
        } catch (Throwable e) {
            e.printStackTrace();
            logger.error("loadProperties stream", e);
        }
    }

    public String isHiddenTaxonomyEdit() {
        return hiddenTaxonomyEdit;
    }

    public String getCompanyName() {
        return companyName;
    }

    public String getVersion() {
        return version;
    }

    /**
     * Static shortcut to the singleton's version, which loadSettings reads from system.version.
     */
    public static String version() {
        return _systemConfig.version;
    }

    /**
     * 计算报文在内存中缓存数量，以及支持多少个信号量的报文操作进入大内存模式（大报文通常需要大量内存）
     */
    private void computeMemoryLimits() {
        // Both branches below leave largeMemorySemaphore at 1 or more, so after the first complete
        // run every later call returns here and the limits stay fixed.
        if (this.largeMemorySemaphore != 0)
            return;

        // Both settings go through getIntProperty, so missing, unparsable or negative values
        // become 0, meaning not configured.
        int reportMax = getIntProperty("report.maxElementsInMemory");
        int bigReportCount = getIntProperty("large_memory_semaphore");

        int mb = 1024 * 1024;
        // 最大内存 MB
        int maxHeap = (int) Math.floor(Runtime.getRuntime().maxMemory() / mb);

        // 其他报文共占用内存
        int count = countReportEntries();
        // 其他报文占用内存Mb (除开一张报表模板)
        double othMem = (count - 1) * getMemorySizePerReport();
        // 系统占用内存
        int sysMem = 120; // 120 mb 系统内存
        // 剩余内存
        double freemem = maxHeap - (100 + othMem + sysMem);

        // 剩余最少内存支持报表执行的数量
        double memNeed = getMemorySizePerReport();
        // Each cached report is budgeted at 5/3 of its size. Example with a 1024 MB heap, 40 MB
        // per report and countReportEntries returning 3: othMem = 2*40 = 80, freemem = 1024 - (100
        // + 80 + 120) = 724, capacity = floor(724 / 66.67) = 10, and largeMemoryDefault = 10/3 =
        // 3.
        maxReportsCapacity = (int) Math.floor(freemem / (5 / 3.0 * memNeed));
        // Floor of two; a small or negative freemem ends up at 2 here.
        if (maxReportsCapacity < 2) {
            maxReportsCapacity = 2;
        }
        largeMemoryDefault = maxReportsCapacity / 3; // 每3张报表允许一张大报表
        // With a capacity of 2, 2/3 is 0, so the default becomes 1 and capacity drops to 1; the
        // next check then raises it back to 2.
        if (largeMemoryDefault < 1) {
            largeMemoryDefault = 1;
            maxReportsCapacity--;
            if (maxReportsCapacity == 0)
                maxReportsCapacity = 1;
        }
        if (maxReportsCapacity < 2)
            maxReportsCapacity = 2;
        // With no configured semaphore the default is used, and report.maxElementsInMemory can
        // only lower the cache size: with capacity 10, a setting of 6 gives 6 and a setting of 20
        // gives 10.
        if (bigReportCount == 0) {
            // 未配置大报表信号量时使用默认值
            largeMemorySemaphore = largeMemoryDefault; // 计算默认的大报表
            if (reportMax != 0) {
                // 这个reportMax的含义是最多允许缓存多少张报表
                maxReportsInMemory = reportMax > maxReportsCapacity ? maxReportsCapacity : reportMax;
            } else {
                maxReportsInMemory = maxReportsCapacity;
            }
        } else {
            // 小报表剩余
            double freemem1 = freemem - bigReportCount * (getMemorySizePerReport() * 2);
            // Each configured large report reserves twice the per-report size, and the rest is
            // divided into ordinary reports. Continuing the example with 4 large reports: 724 -
            // 4*80 = 404 and floor(404/40) = 10, so 4 is kept and up to 10 reports may be cached.
            int maxReportCount = (int) Math.floor(freemem1 / memNeed);
            if (maxReportCount < 1)
                maxReportCount = 1;

            // When more large reports are requested than fit, the count is cut to maxReportCount
            // and the ordinary-report count is recomputed from the smaller reservation.
            if (bigReportCount > maxReportCount) {
                // 配置的大报表数超过剩余能够执行的报表数时，取其上限
                bigReportCount = maxReportCount;
                // 给 bigReportCount 扣除占用的空间
                freemem1 = freemem - bigReportCount * (getMemorySizePerReport() * 2);
                // 重新计算小报表数
                maxReportCount = (int) Math.floor(freemem1 / memNeed);
            }
            if (maxReportCount < 1)
                maxReportCount = 1;
            largeMemorySemaphore = bigReportCount;
            if (reportMax != 0) {
                maxReportsInMemory = reportMax > maxReportCount ? maxReportCount : reportMax;
            } else {
                maxReportsInMemory = maxReportCount;
            }
        }
    }

    /**
     * 获取配置数字属性，如果配置不对直接返回0
     */
    private int getIntProperty(String key) {
        // Parsed with Int32.tryParse; negatives are clamped to 0 so they read as unset.
        String stringValue = getProperty(key);
        int val = 0;
        MutableInteger vi = new MutableInteger();
        if (!StringUtils.isEmpty(stringValue)) {
            if (Int32.tryParse(stringValue, vi)) {
                val = vi.intValue();
                if (val < 0)
                    val = 0;
            }
        }
        return val;
    }

    /**
     * 允许报文在内存中最大缓存数量
     */
    public int getMaxReportsInMemory() {
        // computeMemoryLimits sets maxReportsInMemory on its first run, and the block below sizes
        // the cache only while it is still 0. That block uses report.maxElementsInMemory or 6,
        // capped at a third of (heap - 100 MB) divided by the per-report size and raised to 1 if
        // the cap is below 1. With a 1024 MB heap and 40 MB per report, the cap is floor(308/40) =
        // 7.
        computeMemoryLimits();
        if (maxReportsInMemory == 0) {
            String stringValue = getProperty("report.maxElementsInMemory");
            int initSize = 0;
            MutableInteger vi = new MutableInteger();

            if (!StringUtils.isEmpty(stringValue) && Int32.tryParse(stringValue, vi))
                initSize = vi.intValue();
            else
                initSize = 6;

            // 最大内存
            int mb = 1024 * 1024;
            int maxHeap = (int) Math.floor(Runtime.getRuntime().maxMemory() / mb - 100);
            int maxSize = (int) Math.floor((maxHeap / 3.0) / getMemorySizePerReport());
            // 如果配置的initSize 大于剩余内存的大小， 只能给他这么大的空间。

            if (initSize > maxSize) {
                // 内存不足
                initSize = maxSize;
                if (initSize < 1)
                    initSize = 1;
                System.out.println("report cache size: " + initSize);
            }
            maxReportsInMemory = initSize;
        }
        return maxReportsInMemory;
    }

    /**
     * 报文内存最大闲置（未使用）的时间
     */
    public int getReportTimeToIdleSeconds() {
        // Defaults to 300 seconds when unset or unparsable. It reads from the singleton rather
        // than this instance, and it does not clamp, so zero or negative values pass through.
        String stringValue = SystemConfig.getInstance().getProperty("report.timeToIdleSeconds");
        MutableInteger vi = new MutableInteger();
        int val = 300;
        if (!StringUtils.isEmpty(stringValue) && Int32.tryParse(stringValue, vi))
            val = vi.intValue();
        return val;
    }

    /**
     * 获取每个报文本身占用内存的大小。
     */
    public int getMemorySizePerReport() {
        // Size in MB, because computeMemoryLimits and getLargeMemorySemaphore compare it with the
        // heap measured in MB; defaults to 40 when unset or unparsable.
        String stringValue = getProperty("report.memorySizePerReport");
        int val = 40;
        MutableInteger vi = new MutableInteger();
        if (!StringUtils.isEmpty(stringValue) && Int32.tryParse(stringValue, vi))
            val = vi.intValue();
        return val;
    }

    /**
     * 返回系统备份路径。
     */
    public String getBackupPath() {
        // Resolved once and cached in backupPath. Order: system property REPORT_BACKUP_HOME, the
        // environment variable of that name, system.backupPath, then user.home.
        if (StringUtils.isEmpty(backupPath)) {
            backupPath = System.getProperty(REPORT_BACKUP_HOME);
            if (StringUtils.isEmpty(backupPath)) {
                backupPath = System.getenv(REPORT_BACKUP_HOME);
                if (StringUtils.isEmpty(backupPath)) {
                    backupPath = getProperty("system.backupPath");
                    if (StringUtils.isEmpty(backupPath)) {
                        backupPath = System.getProperty("user.home");
                    }
                }
            }
            // On Unix, a value containing ':' is treated as a non-Unix path and replaced by the
            // XbrlUrlResolver cache base.
            if (!StringUtils.isEmpty(backupPath) && SystemUtils.IS_OS_UNIX) {
                if (backupPath.contains(":")) {
                    // 转换为 UNIX路径
                    System.out.println("REPORT_BACKUP_HOME OLD = " + backupPath);
                    backupPath = new XbrlUrlResolver().getCacheBase();
                }
            }

            // The directory is created if missing and the path made absolute; if creation throws,
            // user.home is used instead.
            if (!StringUtils.isEmpty(backupPath)) {
                File dir = new File(backupPath);
                if (!dir.exists()) {
                    try {
                        dir.mkdirs();
                        backupPath = dir.getAbsolutePath();
                    } catch (Throwable e) {
                        System.err.println("Create Backup path exception: " + e.getMessage());
                        backupPath = System.getProperty("user.home");
                    }
                } else {
                    backupPath = dir.getAbsolutePath();
                }
            }
        }
        return backupPath;
    }

    private int countReportEntries() {
        // Reads the entries file (entries_file, default entries.xml) through ResourceResolver and
        // counts its dts and import elements, which computeMemoryLimits turns into the memory held
        // by other reports.
        String path = getProperty("entries_file");
        if (StringUtils.isEmpty(path))
            path = "entries.xml";
        int dts = 0;
        int preLoadCount = 0;
        InputStream stream = ResourceResolver.getResourceAsStream(path);
        if (stream != null) {
            try {
                try {
                    XMLStreamReader reader = XbrlHelper.createReader(stream);
                    while (reader.hasNext()) {
                        switch (reader.next()) {
                            case XMLStreamConstants.START_ELEMENT:
                                String localName = reader.getLocalName();
                                if (localName.equals("dts") || localName.equals("import")) {
                                    dts++;
                                    // preLoadCount counts the entries whose preLoad attribute is
                                    // not "true".
                                    if (!"true".equals(reader.getAttributeValue("", "preLoad"))) {
                                        preLoadCount++;
                                    }
                                }
                                break;
                            default:
                                break;
                        }
                    }
                } catch (XMLStreamException e) {
                    // A parse error stops counting but keeps what was counted so far, and the
                    // stream is closed either way.
                    e.printStackTrace();
                }
            } finally {
                try {
                    stream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        // A missing or empty file counts as one entry.
        if (dts == 0) {
            dts = 1;
        }

        // Entries counted in preLoadCount weigh half, rounded down. Example: 5 entries, 2 of them
        // with preLoad="true", give preLoadCount 3 and 5 - 3 + 3/2 = 3.
        return dts - preLoadCount + preLoadCount / 2;
    }

    /**
     * 信号量控制大内存计算的最大并发数 （避免同时大报文计算过多导致内存溢出）。
     */
    public int getLargeMemorySemaphore() {
        // Like getMaxReportsInMemory, this first runs computeMemoryLimits, which sets
        // largeMemorySemaphore; the rest runs only while it is still 0.
        computeMemoryLimits();
        if (largeMemorySemaphore == 0) {
            System.out.println("SYSTEM_HOME: " + getSystemLocation());
            System.out.println("XBRL_SETTING_HOME: " + getSettingHome());

            // An explicit large_memory_semaphore wins when it is a positive integer; a value below
            // 1 or an unparsable one falls through to the heap-based estimate.
            String stringValue = getProperty("large_memory_semaphore");
            if (!StringUtils.isEmpty(stringValue)) {

                try {
                    int result = Integer.parseInt(stringValue);
                    if (result < 1) {
                        largeMemorySemaphore = 0;
                    } else {
                        largeMemorySemaphore = result;
                    }
                } catch (Exception e) {
                    largeMemorySemaphore = 0;
                }
            }
            if (largeMemorySemaphore == 0) {
                final int mb = 1024 * 1024;
                double maxHeap = Math.floor(Runtime.getRuntime().maxMemory() / mb);
                // Heap left after a 100 MB reserve and the report cache, divided by twice the
                // per-report size. Example: a 1024 MB heap, 40 MB per report and 10 cached reports
                // give (1024 - 100 - 400) / 80 = 6; a result of 1 or less becomes 1.
                int memory_per_report = getMemorySizePerReport();
                // 减去保留的内存100M， 减去正常需要的最小报表数占用的内存
                int semaemory = (int) ((maxHeap - 100 - memory_per_report * getMaxReportsInMemory()
                        ) / (memory_per_report * 2)); // 报表信号量，每个2 * 规模
                if (semaemory <= 1)
                    largeMemorySemaphore = 1;
                else
                    largeMemorySemaphore = semaemory;
            }
        }
        return largeMemorySemaphore;
    }

    private String companyName = "";

    public String getLoginFile() {
        return loginFile;
    }

    public String getLogoFile() {
        return logoFile;
    }

    private String systemLogo;
    private String systemType;
    private String loginAuthCode;

    private String logoFile;
    private String loginFile;
    private String systemTitle;
    private String copyright;
    private String tags;

    /**
     * Concurrency limit for large-report work; 0 means not yet computed.
     */
    private int largeMemorySemaphore;
    private String systemTitleWithVersion;
    private String version;
    private String welcomeHtml;
    private String loginMarquee;
    private boolean canRegister;
    private boolean userNameCaseSensitive;
    private boolean primaryCandidate = true;

    private String appKey;
    private String reportHome;
    private String[] disabledOrgIds;
    private String hiddenTaxonomyEdit;

    private String reportDataFormat;
    private String reportDataSearchFormat;
    private String reportDiscFormat;
    private String reportDiscHome;

    private boolean autoEnhanceDts;

    private String supportPhone;

    private String supportQQ;
    private String supportQQImg;
    private String supportQQName;

    private String wordBatchUploadSource;

    /**
     * Default large-report count from computeMemoryLimits: a third of maxReportsCapacity, at least
     * 1.
     */
    private int largeMemoryDefault;

    /**
     * Number of reports that fit in free heap at 5/3 of the per-report size each, at least 2.
     */
    private int maxReportsCapacity;

    /**
     * 报文模板文件、和计算数据文件备份目录
     */
    private String backupPath;

    /**
     * 报文模板文件、和计算数据文件备份目录
     */
    public static final String REPORT_BACKUP_HOME = "REPORT_BACKUP_HOME";

    private String indexHtml;

    /**
     * Builds a standalone instance from a stream; it does not replace the singleton returned by
     * getInstance.
     */
    public SystemConfig(InputStream i) {
        loadProperties(i);
        loadSettings();
    }

    public static Map<String, String> getConfigValues() {
        return _systemConfig.getMap();
    }

    public void dynamicReload() {
        // The singleton reloads through refresh, which rereads config.properties under the class
        // lock. Any other instance reloads through the parent class and then refreshes its fields.
        if (this == getInstance()) {
            refresh();
        } else {
            super.reload();
            loadSettings();
            applyPropertyOverrides(this.getMap());
        }
    }

    private void loadSettings() {
        // Merge order matters: company keys and then database rows are written into the map before
        // any field is read, so both overlays take precedence over config.properties for the
        // fields below.
        companyName = getString(XBRLBF_CONFIG_company);
        if (StringUtils.isEmpty(companyName))
            companyName = "";
        String company = companyName;
        if (!StringUtils.isEmpty(company)) {
            // CompanyConfig is built from the config.company value. Each of its listSuffixedKeys
            // that has a non-empty value is copied into the map, replacing any existing entry.
            CompanyConfig cc = new CompanyConfig(companyName);
            if (cc != null && !StringUtils.isEmpty(companyName)) {
                String v;
                for (String key : cc.listSuffixedKeys()) {
                    v = cc.getProperty(key);
                    if (!StringUtils.isEmpty(v))
                        super.getMap().put(key, v);
                }
            }
        }
        updateConfigInfoFromDb();

        loginFile = getProperty("login.file");
        logoFile = getProperty("login.logoFile");
        systemTitle = getString("system.title", "示例科技在线年报填报系统");
        copyright = getString("system.copyright", "示例科技");
        systemLogo = getProperty("system.logo");
        welcomeHtml = getString("welcome.html", "welcome.html");
        loginMarquee = getString("login.marquee");

        canRegister = getBoolean("login.register", true);
        userNameCaseSensitive = getBoolean("user.name.case.sensitive", false);
        primaryCandidate = getBoolean("primary.candidate", true);// 允许主要或次要信息
        appKey = getString("appKey", "");
        reportHome = getString("SSE_REPORT_HOME", "");

        reportDataFormat = getString("REPORT_DATA_FORMAT", "").trim();
        reportDataSearchFormat = getString("REPORT_DATA_SEARCH_FORMAT", "").trim();

        reportDiscFormat = getString("REPORT_DISC_FORMAT", "").trim();
        reportDiscHome = getString("REPORT_DISC_HOME", "").trim();

        autoEnhanceDts = getBoolean("auto.enhance.dts", false);

        // disabled.org.id is trimmed and split on '|', and StringUtils.split drops empty tokens,
        // so "a||b" gives [a, b]. An empty or missing value leaves disabledOrgIds null, which
        // getDisalbedOrgIDs returns as is.
        String temp = getString("disabled.org.id");
        if (!StringUtils.isEmpty(temp))
            disabledOrgIds = StringUtils.split(CLRString.trim(temp), '|');
        else
            disabledOrgIds = null;

        indexHtml = getString("system.index.html", "cds2/index.jsp");

        supportPhone = getString("information.phone", "010-00000000");
        supportQQ = getString("information.qq", "000000000");
        supportQQImg = getString("information.qq.img", "qqqun.gif");
        supportQQName = getString("information.qq.name", "信批通服务支持群");

        wordBatchUploadSource = getString("word.batch.upload.source");

        version = getProperty(XBRLBF_CONFIG_version);
        systemTitleWithVersion = systemTitle + " " + version;

        loginAuthCode = getProperty("login.auth_code");

        String temp1 = getProperty("system.hiddenTaxonomyEdit");
        // A missing key gives "true"; a present value is only trimmed, so an empty value stays
        // empty.
        hiddenTaxonomyEdit = (temp1 != null) ? temp1.trim() : "true";
        systemType = getProperty("system.type");
        tags = getProperty("tags");

        // This writes a static field, so whichever instance last runs loadSettings decides
        // isSupportAsyncServlet for the whole process.
        supportAsyncServlet = getBoolean("support.async.servlet", true);

        restrictedAccessControl = getBoolean("restricted.access.control", false);

        // qview.params takes priority, and the underscore form serves only as its default.
        String v = getString("qview.params", getString("qview_params"));
        if (!StringUtils.isEmpty(v)) {
            qviewParams = StringUtils.split(v, '|');
        } else {
            qviewParams = null;
        }

        dbImpExact = getBoolean("db.imp.exact", true);
        commitReportWord2Html = getBoolean("commit.report.word2html", true);
    }

    public String[] getQviewParams() {
        return qviewParams;
    }

    public String getLoginAuthCode() {
        return loginAuthCode;
    }

    public static final String XBRLBF_CONFIG_company = "config.company";
    public static final String XBRLBF_CONFIG_version = "system.version";
    public static final String XBRLBF_large_memory_semaphore = "large_memory_semaphore";

    public static final String XBRLBF_backup_path = "system.backupPath";
    public static final String smsadmin_id = "smsadmin.id";
    public static final String smsadmin_pwd = "smsadmin.pwd";

    public static final String smsadmin_tag = "smsadmin.tag";

    private SystemConfig(String fileName) {
        loadProperties(fileName);
        loadSettings();
    }

    private GenericKeyedObjectPool<String, Connection> connectionPool;

    private ConnectionPoolFactory connectionPoolFactory;

    /**
     * Commons Pool factory that opens one JDBC connection per pooled object, keyed by datasource
     * prefix; the pool's make, destroy, validate, activate and passivate calls map onto the
     * connection methods here.
     */
    private class ConnectionPoolFactory implements KeyedPooledObjectFactory<String, Connection> {
        /**
         * Every connection created and not yet destroyed, held in a synchronized list.
         */
        final List<Connection> connections = Collections.synchronizedList(new ArrayList<Connection>());
        /**
         * Validation query per key; an empty string records that none is configured, so the
         * property is looked up only once per key.
         */
        final Map<String, String> validationQueries = new ConcurrentHashMap<String, String>();

        public Connection createConnection(String key) throws Exception {
            // Key "" uses the plain jdbc.* properties, and key "x" uses x.jdbc.driverClassName,
            // x.jdbc.url and so on. Driver and URL are required; the credentials may be empty.
            String prifix = StringUtils.isEmpty(key) ? "" : (key + ".");
            String driverClassName = SystemConfig.this.getString(prifix + "jdbc.driverClassName");
            String jdbcUrl = SystemConfig.this.getString(prifix + "jdbc.url");
            String us = SystemConfig.this.getString(prifix + "jdbc.username");
            String ps = SystemConfig.this.getString(prifix + "jdbc.password");

            if (StringUtils.isEmpty(driverClassName))
                throw new Exception(prifix + "jdbc.driverClassName not config.");
            if (StringUtils.isEmpty(jdbcUrl))
                throw new Exception(prifix + "jdbc.url not config.");
            Class.forName(driverClassName);

            Connection conn = DriverManager.getConnection(jdbcUrl, us, ps);
            // Auto-commit is off, so work stays uncommitted until the caller commits;
            // returnConnection rolls back before a connection is reused.
            conn.setAutoCommit(false);

            //设置oracle时间格式识别
            if (conn.getMetaData().getDatabaseProductName().toUpperCase().contains("ORACLE")) {
                Statement stat = conn.createStatement();
                String setFormat = "alter session set nls_date_format = 'yyyy-mm-dd hh24:mi:ss'";
                stat.executeQuery(setFormat);
                stat.close();
            }
            return conn;
        }


        /**
         * Registers the new connection in connections before wrapping it, so destroyObject can
         * remove it later.
         */
        public final PooledObject<Connection> createPooledConnection(String key) throws Exception {
            Connection conn = createConnection(key);
            if (conn != null) {
                connections.add(conn);
                return wrapConnection(conn);
            }
            return null;
        }

        public PooledObject<Connection> wrapConnection(Connection conn) {
            return new DefaultPooledObject<>(conn);
        }

        /**
         * Removes the connection from the tracking list before closing it; close errors are
         * ignored.
         */
        public void closeConnection(String key, PooledObject<Connection> conn) throws Exception {
            if (conn != null) {
                Connection c = conn.getObject();
                if (c != null) {
                    connections.remove(c);
                    try {
                        c.close();
                    } catch (SQLException e) {
                    }
                }
            }
        }

        public boolean validateConnection(String key, PooledObject<Connection> conn) {
            // For the default key "", the property looked up is ".hibernate.validationQuery". With
            // no query, a connection passes validation; with one, it passes only if the query runs
            // without SQLException.
            String sql = validationQueries.get(key);
            if (sql == null) {
                sql = SystemConfig.this.getString(key + ".hibernate.validationQuery");
                if (!StringUtils.isEmpty(sql)) {
                    validationQueries.put(key, sql);
                } else {
                    sql = "";
                    validationQueries.put(key, sql);
                }
            }
            if (!StringUtils.isEmpty(sql)) {
                Connection c = conn.getObject();
                Statement s = null;
                try {
                    s = c.createStatement();
                    s.executeQuery(sql).close();
                    return true;
                } catch (SQLException e) {
                    e.printStackTrace();
                    return false;
                } finally {
                    if (s != null) {
                        try {
                            s.close();
                        } catch (SQLException es) {
                        }
                    }
                }
            } else {
                return true;
            }
        }

        public void onProcessStarted(ProcessType type, PooledObject<Connection> p) throws Exception {
        }

        public void onProcessFinished(ProcessType type,
                                      PooledObject<PooledProcessor> p)
                throws Exception {

        }

        /**
         * These activation and passivation hooks do nothing, so borrowed and returned connections
         * keep their state apart from the rollback done in returnConnection.
         */
        public void activateConnection(String key, PooledObject<Connection> conn) throws Exception {

        }

        public void passivateConnection(String key, PooledObject<Connection> conn) throws Exception {

        }

        /**
         * Adapters from the KeyedPooledObjectFactory interface to the connection methods above.
         */
        public void passivateObject(String key, PooledObject<Connection> o) throws Exception {
            passivateConnection(key, o);
        }

        public PooledObject<Connection> makeObject(String key) throws Exception {
            return createPooledConnection(key);
        }

        public void destroyObject(String key, PooledObject<Connection> o) throws Exception {
            closeConnection(key, o);
        }

        public void activateObject(String key, PooledObject<Connection> o) throws Exception {
            activateConnection(key, o);
        }

        public boolean validateObject(String key, PooledObject<Connection> o) {
            return validateConnection(key, o);
        }

    }

    public String getSystemTitleWithVersion() {
        return systemTitleWithVersion;
    }

    public final String getSystemTitle() {
        return systemTitle;
    }

    public final String getCopyright() {
        return copyright;
    }

    public final String getIndexHtml() {
        return indexHtml;
    }

    public static final String indexHtml() {
        return _systemConfig.indexHtml;
    }

    public static final String companyName() {
        return _systemConfig.companyName;
    }

    public static final String systemLogo() {
        return _systemConfig.systemLogo;
    }

    public static final String systemTitle() {
        return _systemConfig.systemTitle;
    }

    public static final String supportQQ() {
        return _systemConfig.supportQQ;
    }

    public static final String supportQQImg() {
        return _systemConfig.supportQQImg;
    }

    public static final String supportQQName() {
        return _systemConfig.supportQQName;
    }

    public static final String supportPhone() {
        return _systemConfig.supportPhone;
    }

    public static final String welcomeHtml() {
        return _systemConfig.welcomeHtml;
    }

    public static final String loginMarquee() {
        return _systemConfig.loginMarquee;
    }

    public static boolean canRegister() {
        return _systemConfig.canRegister;
    }

    public static boolean isUserNameCaseSensitive() {
        return _systemConfig.userNameCaseSensitive;
    }

    public String getWordBatchUploadSource() {
        return wordBatchUploadSource;
    }

    /**
     * 子公司是否允许多份主要或者次要信息，默认true
     */
    public static boolean isPrimaryCandidate() {
        return _systemConfig.primaryCandidate;
    }

    public static String getAppKey() {
        return _systemConfig.appKey;
    }

    public static String getReportHome() {
        return _systemConfig.reportHome;
    }

    public Class<?> getConfigClass(String clzKey, String defaultClz) {
        // Cached classes are returned at once; otherwise the class named by clzKey, or by
        // defaultClz, is loaded and cached. A failed load is printed and returns null without
        // caching, so it is retried on the next call.
        Class<?> cf = configClasses.get(clzKey);
        if (cf != null)
            return cf;
        String className = getString(clzKey, defaultClz);
        if (!StringUtils.isEmpty(className)) {
            try {
                cf = Class.forName(className);
                configClasses.put(clzKey, cf);
                return cf;
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        return null;
    }

    /**
     * 是否自动增强年报Schema
     */
    public static boolean isAutoEnhanceDTS() {
        return _systemConfig.autoEnhanceDts;
    }

    public static boolean isSupportAsyncServlet() {
        return supportAsyncServlet;
    }

    /**
     * Builds the pool on the first getConnection; the factory object is reused when the pool is
     * rebuilt after close.
     */
    private void initConnectionPool() {
        if (connectionPoolFactory == null) {
            connectionPoolFactory = new ConnectionPoolFactory();
        }
        GenericKeyedObjectPoolConfig conf = new GenericKeyedObjectPoolConfig();
        int config_max = getInt32("system.connection.pool.max", -1);
        // Total size comes from system.connection.pool.max, else pooled.processor.max, else 4.
        int max = config_max == -1 ? getInt32("pooled.processor.max", 4) : config_max;
        int parts = 0;
        String key = ".jdbc.driverClassName";
        String driverClassName;
        // Counts datasource prefixes by property names ending in .jdbc.driverClassName; the
        // unprefixed jdbc.driverClassName lacks the leading dot and is not counted.
        for (Object item : this.getPropertyNames()) {
            driverClassName = (String) item;
            if (driverClassName.endsWith(key))
                parts++;
        }
        if (parts == 0)
            parts = 1;
        conf.setMaxTotal(max);
        // Each key may hold 1 + max/parts connections. Example: max 4 with prefixes a and b gives
        // 1 + 4/2 = 3 per key, while the total stays capped at 4.
        conf.setMaxTotalPerKey(1 + max / parts);
        // Borrowing never waits: when a key or the whole pool is full, borrowObject fails at once
        // and getConnection returns null.
        conf.setBlockWhenExhausted(false);
        conf.setMinIdlePerKey(0);
        conf.setMaxWaitMillis(500);
        // Connections are tested on borrow only. The evictor runs every minute, examines all idle
        // objects and closes those idle for 30 minutes.
        conf.setNumTestsPerEvictionRun(Integer.MAX_VALUE);
        conf.setTestOnBorrow(true);
        conf.setTestOnReturn(false);
        conf.setTestWhileIdle(false);
        conf.setTimeBetweenEvictionRunsMillis(60000);
        conf.setMinEvictableIdleTimeMillis(30 * 60 * 1000);
        conf.setTestWhileIdle(false);
        connectionPool = new GenericKeyedObjectPool<String, Connection>(connectionPoolFactory, conf);
    }

    public Connection getConnection(String db) {
        // null selects the default datasource "", the key that uses the unprefixed jdbc.*
        // properties.
        if (db == null)
            db = "";
        if (connectionPool == null)
            initConnectionPool();
        if (connectionPool != null) {
            Connection conn = null;
            try {
                // Any failure, such as missing configuration, a missing driver, an exhausted pool
                // or failed validation, is logged and yields null, so callers must check the
                // result.
                conn = connectionPool.borrowObject(db);
            } catch (Exception e) {
                logger.error("数据库连接不正确-dataSource:" + db);
                e.printStackTrace();
            }
            return conn;
        } else {
            return null;
        }
    }

    public void returnConnection(String db, Connection conn) {
        if (conn == null)
            return;
        if (db == null)
            db = "";
        // The connection's class name decides how it is handed back: names containing "mysql" are
        // discarded, while names containing "oracle" and all others are rolled back and returned.
        String dbString = conn.getClass().getName().toLowerCase();
        if (!dbString.contains("mysql") && !dbString.contains("oracle")) {
            try {
                // Rollback clears uncommitted work so the next borrower starts a clean
                // transaction; if rollback or return fails, the connection is invalidated instead.
                conn.rollback();
                connectionPool.returnObject(db, conn);
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    connectionPool.invalidateObject(db, conn);
                } catch (Exception ie) {
                }
            }
        } else {
            // mysql 连接不返回连接池，直接关闭
            if (dbString.contains("mysql")) {
                try {
                    // invalidateObject destroys the connection through the factory, and close is
                    // then called on it directly as well.
                    connectionPool.invalidateObject(db, conn);
                } catch (Exception e) {
                }
                try {
                    conn.close();
                } catch (SQLException e) {
                    e.printStackTrace();
                }
                return;
            }
            try {
                if (conn != null) {
                    conn.rollback();
                    connectionPool.returnObject(db, conn);
                    logger.debug("DB POOL ACTIVE:" + connectionPool.getNumActive() + " IDLE:"
                            + connectionPool.getNumIdle() + " WAIT:" + connectionPool.getNumWaiters());
                }
            } catch (Exception e) {
                e.printStackTrace();
                try {
                    connectionPool.invalidateObject(db, conn);
                } catch (Exception ie) {
                }
            }
        }
    }

    @Override
    public void close() throws IOException {
        if (connectionPool != null) {
            // clear drops idle connections before close, and setting the field to null lets a
            // later getConnection build a fresh pool.
            connectionPool.clear();
            connectionPool.close();
            connectionPool = null;
        }
    }

    /**
     * 得到Excel模板存放目录，默认为报表目录下的 excel 目录
     */
    public String getExcelTemplateHome() {
        // Falls back to <report home>/excel, or to <XBRL_CACHE_HOME or cache base>/report/excel
        // when no report home is set. The result is stored back into TMPL_EXCEL_HOME, so later
        // calls take the first branch.
        String v = getString("TMPL_EXCEL_HOME");
        if (StringUtils.isEmpty(v)) {
            v = getReportHome();
            if (StringUtils.isEmpty(v)) {
                v = getString("XBRL_CACHE_HOME");
                if (StringUtils.isEmpty(v))
                    v = new XbrlUrlResolver().getCacheBase();
                v = StorageGate.makePath(v, "report");
            }
            v = StorageGate.makePath(v, "excel");
            System.out.println("SET TMPL_EXCEL_HOME = " + v);
            setProperty("TMPL_EXCEL_HOME", v);
        }
        return v;
    }

    public String[] getDisalbedOrgIDs() {
        return disabledOrgIds;
    }

    private boolean restrictedAccessControl;

    public boolean isRestrictedAccessControl() {
        return restrictedAccessControl;
    }

    public static String getReportDataFormat() {
        return _systemConfig.reportDataFormat;
    }

    public static String getReportDataSearchFormat() {
        return _systemConfig.reportDataSearchFormat;
    }

    public static String getReportDiscFormat() {
        return _systemConfig.reportDiscFormat;
    }

    public static String getReportDiscHome() {
        return _systemConfig.reportDiscHome;
    }

    /**
     * 从数据库表sys_config_info读取配置.
     */
    public void updateConfigInfoFromDb() {
        Connection connection = null;
        PreparedStatement statement = null;
        ResultSet rs = null;
        Map<String, String> props = new HashMap<String, String>();

        try {
            // Opens its own DriverManager connection from the unprefixed jdbc.* properties,
            // independent of the pool; it runs from loadSettings on every load.
            String driver = this.getString("jdbc.driverClassName");
            if (driver == null) {
                System.err.println("jdbc.driverClassName = null");
                return;
            }
            Class.forName(driver);
            connection = DriverManager.getConnection(getString("jdbc.url"),
                    getString("jdbc.username"), getString("jdbc.password"));
            statement = connection
                    .prepareStatement("select cfg_key, cfg_value from sys_config_info");
            rs = statement.executeQuery();
            String k = null;
            if (rs != null) {
                // Rows with blank keys are skipped, and a later row with the same key replaces an
                // earlier one in props.
                while (rs.next()) {
                    k = rs.getString(1);
                    if (StringUtils.isNotBlank(k)) {
                        props.put(k, rs.getString(2));
                    }

                }
            }
            // Database values go through the same overrides as file values and then replace any
            // file entries with the same key.
            applyPropertyOverrides(props);
            this.getMap().putAll(props);
        } catch (SQLException e) {
            // 数据库可能没有sys_config_info表，仅记录日志
            logger.info("try load config from table sys_config_info. {}", CLRString.trimAll(e.getMessage()));
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (rs != null) {
                try {
                    rs.close();
                } catch (SQLException e) {
                }
            }
            if (statement != null) {
                try {
                    statement.close();
                } catch (SQLException e) {
                }
            }
            if (connection != null) {
                try {
                    connection.close();
                } catch (SQLException e) {
                }
            }
        }
    }

    public static void refresh() {
        // Reloads into the existing singleton under the class lock, so getInstance keeps returning
        // the same object. Values computed lazily, such as the memory limits, the backup path and
        // the pool, are not reset.
        synchronized (SystemConfig.class) {
            _systemConfig.loadProperties(configFileName);
            _systemConfig.loadSettings();
            try {
                File f = new File("."); // 当前工作目录
                System.out.println("current dir:" + f.getCanonicalPath());
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    public List<SystemConfigItem> getConfigItems() {
        List<SystemConfigItem> cfgItems = new ArrayList<SystemConfigItem>();

        // Meta keys look like __meta:<key>:<type>, with the description as their value. Example:
        // __meta:report.timeToIdleSeconds:int=Idle seconds yields key report.timeToIdleSeconds,
        // type int, that description, and the key's current value or "". An empty description
        // falls back to the key, and names with fewer than three parts are skipped.
        String prefix = "__meta:";
        SystemConfigItem item;
        for (Object ko : this.getPropertyNames()) {
            String k = (String) ko;
            if (k.startsWith(prefix)) {
                String[] parts = StringUtils.split(k, ":");
                if (parts.length >= 3) {
                    String dn = getString(k);
                    if (StringUtils.isEmpty(dn))
                        dn = parts[1];
                    item = new SystemConfigItem();
                    item.setKey(parts[1]);
                    item.setDataType(parts[2]);
                    item.setDescription(dn);
                    item.setValue(getString(parts[1], ""));
                    cfgItems.add(item);
                }
            }
        }

        return cfgItems;
    }

    private boolean dbImpExact = true;

    public boolean isDbImpExact() {
        return dbImpExact;
    }

    public String getXbrl2dbEffectiveStates() {
        return getString("xbrl2db.effective.states", "");
    }

    public String getXbrl2dbAllowMultipleSameDateReportTypes() {
        return getString("xbrl2db.allow.multiple.same.date.reportTypes", "");
    }

    public String getXbrl2dbAllowSpecialReportTypes() {
        return getString("xbrl2db.allow.special.reportTypes", "");
    }

    public String getRedisKeyPrefix() {
        // Whitespace is trimmed and a trailing ':' added when missing: "app" becomes "app:",
        // "app:" stays as it is, and an empty value stays empty.
        String v = CLRString.trimAll(getString("redis.key.prefix", ""));
        if (!StringUtils.isEmpty(v) && !v.endsWith(":")) {
            v += ":";
        }
        return v;
    }

}
