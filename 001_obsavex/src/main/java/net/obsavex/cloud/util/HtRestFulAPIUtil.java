/*
 * Wraps a remote file-storage REST service. Static methods build a per-user URL from the
 * configured base URL and an encoded remote path, then hand the request parameters to sendRequest.
 * sendRequest opens a plain or an upload connection and either returns the response text or writes
 * a download to disk. A token is fetched with the account and the AES-encrypted password, cached
 * in Redis under pposToken for 20 minutes, and passed to the other calls as the Authorization
 * header. Spring must build the bean and run init before any token method runs, and most
 * operations add is_dir or file-path keys to the caller's params map.
 */
package net.obsavex.cloud.util;

import com.alibaba.fastjson.JSONObject;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Component;

/**
 * Registered as a Spring bean; the static token methods reach the injected RedisTemplate only
 * through the instance that init stores, so they work only inside a started Spring context.
 */
@Component("restFulApiUtil")
public class HtRestFulAPIUtil {
	
	
	/**
	 * Filled once by the static block below and read by every request method, so changes to
	 * SystemConfig after class load are not seen here.
	 */
	private static Map<String, String> configCache = new ConcurrentHashMap<String, String>();
	private static SystemConfig systemConfig = SystemConfig.getInstance();
    private final static Logger logger = Logger.getLogger(HtRestFulAPIUtil.class);
    /**
     * Key under which testUpload stores the local file path; a non-empty value makes sendRequest
     * take the upload branch, and getUploadHttp removes the key before building the query.
     */
    public static final String uploadFilePath = "uploadFilePath";
    /**
     * Key under which testDownload stores the local target path; sendRequest checks only
     * containsKey, so the key's presence alone switches it to writing the response to a file.
     */
    public static final String downloadPath = "downloadFilePath";
	/**
	 * Params key holding a read timeout in seconds; getHttpConnection multiplies it by 1000 and
	 * lets it override ireadtimeout.
	 */
	public static final String REQUEST_TIMEOUT = "RequestTimeout";
	public static final String UTF_8 = "UTF-8";
	public static final String APPLICATION_JSON = "application/json";
	/**
	 * Lowercase method names; both connection builders upper-case them before setRequestMethod.
	 */
	public static final String GET = "get";
	public static final String POST = "post";
	/**
	 * Redis key under which the token is cached by testToken and testTokenAgain.
	 */
	public static final String pposToken = "pposToken";
	public static final String pposMkdir = "pposMkdir";
	public static final String pposDelete = "pposDelete";	
	public static final String pposUpload = "pposUpload";
	/**
	 * Static handle to the Spring-managed bean, assigned in init; testToken and testTokenAgain
	 * dereference it, so a call before init throws NullPointerException.
	 */
	private static HtRestFulAPIUtil instance;
	
	static {
		// Runs once at class load; ConcurrentHashMap rejects null values, so if SystemConfig
		// returns null for any of these four keys, put throws and class initialization fails.
		configCache.put("default_url", systemConfig.getString("default_url"));	
		configCache.put("request_time", systemConfig.getString("request_time"));
		configCache.put("aes_key", systemConfig.getString("aes_key"));
		configCache.put("aes_encryption_iv", systemConfig.getString("aes_encryption_iv"));

	}
	

	@PostConstruct
	public void init(){
		// Assigns the static field through this, so the last bean initialized is the one every
		// static method uses.
		this.instance = this;
	}
	
	/**
	 * Injected by Spring after construction and before the PostConstruct init runs.
	 */
	@Autowired  
	private RedisTemplate<String,String> redisTemplate;  


	
	
