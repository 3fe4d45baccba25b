/*
 * Coordinates one server within a Redis-backed cluster. At startup it tries to take the primary
 * key and claim a worker slot, and the periodic run keeps both keys alive, renews the primary
 * lease and pushes buffered stat counters into Redis hashes. The worker slot feeds id generation,
 * either through IdBuilder's static setter or through a local IdWorker. The same instance also
 * hands out Redis locks and caches which database tables exist for the life of the process.
 * clusterReady guards lazy setup, so isPrimary runs initCluster itself if it is called before that
 * has happened.
 */
package net.obsavex.cloud.word.service.impl;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.StockDictServiceI;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.xbrl.db.storage.JdbcHelper;

import org.apache.commons.lang.StringUtils;
import org.hibernate.jdbc.ReturningWork;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.connection.RedisConnection;
import org.springframework.data.redis.core.BoundHashOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ValueOperations;
import org.springframework.data.redis.serializer.StringRedisSerializer;
import org.springframework.stereotype.Service;
import org.xbrl.word.common.moniter.MonitorAction;

import system.util.IdBuilder;

/**
 * 系统服务：主服务器选举、workerId 分配、Redis 锁及统计计数
 */
@Service
public class SystemServiceImpl implements SystemService, MonitorAction {
    private static final Logger log = LoggerFactory.getLogger(SystemServiceImpl.class);

    @Autowired
    private RedisTemplate<String, String> redisTemplate;
    @Resource(name = "redisTemplate")
    private ValueOperations<String, String> valueOps;

    @Autowired
    private StockDictServiceI stockDictService;

    /**
     * Random UUID with the dashes removed. It is the value written into the primary and worker
     * keys, so every ownership check compares against it.
     */
    private final String serverId; // 每次启动生成的临时id
    private final String appKey;
    /**
     * Either REDIS_CLUSTER_PRIMARY alone or REDIS_CLUSTER_PRIMARY:appKey when an app key is
     * configured, so servers of different apps elect separate primaries.
     */
    private final String primaryKey; // 服务器集群，活锁key

    /**
     * Keyed by upper-cased name. A hit here answers isTableExists without touching the cache or
     * the database.
     */
    private final Map<String, String> tableNames = new ConcurrentHashMap<String, String>(); // 系统已创建的表名集合
    /**
     * Holds both true and false answers by upper-cased name, and nothing in this class removes
     * entries, so a schema change only shows after a restart.
     */
    private final Map<String, Boolean> tableExistsCache = new ConcurrentHashMap<String, Boolean>(); // 缓存

    /**
     * 是否有资格竞争主服务器
     */
    private boolean primaryCandidate;

    /**
     * Set only after initCluster finishes. isPrimary checks it to run setup lazily.
     */
    private boolean clusterReady; // 集群已经初始化完成。

    private String serverInfo;

    /**
     * 监视规则间隔执行次数
     */
    private int runCount;

    /**
     * Lower bound, in seconds, for the expiry put on locks taken by tryRedisLock.
     */
    private static final int lockTtlSeconds = 6;

    private static final int statTtlMinutes = 6;

    private IdWorker idWorker;

    public SystemServiceImpl() {
        serverId = org.apache.commons.lang.StringUtils.remove(UUID.randomUUID().toString(), '-');
        appKey = SystemConfig.getAppKey();
        primaryKey = StringUtils.isEmpty(appKey) ? RedisConstants.REDIS_CLUSTER_PRIMARY
            : new StringBuilder(RedisConstants.REDIS_CLUSTER_PRIMARY).append(':').append(appKey).toString();
        System.out.println("ServerId: " + serverId);
    }

    /**
     * Order matters here. The serializer and valueOps are set before any Redis call. The primary
     * attempt runs while workerKey is still null, so renewLeases skips the worker refresh until
     * acquireWorkerId has set it.
     */
    @PostConstruct
    public void initCluster() {
        redisTemplate.setValueSerializer(new StringRedisSerializer());
        valueOps = redisTemplate.opsForValue();

        primaryCandidate = SystemConfig.isPrimaryCandidate();

        renewLeases();

        // workerId 是集群中的唯一值，由各服务器在 Redis 中竞争获得。
        acquireWorkerId();

        clusterReady = true;
    }

