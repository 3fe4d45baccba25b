/*
 * Defines builders that turn a ReportProcessContext into a result map, using the KEY_ constants as
 * map keys and the RESULT_CODE_ constants as code values; register is a separate call from build.
 */
package net.obsavex.cloud.word.service.report;

import java.util.Map;

public interface ReportDataBuilder {
	public static final String KEY_RESULT_FILE = "RESULT_FILE"; // 结果文件内容
	public static final String KEY_RESULT_FILE_NAME = "RESULT_FILE_NAME";
	public static final String KEY_DOWNLOAD_FILE = "DOWNLOAD_FILE"; // 下载文件名称
	public static final String KEY_RESULT_CODE = "RESULT_CODE"; // 结果代码：CODE
	public static final String KEY_RESULT_MESSAGE = "RESULT_MESSAGE"; // 结果信息：MESSAGE

	public static final String RESULT_CODE_200 = "200";
	public static final String RESULT_CODE_500 = "400";

	public Map<String, Object> build(ReportProcessContext context);

	public void register();

}
