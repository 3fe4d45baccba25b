/*
 * Gives file access backed by a local cache directory and an FTP server. The constructor parses a
 * config string of the form user:pwd@server:home, keeps the remote home and opens one binary-mode
 * client. On a bad format it only records errorMessage, so startup later reports false. Reads look
 * under localRoot first; otherwise they download the file from the remote home into memory, write
 * it to the same relative local path and serve that copy, so the cache fills as files are read.
 * Writes go to the local copy first and then to the server through the same client.
 */
package net.obsavex.cloud.word.service.tasks;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import net.obsavex.cloud.word.config.SystemConfig;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPReply;
import org.xbrl.word.common.io.RestrictedFtpClient;
import org.xbrl.word.common.io.UserToken;
import org.xbrl.word.common.io.UserTokenBase;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

/**
 * ftp接口.
 */
final class FtpGate extends CommonGate {	 
	private String server;
	private String userName;
	private String password;
	/**
	 * Set only by the constructor when the config string is malformed; a non-null value makes
	 * startup return false.
	 */
	String errorMessage;

	private RestrictedFtpClient primaryClient;
	private RestrictedFtpClient secondaryClient;
	private RestrictedFtpClient tertiaryClient;

	private int clientIndex; // 0: primary, 1: secondary, 2: tertiary
	private boolean loginFailed;
	private String localRoot, remoteHome2;
	
	
	public FtpGate(String server, String remoteHome, String localRoot) throws IOException {
		UserTokenBase token = new UserTokenBase();
		this.localRoot = localRoot;
		
		//* 解析服务器配置信息.
		String str1, str2;
		// lastIndexOf lets the password contain '@', and the first ':' splits user from password
		// and server from home: "u:p@x@h:/r" gives user "u", password "p@x", server "h" and home
		// "/r". A port after the host ends up in the home: "h:21:/r" gives server "h" and home
		// "21:/r".
		int i = server.lastIndexOf("@");
		if (i == -1) {
			errorMessage = "ftp server config error, format:: user:pwd@server:home";
			return;
		}
		str1 = server.substring(0, i); 		// user:pwd
		str2 = server.substring(i + 1);  	// server:home..
		
		i = str1.indexOf(":");
		if (i == -1) {
			errorMessage = "ftp server config error, user format:: user:pwd";
			return;
		}
		password = str1.substring(i + 1);
		userName = str1.substring(0, i);
		
		i = str2.indexOf(":");
		if (i == -1) {
			errorMessage = "ftp server config error, user format:: server:home";
			return;
		}
		remoteHome2 = str2.substring(i + 1);
		server = str2.substring(0, i);
		
		// The parsed host goes into both the field and the token that openClient connects with.
		token.setServer(this.server = server);
		token.setUserName(userName);
		token.setPassword(password);
		token.setLocalRoot(localRoot);
		token.setPassiveMode(SystemConfig.getInstance().getBoolean(
				"ftp.passive_mode", false));

		// Throws IOException if the server refuses the connection; a rejected login does not throw
		// here.
		primaryClient = openClient(server, token);
	}
 

	public String getRemoteHome() {
		return remoteHome2;
	}