    /**
     * Refreshes this server's claims. A candidate takes the primary key only when it is absent,
     * with a 20 second expiry. An existing worker key has its 5 minute expiry pushed out.
     */
    private void renewLeases() {
        if (primaryCandidate) {
            if (!redisTemplate.hasKey(primaryKey) && valueOps.setIfAbsent(primaryKey, serverId)) {
                // 设置 20 秒过期
                redisTemplate.expire(primaryKey, 20, TimeUnit.SECONDS);
                System.out.println("Take over as primary server " + serverId);
                System.out.println("I'm the primary server. " + new Date().toString());
            }
        }

        if (!StringUtils.isEmpty(workerKey)) {
            Boolean isTtl = redisTemplate.expire(workerKey, 5, TimeUnit.MINUTES);
            // 如果key 不存在，则创建。
            if (isTtl == null || !isTtl) {
                valueOps.set(workerKey, serverId);
                redisTemplate.expire(workerKey, 5, TimeUnit.MINUTES);
            }
        }
    }

    @PreDestroy
    public void close() {
        // Only the holder deletes the primary key, which leaves another server's lease untouched.
        // isPrimary may refresh the leases before it answers.
        if (isPrimary()) {
            redisTemplate.delete(primaryKey);
        }
        if (!StringUtils.isEmpty(workerKey)) {
            redisTemplate.delete(workerKey);
        }
    }

    @Override
    public boolean isPrimary() {
        if (!clusterReady) {
            initCluster(); // 确保集群已经初始化。
        } else {
            renewLeases();
        }
        // True only when the value stored under primaryKey equals this serverId. An expired or
        // absent key gives false.
        return StringUtils.equals(this.serverId, valueOps.get(primaryKey));
    }

    @Override
    public String getServerId() {
        return serverId;
    }

    @Override
    public String getActiveServerId() {
        return valueOps.get(primaryKey);
    }

    @Override
    public String getServerInfo() {
        return serverInfo == null ? "Unknown" : serverInfo;
    }

    @Override
    public void setServerInfo(String value) {
        this.serverInfo = value;
    }

    /**
     * Runs on the monitor schedule. Each call renews the leases, retries worker acquisition if no
     * slot is held, and every few calls does housekeeping.
     */
    @Override
    public void run() {
        if (primaryCandidate && isPrimary()) {
            // 续租 20 秒。
            redisTemplate.expire(primaryKey, 20, TimeUnit.SECONDS);
        }
        renewLeases();
        acquireWorkerId();

        // 每执行12次检查一次主服务器的失效时间。
        if (runCount++ > 10) {
            runCount = 0;
            Long ttl = redisTemplate.getExpire(primaryKey);
            // getExpire returns -1 for a key without expiry. Such a key would keep the primary
            // forever, so a 20 second expiry is put on it.
            if (ttl != null && ttl == -1) {
                // 如果主服务器没有失效时间，则设置失效时间。
                redisTemplate.expire(primaryKey, 20, TimeUnit.SECONDS);
            }
        }

        // 每隔30秒，更新一次redis里缓存的统计数据
        if (runCount % 2 == 0) {
            flushStatCounters();
        }
    }

    /**
     * Adds each nonzero buffered count to today's day hash and to the running total hash with hash
     * increments. The local map is copied and cleared first, so the next interval starts from
     * zero.
     */
    private void flushStatCounters() {
        if (statCounters.size() == 0)
            return;
        try {
            Map<String, AtomicLong> map = new HashMap<String, AtomicLong>();
            map.putAll(statCounters);
            statCounters.clear();

            // 累加redis统计数据
            Calendar calendar = Calendar.getInstance();
            String today = org.apache.commons.lang.StringUtils.remove(DateUtil.getAfterDay(calendar, 0), '-');
            // During the midnight hour yesterday's day hash is deleted. For example, at 00:15 the
            // key for the previous date is removed.
            if (calendar.get(Calendar.HOUR_OF_DAY) == 0) {
                // 清除昨日数据
                String yesterday = org.apache.commons.lang.StringUtils.remove(DateUtil.getAfterDay(calendar, -1), '-');
                redisTemplate.delete(RedisConstants.REDIS_STAT_DAY_PREFIX + yesterday);
            }

            String keyName = RedisConstants.REDIS_STAT_DAY_PREFIX + today;
            String totalName = RedisConstants.REDIS_STAT_RUN_COUNTER;

            BoundHashOperations<String, Object, Object> dayOps = redisTemplate.boundHashOps(keyName);

            BoundHashOperations<String, Object, Object> totalOps = redisTemplate.boundHashOps(totalName);

            for (Map.Entry<String, AtomicLong> entry : map.entrySet()) {
                if (entry.getValue().longValue() != 0) {
                    dayOps.increment(entry.getKey(), entry.getValue().get());
                    totalOps.increment(entry.getKey(), entry.getValue().get());
                }
            }
        } catch (Throwable t) {
            // Failures are printed and swallowed, so the monitor run carries on.
            t.printStackTrace();
        }
    }

