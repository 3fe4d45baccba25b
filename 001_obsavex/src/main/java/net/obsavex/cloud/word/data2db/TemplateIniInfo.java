/*
 * Reads the isDbStorage and saveControl flags from the common section of template.ini in a
 * template directory and keeps them for the two getters.
 */
package net.obsavex.cloud.word.data2db;

import java.io.File;
import java.io.IOException;

import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.util.IniReader;

/**
 * 读取template.ini中"isDbStorage"和"saveControl"节点信息。
 */
public class TemplateIniInfo {
	private boolean dbStorageFlag = false;
	private boolean saveControlFlag = false;

	public boolean isDbStorage() {
		return dbStorageFlag;
	}

	public boolean isSaveControl() {
		return saveControlFlag;
	}

	/**
	 * Both flags stay false when the file is missing or reading it throws an IOException. Only the
	 * exact value "true" sets a flag, so "TRUE" leaves it false.
	 */
	public void parse(String ftpPath) {
		// 模板配置文件是否有交互数据库的相关信息
		String iniPath = Data2DbProcessor.UnityPrefix(StorageGate.makePath(ftpPath, "template.ini"));
		File file = new File(iniPath);
		if (file.exists()) { // 没有也没关系
			try {
				IniReader ini = new IniReader(file.getAbsolutePath());
				this.dbStorageFlag = "true".equals(ini.getValue("common", "isDbStorage"));
				this.saveControlFlag = "true".equals(ini.getValue("common", "saveControl"));
			} catch (IOException e) {
			}
		}
	}
}
