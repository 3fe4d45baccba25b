/*
 * Talks to a remote file service through HtRestFulAPIUtil, using an account and password read from
 * the SystemConfig keys UniNXG_account and UniNXG_password. Each public method first fetches a
 * token. remoteMkdir then asks for a directory, and uploadHttpFile deletes the remote copy of a
 * file before uploading the local one, retrying once with a new token on a 401 reply. Both report
 * success as a boolean taken from the JSON reply, and both return false with only a log line when
 * no token is obtained.
 */
package net.obsavex.cloud.util;

import com.alibaba.fastjson.JSONObject;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class HtSecHttpClientUtil {
	
	/**
	 * 配置bean
	 */
	private static SystemConfig config = SystemConfig.getInstance();

	private static final Logger log = Logger.getLogger(HtSecHttpClientUtil.class);

	/**
	 * Returns true when the reply's code is "200" or "-202"; any other or missing code gives
	 * false. The remote path is the plain concatenation of both arguments, so "/docs/" plus
	 * "reports" gives "/docs/reports", but "/docs" plus "reports" gives "/docsreports".
	 */
	public static boolean remoteMkdir(String mkdirRemotePath, String eachUrl)
			throws UnsupportedEncodingException {
		Boolean returnDate = false;
		String account = config.getString("UniNXG_account");
		String password = config.getString("UniNXG_password");
		Map<String, String> kv = new HashMap<String, String>();
		kv.put("username", account);
		kv.put("password", password);
		//token 令牌获取
		String token = HtRestFulAPIUtil.testToken(kv);
		if (StringUtils.isNotEmpty(token)) {
			// The same map, still holding username and password, gains method and location entries
			// before it is passed on.
			kv.put("method", "mkdir");
			kv.put("location", "2");
			String mkdirReturn=HtRestFulAPIUtil.testMkdir(kv, (mkdirRemotePath + eachUrl), account, token);
			JSONObject backJsonObject = JSONObject.parseObject(mkdirReturn.toString());
			if (backJsonObject .containsKey("code")
					&& StringUtils.isNotBlank(backJsonObject.getString("code"))) {
				String code = backJsonObject.getString("code");
				if(StringUtils.equals(code,"200")||StringUtils.equals(code,"-202")){
					returnDate = true;
				}
			}
		} else {
			log.debug("身份验证失败！");
		}
		return returnDate;
	}

	/**
	 * Success means the upload reply carries a non-blank fs_id; a reply without a non-blank code
	 * counts as failure even if it has fs_id.
	 */
	public static boolean uploadHttpFile(String fileName, String remotePath, String uploadPath) throws UnsupportedEncodingException {
		Boolean returnDate=false;
		String account = config.getString("UniNXG_account");
		String password = config.getString("UniNXG_password");
		Map<String, String> kv = new HashMap<String, String>();
		kv.put("username", account);
		kv.put("password", password);
		//token 令牌获取
		String token = HtRestFulAPIUtil.testToken(kv);
		if (StringUtils.isNotEmpty(token)) {
			kv.put("method", "delete");
			kv.put("location", "2");
			kv.put("is_dir", "false");
			// The delete reply is only logged, so the upload goes ahead whether or not the remote
			// file existed.
			String  deleteReturn = HtRestFulAPIUtil.testDelete(kv, remotePath.concat(fileName), account, token);
			log.debug("远程删除文件反馈:"+ deleteReturn);
			// The method entry changes only because it currently equals "delete", the value set a
			// few lines above.
			kv.replace("method", "delete", "upload");
			// 上传文件
			String localFile = uploadPath.concat(File.separator).concat(fileName);
			String upLoadBack = HtRestFulAPIUtil.testUpload(kv, remotePath, localFile, account, token);
			log.debug("上传文件请求反馈："+upLoadBack);
			if (StringUtils.isNotEmpty(upLoadBack)) {
				JSONObject backJsonObject = JSONObject.parseObject(upLoadBack);
				if (backJsonObject .containsKey("code")
						&& StringUtils.isNotBlank(backJsonObject.getString("code"))) {
					if(StringUtils.equals(backJsonObject.getString("code"),"401")){
						// 身份验证失败
						Map<String, String> kvs = new HashMap<String, String>();
						kvs.put("username", account);
						kvs.put("password", password);
						// Only one retry is made: the new token comes from testTokenAgain with a
						// fresh credentials map, while the request parameters still come from kv.
						String upLoadBacks = HtRestFulAPIUtil.testUpload(kv, remotePath, localFile, account, HtRestFulAPIUtil.testTokenAgain(kvs));
						log.debug("上传文件请求反馈Again："+upLoadBacks);
						if (StringUtils.isNotEmpty(upLoadBacks)) {
							JSONObject backJsonObjects = JSONObject.parseObject(upLoadBacks);
							if (backJsonObjects .containsKey("fs_id")
									&& StringUtils.isNotBlank(backJsonObjects.getString("fs_id"))) {
								returnDate = true;
							}
						}
					}else{
						// For any code other than "401", including "200", the result rests on
						// fs_id alone.
						JSONObject backJsonObjects = JSONObject.parseObject(upLoadBack);
						if (backJsonObjects .containsKey("fs_id")
								&& StringUtils.isNotBlank(backJsonObjects.getString("fs_id"))) {
							returnDate = true;
						}
					}
				}
			}
		} else {
			log.debug("身份验证失败！");
		}
		return returnDate;
	}
}