    /**
     * Milliseconds between monitor runs. setPeriod ignores its argument, so this stays at 15000.
     */
    @Override
    public long getPeriod() {
        // 默认 15 秒
        return 1000 * 15;
    }

    @Override
    public void setPeriod(long period) {
    }

    @Override
    public boolean isPrimaryCandidate() {
        return SystemConfig.isPrimaryCandidate();
    }

    @Override
    @Deprecated
    public boolean tryRedisLock(String lockName) {
        return tryRedisLock(lockName, 0, null);
    }

    @Override
    @Deprecated
    public boolean tryRedisLock(String lockName, long timeout, TimeUnit unit) {
        // The key is REDIS_LOCK_PREFIX plus the name, and the same bytes are stored as the value.
        // unlockRedis deletes this same key.
        byte[] key = (RedisConstants.REDIS_LOCK_PREFIX + lockName).getBytes();
        RedisConnection connect = null;
        try {
            connect = redisTemplate.getConnectionFactory().getConnection();
            // end holds the start time. The loop retries every 20 ms until the elapsed nanoseconds
            // reach the timeout.
            long end = System.nanoTime();
            do {
                log.debug("try lock key: " + key);
                Boolean ok = connect.setNX(key, key);
                if ((ok != null && ok)) {
                    // The expiry is the larger of 6 seconds and the timeout in seconds plus one. A
                    // 10 second timeout gives max(6, 11) = 11, and a zero timeout gives 6.
                    connect.expire(key, Math.max(lockTtlSeconds, (unit == null ? 0 : TimeUnit.SECONDS.convert(timeout, unit)) + 1));
                    if (log.isDebugEnabled())
                        log.debug("get lock, key: " + key + " , expire in " + lockTtlSeconds + " seconds.");
                    return Boolean.TRUE;
                }
                if (log.isDebugEnabled()) {
                }
                // A zero timeout means a single attempt.
                if (timeout == 0) {
                    break;
                }
                // 等待20毫秒再次尝试
                Thread.sleep(20L);
            } while ((System.nanoTime() - end) < unit.toNanos(timeout));
        } catch (Exception e) {
            // Errors, including an interrupted sleep, are printed, and the method then returns
            // false.
            e.printStackTrace();
        } finally {
            // The connection comes straight from the factory, so it is closed here on every path.
            if (connect != null) {
                try {
                    connect.close();
                } catch (RuntimeException e) {
                    // 关闭连接的异常，不抛出
                }
            }
        }

        return Boolean.FALSE;
    }

    @Override
    public void unlockRedis(String lockName) {
        redisTemplate.delete(RedisConstants.REDIS_LOCK_PREFIX + lockName);
    }

    private long workerId = -1;
    private String workerKey;

    /**
     * 获取全局唯一服务器id
     */
    private void acquireWorkerId() {
        // -1 means no slot yet. Once a slot is held, later calls from run return at once.
        if (workerId != -1)
            return;

        workerId = -1;
        valueOps = redisTemplate.opsForValue();
        // 自动生成一个唯一的workId
        String workIdName = StringUtils.isEmpty(appKey) ? RedisConstants.REDIS_WORKER_ID
            : new StringBuilder(RedisConstants.REDIS_WORKER_ID).append(':').append(appKey).toString();
        final String prefix = workIdName + ":";

        int workIdbits = 5;
        // -1L << 5 clears the low five bits, and xor with -1 keeps only those bits, giving 31.
        // Slots 0 to 30 are scanned.
        long ids = (-1L ^ (-1L << workIdbits));

        // 开机时，查询有效的机器 Id。
        Map<String, String> ipMap = new HashMap<String, String>();
        String key;
        // Repeats until a slot is claimed. It first looks for a slot that already holds this
        // serverId, then tries to take the first empty one.
        for (; ; ) {
            ipMap.clear();
            // 查询集群中是否有工作 work id
            for (long i = 0; i < ids; i++) {
                key = prefix + i;
                String ip = valueOps.get(key);
                if (!StringUtils.isEmpty(ip)) {
                    ipMap.put(key, ip);
                    if (StringUtils.equals(ip, serverId)) {
                        workerId = i;
                        break;
                    }
                }
                // When i passes 16 with every key read so far empty, the search gives up and moves
                // on to the claim pass.
                if (i > 16 && ipMap.size() == 0)
                    break; // 失败
            }

            // 已存在本机的 work id，刷新过期时间。
            if (workerId != -1) {
                key = prefix + workerId;
                valueOps.set(key, serverId);
                redisTemplate.expire(key, 5, TimeUnit.MINUTES);
                break;
            }

            // 尝试占用一个空闲的 work id，失败则重新检测。
            for (long i = 0; i < ids; i++) {
                key = prefix + i;
                if (StringUtils.isEmpty(valueOps.get(key))) {
                    // setIfAbsent settles races. If another server took the slot between the read
                    // and the write, the next slot is tried.
                    Boolean ok = valueOps.setIfAbsent(key, serverId);
                    if (ok == null || !ok)
                        continue;
                    redisTemplate.expire(key, 5, TimeUnit.MINUTES); // 设置5分钟的过期时间。系统会不断刷新。
                    workerId = i;
                    break;
                }
            }
            if (workerId != -1)
                break;
        }

        // renewLeases refreshes this key and close deletes it.
        workerKey = prefix + workerId;
        idWorker = new IdWorker(workerId, 0);
        try {
            // Looks up setWorkId by reflection. When it is found, it is invoked statically with
            // the slot, and idWorker is dropped so getNextId uses IdBuilder.nextSystemId.
            Method[] methods = IdBuilder.class.getMethods();
            for (Method method : methods) {
                if (method.getName().equals("setWorkId")) {
                    // IdBuilder 支持 setWorkId 接口
                    log.info("IdBuilder workId: " + workerId);
                    method.invoke(null, workerId);
                    idWorker = null;
                    return;
                }
            }
        } catch (Throwable e) {
            // If reflection fails, the local IdWorker built above stays in use.
            log.error("need to upgrade system.xml.jar, support IdBuilder.setWorkId() method.");
        }
    }

