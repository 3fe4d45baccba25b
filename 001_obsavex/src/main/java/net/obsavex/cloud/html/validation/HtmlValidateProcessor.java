/*
 * Validates a request's XBRL-report attachments through WordBridge, records a result for each file
 * and an overall status, and stores the response as <validateID>_result.xml under
 * check/<year>/<companyCode>/<bulletinID> in the report home. process wraps validate with timing,
 * and afterwards it always appends the request to the online redo log and passes it to the DB
 * write service. validate builds and checks the work directory. Unless noCache is set, it first
 * tries a stored result file through findCachedResponse; otherwise it runs validateAttachments,
 * which writes the file that later identical requests reuse. Generated XBRL packages go to
 * storage, or to transfer folders in console mode, and can be queued for asynchronous XBRL2DB
 * loading.
 */
package net.obsavex.cloud.html.validation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.ProtocolException;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import javax.xml.stream.XMLStreamException;

import net.obsavex.xbrl.core.XbrlInstance;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbrl.word.WordBridge;
import org.xbrl.word.common.Request;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.WordRequest;
import org.xbrl.word.common.WordResponse;
import org.xbrl.word.common.exception.ValidateException;
import org.xbrl.word.common.io.FileChangedException;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.processor.WordProcessor;
import org.xbrl.word.common.processor.WordProcessorBase;
import org.xbrl.word.common.protocol.ValidateFileInfo;
import org.xbrl.word.common.protocol.ValidateFileResult;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.protocol.ValidateResultType;
import org.xbrl.word.common.protocol.Xbrl2DbRequest;
import org.xbrl.word.common.util.InputFile;
import net.obsavex.cloud.word.util.MD5Util;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.WordProcessContext;
import org.xml.sax.InputSource;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;
import system.qizx.util.basic.PathUtil;

public class HtmlValidateProcessor extends WordProcessorBase implements WordProcessor {

	private static final Logger logger = LoggerFactory.getLogger(HtmlValidateProcessor.class);
	private static final SimpleDateFormat dateFormat;
	/**
	 * UTF-8 is used to encode the result XML in validateAttachments, which matches readResponse
	 * reading that file back as UTF-8.
	 */
	private static final Charset charset;
	static {
		synchronized (HtmlValidateProcessor.class) {
			dateFormat = new SimpleDateFormat("yyyyMMdd");
			charset = Charset.forName("UTF-8");
		}
	}

	/**
	 * The finally block runs even when validate throws, so every request reaches the redo log and
	 * the DB write service. The logged split is the time elapsed since the timer started.
	 */
	@Override
	public WordResponse process(final WordRequest wordRequest) {
		StopWatch timer = new StopWatch();
		timer.start();
		try {
			return validate(wordRequest);
		} finally {
			getServerContext().getOnlineRedo().append(wordRequest);
			getServerContext().getDbWriteService().save(wordRequest);
			timer.split();
			logger.info("Single time: [" + Thread.currentThread().getId() + "] " + timer.toSplitString());
		}
	}

	/**
	 * Returns ERROR with the invalid-parameter message when the request is not a ValidateRequest
	 * (null included) or when its IDs resolve outside the check directory. Otherwise it returns
	 * either a cached or a freshly validated response, and the trace memo is filled in both cases.
	 */
	WordResponse validate(final WordRequest wordRequest) {
		ValidateResponse response = new ValidateResponse();
		if (wordRequest != null && wordRequest instanceof ValidateRequest) {
			ValidateRequest request = (ValidateRequest) wordRequest;
			String reportHome = getServerContext().getReportHome();
			String homeDir = PathUtil.makePath(reportHome, "check");
			String tmpDir = PathUtil.makePath(homeDir, getCurrentYear());
			String workDir = PathUtil.makePath(tmpDir, request.getCompanyCode());
			workDir = PathUtil.makePath(workDir, request.getBulletinID());
			// Canonical-path checks reject a company code, bulletin ID or validate ID, for example
			// one containing "..", that would put the work directory or the result file outside
			// homeDir.
			if (!isInsideDir(homeDir, workDir) || !isInsideDir(workDir, PathUtil.makePath(workDir, request.getValidateID() + "_result.xml"))) {
				response.setValidateResult(ValidateResultType.ERROR);
				response.setSummaryMessage("请求参数无效，接口调用错误！");
				return response;
			}
			// The directory is created only after both path checks pass, so rejected input never
			// creates folders.
			File file = new File(workDir);
			if (!file.exists())
				file.mkdirs();

			response.setBulletinID(request.getBulletinID());
			response.setValidateID(request.getValidateID());
			response.setCompanyCode(request.getCompanyCode());
			// WAITING is only a placeholder. It is replaced either by the cached response or by
			// validateAttachments, which sets a final status on every path.
			response.setValidateResult(ValidateResultType.WAITING);

			boolean valid = false;
			if (!request.isNoCache()) {
				ValidateResponse tmp = findCachedResponse(request);
				if (tmp != null) {
					valid = true;
					// The cached response replaces the one built above entirely, so its IDs and
					// status come from the stored XML.
					response = tmp;
					request.getTraceMemo().setValidateResFile(request.getValidateID() + "_result.xml");
				}
			}

			if (!valid) {// 不存在缓存就开始校验
				validateAttachments(request, response, workDir);
			}
			// The file count covers all attachments, including those skipped because they are not
			// XBRL reports.
			wordRequest.getTraceMemo().setResultType(response.getValidateResult().toString());
			wordRequest.getTraceMemo().setWordFileCount(request.getAttachments().size());
			wordRequest.getTraceMemo().setResultMessage(response.getSummaryMessage());
			wordRequest.getTraceMemo().setProcessEndTime(new Date());

			return response;
		}

		response.setValidateResult(ValidateResultType.ERROR);
		response.setSummaryMessage("请求参数无效，接口调用错误！");
		return response;
	}

