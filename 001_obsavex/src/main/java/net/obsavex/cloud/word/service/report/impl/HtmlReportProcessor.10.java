package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import net.obsavex.cloud.html.XdbParams;
import net.obsavex.cloud.redis.RedisConstants;
import net.obsavex.cloud.word.config.SystemConfig;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.model.report.CrTemplate;
import net.obsavex.cloud.word.service.RedisLock;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.report.ActionType;
import net.obsavex.cloud.word.service.report.CrCompanyServiceI;
import net.obsavex.cloud.word.service.report.CrPageStatusServiceI;
import net.obsavex.cloud.word.util.DateUtil;
import net.obsavex.recognizer.RecognitionResult;
import net.obsavex.recognizer.Recognizer;
import net.obsavex.recognizer.ResultFile;
import net.obsavex.xbrl.core.XbrlInstance;
import net.obsavex.xbrl.core.XbrlUrlResolver;
import net.obsavex.xbrl.db.storage.XbrlInput;
import net.obsavex.xbrl.db.storage.XdbProcessor;
import net.obsavex.xbrl.db.storage.XdbResults;
import org.apache.commons.collections4.map.LRUMap;
import org.apache.commons.lang.StringUtils;
import org.hibernate.Session;
import org.hibernate.SessionFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.data.redis.core.Cursor;
import org.springframework.data.redis.core.ListOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.data.redis.core.ScanOptions;
import org.springframework.orm.hibernate5.SessionHolder;
import org.springframework.transaction.annotation.Transactional;
import org.springframework.transaction.support.TransactionSynchronizationManager;
import org.springframework.web.client.RestTemplate;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.StartupParams;
import org.xbrl.word.common.cache.CacheType;
import org.xbrl.word.common.processor.RedisProcessor;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.utils.JSonHelper;
import org.xml.sax.InputSource;
import system.io.IOHelper;
import system.lang.type.TypeInfoService;
import system.web.HttpUtility;

@Transactional
public class HtmlReportProcessor implements RedisProcessor{

  static final Charset utf8Charset = Charset.forName("UTF-8");

  private static final Logger logger = LoggerFactory.getLogger(HtmlReportProcessor.class);

  private int pendingCount;

  private int lastIndex=-1;

  private boolean cacheEnabled;

  private ServerContext serverContext;

  private SessionFactory sessionFactory;

  private RedisTemplate<String, String> redisTemplate;

  private RestTemplate restTemplate;

  private TypeInfoService typeInfoService;

  private boolean defaultUserEnabled;

  private CrCompanyServiceI companyService;

  private CrPageStatusServiceI pageStatusService;

  private SystemService systemService;

  static final ActionType[] actionTypes;

  private HtmlReportSubProcessor subProcessor;

  /**
   * Holds at most 4 entries, with the least recently used evicted first. The wrapper synchronizes
   * single calls, but not the separate get-then-put done by callers.
   */
  private final Map<String, InputSource> inputSourceCache = Collections
      .synchronizedMap(new LRUMap<String, InputSource>(4));

  private final Map<String, Recognizer> recognizerCache = Collections
      .synchronizedMap(new LRUMap<String, Recognizer>(4));

  private final Map<CacheType, String> cacheClearRequests = new ConcurrentHashMap<>();

  private Recognizer loadRecognizer(String recognizerPath) {
    // The result is null for a null path or when neither source yields a stream. applyRecognizer
    // turns that into an IllegalStateException.
    if (recognizerPath != null) {
      Recognizer r = this.recognizerCache.get(recognizerPath);
      if (r != null) {
        return r;
      }
      InputStream is = null;
      // 规则文件是URL路径
      if (recognizerPath.startsWith("http://")) {
        XbrlUrlResolver resolver = new XbrlUrlResolver();
        resolver.setCacheBase(this.serverContext.getRunningParams().getXbrlCacheHome());
        InputSource inputSource = resolver.resolveEntity("", recognizerPath, "");
        if (inputSource != null && inputSource.getByteStream() != null) {
          r = new Recognizer(recognizerPath, inputSource.getByteStream());
          this.recognizerCache.put(recognizerPath, r);
          return r;
        }
      }
      // 规则文件是本地路径
      String localPath = HttpUtility.toLocalPath(recognizerPath);
      File file = new File(localPath);
      if (file.exists()) {
        is = IOHelper.toInputStream(file);
        r = new Recognizer(recognizerPath, is);
        this.recognizerCache.put(recognizerPath, r);
        return r;
      }
    }
    return null;
  }

