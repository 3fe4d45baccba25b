/*
 * Builds the contract directory path under the configured REPORT_DISC_HOME, nesting it by the
 * trailing characters of accno.
 */
package net.obsavex.cloud.pof.util;

import java.io.File;

import net.obsavex.cloud.word.util.ConfigUtil;

import org.springframework.util.StringUtils;
import org.xbrl.word.common.ConfigProperties;

public class PathUtil {
	public static String getContractPath(String accno)
	{
		ConfigProperties p = ConfigUtil.getConfigProperties();
		String reportPath = p.getProperty("REPORT_DISC_HOME")+ File.separator + "contract" + File.separator;

		if (StringUtils.isEmpty(accno))
		{
			return reportPath;
		}

		//增加分层结构
		if(accno.length()>=2) reportPath += accno.substring(accno.length() - 2) + File.separator;
		if(accno.length()>=4) reportPath += accno.substring(accno.length() - 4,accno.length()-2) + File.separator;

		// Example: accno "12345" yields contract/45/23/12345/, "123" yields contract/23/123/, and
		// a one-character accno gets only contract/<accno>/.
		reportPath += accno + File.separator;
		return reportPath;
	}
}