    private long nextSystemId() {
        return IdBuilder.nextSystemId();
    }

    /**
     * Uses the local IdWorker when one is set, otherwise IdBuilder. Any failure installs a fresh
     * IdWorker for the held workerId, and that worker then serves later calls.
     */
    @Override
    public long getNextId() {
        try {
            if (idWorker != null) {
                return idWorker.nextId();
            }
            return nextSystemId();
        } catch (Throwable e) {
            log.error("SystemService.getNextId()", e);
            idWorker = new IdWorker(workerId, 0);
            return idWorker.nextId();
        }
    }

    @Override
    public RedisLock getRedisLock(String lockName) {
        // Each lock gets a fresh id from getNextId.
        return new RedisLock(lockName, redisTemplate.getConnectionFactory(), getNextId());
    }

    private ConcurrentHashMap<String, AtomicLong> statCounters = new ConcurrentHashMap<String, AtomicLong>();

    @Override
    public void incrementStatIndex(String indexName) {
        try {
            if (StringUtils.isEmpty(indexName))
                return;
            // putIfAbsent returns null when the new counter, already at 1, was stored. Otherwise
            // the existing counter is incremented, so two racing first increments still count 2.
            AtomicLong newValue = new AtomicLong(1);
            AtomicLong old = statCounters.putIfAbsent(indexName, newValue);
            if (newValue != old && old != null) {
                old.incrementAndGet();
            }
        } catch (Throwable t) {
            // 防止任何并发异常。
        }
    }

    @Override
    public boolean isTableExists(String tableName) {
        // A null or empty name is reported as missing.
        if (tableName == null || tableName.length() <= 0) {
            return false;
        }
        tableName = tableName.toUpperCase();
        if (tableNames.containsKey(tableName)) {
            return true;
        }

        Boolean value = tableExistsCache.get(tableName);
        if (value != null) {
            return value.booleanValue();
        }

        // Oracle is queried with the upper-case name and other databases with the lower-case one.
        // The cache key stays upper case either way.
        final String table = stockDictService.isOracle() ? tableName : tableName.toLowerCase();
        Boolean result = stockDictService.doReturningWork(new ReturningWork<Boolean>() {
            public Boolean queryTableExists(Connection conn) throws SQLException {
                return JdbcHelper.isTableExists(table, conn);
            }

            @Override
            public Boolean execute(Connection conn) throws SQLException {
                return queryTableExists(conn);
            }
        });
        // 如果数据库已经发生变化，没必要重置，重启服务即可。
        tableExistsCache.put(tableName, result);
        return result;
    }

    /**
     * Marks the name as existing in both maps, so later isTableExists calls skip the database. A
     * null name is ignored.
     */
    @Override
    public void registerTableName(String tableName) {
        if (tableName != null) {
            tableNames.put(tableName.toUpperCase(), tableName);
            tableExistsCache.put(tableName.toUpperCase(), Boolean.TRUE);
        }
    }
}
