package net.obsavex.cloud.direct.protocol;

/**
 * 错误请求.
 **/
public class ProcessCode {

  /**
   * 00-成功.
   */
  public static final String OK = "00";

  /**
   * 01 用户错误.
   */
  public static final String ERROR_USER = "01";

  /**
   * 02-用户名错误.
   */
  public static final String ERROR_02_USER_NAME = "02";

  /**
   * 10002-直连接入系统用户名错误.
   */
  public static final String ERROR_10002_USER_NAME = "10002";

  /**
   * 03-公司代码错误.
   */
  public static final String ERROR_03_ENTITY_CODE = "03";

  /**
   * 10003-公司代码错误.
   */
  public static final String ERROR_10003_ENTITY_CODE = "10003";

  /**
   * 05-填报类型错误.
   */
  public static final String ERROR_05_REPORT_TYPE = "05";

  /**
   * 10005-填报类型错误.
   */
  public static final String ERROR_10005_REPORT_TYPE = "10005";

  /**
   * 06-交易日错误.
   */
  public static final String ERROR_06_REPORT_END_DATE = "06";

  /**
   * 10006-交易日错误.
   */
  public static final String ERROR_10006_REPORT_END_DATE = "10006";

  /**
   * 07-生成报告错误.
   */
  public static final String ERROR_07_CREATE_REPORT = "07";

  /**
   * 08-内容错误.
   */
  public static final String ERROR_08_ERROR_CONTENT = "08";

  /**
   * 10007-生成报告错误.
   */
  public static final String ERROR_10007_CREATE_REPORT = "10007";

  /**
   * 10-报告已提交.
   */
  public static final String ERROR_10_REPORT_SUBMITTED = "10";

  /**
   * 11-xbrl校验不通过错误.
   */
  public static final String ERROR_11_VALIDATE_REPORT = "11";

  /**
   * 12-xbrl校验错误.
   */
  public static final String ERROR_12_VALIDATE_REPORT = "12";

  /**
   * 13-xbrl校验异常.
   */
  public static final String ERROR_13_VALIDATE_EXCEPTION = "13";

  /**
   * 20-无密钥错误.
   */
  public static final String ERROR_20_NO_KEY = "20";

  /**
   * 10020-无密钥错误.
   */
  public static final String ERROR_10020_NO_KEY = "10020";

  /**
   * 21-xbrl检查码不正确错误.
   */
  public static final String ERROR_21_XBRL_CHECKSUM = "21";

  /**
   * 10021-xbrl检查码不正确错误.
   */
  public static final String ERROR_10021_XBRL_CHECKSUM = "10021";

  /**
   * 22-xbrl检查码重复错误.
   */
  public static final String ERROR_22_ACT_REPEAT = "22";

  /**
   * 10022-xbrl检查码重复错误.
   */
  public static final String ERROR_10022_ACT_REPEAT = "10022";

  /**
   * 23-xbrl名称不一致错误.
   */
  public static final String ERROR_23_XBRL_FILENAME = "23";

  /**
   * 10023-xbrl名称不一致错误.
   */
  public static final String ERROR_10023_XBRL_FILENAME = "10023";

  /**
   * 99-应用异常.
   */
  public static final String ERROR_99_APP_EXCEPTION = "99";

  /**
   * 11015-应用异常.
   */
  public static final String ERROR_11015_APP_EXCEPTION = "11015";

  /**
   * 直连接入系统用户名或密码错误.
   */
  public static final String ERROR_USER_MESSAGE = "直连接入系统用户名或密码错误";

  /**
   * 注册码错误.
   */
  public static final String ERROR_REG_CODE = "02";

  /**
   * 用户未授权错误.
   */
  public static final String ERROR_NOT_AUTH_CODE = "04";

  /**
   * 同步异步错误.
   */
  public static final String ERROR_ASYNC = "04";

  /**
   * 输入格式错误.
   */
  public static final String ERROR_INPUT_FMT = "05";

  /**
   * 报告报告期错误.
   */
  public static final String ERROR_REPORT_END_DATE = "06";

  /**
   * 数据版本号错误.
   */
  public static final String ERROR_VERSION = "08";

  /**
   * 异常.
   */
  public static final String ERROR_EXCEPTION = "99";

  /**
   * 等待中.
   */
  public static final String WAITING = "100";

  /**
   * 正在处理.
   */
  public static final String PENDING = "-1";

  /**
   * 11000-请求报文的参数缺失.
   */
  public static final String ERROR_11000_NO_PARAM = "11000";

  /**
   * -9000-信号量阻塞超时的系统异常.
   */
  public static final String ERROR_SEMAPHORE_TIMEOUT = "-9000";

}
