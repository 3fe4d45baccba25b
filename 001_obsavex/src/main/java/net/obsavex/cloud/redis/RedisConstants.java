package net.obsavex.cloud.redis;

import net.obsavex.cloud.word.config.SystemConfig;

/**
 * redis消息
 */
public class RedisConstants {

	/**
	 * Redis Key前缀
	 */
	public static final String REDIS_KEY_PREFIX = SystemConfig.getInstance().getRedisKeyPrefix();

	/**
	 * 验证任务通知下发取消
	 */
	public static final String REDIS_VALIDATE_CANCEL_TOPIC = REDIS_KEY_PREFIX + "redis:validate:cancel";
	
	/**
	 * 重定向队列
	 */
	public static final String REDIS_TRANSFER_QUEUE_TOPIC = REDIS_KEY_PREFIX + "transfer-queue";

	/**
	 * 验证进度查询通道
	 */
	public static final String REDIS_REQUEST_PROCESS_RESULT = REDIS_KEY_PREFIX + "request-process-result:";

	/**
	 * 数据校验响应文件通道前缀
	 */
	public static final String REDIS_RESP_FILE = REDIS_KEY_PREFIX + "resp:file:";

	/**
	 * 定时任务锁key
	 */
	public static final String REDIS_LOCK_KEY = REDIS_KEY_PREFIX + "instance:builder:timer";

	/**
	 * 各模块正在处理的任务
	 */
	public static final String REDIS_DOING_HANDLE_PREFIX = REDIS_KEY_PREFIX + "DOING:";
	
	/**
	 * 手机短信码
	 */
	public static final String REDIS_MOBILE_CODE_PREFIX = REDIS_KEY_PREFIX + "mCode:";
	
	/**
	 * 重置密码的token
	 */
	public static final String REDIS_PASSWD_TOKEN_PREFIX = REDIS_KEY_PREFIX  + "PASSWDTOKEN:";

	/**
	 * 机构id
	 */
	public static final String REDIS_ORG_ID_PREFIX = REDIS_KEY_PREFIX  + "OrgId";

	/**
	 * 用户名
	 */
	public static final String REDIS_USER_PREFIX = REDIS_KEY_PREFIX  + "userRedis";

	/**
	 * 公司key
	 */
	public static final String REDIS_COMP_PREFIX = REDIS_KEY_PREFIX  + "compRedis";

	/**
	 * 经办人key
	 */
	public static final String REDIS_AGEN_PREFIX = REDIS_KEY_PREFIX  + "agenRedis";

	/**
	 * REDIS 缓存命中时间戳
	 */
	public static final String REDIS_CACHE_TIMESTAMP = REDIS_KEY_PREFIX + "redis:cache:timestamp";
	
	/**
	 * 集群定时任务执行
	 */
	public static final String REDIS_CLUSTER_PRIMARY = REDIS_KEY_PREFIX + "cluster:primary";
	
	/**
	 * 工作节点ID
	 */
	public static final String REDIS_WORKER_ID = REDIS_KEY_PREFIX  + "workerId";
	
	/**
	 * 累计今天的处理量
	 */
	public static final String REDIS_STAT_DAY_PREFIX = REDIS_KEY_PREFIX + "stat:day:";
	
	/**
	 * 并发运行的任务计数器
	 */
	public static final String REDIS_STAT_RUN_COUNTER = REDIS_KEY_PREFIX + "stat:run:counter";
	
	/**
	 * 通用锁
	 */
	public static final String REDIS_LOCK_PREFIX = REDIS_KEY_PREFIX + "lock:";
	
	/**
	 * 默认lock
	 */
	public static final String REDIS_LOCK_DEFAULT = REDIS_KEY_PREFIX + "lock:default";
	
	/**
	 * 通用频率控制器
	 */
	public static final String REDIS_GFREQ_PREFIX = REDIS_KEY_PREFIX + "gfreq:";
	
	/**
	 * 取指定key对应value操作
	 */
	public static final String REDIS_MYV_PREFIX = REDIS_KEY_PREFIX + "myV:";
	
	/***
	 * 同步请求频率控制
	 */
	public static final String REDIS_ZSREQ_PREFIX = REDIS_KEY_PREFIX + "zsreq:";

	/**
	 * ajax-zssync
	 */
	public static final String REDIS_AJAX_ZSSYNC = REDIS_KEY_PREFIX + "ajax:zsSync";
	
	/**
	 * ajax请求拦截的前缀
	 */
	public static final String REDIS_AJAX_PREFIX = REDIS_KEY_PREFIX + "ajax:";
	
	/**
	 * 已进入处理流程的处理情况监控集合
	 */
	public static final String REDIS_REDO_PREFIX = REDIS_KEY_PREFIX + "REDO:";
	
	/**
	 * ajax-taxsync
	 */
	public static final String REDIS_AJAX_TAXSYNC = REDIS_KEY_PREFIX + "ajax:taxSync";
	
	/**
	 * redisSequence
	 */
	public static final String REDIS_SEQUENCE = REDIS_KEY_PREFIX + "sequence";
	
	/**
	 * regcode
	 */
	public static final String REDIS_REGCODE = REDIS_KEY_PREFIX + "regcode";
	
	/**
	 * 管理员
	 */
	public static final String REDIS_USER_ROLE_OPER_ADMIN = REDIS_KEY_PREFIX + "userRoleOper:admin";
	
	/**
	 * 企业号管理员
	 */
	public static final String REDIS_USER_ROLE_OPER_AGEMANAGER = REDIS_KEY_PREFIX + "userRoleOper:ageManager";
	
