/*
 * Validates a single Word report. validateFile builds a one-attachment ValidateRequest marked as
 * an XBRL report and passes it to processAttachments. That method parses the file with WordBridge,
 * keeps the first parsed document and writes the validation result as xbrl_validate.json under the
 * output path. outputPath and document are instance state overwritten by each call, and
 * getDocument returns the document from the latest call.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.io.File;
import java.io.InputStream;

import org.xbrl.word.WordBridge;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.common.protocol.ValidateFileInfo;
import org.xbrl.word.common.protocol.ValidateFileResult;
import org.xbrl.word.common.protocol.ValidateRequest;
import org.xbrl.word.common.protocol.ValidateResponse;
import org.xbrl.word.common.protocol.ValidateResultType;
import org.xbrl.word.common.util.InputFile;
import org.xbrl.word.report.DocumentFile;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.report.WordProcessContext;
import org.xbrl.word.tagging.WordDocument;

import system.io.FastByteArrayOutputStream;
import system.io.IOHelper;

/**
 * 
 * 读取Word文档，并保存验证结果。
 * 
 * 
 * 
 */
class WordReportValidator
{
	/**
	 * Set only when the parsed report has at least one document; otherwise it keeps the value from
	 * an earlier call.
	 */
	private WordDocument document;
	private ServerContext serverContext;
	/**
	 * Set by validateFile and read by processAttachments when saving the validation JSON.
	 */
	private String outputPath;

    WordReportValidator(ServerContext serverContext)
    {
    	this.serverContext = serverContext;
    }

    public WordDocument getDocument()
    {
        return document;
    }

    /**
     * Returns null when the source file does not exist; otherwise it returns the processing
     * context, even after a failure.
     */
    public WordProcessContext validateFile(String srcPath, String dstPath )
    {
    	this.outputPath = dstPath;
    	ServerContext context = serverContext;
        StorageGate storage = context.getStorageGate();
        // srcPath is relative to the storage gate and is resolved to an absolute path only for the
        // existence and size checks.
        File in = new File(storage.getAbsolutePath(srcPath));
        if (!in.exists()) return null;

        ValidateRequest request = new ValidateRequest();
        ValidateResponse response = new ValidateResponse();
        request.setChannel(3);
        request.setNoCache(true);

        ValidateFileInfo info = new ValidateFileInfo();
        info.setFileId("1");
        info.setFileName(srcPath);
        info.setFileTitle("");
        info.setXbrlReport(true);
        info.setFileTypeId("iWord");
        // The file length is narrowed to int for the request.
        info.setFileSize((int) in.length());
        request.getAttachments().add(info);

        response.setBulletinID(request.getBulletinID());
        response.setValidateID(request.getValidateID());
        response.setCompanyCode(request.getCompanyCode());

        // Starts as WAITING; processAttachments changes it only to FATAL when an exception occurs.
        response.setValidateResult(ValidateResultType.WAITING);

        return processAttachments(request, response, srcPath);
    }

    private WordProcessContext processAttachments(ValidateRequest request, ValidateResponse response,
            String srcPath)
    {
        ServerContext context = serverContext;
        StorageGate storage = context.getStorageGate();

        WordProcessContext currContext = new WordProcessContext();

        StringBuilder sb = new StringBuilder();
        for (ValidateFileInfo info : request.getAttachments())
        {
            // Attachments not marked as XBRL reports are skipped.
            if (info.isXbrlReport() == false)	continue;// 非XBRL报告附件不处理
            
            ValidateFileResult file = new ValidateFileResult();
        	String fileTitle = info.getFileTitle();

            file.setFileId(info.getFileId());
            file.setBulletinID(request.getBulletinID());
            file.setFileTitle(fileTitle);

            // The result entry is added before processing so it is present even when parsing
            // throws.
            response.getAttachments().add(file);
            try
            {
                String filePath = StorageGate.makePath(info.getFilePath(), info.getFileName());
                InputStream stream = storage.getInputStream(filePath, info.getFileSize(), info.getFileHash());
                try
                {
                    InputFile inputFile = new InputFile();
                    inputFile.setFileTitle(info.getFileTitle());
                    inputFile.setSystemId(filePath);
                    inputFile.setByteStream(stream);

                    currContext.setValidateRequest(request);
                    currContext.setServerContext(context);
                    // Error-tag tracing must be enabled before fromWord runs to take effect.
                    currContext.getValidateResult().traceErrorTags(true);// 记录错误标签及文字

                    WordBridge bridge = new WordBridge();
                    // fromWord returns the context to use from here on, replacing currContext.
                    currContext = bridge.fromWord(inputFile, currContext);

                    FastByteArrayOutputStream fastStream = new FastByteArrayOutputStream();
                    currContext.getStorage().save(fastStream);
                    String fileName = filePath;
                    int pos = fileName.lastIndexOf('.');
                    // A name such as "dir/report.docx" becomes "dir/report.zip", and a name
                    // without a dot such as "report" becomes "report.zip".
                    fileName = (pos == -1) ? (fileName + ".zip") : (fileName.substring(0, pos) + ".zip");
                    if (currContext.getWordReport() != null && currContext.getWordReport().getDocuments()!=null 
                    		&& currContext.getWordReport().getDocuments().size()>0)
                    {
                    	document = ((DocumentFile) currContext.getWordReport().getDocuments().get(0)).getDocument();
                    }
                    ValidateResult vr = currContext.getValidateResult();
                    if (vr != null)
                    {
                    	// The result JSON is saved as UTF-8 to outputPath/xbrl_validate.json.
                    	IOHelper.saveAsFile(vr.toJson3Class().getBytes("UTF-8"), StorageGate.makePath(outputPath, "xbrl_validate.json"));	
                    }
                    
                }
                finally
                {
                    // The input stream is closed whether or not parsing succeeded.
                    if (stream != null) stream.close();
                }
            } 
            catch (Exception e)
            {
                file.setValidateMessage(e.getMessage());
                // Each failure appends ": " and its message, so one failed attachment gives a
                // summary like ": <message>".
                sb.append(": ").append(e.getMessage());
                response.setValidateResult(ValidateResultType.FATAL);
            }
        }

        response.setSummaryMessage(sb.toString());

        // After an exception this can be the fresh context that holds no parse results.
        return currContext;
    }
}