  private boolean applyRecognizer(XbrlInput input, String recognizerPath, List<InputSource> dbMappings) {
    Recognizer r = loadRecognizer(recognizerPath);
    if (r == null) {
      throw new IllegalStateException("Recognizer not initialized.");
    }
    RecognitionResult result = r.process(input.getXbrlInstance(), input.getXbrlFileName());
    if (result != null) {
      for (ResultFile rf : result.getResultFiles()) {
        if ("db-mapping".equals(rf.getType())) {
          dbMappings.add(new InputSource(rf.getFullName()));
        }
      }
      input.setMetaData2(result.getMetaData());
      return true;
    }
    return false;
  }

  ProcessResult importReport(CrReport report, CrTemplate template, XbrlInstance xbrl) throws Exception {
    return importReport(report, template, xbrl, null, null, null);
  }

  ProcessResult importReport(CrReport report, CrTemplate template, XbrlInstance xbrl, Map<String, String> metaData,
      XmtTemplate xmt, XdbParams params) throws Exception {
    StartupParams startupParam=this.serverContext.getRunningParams();

    SimpleDateFormat format=new SimpleDateFormat("yyyy-MM-dd");

    ProcessResult result=new ProcessResult();
    String message="入库失败！";
    String ok="F";

    if (params == null) {
      params = buildXdbParams(template, report);
    }

    if (params != null) {
      // Companies whose created date is "9999-12-31" are treated as test accounts and reported as
      // successful without saving anything.
      if ("9999-12-31".equals(params.getCompCreatedDate())) {
        result.setOK(true);
        result.setMessage("测试账号跳过入库处理");
        return result;
      }
    }

    XdbProcessor proc = getXdbProcessor();
    String reportType=report.getReportType();
    String reportDate="";

    String industry = template.getIndustry();
    try {
      // 规则文件使用报告期末
      // 而不使用公司成立时间，报告类型和模板日期
      reportDate = format.format(report.getEndDate());
    }catch(Exception ex) {
    }
    if (StringUtils.isEmpty(industry)) {
      // A missing industry defaults to the general-enterprise category before the config lookup.
      industry = "一般企业"; // 默认行业
    }
    String xbrlVersionDate = xmt != null ? xmt.getXdbVersionDate() : null;
    if (StringUtils.isEmpty(xbrlVersionDate)) {
      xbrlVersionDate = reportDate;
    }
    String[] xdbConfigInfos = serverContext.getRepository().getXdbConfigInfos(reportType, xbrlVersionDate, industry);
    if (xdbConfigInfos == null) {
      xdbConfigInfos = new String[0];
    }
    // 用于判断，当前报告模板配置了入库模板, 忽略动态直入库设置
    boolean directImportFlag = xdbConfigInfos.length > 0 ? false : XdbProcessor.canImportDirect(xbrl, null);

    if (xdbConfigInfos.length > 0 || directImportFlag) {
      XbrlInput input = new XbrlInput();
      input.setXbrlInstance(xbrl);
      input.setXbrlFileName(xbrl.getOwnerDocument().getBaseURI());
      if (directImportFlag && xmt!=null) {
        input.setTemplateContexts(xmt.getInstance().getContexts().toJson());
      }
      Map<String, Object> metas = new HashMap<>();
      if (metaData!=null) {
        metas.putAll(metaData);
      }
      metas.put("REPORT_END_DATE", reportDate);
      metas.put("STOCK_CODE", report.getStockCode());
      metas.put("REPORT_TYPE", reportType);
      metas.put("ENTITY_IDENTIFIER", report.getStockCode());
      metas.put("FILE_ID", report.getId());

      input.setMetaData(metas);
      // 规则后缀文件
      List<InputSource> dbMappings = new ArrayList<InputSource>();
      XbrlUrlResolver resolver = new XbrlUrlResolver();
      resolver.setCacheBase(startupParam.getXbrlCacheHome());
      String configPath = null;
      for (int i = 0; i < xdbConfigInfos.length; i++) {
        configPath = xdbConfigInfos[i];
        if (StringUtils.endsWithIgnoreCase(configPath, ".xlsx")) {
          InputSource inputSource = this.inputSourceCache.get(configPath);
          if (inputSource == null) {
            inputSource = resolver.resolveEntity("", configPath, "");
            // The system id is set to the config path before caching, so later uses carry the same
            // identifier.
            inputSource.setSystemId(configPath);
            inputSourceCache.put(configPath, inputSource);
          } else {
            // A cached InputSource shares its byte stream across calls. The stream is reset so the
            // next import reads it from the start.
            if (inputSource.getByteStream() != null) {
              inputSource.getByteStream().reset();
            }
          }
          dbMappings.add(inputSource);
        } 
        // 入库配置文件不是配置表配置
        else if (StringUtils.endsWithIgnoreCase(configPath, ".xml")) {
          try {
            // A rule file that fails does not stop the loop. Its message can later be overwritten
            // by the outcome of proc.save.
            if (!applyRecognizer(input, configPath, dbMappings)) {
              message = "规则文件处理失败: " + configPath;
              ok = "F";
            }
          } catch (Exception e) {
            ok = "F";
            message = e.getMessage();
          }
        }
      }

      input.setDbMappings(dbMappings.toArray(new InputSource[dbMappings.size()]));      
      input.setDirectImport(directImportFlag);

      if (input.getXbrlInstance() != null) {
        // 有规则配置文件或直接入库才入库
        if ((input.getDbMappings() != null && input.getDbMappings().length != 0) || directImportFlag) {
          RedisLock lock=this.getRedisLock(report.getId());
          // Saving is serialized per report id. If the lock is not acquired within 15 s, the
          // import is reported as failed and proc.save is never called.
          if(lock.lock(15, TimeUnit.SECONDS)){
            try {
              XdbResults resultTemp = proc.save(input);
              // A failure with no message is treated as success.
              if (resultTemp.isFail() && !resultTemp.isEmptyFailMessage()) {
                message = resultTemp.getFailMessage();
                ok = "F";
              }else {
                message = "入库成功！";
                ok = "T";
              }
            }
            finally{
              lock.unlock();
            }
          }
          else{
            ok = "F";
            message = "入库失败，其他线程正在入库！";
          }
        } else {
          message = "入库失败，未找到配置文件！";
          ok = "F";
        }
      } else {
        message = "入库失败，实例文档为空！";
        ok = "F";
      }
    } else {
      message = "入库失败，没有找到匹配的入库配置文件！.";
      ok = "F";
      logger.error("Xbrl2DB: " + report.getId() + " Type: " + report.getReportType() + " Name: " + report.getName());
    }

    // Success is reported only when ok is "T", which is set only after a successful save.
    result.setOK("T".equals(ok));
    result.setMessage(message);

    if (!"T".equals(ok)) {
      System.out.println("XBRL2DB: " + report.getId() + " -> " +message);  
    }

    return result;
  }