	/**
	 * 令牌获取接口，优先从redis缓存中获取
	 * 参数：
	 * 	account:	urlEncode(account)   用户名
	 * 	password: 	encodePassword
	 * @param params
	 * @return String
	 */
	public static String testToken(Map<String, String> params) {

		// A cached token is returned without any network call, whatever username and password are
		// in params.
		if(instance.redisTemplate.hasKey(pposToken)){
			String ret = instance.redisTemplate.opsForValue().get(pposToken);
			logger.debug("get key: token");
			return ret;
		}
		
		//对密码进行AES转码，转码失败时保留原值
		String aesKey = configCache.get("aes_key");
		String aesEncryptionIv = configCache.get("aes_encryption_iv");
		String account = params.get("username");
		String password = params.get("password");
		String encodePassword = password;
		String default_url = configCache.get("default_url");
		try {
			encodePassword = encryptAes(password, aesKey, aesEncryptionIv);
		}catch(Exception e) {
			logger.debug("错误信息为 ："+e.getMessage());
		}
		logger.debug("用户名为: "+account);
		logger.debug("AES转码后的密码为:");
		
		String method = "token";
		// The endpoint is the base URL followed directly by "token", so default_url must end with
		// "/" for a valid path.
		String path = default_url+method;
		try {
			// The account is URL-encoded before it goes into the JSON body, so for example "a b@c"
			// is sent as "a+b%40c".
			account = urlEncode(account);
		} catch (UnsupportedEncodingException e) {
			logger.debug("错误信息为： "+e.getMessage());
		}
		logger.debug("访问地址 :"+path);
		
		//设置请求体
		Map<String, String> paramsPostJson = new HashMap<String, String>();
		paramsPostJson.put("account", account);
		paramsPostJson.put("password", encodePassword);
		String postBodyJson = JSONObject.toJSONString(paramsPostJson);
		// Emptied so the same map can serve as the query parameters; with an empty map
		// getHttpConnection adds no query string to the POST and writes the JSON as the body.
		paramsPostJson.clear();
		
		// Sent with an empty token, so no Authorization header is set on this request.
		String ret = sendRequest(path, postBodyJson, paramsPostJson, HtRestFulAPIUtil.POST, HtRestFulAPIUtil.APPLICATION_JSON,"");

		logger.debug("方法为： "+method+",返回值为： "+ret);
		
		String token = "";
		// An empty response or a missing or blank token leaves "" as the result and caches
		// nothing, so the next call tries the service again.
		if(!StringUtils.isEmpty(ret)){
			JSONObject jsonret = JSONObject.parseObject(ret);
			if(jsonret.containsKey("token") && StringUtils.isNotBlank(jsonret.getString("token"))){
				token = jsonret.getString("token");
				// The token expires from Redis after 20 minutes, and the next testToken call then
				// requests a fresh one.
				instance.redisTemplate.opsForValue().set(pposToken, token,20,TimeUnit.MINUTES);
			}
		}
		
		return token;
	}
	
	/**
	 * 令牌重获取接口
	 */
		public static String testTokenAgain(Map<String, String> params) {
			//对密码进行AES转码，转码失败时保留原值
			String aesKey = configCache.get("aes_key");
			// Same request as testToken but without the Redis lookup, so it always contacts the
			// service and, on success, overwrites the cached token and restarts its 20-minute
			// expiry.
			String aesEncryptionIv = configCache.get("aes_encryption_iv");
			String account = params.get("username");
			String password = params.get("password");
			String encodePassword = password;
			String default_url = configCache.get("default_url");
			try {
				encodePassword = encryptAes(password, aesKey, aesEncryptionIv);
			}catch(Exception e) {
				logger.debug("错误信息为 ："+e.getMessage());
			}
			logger.debug("用户名为: "+account);
			logger.debug("AES转码后的密码为:");
			
			String method = "token";
			String path = default_url+method;
			try {
				account = urlEncode(account);
			} catch (UnsupportedEncodingException e) {
				logger.debug("错误信息为： "+e.getMessage());
			}
			logger.debug("访问地址 :"+path);
			
			//设置请求体
			Map<String, String> paramsPostJson = new HashMap<String, String>();
			paramsPostJson.put("account", account);
			paramsPostJson.put("password", encodePassword);
			String postBodyJson = JSONObject.toJSONString(paramsPostJson);
			paramsPostJson.clear();
			
			    String ret = sendRequest(path, postBodyJson, paramsPostJson, HtRestFulAPIUtil.POST, HtRestFulAPIUtil.APPLICATION_JSON,"");

				logger.debug("方法为： "+method+",返回值为： "+ret);
				
				String token = "";
				if(!StringUtils.isEmpty(ret)){
					JSONObject jsonret = JSONObject.parseObject(ret);
					if(jsonret.containsKey("token") && StringUtils.isNotBlank(jsonret.getString("token"))){
						token = jsonret.getString("token");
						instance.redisTemplate.opsForValue().set(pposToken, token,20,TimeUnit.MINUTES);
					}		
				}
				
				return token;
		}
		
		
		/*
		 * UrlEncoder编码
		*/
		private static String urlEncode(String src) throws UnsupportedEncodingException{
			// Uses form encoding, so a space becomes "+" rather than "%20"; the exception can only
			// come from an unsupported charset name.
			return URLEncoder.encode(src,"UTF-8");
		}
		