	/**
	 * 机构用户管理员
	 */
	public static final String REDIS_USER_ROLE_OPER_ORGMANGER = REDIS_KEY_PREFIX + "userRoleOper:orgManger";
	
	/**
	 * 系统支持用户
	 */
	public static final String REDIS_USER_ROLE_OPER_SYSSUPPORT = REDIS_KEY_PREFIX + "userRoleOper:sysSupport";
	
	/**
	 * pdf 水印
	 */
	public static final String REDIS_PDF_WATER_MARK = REDIS_KEY_PREFIX + "pdfWaterMark";
	
	/**
	 * 报告信息
	 */
	public static final String REDIS_REPORT_INFO = REDIS_KEY_PREFIX + "report_Info";
	
	/**
	 * 报告状态信息
	 */
	public static final String REDIS_REPORT_INFO_STATE = REDIS_KEY_PREFIX + "report_Info_state";

	/**
	 * 发送消息服务器
	 */
	public static final String REDIS_SEND_MSG_SERVICE_INFOS = REDIS_KEY_PREFIX + "SendMsgServiceInfos";
	/**
	 * 后置校验队列名称
	 */
	public static final String REDIS_POST_QUEUE = REDIS_KEY_PREFIX + "post-queue";
	/**
	 * xbrl2db队列名称
	 */
	public static final String REDIS_XBRL2DB_QUEUE = REDIS_KEY_PREFIX + "xbrl2db-queue";
	/**
	 * 注册用邮件验证码缓存
	 */
	public static final String REDIS_MAIL_CODE_FOR_REGISTER_KEY = REDIS_KEY_PREFIX + "mailCodeForRegisterKey";
	/**
	 * 测试用缓存
	 */
	public static final String REDIS_XBRL_TEST_KEY = REDIS_KEY_PREFIX + "xbrltestkey";
	/**
	 * 数据写入和查询定时
	 */
	public static final String REDIS_XBRL_SYNC_XDB_DATA_P2 = REDIS_KEY_PREFIX + "xbrl:sync:xdb:data:p2";
	/**
	 * 索引定时任务
	 */
	public static final String REDIS_INDEX_DATA_WRITE = REDIS_KEY_PREFIX + "INDEX.DATA.WRITE";
	/**
	 * 待写入的数据请求
	 */
	public static final String REDIS_PROCESS_REQUESTS = REDIS_KEY_PREFIX + "processRequests";
	
	/**
	 * redis-session前缀
	 */
	public static final String REDIS_SHIRO_REDIS_SESSION = REDIS_KEY_PREFIX + "shiro-redis-session:";

	/**
	 * redis-cache前缀
	 */
	public static final String REDIS_SHIRO_REDIS_CACHE = REDIS_KEY_PREFIX + "shiro-redis-cache:";

	/**
	 * 模板发行锁名称
	 */
	public static final String REDIS_TEMPLATE_ISSUE_LOCK = REDIS_KEY_PREFIX + "template-issue-lock";

	/**
	 * 直接队列名称
	 */
	public static final String REDIS_DIRECT_QUEUE_NAME = REDIS_KEY_PREFIX + "difi:queue";

	/**
	 * 投资者变动记录队列
	 */
	public static final String REDIS_INVESTOR_RECORD_QUEUE = REDIS_KEY_PREFIX + "investor-record-queue";

	/**
	 * 主动清理缓存
	 */
	public static final String REDIS_CLEAR_CACHE_TOPIC = REDIS_KEY_PREFIX + "topic-clear-cache";
	
	/**
	 * 重定向反馈主题
	 */
	public static final String REDIS_RESPONSE_TOPIC = REDIS_KEY_PREFIX + "redis:response";
	/**
	 * 重定向反馈主题:弃用
	 */
	@Deprecated
	public static final String REDIS_DIRECT_RESPONSE_TOPIC = REDIS_RESPONSE_TOPIC;
	
	/**
	 * 重定向反馈key
	 */
	public static final String REDIS_RESPONSE_PREFIX = REDIS_KEY_PREFIX + "resp:";

	/**
	 * redis 验证消息队列名
	 */
	public static final String REDIS_VALIDATE_QUEUE = REDIS_KEY_PREFIX + "validate-queue";
	
	/**
	 * 报告初始化队列名
	 */
	public static final String REDIS_REPORT_INIT_QUEUE = REDIS_KEY_PREFIX + "report:init:queue";	
	/**
	 * 报告初始化结果key前缀
	 */
	public static final String REDIS_REPORT_INIT_RESULT = REDIS_KEY_PREFIX + "report:init:result:";	

	/**
	 * 待验证文件服务器队列名
	 */
	public static final String REDIS_SVR_DIRECT_FILE_QUEUE = REDIS_KEY_PREFIX + "svr:direct:queue";	
	
	/**
	 * 待验证文件客户端队列名
	 */
	public static final String REDIS_CLI_DIRECT_FILE_QUEUE = REDIS_KEY_PREFIX + "cli:direct:queue";	

	
	/**
	 * 待验证文件队列缓存Hash
	 */
	public static final String REDIS_PROXY_UPLOAD_REPORT_HASH = REDIS_KEY_PREFIX + "proxy:upload:hash:directId";	
	
	/**
	 * 各模块待处理的任务
	 */
	public static final String REDIS_TODO_HANDLE_PREFIX = REDIS_KEY_PREFIX + "TODO:";
	
	/**
	 * 待验证文件队列
	 */
	public static final String REDIS_PROXY_UPLOAD_REPORT_QUEUE = REDIS_KEY_PREFIX + "proxy:upload:queue:directId";	
}