  @Override
  public String name() {
    // The name prefix follows the mode. cacheEnabled threads run the post loop, the others the
    // validate loop.
    if(cacheEnabled){
      return "HtmlPost-" + this.pendingCount;
    }
    return "HtmlReport-" + this.pendingCount;
  }

  private HtmlReportSubProcessor createSubProcessor(String className)
      throws SecurityException, NoSuchMethodException, IllegalArgumentException, InstantiationException,
      IllegalAccessException, InvocationTargetException {
    Class clazz = SystemConfig.getInstance().getConfigClass(className, null);
    if (clazz != null) {
      // Configured classes must expose a public constructor taking this processor.
      Constructor con = clazz.getConstructor(HtmlReportProcessor.class);
      Object obj = con.newInstance(this);
      // instanceof is false for null, so a constructed object of another type yields null.
      if (obj != null && obj instanceof HtmlReportSubProcessor) {
        return (HtmlReportSubProcessor) obj;
      }
    }
    return null;
  }

  private void initSubProcessor() {
    try {
      // Any failure is printed, and subProcessor then stays null.
      this.subProcessor = this.createSubProcessor("action.CommitReportWithVDH.className");
    } catch (Throwable e) {
      e.printStackTrace();
    }
  }

  @Override
  public void run() {
    // The sub-processor is created on every run, before choosing a loop.
    this.initSubProcessor();
    if(this.cacheEnabled){
      runPostLoop();
      return;
    }
    try {
        Thread.currentThread().setName("HtmlReport-" + this.pendingCount);
    } catch (Throwable ex) {
    }

    Session session = null;
    // Reuses a Hibernate session already bound to this thread. Otherwise it opens and binds its
    // own, which the finally block unbinds and closes. A session found already bound is left open.
    boolean exists = TransactionSynchronizationManager.hasResource(this.sessionFactory);
    if (!exists) {
      session = this.sessionFactory.openSession();
      try {
        TransactionSynchronizationManager
            .bindResource((Object) this.sessionFactory, (Object) new SessionHolder(session));
      } catch (IllegalStateException e) {
        // 已绑定
        if (!e.getMessage().startsWith("Already")) {
          throw e;
        }
      }
    } else {
      session = ((SessionHolder) TransactionSynchronizationManager.getResource((Object) this.sessionFactory))
          .getSession();
    }

    try {
      ListOperations<String, String> listOperations = this.redisTemplate.opsForList();
      while (true) {
        if (!this.isRunning()) {
          HtmlReportProcessor.logger.warn(this.name() + " thread closed.");
          break;
        }
        // Cache-clear requests are handled between queue reads and under a lock on the map. An
        // error is printed and does not stop the loop.
        synchronized (cacheClearRequests) {
          if (cacheClearRequests.size() > 0) {
            try {
              this.processCacheClearRequests();
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }

        try {
          // Blocks for at most 1 s, so the isRunning check is re-evaluated about once per second
          // when the queue is empty.
          String message = listOperations.rightPop(RedisConstants.REDIS_VALIDATE_QUEUE, 1L, TimeUnit.SECONDS);

          if (message != null) {
            HtmlProcessRequest req = JSonHelper.readValue(message, HtmlProcessRequest.class);
            String handle = req.getHandle();
            ActionType type = req.getActionType();
            try {
              HtmlReportProcessor.logger.info(handle + " " + type + " ...");
              this.process(req);
              HtmlReportProcessor.logger.info(handle + " " + type + " end");
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(type.toString() + ":Done");
              }
            } catch (Throwable e) {
              e.printStackTrace();
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(type.toString() + ":Error");
              }
            }
          }
        } catch (Throwable ex) {
          HtmlReportProcessor.logger.warn("get request:{}", ex.getMessage());
        }
      }
    } finally {
      if (!exists) {
        TransactionSynchronizationManager.unbindResource((Object) this.sessionFactory);
        if (session != null) {
          try {
            session.close();
          } catch (Throwable e) {
          }
        }
      }
    }

  }