		/*
		 * 对url中的请求路径进行encode
		*/
		private static String encodePath(String path) throws UnsupportedEncodingException{
			// Splits on "/" and encodes each segment on its own so the separators survive; for
			// example "a b/c#d" becomes "a+b/c%23d". A null path is returned unchanged.
			if(path != null && path.contains("/")){
				String[] pathsCur = path.split("/");
				StringBuilder enPath = new StringBuilder("");
				for(int i=0;i<pathsCur.length;i++){
					enPath.append(urlEncode(pathsCur[i]));
					if(i != pathsCur.length-1){
						enPath.append("/");
					}
				}
				return enPath.toString();
			}
			return path;
		}
		
		
	    /**
         * 获取文件/目录列表
         * 参数：
		 * 	location:	必填
		 * 	is_dir:		false，true   是否获取目录，未指定时按remotePath是否以"/"结尾判断
		 * 	method：	方法名
		 * @param params 
		 * @param remotePath 
		 * @param username 
		 * @param token 
         * @return String
		 * @throws UnsupportedEncodingException 
         */
  	public static String testList(Map<String, String> params,String remotePath,String username,String token) throws UnsupportedEncodingException {
  		// Validation failures return a message string in place of a service response rather than
  		// throwing, so callers cannot tell the two apart by type.
  		if(remotePath == null){
			return "remotePath must not be null when list!";
		}
		if(params.get("location") == null){
			return "location must not be null when list!";
		}
  		String default_url = configCache.get("default_url");
  		String is_dir = params.get("is_dir");
  		String method = params.get("method");
		// A caller-supplied is_dir of true or false is kept. Otherwise it is inferred from a
		// trailing slash before trimming, so "docs/" gives is_dir=true and the path "docs", and
		// the inferred value is written into the caller's map.
		if(is_dir != null &&(is_dir.equalsIgnoreCase("true") || is_dir.equalsIgnoreCase("false"))){
			remotePath = encodePath(trimSlashes(remotePath));
		}else{
			if(remotePath.endsWith("/")){
				params.put("is_dir", "true");
			}else{
				params.put("is_dir", "false");
			}
			remotePath = encodePath(trimSlashes(remotePath));				
		}
  		String path = "";
		// URL shape is base + encoded username + "/" + encoded path; for user "u1" and remote "/a
		// b/x.txt" the tail is "u1/a+b/x.txt".
		path = default_url+urlEncode(username)+"/" + remotePath;
  		
		logger.debug("访问地址 :"+path);
		String body = "";
		// As a GET, every entry in params, including location, method and is_dir, is sent in the
		// query string.
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.GET, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
  	}
  	
