// Stand-in for the maker's org.xbrl.word.server.processor.WordValidateProcessor (library not served by any registry):
// the processor of validate requests the server's validate workers run. For each XBRL attachment it opens the Word
// file from the storage gate (size and MD5 checked), converts and validates it through WordBridge and stores the
// package next to the Word file (<name>.zip); the response is written to
// <report home>/check/<year>/<companyCode>/<bulletinID>/<validateID>_result.xml and, unless the request says noCache,
// an earlier response found there (this year or last) is given back instead of validating again.
package org.xbrl.word.server.processor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Date;

import org.apache.commons.codec.digest.DigestUtils;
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
import org.xbrl.word.common.util.InputFile;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.WordProcessContext;

public class WordValidateProcessor extends WordProcessorBase implements WordProcessor {

	@Override
	public WordResponse process(WordRequest wordRequest) {
		try {
			return validate(wordRequest);
		} finally {
			wordRequest.getTraceMemo().setProcessEndTime(new Date());
			getServerContext().getOnlineRedo().append(wordRequest);
			getServerContext().getDbWriteService().save(wordRequest);
		}
	}

	@Override
	public Response process(Request request) {
		return process((WordRequest) request);
	}

	/** The folder of the bulletin's validation files for the year, or null when it would leave the report home. */
	static File getCheckDir(ServerContext context, String year, String companyCode, String bulletinID,
			String validateID) throws IOException {
		String home = context.getReportHome();
		if (home == null || companyCode == null || bulletinID == null || validateID == null)
			return null;
		File check = new File(StorageGate.makePath(home, "check")).getCanonicalFile();
		File dir = new File(check, year + File.separator + companyCode + File.separator + bulletinID)
				.getCanonicalFile();
		File result = new File(dir, validateID + "_result.xml").getCanonicalFile();
		if (!dir.getPath().startsWith(check.getPath() + File.separator) || !dir.equals(result.getParentFile()))
			return null;
		return dir;
	}