	/**
	 * 获取文件长度.
	 */
	@Override
	public long getLength(String file) {
		// Answers from the local copy when there is one; otherwise the file is downloaded and
		// cached first. Any failure, including a missing remote file, yields 0, so 0 cannot tell
		// an empty file from an absent one.
		try {
			//* 本地是否存在？
			String localPath = makePath(this.localRoot, file);
			File local = new File(localPath);
			if (local.exists())
				return local.length();

			//* 从服务器获取文件.
			String remotePath = makePath(this.remoteHome2, file);
			FastByteArrayOutputStream os = new FastByteArrayOutputStream();
			if (!this.currentClient().retrieveFile(remotePath, os))
				return 0;
			InputStream stream = os.getInputStream();

			//* 保存本地.
			IOHelper.saveAsFile(stream, localPath);
			stream.reset();
			os.close();
			
			local = new File(localPath);
			if (!local.exists())
				return 0;

			return local.length();
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}

	@Override
	public boolean localExists(String file) {
		String localPath = makePath(this.localRoot, file);
		File local = new File(localPath);
		if (local.exists())
			return true;

		return false;
	}

	/**
	 * 获取文件流.
	 */
	@Override
	public InputStream getInputStream(String file, int size, String md5CheckSum)
			throws IOException {
		//* 本地是否存在？
		String localPath = makePath(this.localRoot, file);
		File local = new File(localPath);
		if (local.exists()) { 
			// With neither a size nor a checksum, any cached copy is accepted as it is.
			if (size == 0 && StringUtils.isEmpty(md5CheckSum))
				return new FileInputStream(local);
			
			boolean v = true;
			if (size != 0)
				v = (local.length() == size);

			// The cached copy is rejected here only when its length differs from size and its MD5
			// also differs from md5CheckSum.
			if (!StringUtils.isEmpty(md5CheckSum)) { 
				if (local.length() != size && !StringUtils.equals(md5CheckSum, md5File(localPath)))
					v = false;
			}

			if (v)
				return new FileInputStream(local);
		}

		//* 从服务器获取文件.
		String remotePath = makePath(this.remoteHome2, file);
		// A cached copy that failed the checks falls through to here and is overwritten by a fresh
		// download.
		FastByteArrayOutputStream os = new FastByteArrayOutputStream();
		try {
			boolean b = this.currentClient().retrieveFile(remotePath, os);
			if (!b) {
				throw new FileNotFoundException("ftp文件获取失败！");
			}
			// A true result from retrieveFile is not enough; the last reply code must also be a
			// positive completion (2xx).
			int replyCode = this.currentClient().getReplyCode();
			if (!FTPReply.isPositiveCompletion(replyCode)) {
				throw new FileNotFoundException("FTP获取文件失败："+ file + this.currentClient().getReplyString());
			}
			
			InputStream stream = os.getInputStream();

			//* 保存本地.
			IOHelper.saveAsFile(stream, localPath);
			// Rewinds the buffered stream after the local save, so the caller reads the downloaded
			// bytes from the start.
			stream.reset();
			os.close();
			
			local = new File(localPath);
			if (!local.exists())
				throw new FileNotFoundException("文件未找到：" + file);

			if (size == 0 && StringUtils.isEmpty(md5CheckSum))
				return stream;
			
			//* 本地文件更新.
			if (size != 0) {
				// A mismatch throws after the download has already replaced the local copy.
				if (local.length() != size)
					throw new FileNotFoundException("文件已更新：" + file);
			}

			if (!StringUtils.isEmpty(md5CheckSum)) {
				// As in the cache check, a length equal to size skips the MD5 comparison.
				if (local.length() == size)
					return stream;

				if (!StringUtils.equals(md5CheckSum, md5File(localPath)))
					throw new FileNotFoundException("文件已更新：" + file);
			}

			return stream;
		} finally {
			os.close();
		}
	}
 
	/**
	 * Empty, so callers get no connection check or reconnect from it.
	 */
	@Override
	public void keepAlive() {
	}


	@Override
	public void save(String file, InputStream stream) throws IOException {
		//* 保存本地.
		String localPath = makePath(this.localRoot, file);
		IOHelper.saveAsFile(stream, localPath);
		// The stream must support reset, because the same bytes are written locally first and then
		// uploaded. An upload the server refuses is thrown as an IOException.
		stream.reset();

		// ftp上传.
		String remotePath = makePath(this.remoteHome2, file);
		FTPClient ftp = this.currentClient();
		boolean stored = ftp.storeFile(remotePath, stream);
		stream.close();
		if (!stored)
			throw new IOException(ftp.getReplyString());
	}
	
	/**
	 * Only writes the local cache and closes the stream; nothing is uploaded.
	 */
	public void saveLocal(String file, InputStream stream) throws IOException {
		//* 保存本地.
		String localPath = makePath(this.localRoot, file);
		IOHelper.saveAsFile(stream, localPath);
		stream.close();
	}

	/**
	 * 获取当前ftp客户端对象.
	 */
	private FTPClient currentClient() {
		if (clientIndex == 0)
			return this.primaryClient;
		if (clientIndex == 1)
			return this.secondaryClient;
		if (clientIndex == 2)
			return this.tertiaryClient;
		
		return this.primaryClient;
	}
	
	/**
	 * 关闭连接.
	 */
	@Override
	public void close() {
		// Each client is disconnected if connected and then dropped, so a later startup sees
		// primaryClient null and reports false.
		disconnectQuietly(this.primaryClient);
		this.primaryClient = null;
		
		disconnectQuietly(this.secondaryClient);
		this.secondaryClient = null;
		
		disconnectQuietly(this.tertiaryClient);
		this.tertiaryClient = null;
	}

	/**
	 * An IOException from disconnect is printed and swallowed, so close goes on to the next
	 * client.
	 */
	private void disconnectQuietly(FTPClient client) {
		if (client == null)
			return;
		
		if (client.isConnected()) {
			try {
				client.disconnect();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}
	

	/**
	 * ftp启动.
	 */
	@Override
	public boolean startup(String remoteHome) throws IOException {
		// True only when the config string parsed and the primary client was opened; a rejected
		// login still counts as opened.
		super.startup(remoteHome);
		if (errorMessage == null && this.primaryClient != null) {
			return true;
		} else {
			return false;
		}
	}

	
	/**
	 * 打开连接.
	 */
	private RestrictedFtpClient openClient(String server, UserToken token)
			throws IOException {
		// connected
		if (primaryClient != null)
			this.close();

		// Timeouts: keep-alive every 60 seconds during transfers with 1000 ms to wait for each
		// reply, 5000 ms to connect and 30000 ms for reads on the data socket.
		RestrictedFtpClient client = new RestrictedFtpClient();
		client.setControlKeepAliveTimeout(60);
		client.setControlKeepAliveReplyTimeout(1000);
		client.setConnectTimeout(5000);
		client.setDataTimeout(30000);

		int port = token.getPort();
		// A port of 0 in the token means the client's default port is used.
		if (port == 0)
			port = client.getDefaultPort();

		client.connect(token.getServer(), port);
		if (!FTPReply.isPositiveCompletion(client.getReplyCode())) {
			client.disconnect();
			System.err.println("FTP server refused connection.");
			throw new IOException("FTP server refused connection.");
		}

		// A rejected login is not thrown: the session is logged out, loginFailed is set, and the
		// client is still returned.
		if (!client.login(token.getUserName(), token.getPassword())) {
			client.logout();
			this.loginFailed = true;
		}
		client.setFileType(FTP.BINARY_FILE_TYPE);
		// Passive mode comes from the ftp.passive_mode setting read in the constructor; the
		// default false means active mode.
		if (token.isPassiveMode()) {
			client.enterLocalPassiveMode();
			System.out.println("enter passive mode.");
		} else
			client.enterLocalActiveMode();
		
		if (token instanceof UserTokenBase) {
			UserTokenBase token2 = (UserTokenBase)token;
			// EPSV over IPv4 is only switched on here, never off.
			if (token2.useEpsvWithIPv4()) {
				client.setUseEPSVwithIPv4(token2.useEpsvWithIPv4());
			}
		}
		return client;
	}

	@Override
	public File getLocalFile(String file) {
		// Takes the same cache-then-download path as getLength but returns the File, or null when
		// the remote file is missing or any step fails.
		try {
			//* 本地是否存在？
			String localPath = makePath(this.localRoot, file);
			File local = new File(localPath);
			if (local.exists())
				return local;

			//* 从服务器获取文件.
			String remotePath = makePath(this.remoteHome2, file);
			FastByteArrayOutputStream os = new FastByteArrayOutputStream();
			if (!this.currentClient().retrieveFile(remotePath, os))
				return null;
			InputStream stream = os.getInputStream();

			//* 保存本地.
			IOHelper.saveAsFile(stream, localPath);
			stream.reset();
			os.close();
			
			local = new File(localPath);
			if (!local.exists())
				return null;

			return local;
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