	/**
	 * 文件上传
	 * @param params
	 * @param remotePath
	 * @param localPath
	 * @param username 用户名
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testUpload(Map<String, String> params,String remotePath,String localPath,String username,String token) throws UnsupportedEncodingException {

		if(remotePath == null){
			return "remotePath must not be null when upload!";
		}
		if(params.get("location") == null){
			return "location must not be null when upload!";
		}
		if(localPath == null){
			return "localPath must not be null when upload!";
		}
		// Only a file path is accepted, because the upload streams a single local file.
		if(localPath.endsWith("/")){
			return "localPath do not suppose the dir!";
		}
		String default_url = configCache.get("default_url");
		String method = params.get("method");
  		if(remotePath.endsWith("/")){
  			// A remote directory gets the local file name appended: remote "dir/" with local
  			// "/tmp/r.txt" gives "dir/r.txt".
  			remotePath += localPath.substring(localPath.lastIndexOf("/")+1);
			params.put("is_dir", "false");
		}else{
			params.put("is_dir", "false");
		}
  		remotePath = encodePath(trimSlashes(remotePath));
		String path = default_url+urlEncode(username)+"/" + remotePath;
		logger.debug("访问地址 :"+path);
		String body = "";
		// Putting this key routes sendRequest to getUploadHttp. The empty mediaType there produces
		// a Content-Type of ";charset=UTF-8".
		params.put(uploadFilePath, localPath);
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.POST, "", token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
 		return ret;

	}
	/**
	 * 去掉字符串首尾的"/"和空白字符
	 * @param string
	 * @return
	 */
	private static String trimSlashes(String string) {
		if(StringUtils.isNotEmpty(string)){
			string.trim();
		}
        // Scans from both ends, skipping '/' and any character at or below ' ' (space and control
        // characters); for example "/ a/b/ " gives st=2 and returns "a/b". A null argument throws
        // here, so every caller checks for null first.
        int st = 0;  
        int len = string.length();  
        char[] val = string.toCharArray();  
        while ((st < len) && (val[st] == '/' || val[st] <= ' ')) {  
            st++;  
        }  
        while ((st < len) && (val[len - 1] == '/' || val[len - 1] <= ' ')) {  
            len--;  
        }  
        // Returns the original string when nothing was stripped, and "" when the input is only
        // slashes and whitespace.
        return ((st > 0) || (len < string.length())) ? string.substring(st, len) : string;  
     }
	/**
	 * 文件下载
	 * @param params
	 * @param remotePath
	 * @param localPath
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testDownload(Map<String, String> params,String remotePath,String localPath,String username,String token) throws UnsupportedEncodingException {
		if(remotePath == null){
			return "remotePath must not be null when download!";
		}
		if(params.get("location") == null){
			return "location must not be null when download!";
		}
		String default_url = configCache.get("default_url");
		String is_dir = params.get("is_dir");
  		String method = params.get("method");
  		if(is_dir != null &&(is_dir.equalsIgnoreCase("true") || is_dir.equalsIgnoreCase("false"))){
			// Same is_dir rule as testList: an explicit true or false is kept, otherwise it is
			// inferred from a trailing slash.
			remotePath = encodePath(trimSlashes(remotePath));
		}else{
			if(remotePath.endsWith("/")){
				params.put("is_dir", "true");
			}else{
				params.put("is_dir", "false");
			}
			remotePath = encodePath(trimSlashes(remotePath));				
		}
  		
  		String path = "";
		path = default_url+urlEncode(username)+"/" + remotePath;
		logger.debug("访问地址 :"+path);
		String body = "";
		// Makes sendRequest stream the response body into this local path; a path ending in "/"
		// receives the file name taken from the request URL.
		params.put(downloadPath, localPath);
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.GET, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
	}
	
	/**
	 * 简要描述：在指定目录新建文件夹
	 * @param params
	 * @param remotePath
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testMkdir(Map<String, String> params,String remotePath,String username,String token) throws UnsupportedEncodingException {
		if(remotePath == null){
			return "remotePath must not be null when mkdir!";
		}
		if(params.get("location") == null){
			return "location must not be null when mkdir!";
		}
		String default_url = configCache.get("default_url");
  		String is_dir = params.get("is_dir");
  		String method = params.get("method");
  		if(is_dir != null &&(is_dir.equalsIgnoreCase("true") || is_dir.equalsIgnoreCase("false"))){
			remotePath = encodePath(trimSlashes(remotePath));
		}else{
			if(remotePath.endsWith("/")){
				params.put("is_dir", "true");
			}else{
				params.put("is_dir", "false");
			}
			remotePath = encodePath(trimSlashes(remotePath));	
		}
  		String path = "";
		path = default_url+urlEncode(username)+"/" + remotePath;
  		
		logger.debug("访问地址 :"+path);
		String body = "";
		// POST with an empty body, so no body is written; because params is non-empty, all of its
		// entries travel in the query string.
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.POST, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
	}
	/**
	 * 移动文件/目录
	 * @param params
	 * @param remotePath
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testMove(Map<String, String> params,String remotePath,String username,String token) throws UnsupportedEncodingException {
		String from = params.get("from");
		// The source path travels as the "from" query parameter, and the target is taken from
		// remotePath.
		if(from == null || from.trim().equals("")){
			return "fromPath must not be null when move!";
		}
		if(remotePath == null){
			return "remotePath must not be null when move!";
		}
		if(params.get("location") == null){
			return "location must not be null when move!";
		}
		String default_url = configCache.get("default_url");
  		String is_dir = params.get("is_dir");
  		String method = params.get("method");
  		if(is_dir != null &&(is_dir.equalsIgnoreCase("true") || is_dir.equalsIgnoreCase("false"))){
			remotePath = encodePath(trimSlashes(remotePath));
		}else{
			if(remotePath.endsWith("/")){
				params.put("is_dir", "true");
			}else{
				params.put("is_dir", "false");
			}
			remotePath = encodePath(trimSlashes(remotePath));	
		}
  		String path = "";
		path = default_url+urlEncode(username)+"/" + remotePath;
  		
		logger.debug("访问地址 :"+path);
		String body = "";
		// Overwrites whatever the branch above chose, so this request always sends is_dir=false.
		params.put("is_dir", "false");
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.GET, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
	}
	
	/**
	 * 简要描述：删除文件/目录
	 * @param params
	 * @param remotePath
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testDelete(Map<String, String> params,String remotePath,String username,String token) throws UnsupportedEncodingException {
		if(remotePath == null){
			return "remotePath must not be null when delete!";
		}
		if(params.get("location") == null){
			return "location must not be null when delete!";
		}
		String default_url = configCache.get("default_url");
  		String is_dir = params.get("is_dir");
  		String method = params.get("method");
  		if(is_dir != null &&(is_dir.equalsIgnoreCase("true") || is_dir.equalsIgnoreCase("false"))){
			remotePath = encodePath(trimSlashes(remotePath));
		}else{
			if(remotePath.endsWith("/")){
				params.put("is_dir", "true");
			}else{
				params.put("is_dir", "false");
			}
			remotePath = encodePath(trimSlashes(remotePath));	
		}
  		String path = "";
		path = default_url+urlEncode(username)+"/" + remotePath;
  		
		logger.debug("访问地址 :"+path);
		String body = "";
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.GET, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
	}

	
	/**
	 * 回收站文件(目录)列表
	 * @param params
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testListrecycle(Map<String, String> params,String username,String token) throws UnsupportedEncodingException {
		
		String default_url = configCache.get("default_url");
  		String method = params.get("method");
  		String path = "";
		// The recycle-bin calls address only the user root (base + encoded username); everything
		// else comes from params.
		path = default_url+urlEncode(username);
		logger.debug("访问地址 :"+path);
		String body = "";
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.GET, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
		
	}
	
	/**
	 * 从回收站恢复文件(目录)
	 * @param params
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testRestore(Map<String, String> params,String username,String token) throws UnsupportedEncodingException {
		
		String default_url = configCache.get("default_url");
  		String method = params.get("method");
  		String path = "";
		path = default_url+urlEncode(username);
		logger.debug("访问地址 :"+path);
		String body = "";
		String ret = sendRequest(path, body, params,HtRestFulAPIUtil.POST, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
		
	}
	/**
	 * 按fs_id销毁文件(目录)，请求体为fs_id的json加上method和is_dir
	 * @param params
	 * @param username
	 * @param token
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	public static String testDestroy(Map<String, String> params,String username,String token) throws UnsupportedEncodingException {
		
		String default_url = configCache.get("default_url");
  		String method = params.get("method");
  		String path = "";
		path = default_url+urlEncode(username);
		logger.debug("访问地址 :"+path);
		String body = "";
		// fs_id must hold a JSON object text, and a missing fs_id throws NullPointerException from
		// this method. method and is_dir are added to that object, so an fs_id of {"ids":"1"} with
		// method "m" is sent as {"ids":"1","method":"m","is_dir":...}.
		JSONObject bodyJson = JSONObject.parseObject(params.get("fs_id").toString());
		bodyJson.put("method", params.get("method"));
		bodyJson.put("is_dir", params.get("is_dir"));
		body = bodyJson.toString();

		// An empty parameter map keeps the URL free of a query string and lets getHttpConnection
		// write the JSON body.
		String ret = sendRequest(path, body,new HashMap<String, String>(),HtRestFulAPIUtil.POST, HtRestFulAPIUtil.APPLICATION_JSON, token);
		logger.debug("方法为： "+method+",返回值为： "+ret);
		return ret;
		
	}

	/**
	 * 按文件(目录)名称搜索
 * 简要描述：文件(目录)搜索
 * @param params
 * @param remotePath
 * @param username
 * @param token
 * @return String
 * @throws UnsupportedEncodingException 
 */
public static String testSearchFile(Map<String, String> params,String remotePath,String username,String token) throws UnsupportedEncodingException {
	if(remotePath == null){
		return "remotePath must not be null when restore!";
	}
	
	String default_url = configCache.get("default_url");
		String method = params.get("method");
		String path = "";
		// Unlike the other path-based calls, this one checks neither location nor is_dir; the path
		// is only trimmed and encoded.
		remotePath = encodePath(trimSlashes(remotePath));
		path = default_url+urlEncode(username)+"/" + remotePath;
		
		logger.debug("访问地址 :"+path);
	String body = "";
	String ret = sendRequest(path, body, params,HtRestFulAPIUtil.GET, HtRestFulAPIUtil.APPLICATION_JSON, token);
	logger.debug("方法为： "+method+",返回值为： "+ret);
	return ret;
	
}
	