	private WordResponse validate(WordRequest wordRequest) {
		ValidateResponse response = new ValidateResponse();
		if (!(wordRequest instanceof ValidateRequest)) {
			response.setValidateResult(ValidateResultType.ERROR);
			response.setSummaryMessage("not a validate request");
			return response;
		}
		ValidateRequest request = (ValidateRequest) wordRequest;
		response.setValidateID(request.getValidateID());
		response.setBulletinID(request.getBulletinID());
		response.setCompanyCode(request.getCompanyCode());
		String resultName = request.getValidateID() + "_result.xml";
		try {
			File workDir = getCheckDir(getServerContext(), getCurrentYear(), request.getCompanyCode(),
					request.getBulletinID(), request.getValidateID());
			if (workDir == null) {
				response.setValidateResult(ValidateResultType.ERROR);
				response.setSummaryMessage("invalid validateID, bulletinID or companyCode");
				return response;
			}
			if (!request.isNoCache()) {
				for (int i = 0; i < 2; i++) {
					File dir = getCheckDir(getServerContext(), getYear(-i), request.getCompanyCode(),
							request.getBulletinID(), request.getValidateID());
					File cached = dir == null ? null : new File(dir, resultName);
					if (cached != null && cached.isFile()) {
						ValidateResponse old = new ValidateResponse();
						old.loadXml(new String(Files.readAllBytes(cached.toPath()), StandardCharsets.UTF_8));
						request.getTraceMemo().setValidateResFile(resultName);
						fillTrace(request, old);
						return old;
					}
				}
			}
			validateAttachments(request, response);
			workDir.mkdirs();
			Files.write(new File(workDir, resultName).toPath(), response.toXml().getBytes(StandardCharsets.UTF_8));
			request.getTraceMemo().setValidateResFile(resultName);
		} catch (Exception e) {
			e.printStackTrace();
			response.setValidateResult(ValidateResultType.APP_EXCEPTION);
			response.setSummaryMessage(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
		}
		fillTrace(request, response);
		return response;
	}

	private static void fillTrace(ValidateRequest request, ValidateResponse response) {
		request.getTraceMemo().setResultType(String.valueOf(response.getValidateResult()));
		request.getTraceMemo().setResultMessage(response.getSummaryMessage());
		request.getTraceMemo().setWordFileCount(request.getAttachments().size());
	}

	/** Validates each XBRL attachment; the response takes the worst outcome. */
	private void validateAttachments(ValidateRequest request, ValidateResponse response) {
		StorageGate storage = getServerContext().getStorageGate();
		ValidateResultType overall = ValidateResultType.OK;
		StringBuilder summary = new StringBuilder();
		for (ValidateFileInfo info : request.getAttachments()) {
			if (!info.isXbrlReport())
				continue;
			ValidateFileResult result = new ValidateFileResult();
			result.setFileId(info.getFileId());
			result.setBulletinID(request.getBulletinID());
			result.setFileTitle(info.getFileTitle());
			response.getAttachments().add(result);
			String fileName = StorageGate.makePath(info.getFilePath(), info.getFileName());
			ValidateResultType type;
			try {
				type = validateFile(request, storage, fileName, info, result);
			} catch (FileNotFoundException e) {
				type = ValidateResultType.FILE_NOT_FOUND;
				result.setValidateMessage("file not found: " + info.getFileName());
			} catch (FileChangedException e) {
				type = ValidateResultType.FILE_CHANGED;
				result.setValidateMessage("file changed: " + info.getFileName());
			} catch (ValidateException e) {
				type = e.getResultType() != null ? e.getResultType() : ValidateResultType.FATAL;
				result.setValidateMessage(e.getMessage());
			} catch (Exception e) {
				e.printStackTrace();
				type = ValidateResultType.APP_EXCEPTION;
				result.setValidateMessage(e.getMessage() == null ? e.getClass().getName() : e.getMessage());
			}
			result.setValidateResult(type);
			if (summary.length() > 0)
				summary.append("\r\n");
			summary.append(info.getFileTitle() == null ? info.getFileName() : info.getFileTitle());
			if (result.getValidateMessage() != null)
				summary.append(": ").append(result.getValidateMessage());
			if (rank(type) > rank(overall))
				overall = type;
		}
		response.setValidateResult(overall);
		response.setSummaryMessage(summary.toString());
	}

	/** Severity order: OK, WARNING, ERROR, FATAL, then the failures of the files and the application. */
	private static int rank(ValidateResultType type) {
		switch (type) {
		case OK:
			return 0;
		case WARNING:
			return 1;
		case ERROR:
			return 2;
		case FATAL:
			return 3;
		case FILE_CHANGED:
		case FILE_NOT_FOUND:
			return 4;
		case APP_EXCEPTION:
			return 5;
		default:
			return 0;
		}
	}

	private ValidateResultType validateFile(ValidateRequest request, StorageGate storage, String fileName,
			ValidateFileInfo info, ValidateFileResult result) throws IOException {
		InputStream in = storage.getInputStream(fileName, info.getFileSize(), info.getFileHash());
		try {
			InputFile input = new InputFile();
			input.setFileTitle(info.getFileTitle());
			input.setSystemId(fileName);
			input.setByteStream(in);
			WordProcessContext context = new WordProcessContext();
			context.setValidateRequest(request);
			context.setServerContext(getServerContext());
			context = new WordBridge().fromWord(input, context);
			ValidateResult validateResult = context.getValidateResult();
			result.setValidateMessage(validateResult.getTotalMessage());
			if ("JSON".equals(request.getMsgFormatType()))
				result.setValidateJson(validateResult.toJson());
			else
				result.setValidateHtml(validateResult.toHtml());
			if (context.getStorage() != null && !validateResult.hasFatalError()) {
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				context.getStorage().save(out);
				byte[] bytes = out.toByteArray();
				int dot = fileName.lastIndexOf('.');
				String zipFile = (dot > fileName.lastIndexOf('/') && dot > fileName.lastIndexOf('\\')
						? fileName.substring(0, dot) : fileName) + ".zip";
				storage.save(zipFile, new ByteArrayInputStream(bytes));
				result.setXbrlZipFile(zipFile);
				result.setFileHash(DigestUtils.md5Hex(bytes));
				result.setFileSize(bytes.length);
			}
			if (validateResult.hasFatalError())
				return ValidateResultType.FATAL;
			if (validateResult.hasError())
				return ValidateResultType.ERROR;
			if (validateResult.hasWarning())
				return ValidateResultType.WARNING;
			return ValidateResultType.OK;
		} finally {
			in.close();
		}
	}
}