  private String currentKey;

  private void cleanExpiredCache() {
    if (this.pendingCount != 0) {
      return;
    } else {
      try {
        int hours = -24;
        Date dtNow = new Date();
        Calendar cdr = Calendar.getInstance();
        cdr.setTime(dtNow);
        // Field 11 is Calendar.HOUR_OF_DAY, so this moves the time back 24 hours.
        cdr.add(11, hours);
        String key = DateUtil.dateToString(cdr.getTime(), "yyyyMMddHH");
        // The key is the current time minus 24 h, truncated to the hour, e.g. "2023010512".
        // Because of that the cleanup body runs at most once per hour bucket, and only when
        // pendingCount is 0.
        if (key.equals(this.currentKey)) {
          return;
        } else {
          this.currentKey = key;
          ActionType[] types = actionTypes;
          int length = types.length;

          for (int i = 0; i < length; ++i) {
            ActionType type = types[i];
            String doingKey = this.buildDoingKey(type, -24);
            int offset = 0;

            // Each pass opens a fresh scan and deletes what it sees. A pass that deleted anything
            // is followed by another one, and the loop stops at the first empty pass. A pass that
            // throws also moves on to the next pass. Either way there are at most 100 passes per
            // action type.
            while (offset++ < 100) {
              ScanOptions.ScanOptionsBuilder options = null;
              Cursor cursor = null;

              try {
                options = ScanOptions.scanOptions().count(100);
                cursor = (Cursor) this.redisTemplate.boundHashOps(doingKey).scan(options.build());
                int executed = 0;

                while (cursor.hasNext()) {
                  ++executed;
                  Map.Entry<String, Object> entry = (Map.Entry) cursor.next();
                  String key2 = entry.getKey().toString();
                  this.redisTemplate.boundHashOps(doingKey).delete(new Object[] { key2 });
                  logger.error("CLEAR: " + doingKey + " = " + key2);
                }

                if (executed != 0) {
                  continue;
                }
              } catch (Exception e) {
                e.printStackTrace();
                continue;
              } finally {
                if (cursor != null) {
                  cursor.close();
                }

              }
              break;
            }
          }

        }
      } catch (Throwable e) {
        e.printStackTrace();
      }
    }
  }