	/**
	 * Searches two year folders, getYear(0) then getYear(-1), and returns the first stored result
	 * found. When companyCode is empty nothing is searched, so such requests always run
	 * validation.
	 */
	private ValidateResponse findCachedResponse(final ValidateRequest request) {
		String reportHome = getServerContext().getReportHome();
		String validateID = request.getValidateID();
		String homeDir = PathUtil.makePath(reportHome, "check");
		for (int i = 0; i < 2; i++) {
			String year = getYear(0 - i);
			String tmpDir = PathUtil.makePath(homeDir, year);
			if (!StringUtils.isEmpty(request.getCompanyCode())) {
				String workDir = PathUtil.makePath(tmpDir, request.getCompanyCode());
				workDir = PathUtil.makePath(workDir, request.getBulletinID());
				if (!isInsideDir(homeDir, workDir))
					continue;
				ValidateResponse response = readResponse(workDir, validateID);
				if (response != null)
					return response;
			}
		}
		return null;
	}

	/**
	 * Returns null when the result file is missing, empty, outside checkDir or fails to parse, so
	 * the caller tries the next year or validates afresh.
	 */
	private ValidateResponse readResponse(final String checkDir, final String validateID) {
		String path = PathUtil.makePath(checkDir, validateID + "_result.xml");
		if (!isInsideDir(checkDir, path))
			return null;
		File file = new File(path);
		if (file.exists()) {
			String text = IOHelper.readAllUtf8(path);
			if (!StringUtils.isEmpty(text)) {
				try {
					ValidateResponse response = new ValidateResponse();
					response.loadXml(text);
					return response;
				} catch (ProtocolException e) {
					e.printStackTrace();
				} catch (XMLStreamException e) {
					e.printStackTrace();
				}
			}
		}
		return null;
	}