	/**
	 * 参数编码
	 * @param params
	 * @return
	 * @throws UnsupportedEncodingException
	 */
	private static String buildQuery(Map<String, String> params) throws UnsupportedEncodingException {
		// Keys are appended as they are, and values are URL-encoded; a blank value is sent as
		// "key=". Order follows the map's iteration, so {a:"x y", b:""} may give "a=x+y&b=". A
		// null map gives "".
		StringBuilder builder = new StringBuilder();
		if (params != null) {
			for (String parameter : params.keySet()) {
				if(StringUtils.isBlank(params.get(parameter))){
					builder.append(parameter).append("=").append("&");
				}else{
					builder.append(parameter).append("=").append(URLEncoder.encode(params.get(parameter), UTF_8)).append("&");
				}
			}
		}
		if (builder.length() > 0) {
			// Drops the trailing "&" left by the loop.
			return builder.substring(0, builder.length()-1);
		}
		return builder.toString();
	}
	
	/**
	 * 对输入的字符串进行AES加密
	 * @param text
	 * @param sKey
	 * @param iv
	 * @return String
	 * @throws Exception
	 */
	private static String encryptAes(String text, String sKey,String iv) throws Exception {
        // Key and IV bytes come from the strings in the platform default charset. The key must
        // come out to 16, 24 or 32 bytes, otherwise cipher.init throws; the transformation name is
        // read from the PKCS5_key setting. The ciphertext is returned as standard Base64.
        byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(SystemConfig.getInstance().getString("PKCS5_key"));
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
        byte[] encrypted = cipher.doFinal(text.getBytes());
        return Base64.getEncoder().encodeToString(encrypted);
	}