  private void retryFailedRequests() {
    try {
      ActionType[] types = actionTypes;
      int length = types.length;

      for (int i = 0; i < length; ++i) {
        ActionType type = types[i];
        String doingKey = this.buildDoingKey(type, -2);
        Cursor cursor = null;

        try {
          ScanOptions.ScanOptionsBuilder options = ScanOptions.scanOptions().count(20L);
          cursor = this.redisTemplate.boundHashOps(doingKey).scan(options.build());

          while (cursor.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) cursor.next();
            String key = entry.getKey().toString();
            HtmlProcessRequest req = new HtmlProcessRequest();
            req.setActionType(type);
            req.setRedisDoingKey(doingKey);
            req.setReportId(key);
            // Only Integer values count as retry counters. Any other value type is dropped via
            // clearDoing without a retry.
            if (entry.getValue() instanceof Integer) {
              int retryTimes = (Integer) entry.getValue();
              req.setRetryTimes(retryTimes);
              // After more than 3 retries the entry is cleared instead of being processed again.
              if (retryTimes > 3) {
                this.clearDoing(req);
              } else {
                RedisLock lock = null;
                if (this.systemService != null) {
                  lock = this.systemService
                      .getRedisLock(RedisConstants.REDIS_REDO_PREFIX + doingKey + ":" + key);
                }

                // lockNow does not wait. If another worker holds the redo lock for this entry, it
                // is skipped on this pass. Without a systemService there is no lock, so nothing is
                // retried.
                if (lock != null && lock.lockNow()) {
                  HtmlReportProcessor.logger.warn(lock.getLockName());

                  try {
                    this.process(req);
                    if (this.systemService != null) {
                      this.systemService.incrementStatIndex(req.getActionType().toString() + ":Done");
                    }
                  } catch (Throwable e) {
                    e.printStackTrace();
                    if (this.systemService != null) {
                      this.systemService.incrementStatIndex(req.getActionType().toString() + ":Error");
                    }
                  } finally {
                    lock.unlock();
                  }
                }
              }
            } else {
              this.clearDoing(req);
            }
          }
        } catch (Exception e) {
          e.printStackTrace();
        } finally {
          if (cursor != null) {
            cursor.close();
          }

        }
      }
    } catch (Throwable e) {
      e.printStackTrace();
    }