	/**
	 * Canonical paths resolve ".." segments and symlinks before the comparison. The separator is
	 * appended so that a sibling is not counted as inside: /r/check2/x does not start with
	 * "/r/check/". An IOException while resolving counts as outside.
	 */
	private static boolean isInsideDir(final String baseDir, final String path) {
		try {
			String base = new File(baseDir).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			String prefix = base.endsWith(File.separator) ? base : base + File.separator;
			return target.equals(base) || target.startsWith(prefix);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Moves the source Word file into the success or failure transfer folder, deleting any file of
	 * the same name there first. It acts only when the file exists and the failure-folder setting
	 * is non-empty. Errors are printed and swallowed, so the validation result is unaffected.
	 */
	private void transferWordFile(String wordFilePath, boolean isSucc) {
		try {
			ServerContext serverContext = getServerContext();
			String wordKey = serverContext.getStorageGate().getAbsolutePath(wordFilePath);
			File wordFile = new File(wordKey);
			String wordDir = isSucc ? serverContext.getRunningParams().getTransferWordSucc() : serverContext.getRunningParams().getTransferWordFail();
			if (wordFile.exists() && !StringUtils.isEmpty(serverContext.getRunningParams().getTransferWordFail())) {
				File destDir = new File(wordDir);
				if (!destDir.exists())
					destDir.mkdirs();
				File destFile = new File(PathUtil.makePath(wordDir, IOHelper.getFileName(wordKey)));
				if (destFile.exists())
					destFile.delete();

				FileUtils.moveFileToDirectory(wordFile, destDir, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each attachment marked as an XBRL report gets a ValidateFileResult in the response before
	 * any work starts, so a failing file still has an entry. At the end the flags are combined: a
	 * system exception gives APP_EXCEPTION. If no file failed to load, the worst of FATAL, ERROR,
	 * WARNING and OK wins. If a file did fail, the status set by the last such failure stands.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	private void validateAttachments(final ValidateRequest request, final ValidateResponse response, final String checkDir) {
		ServerContext serverContext = getServerContext();
		StorageGate storageGate = serverContext.getStorageGate();
		boolean hasException = false;// 是否有系统异常
		boolean hasFileFailed = false;
		boolean hasFatal = false;
		boolean hasError = false;
		boolean hasWarning = false;
		StringBuilder message = new StringBuilder();
		for (ValidateFileInfo fileInfo : (List<ValidateFileInfo>) (List) request.getAttachments()) {
			if (fileInfo.isXbrlReport()) {
				ValidateFileResult result = new ValidateFileResult();
				String fileTitle = fileInfo.getFileTitle();
				result.setFileId(fileInfo.getFileId());
				result.setBulletinID(request.getBulletinID());
				result.setFileTitle(fileTitle);
				response.getAttachments().add(result);

				// The summary holds one CRLF-separated entry per report: the quoted title, then
				// either the validator's total message or ": " plus the failure text.
				if (message.length() != 0)
					message.append("\r\n");
				message.append("“").append(fileInfo.getFileTitle()).append("”");
				try {
					boolean console = isConsoleMode();
					if (console)
						logger.info("PROC: " + fileInfo.getFileName());

					String fullFileName = StorageGate.makePath(fileInfo.getFilePath(), fileInfo.getFileName());
					InputStream in = storageGate.getInputStream(fullFileName, fileInfo.getFileSize(), fileInfo.getFileHash());
					// The stream is closed in finally even when conversion or saving throws.
					try {
						InputFile wordFile = new InputFile();
						wordFile.setFileTitle(fileInfo.getFileTitle());
						wordFile.setSystemId(fullFileName);
						wordFile.setByteStream(in);

						WordProcessContext context = new WordProcessContext();
						context.setValidateRequest(request);
						context.setServerContext(serverContext);
						WordBridge bridge = new WordBridge();
						// The returned context carries the validate result, the XBRL storage and
						// the instance used below.
						context = bridge.fromWord(wordFile, context);

						// The zip name replaces the last extension with .zip, so reports/a.docx
						// becomes reports/a.zip. A name with no dot gets .zip appended.
						String zipFile = fullFileName;
						int pos = fullFileName.lastIndexOf('.');
						if (pos == -1)
							zipFile += ".zip";
						else
							zipFile = fullFileName.substring(0, pos) + ".zip";

						ValidateResult validateResult = context.getValidateResult();
						result.setValidateMessage(validateResult.getTotalMessage());

						String xbrlPath = null;
						// The storage is serialized into memory once and then reused. In
						// non-console mode it is saved through the storage gate, with its MD5 and
						// size, only when there is no fatal error. In console mode it is written
						// to the transfer XBRL folder, and the Word file is moved to the success
						// or failure folder.
						if (context.getStorage() != null) {
							FastByteArrayOutputStream out = new FastByteArrayOutputStream();
							context.getStorage().save(out);
							if (!validateResult.hasFatalError()) {
								if (!console) {
									byte[] bytes = out.toByteArray();
									storageGate.save(zipFile, new ByteArrayInputStream(bytes));
									String fileHash = MD5Util.md5(bytes);
									result.setXbrlZipFile(zipFile);
									result.setFileHash(fileHash);
									result.setFileSize(bytes.length);
								} else {
									saveXbrlZip(context, out);
									transferWordFile(fullFileName, true);
								}
							} else if (console) {
								logger.error(validateResult.toText());
								transferWordFile(fullFileName, false);
							}
							// The local copy in checkDir is written even for fatal results, and
							// its path becomes the XBRL2DB input.
							String dstFile = PathUtil.makePath(checkDir, IOHelper.getFileName(zipFile));
							IOHelper.saveAsFile(out.getInputStream(), dstFile);
							out = null;
							xbrlPath = dstFile;
						}
						// "JSON" fills validateJson, while "HTML" or any other value fills
						// validateHtml. The comparison is case-sensitive.
						if ("HTML".equals(request.getMsgFormatType())) {
							result.setValidateHtml(validateResult.toHtml());
						} else if ("JSON".equals(request.getMsgFormatType())) {
							result.setValidateJson(validateResult.toJson());
						} else {// 默认 HTML
							result.setValidateHtml(validateResult.toHtml());
						}

						// Severity is checked from worst down, so a file with both errors and
						// warnings is marked ERROR. The total message is appended in every branch.
						if (validateResult.hasFatalError()) {
							result.setValidateResult(ValidateResultType.FATAL);
							message.append(validateResult.getTotalMessage());
							hasFatal = true;
						} else if (validateResult.hasError()) {
							result.setValidateResult(ValidateResultType.ERROR);
							message.append(validateResult.getTotalMessage());
							hasError = true;
						} else if (validateResult.hasWarning()) {
							result.setValidateResult(ValidateResultType.WARNING);
							message.append(validateResult.getTotalMessage());
							hasWarning = true;
						} else {
							result.setValidateResult(ValidateResultType.OK);
							message.append(validateResult.getTotalMessage());
						}

						// 启动异步操作
						String actions = request.getAsyncActions();
						// The match is case-insensitive and by substring, so "xbrl2db,other"
						// triggers it. A failure to queue is printed and ignored, leaving the
						// validation result unchanged.
						if (!StringUtils.isEmpty(actions)) {
							if (actions.toUpperCase().contains("XBRL2DB")) {
								try {
									Xbrl2DbRequest xbrl2DbReq = new Xbrl2DbRequest();
									xbrl2DbReq.setReportSetting(bridge.getReportSetting());
									xbrl2DbReq.setXbrlInput(new InputSource(xbrlPath));
									getServerContext().enqueAsyncRequest(xbrl2DbReq);
								} catch (Throwable e) {
									e.printStackTrace();
								}
							}
						}
					} finally {
						if (in != null)
							in.close();
					}
				} catch (ValidateException e) {
					result.setValidateResult(ValidateResultType.FATAL);
					result.setValidateMessage(e.getMessage());
					message.append(": ").append(e.getMessage());
					hasFileFailed = true;
					response.setValidateResult(e.getResultType());
				} catch (FileNotFoundException e) {
					result.setValidateResult(ValidateResultType.FATAL);
					String msg = "“" + fileTitle + "”文件未找到！";
					result.setValidateMessage(msg);
					message.append(": ").append(msg);
					hasFileFailed = true;
					response.setValidateResult(ValidateResultType.FILE_NOT_FOUND);
				} catch (FileChangedException e) {
					result.setValidateResult(ValidateResultType.FATAL);
					String msg = "“" + fileTitle + "”文件已修改！";
					result.setValidateMessage(msg);
					message.append(": ").append(msg);
					hasFileFailed = true;
					response.setValidateResult(ValidateResultType.FILE_CHANGED);
				} catch (Exception e) {
					result.setValidateResult(ValidateResultType.FATAL);
					String msg = e.getMessage() == null ? e.getClass().toString() : e.getMessage();
					result.setValidateMessage(msg);
					e.printStackTrace();
					message.append(": ").append(msg);
					hasException = true;
				} catch (Throwable e) {
					result.setValidateResult(ValidateResultType.FATAL);
					String msg = e.getMessage() == null ? e.getClass().toString() : e.getMessage();
					result.setValidateMessage(msg);
					e.printStackTrace();
					message.append(": ").append(e.getMessage());
					hasException = true;
				}
			}
		}

		if (hasException) {
			response.setValidateResult(ValidateResultType.APP_EXCEPTION);
		} else if (!hasFileFailed) {
			if (hasFatal)
				response.setValidateResult(ValidateResultType.FATAL);
			else if (hasError)
				response.setValidateResult(ValidateResultType.ERROR);
			else if (hasWarning)
				response.setValidateResult(ValidateResultType.WARNING);
			else
				response.setValidateResult(ValidateResultType.OK);
		}
		response.setSummaryMessage(message.toString());

		// findCachedResponse reads this file later. A write failure is only printed, so the
		// response is still returned but not cached.
		String respFile = PathUtil.makePath(checkDir, request.getValidateID() + "_result.xml");
		try {
			String str = response.toXml();
			byte[] bytes = str.getBytes(charset);
			IOHelper.saveAsFile(bytes, respFile);
			request.getTraceMemo().setValidateResFile(request.getValidateID() + "_result.xml");
			logger.info(respFile);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Names the zip after the file name in the instance document's base URI with its extension
	 * replaced, so x.xml becomes x.zip, inside the transfer XBRL folder. Nothing is written when
	 * there is no instance or the folder setting is empty, and errors are swallowed.
	 */
	private void saveXbrlZip(final WordProcessContext context, final FastByteArrayOutputStream out) {
		try {
			ServerContext serverContext = getServerContext();
			XbrlInstance inst = context.getInstance();
			String xbrlDir = serverContext.getRunningParams().getTransferXbrlDir();
			if (inst != null && !StringUtils.isEmpty(xbrlDir)) {
				String xbrlFile = StorageGate.makePath(xbrlDir, IOHelper.getFileName(inst.getOwnerDocument().getBaseURI()));
				String zipFile = xbrlFile;
				int pos = xbrlFile.lastIndexOf('.');
				if (pos == -1)
					zipFile += ".zip";
				else
					zipFile = xbrlFile.substring(0, pos) + ".zip";
				IOHelper.saveAsFile(out.getInputStream(), zipFile);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A request that is not a WordRequest fails with ClassCastException before any processing.
	 */
	@Override
	public Response process(final Request request) {
		return process((WordRequest) request);
	}

}
