/*
 * Polls the table timestamps loaded by the cache manager and clears caches when they move forward.
 * Each run compares the fresh timestamp map with the snapshot kept from the previous run, and the
 * first run only stores a baseline. When IMPORT_DATE, DB_CHANGE_TIME or PROD_ISSUE_TIME advances,
 * the table and topic caches are cleared, but only if the connection's production schema equals
 * the name tested for that key. When the newest value across the listed tables advances, the query
 * cache is cleared. Runs are skipped while the server is not idle.
 */
package net.obsavex.cloud.word.query.engine.cache;

import java.util.Map;

import net.obsavex.xbrl.core.LogWatch;

import org.xbrl.word.common.moniter.MonitorAction;

/**
 * 定时检查数据源主表是否有更新, 如果有更新刷新缓存.
 */
public class XdbSourceChangedTask implements MonitorAction {
    private QueryCacheManager cacheManager;

    /**
     * Returned to the monitor as the run interval; it starts at 60000.
     */
    private long period;

    /** 加载表主表的时间戳信息 */
    private Map<String, String> lastSnapshot;

    public XdbSourceChangedTask(QueryCacheManager cache) {
        cacheManager = cache;
        this.period = 60000;
    }

    @Override
    public long getPeriod() {
        return period;
    }

    @Override
    public void setPeriod(long v) {
        // Zero or negative values fall back to the default 60000 instead of being stored.
        period = (v < 1 ? 60000 : v);
    }

    private String[] cacheTableNames = { "STK_INDEX_CAT", "STK_INDEX_DICT", "STK_BLOCK_DICT",
            "STK_STOCK_BLOCK_MAP", "STK_STOCK_DICT", "XDB2_TOPICS", "XDB2_TOPIC_TYPES",
            "XDB2_TOPIC_PARAMETERS", "XDB2_TOPIC_COLUMNS", "XDB2_MY_TOPICS" };

    /**
     * Returns the greatest value among the listed tables by String.compareTo, so values must order
     * correctly as text. Tables missing from the map are skipped. For example, values "B" and "C"
     * yield "C", and a map with none of the tables yields "".
     */
    private String latestVersionOf(Map<String, String> map) {
        String ret = "";
        for (String k : cacheTableNames) {
            String v = map.get(k);
            if (v != null && (v.compareTo(ret) > 0))
                ret = v;
        }
        return ret;
    }

    @Override
    public void run() {
        // A busy server skips the whole check and leaves the snapshot untouched, so a change is
        // still detected on the next idle run.
        if (cacheManager == null || !cacheManager.getServer().isIdle())
            return;
        try {
            // 加载各个关键表的时间戳等状态信息
            final Map<String, String> map = cacheManager.loadReportTimestamps();

            // The first run has nothing to compare against, so it only records the baseline.
            if (lastSnapshot == null) {
                lastSnapshot = map;
                return;
            }
            // 按表刷新缓存...
            String key = "IMPORT_DATE";
            String v = map.get(key);
            String v2 = lastSnapshot.get(key);
            // Both the old and the new value must exist, so a key missing from either snapshot
            // never triggers a clear.
            if (v != null && v2 != null && v.compareTo(v2) > 0) {
                if ("xbrl_p2".equalsIgnoreCase(this.cacheManager.getServer().getConnection().getProdSchema())) {
                    cacheManager.getTableCache().removeAll();
                    cacheManager.getTopicCache().removeAll();
                }
            }

            key = "DB_CHANGE_TIME";
            v = map.get(key);
            v2 = lastSnapshot.get(key);
            if (v != null && v2 != null && v.compareTo(v2) > 0) {
                if ("xbrl_p2".equalsIgnoreCase(this.cacheManager.getServer().getConnection().getProdSchema())) {
                    cacheManager.getTableCache().removeAll();
                    cacheManager.getTopicCache().removeAll();
                }
            }

            // 更新PROD_ISSUE_TIME
            key = "PROD_ISSUE_TIME";
            v = map.get(key);
            v2 = lastSnapshot.get(key);
            if (v != null && v2 != null && v.compareTo(v2) > 0) {
                if ("xbrl_prod".equalsIgnoreCase(this.cacheManager.getServer().getConnection().getProdSchema())) {
                    cacheManager.getTableCache().removeAll();
                    cacheManager.getTopicCache().removeAll();
                }
            }

            // 检查各个表的ROW_VERSION最大值, 判断是否需要更新查询缓存...
            String v3 = latestVersionOf(map);
            String v4 = latestVersionOf(lastSnapshot);
            // latestVersionOf returns "" rather than null. A new "" therefore never clears the
            // cache, while any non-empty new value against an old "" does.
            if (v3 != null && v4 != null && v3.compareTo(v4) > 0) {
                cacheManager.getQueryCache().removeAll(); // 更新数据源, 需要清空数据缓存!
            }
            // The snapshot is replaced only after every comparison, so all checks use the same
            // previous run. If an exception is thrown, the old snapshot stays and the next run
            // compares against it again.
            lastSnapshot = map;

        } catch (Throwable e) {
            // Any Throwable is printed and logged, then swallowed, so the monitor keeps calling
            // run.
            e.printStackTrace();
            LogWatch.error("Server Idle clear cache: " + e);
        }
    }
}