    // Expired-entry cleanup always runs after a retry pass, even if scanning threw.
    this.cleanExpiredCache();
  }

  private void runPostLoop() {
    try {
      Thread.currentThread().setName("HtmlPost-" + this.pendingCount);
    } catch (Throwable ex) {
    }

    Session session = null;
    boolean exists = TransactionSynchronizationManager.hasResource(this.sessionFactory);
    if (!exists) {
      session = this.sessionFactory.openSession();
      try {
        TransactionSynchronizationManager
            .bindResource((Object) this.sessionFactory, (Object) new SessionHolder(session));
      } catch (IllegalStateException e) {
        // 已绑定
        if (!e.getMessage().startsWith("Already")) {
          throw e;
        }
      }
    } else {
      session = ((SessionHolder) TransactionSynchronizationManager.getResource((Object) this.sessionFactory))
          .getSession();
    }

    try {
      ListOperations<String, String> listOperations = this.redisTemplate.opsForList();
      int pauseCount = 0; // 空闲检测计数
      while (true) {
        if (!this.isRunning()) {
          HtmlReportProcessor.logger.warn(this.name() + " thread closed.");
          break;
        }
        synchronized (cacheClearRequests) {
          if (cacheClearRequests.size() > 0) {
            try {
              this.processCacheClearRequests();
            } catch (Throwable e) {
              e.printStackTrace();
            }
          }
        }

        try {
          // The post queue is served first. The XBRL-to-DB queue is read only when no post request
          // is waiting.
          String message =(String) listOperations.rightPop(RedisConstants.REDIS_POST_QUEUE, 1L, TimeUnit.SECONDS);
          if (message == null) {
            // 查看是否还有报告入库队列等待处理.
            message =(String) listOperations.rightPop(RedisConstants.REDIS_XBRL2DB_QUEUE, 1L, TimeUnit.SECONDS);
          }
          if (message == null) {
            // Retries run only after more than 10 polls in a row found nothing. Each empty poll
            // can block for up to 1 s on each of two queues, so this is roughly 11 to 22 s of idle
            // time before a retry pass.
            if (++pauseCount > 10) {
              try {
                pauseCount = 0;
                this.retryFailedRequests();
              } catch (Throwable e) {
                e.printStackTrace();
              }
            }

          }
          // The post queue is checked again after a retry pass, so post requests that arrived
          // meanwhile are not left behind the 1 s wait of the next loop turn.
          if (message == null) {
            message =(String) listOperations.rightPop(RedisConstants.REDIS_POST_QUEUE, 1L, TimeUnit.SECONDS);
          }

          if (message != null) {
            HtmlProcessRequest req = JSonHelper.fastParse(message, HtmlProcessRequest.class);
            try {
              System.out.println(req.getHandle() + " " + req.getActionType());
              logger.info(req.getHandle() + " " + req.getActionType() + " ...");
              this.process(req);
              logger.info(req.getHandle() + " " + req.getActionType() + " end");
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(req.getActionType().toString() + ":Done");
              }
            } catch (Throwable e) {
              e.printStackTrace();
              if (this.systemService != null) {
                this.systemService.incrementStatIndex(req.getActionType().toString() + ":Error");
              }
            }
          }
        } catch (Throwable ex) {
          ex.printStackTrace();
        }
      }
    } finally {
      if (!exists) {
        TransactionSynchronizationManager.unbindResource((Object) this.sessionFactory);
        if (session != null) {
          try {
            session.close();
          } catch (Throwable e) {
          }
        }
      }
    }

  }
}