	/**
	 * AES解码
	 * @param text
	 * @param sKey
	 * @param iv
	 * @return String
	 * @throws Exception
	 */
	private static String decryptAes(String text, String sKey,String iv) throws Exception {
		// Reverses encryptAes with the same configured transformation: Base64-decode, decrypt,
		// then read the bytes as UTF-8.
		byte[] raw = sKey.getBytes();
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance(SystemConfig.getInstance().getString("PKCS5_key"));
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, new IvParameterSpec(iv.getBytes()));
        byte[] encrypted1 = Base64.getDecoder().decode(text);
        byte[] dec = cipher.doFinal(encrypted1);
        return new String(dec, UTF_8);
	}
	
	
	public static HttpURLConnection getHttpConnection(String url, String postBody, Map<String, String> params,
			String reqMethod, String mediaType, String token) throws Exception {
		
		// The query is built first. A GET always gets "?" plus the query, even when the query is
		// empty; a POST gets one only when params is non-empty.
		String query = buildQuery(params);
		if(StringUtils.equalsIgnoreCase("get", reqMethod) ||
				(StringUtils.equalsIgnoreCase("post", reqMethod) && params.size() > 0)){
			url += "?" + query;
		}
		URL realUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
		if(!StringUtils.isEmpty(token)){
			connection.setRequestProperty("Authorization",token);
		}
		// Both timeouts are in milliseconds, with defaults of 30000 and 60000. A non-numeric value
		// throws NumberFormatException, which sendRequest catches, and it then returns "".
		connection.setConnectTimeout(StringUtils.isNotBlank(params.get("iconnectimeout"))?Integer.parseInt(params.get("iconnectimeout")):30000);
		connection.setReadTimeout(StringUtils.isNotBlank(params.get("ireadtimeout"))?Integer.parseInt(params.get("ireadtimeout")):60000);//1min
		if(params != null && StringUtils.isNotBlank(params.get(HtRestFulAPIUtil.REQUEST_TIMEOUT))){
			try{
				// RequestTimeout is in seconds and wins over ireadtimeout; for example 90 sets
				// 90000 ms. A bad value is only logged, and the earlier timeout is kept.
				connection.setReadTimeout(1000*Integer.parseInt(params.get(HtRestFulAPIUtil.REQUEST_TIMEOUT)));
			}catch(Exception e){
				logger.debug("set rqeust timeout error:"+e.getMessage());
			}
		}
	
		if (params.get("Cookie") != null) {
			connection.setRequestProperty("Cookie", params.get("Cookie"));
		}
		connection.setRequestProperty("Accept", "text/html;utf-8");
		connection.setInstanceFollowRedirects(true);
		if (mediaType != null) {
			// Gives for example "application/json;charset=UTF-8". An empty mediaType still sets
			// the header as ";charset=UTF-8", and only null skips it.
			connection.setRequestProperty("Content-Type", (mediaType != null ? mediaType : "") + ";charset=" + "UTF-8");
		}
		connection.setUseCaches(false);
		connection.setRequestMethod(reqMethod.toUpperCase());
		connection.setRequestProperty("connection", "Keep-Alive");
		if (url.startsWith("https")) {
			//使用TLSv1.2，证书和主机名按默认方式校验
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
		}
		// A body is written only for a POST with non-blank text; getOutputStream already opens the
		// connection, so the connect call below then has no further effect.
		if(StringUtils.isNotBlank(postBody) && StringUtils.equalsIgnoreCase("post", reqMethod)){
			connection.setDoOutput(true);
			connection.setDoInput(true);
			OutputStream os = new DataOutputStream(connection.getOutputStream());
			// Encodes with the platform default charset, even though the header announces UTF-8.
			os.write(postBody.getBytes());
			os.flush();
			os.close();
		}
		connection.connect();
		return connection;
	}
	/***************************************************
	 *描述：文件上传请求的连接配置，并写入本地文件内容
	 * @param url 请求路径
	 * @param params  请求的参数，uploadFilePath为本地文件路径
	 * @param reqMethod get post
	 * @param mediaType
	 * @param token token
	 * @return HttpURLConnection
	 * @throws Exception
	 ***************/
	public static HttpURLConnection getUploadHttp(String url,Map<String, String> params,String reqMethod, String mediaType,String token) throws Exception {	
		// The file is resolved through HtUtil.judgeFilePathLawful2 with an empty base. Its length
		// is also put into params, so it is sent as a Content-Length query parameter as well as a
		// header.
		File file = HtUtil.judgeFilePathLawful2("", params.get(HtRestFulAPIUtil.uploadFilePath));
		if (file.exists()) {
			params.put("Content-Length", String.valueOf(file.length()));
		}
		// Removed from the caller's map so the local path does not appear in the query string.
		params.remove(HtRestFulAPIUtil.uploadFilePath);
		String query = buildQuery(params);
		//请求方法为get，或者为POST且Map不为空时拼接参数
		if(StringUtils.equalsIgnoreCase("get", reqMethod) || (StringUtils.equalsIgnoreCase("post", reqMethod) && params.size() > 0)){
			url += "?" + query;
		}
		URL realUrl = new URL(url);
		HttpURLConnection connection = (HttpURLConnection) realUrl.openConnection();
		if(!StringUtils.isEmpty(token)){
			connection.setRequestProperty("Authorization",token);
		}
		// request_time is read as milliseconds, and a missing setting makes Integer.valueOf throw.
		int requestTimeout = Integer.valueOf(configCache.get("request_time"));
		connection.setConnectTimeout(60000);
		connection.setReadTimeout(requestTimeout);
		if (params.get("Cookie") != null) {
			connection.setRequestProperty("Cookie", params.get("Cookie"));
		}
		connection.setRequestProperty("Accept", "text/html;utf-8");
		connection.setInstanceFollowRedirects(true);
		//媒体类型
		if(StringUtils.isNotEmpty(mediaType))
			connection.setRequestProperty("Content-Type", mediaType + ";charset=" + "UTF-8");
		else 
			connection.setRequestProperty("Content-Type", ";charset=" + "UTF-8");
		connection.setUseCaches(false);
		connection.setRequestMethod(reqMethod.toUpperCase());
		connection.setDoInput(true);
		connection.setDoOutput(true);
		connection.setRequestProperty("connection", "Keep-Alive");
		//https连接配置
		if (url.startsWith("https")) {
			SSLContext sc = SSLContext.getInstance("TLSv1.2");
			sc.init(null, null, new SecureRandom());
			((HttpsURLConnection) connection).setSSLSocketFactory(sc.getSocketFactory());
		}
		// 1024*1024*100 is 104,857,600 bytes, used as the chunk length; the copy buffer below is a
		// tenth of that, 10,485,760 bytes.
		int BUFFERSIZE = 1024 * 1024 * 100;
		//判断是否是文件上传类型接口
		int sl=0;
		// When the file is missing, the request is still sent, but with no body.
		if (file.exists()) {
			sl=1;
			connection.setRequestProperty("Content-Length", String.valueOf(file.length()));
		} else{
			sl=0;
		}
		connection.setChunkedStreamingMode(BUFFERSIZE);
		// Connects before getOutputStream; chunked streaming mode sends the body as it is written
		// instead of buffering all of it.
		connection.connect();
		// 文件流对象
		if(sl==1){
			OutputStream requestStream = null;
			DataOutputStream dos = null;
			FileInputStream fis = null;
			DataInputStream dis = null;
			try {
				requestStream = connection.getOutputStream();
				dos = new DataOutputStream(requestStream);
				fis = new FileInputStream(file);
				dis = new DataInputStream(fis);
				byte[] data = new byte[BUFFERSIZE / 10];
				// 开始写数据流
				int bytes = 0;
				// Copies the file in buffer-sized reads until read returns -1.
				while ((bytes = dis.read(data)) != -1) {
					dos.write(data, 0, bytes);
				}
				dos.flush();
			} catch (Exception e2) {
				e2.printStackTrace();
				connection.disconnect();
				throw e2;
			} finally {
				if (requestStream != null) {
					try {
						requestStream.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (dos != null) {
					try {
						dos.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (fis != null) {
					try {
						fis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
				if (dis != null) {
					try {
						dis.close();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return connection;
	}
	


	/***************************************************
	 *描述：http请求处理类
	 * @param url http请求的路径
	 * @param postBody 请求对应的内容
	 * @param params 请求参数
	 * @param reqMethod 请求的方法
	 * @param mediaType 媒体类型
	 * @param token token
	 * @return
	 ***************
	 */
	private static String sendRequest(String url, String postBody, Map<String, String> params, String reqMethod,
			String mediaType,String token) {
		String ret = "";
		InputStream is = null;
		BufferedReader reader = null;
		HttpURLConnection httpConnection = null;
		BufferedInputStream bis = null;
		OutputStream fos = null;
		StringBuffer result = new StringBuffer();
		try {
			logger.debug("postBody:"+postBody);
			logger.debug("params:"+params.toString());
			// A non-empty uploadFilePath selects the upload connection; any other request uses
			// getHttpConnection.
			if(!StringUtils.isEmpty(params.get(uploadFilePath))){
				httpConnection = getUploadHttp(url, params, reqMethod, mediaType, token);
			}else{
				httpConnection = getHttpConnection(url, postBody, params, reqMethod, mediaType,token);
			}
			if(httpConnection==null){
				logger.debug("HttpURLConnection is null");
				return "获取连接失败";
			}
			int responseCode = -1;
			is = httpConnection.getInputStream();
			if (params.containsKey(HtRestFulAPIUtil.downloadPath)) {
				responseCode = httpConnection.getResponseCode();
				if (responseCode != HttpURLConnection.HTTP_OK) {
					try {
						is.close();
					} catch (Exception e) {
					}
					try {
						httpConnection.disconnect();
						return "下载失败";
					} catch (Exception e) {
						return "下载失败";
					}
				} else {
					String fileName = "";
					String path = params.get(HtRestFulAPIUtil.downloadPath);
					if(path.endsWith("/")){
						String file = httpConnection.getURL().getFile();
						// Takes the name between the last "/" and the "?" of the request URL, so
						// "/u1/docs/a.txt?location=x" gives "a.txt"; GET URLs from
						// getHttpConnection always contain "?".
						fileName = file.substring(file.lastIndexOf("/")+1,file.indexOf("?"));
						path += fileName;
					}
					File targetFile = HtUtil.judgeFilePathLawful2("", path);//获取对应路径下的文件
					// Creates any missing parent directories so the output stream can be opened.
					if (!targetFile.getParentFile().exists()) {
						targetFile.getParentFile().mkdirs();
					}
					bis = new BufferedInputStream(is);//文件输入流
					fos = HtUtil.judgeFilePathOutputStream(path);//文件输出流
					// Copies in 256 KB reads and flushes after each one.
					byte[] read_by = new byte[256*1024];
					int len = 0;
					while((len = bis.read(read_by))!=-1){
						fos.write(read_by,0,len);
						fos.flush();
					}
					return "下载完成，目标路径："+path;
				}
			}else{
				// The body is read line by line and joined without separators, so line breaks in
				// the response are lost.
				reader = new BufferedReader(new InputStreamReader(is,"utf-8"));
				String line = "";
				while ((line = reader.readLine()) != null) {
					result.append(line);
				}
				ret = result.toString();
			}
		} catch (Exception e) {
			e.printStackTrace();
			logger.debug("sendHttpRequest Exception:"+e.getMessage());
			return ret;
		}finally {
			// 以下是关闭，释放系统资源
			if (bis != null) {
				try {
					bis.close();
				} catch (IOException io) {
					logger.debug("http请求关闭流(reader)  error:" + io.getMessage());
				}
			}
			if (fos !=null) {
				try {
					fos.close();
				} catch (IOException io) {
					logger.debug("http请求关闭流(reader)  error:" + io.getMessage());
				}
			}
			if (reader != null) {
				try {
					reader.close();
				} catch (IOException io) {
					logger.debug("http请求关闭流(reader)  error:" + io.getMessage());
				}
			}
			if (is != null) {
				try {
					is.close();
				} catch (IOException io) {
					logger.debug("http请求关闭流(is)  error:" + io.getMessage());
				}
			}
			if (httpConnection != null){
				httpConnection.disconnect();
			}
		}

		return ret;
	}
	
	/**
	 * 重命名文件
	 * @param path
	 * @param oldname
	 * @param newname
	 */
	public static void renameFile(String path, String oldname, String newname) {
		// Does nothing but log when the names are equal. Both names are joined to path with the
		// platform separator and resolved through HtUtil.judgeFilePathLawful2.
		if (!oldname.equals(newname)) {// 新的文件名和以前文件名不同时,才有必要进行重命名
			try {
				File oldfile = HtUtil.judgeFilePathLawful2("", path + File.separator + oldname);
				File newfile = HtUtil.judgeFilePathLawful2("", path + File.separator + newname);
				// A missing source returns silently, and an existing target is only logged, so
				// neither file changes in those cases.
				if (!oldfile.exists()) {
					return;
				} else {
					if (newfile.exists())
						logger.debug(newname + "已经存在！");
					else {
						oldfile.renameTo(newfile);
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		} else {
			logger.debug("新文件名和旧文件名相同...");
		}
	}
}
