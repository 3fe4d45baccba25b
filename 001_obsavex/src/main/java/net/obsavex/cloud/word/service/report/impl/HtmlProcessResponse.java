/*
 * Holds the outcome of an HTML report processing call. The status code starts at OK (200) and
 * setError switches it to ERR (500), alongside free-text messages, white and black fact ID strings
 * and a lazily created attribute map. Two nested types carry optional details. FileInputResult
 * counts the tuples, facts and items taken from an input file. FileDownload names a file prepared
 * for download and can delete its temporary copy under the report's data path.
 */
package net.obsavex.cloud.word.service.report.impl;

import com.alibaba.fastjson.annotation.JSONField;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrReport;

import org.apache.commons.io.FileUtils;
import org.codehaus.jackson.annotate.JsonIgnore;
import org.codehaus.jackson.annotate.JsonProperty;
import org.springframework.util.StringUtils;
import org.xbrl.word.common.Response;
import org.xbrl.word.common.io.StorageGate;
import org.xbrl.word.template.annotation.DefaultInteger;

import system.web.HttpUtility;

public class HtmlProcessResponse implements ProcessConstants, Response {
	
	private String handle;
	private String message;
	
	public FileDownload getFile() {
		return file;
	}

	public void setFile(FileDownload file) {
		this.file = file;
	}

	public String getHandle() {
		return handle;
	}

	public void setHandle(String handler) {
		this.handle = handler;
	}	
	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
	
	/**
	 * Values written into code. Every shown path that sets an error uses ERR.
	 */
	public static final int OK = 200;
	public static final int ERR = 500;
	
	private FileDownload file;
	private String importMessage;
	
	private String dbMessage;
	
	public String getDbMessage() {
		return dbMessage;
	}

	public void setDbMessage(String dbMessage) {
		this.dbMessage = dbMessage;
	}

	public String getImportMessage() {
		return importMessage;
	}

	public void setImportMessage(String importMessage) {
		this.importMessage = importMessage;
	}
	
	private int code = OK;
	
	/**
	 * 错误保存时使用，将标签和日期是正常的fact写入白名单
	 */
	private String whiteFactIDs;
	/**
	 * 错误提交时使用，将标签和日期是正常的fact写入黑名单
	 */
	private String blackFactIDs;

	public String getWhiteFactIDs() {
		return whiteFactIDs;
	}

	public void setWhiteFactIDs(String whiteFactIDs) {
		this.whiteFactIDs = whiteFactIDs;
	}

	public String getBlackFactIDs() {
		return blackFactIDs;
	}

	public void setBlackFactIDs(String blackFactIDs) {
		this.blackFactIDs = blackFactIDs;
	}

	/**
	 * The annotated default matches the field's initial value, so an unset code reads as OK.
	 */
	@DefaultInteger(OK)
	public int getCode() {
		return code;
	}

	public void setCode(int code) {
		this.code = code;
	}
	
	public void setError(){
		this.code = ERR;
	}

	private Map<String,Object> attributes;
	
	public void setAttribute(String name , Object value){
		// A null name is ignored. A null value removes the key instead of storing null, so
		// getAttribute cannot tell "set to null" from "never set". The map is created only when
		// the first non-null value arrives.
		if (name == null){
			return;
		}
		if (value == null){
			if (this.attributes != null){
				this.attributes.remove(name);
			}
			return;			
		}
		if (this.attributes ==  null){
			this.attributes = new HashMap<String, Object>();
		}		
		this.attributes.put(name, value);
	}
	
	public Object getAttribute (String name){
		if (this.attributes == null || name == null){
			return null;
		}
		return this.attributes.get(name);
	}
	
	public boolean getBoolean(String name , boolean defaultValue){
		// Only real Boolean values count. A stored String "true" or a missing key both return
		// defaultValue.
		if (this.attributes != null && name != null){
			Object it = this.attributes.get(name);
			if (it instanceof Boolean){
				return (Boolean)it;
			}			
		}
		return defaultValue;		
	}
	
	private FileInputResult fileInput;

	public static class FileInputResult {
		private int tupleCount;
		private int factCount;
		private int itemCount;

		public boolean hasData(boolean td) {
			// Returns false only when all three counts are zero or negative and the message is
			// null or empty. For example, counts 0/0/0 with message "no rows" still returns true.
			if (this.tupleCount <= 0 && this.factCount <= 0 && this.itemCount <= 0 && StringUtils.isEmpty(this.message)) {
				return false;
			}
			return true;
		}
		
		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
		
		private boolean nojson = false;

		private String message;
		
		public int getTupleCount() {
			return tupleCount;
		}

		public void setTupleCount(int tupleCount) {
			this.tupleCount = tupleCount;
		}

		public int getFactCount() {
			return factCount;
		}

		public void setFactCount(int factCount) {
			this.factCount = factCount;
		}

		public int getItemCount() {
			return itemCount;
		}

		public void setItemCount(int itemCount) {
			this.itemCount = itemCount;
		}
		public boolean isNojson() {
			return nojson;
		}
		public void setNojson(boolean nojson) {
			this.nojson = nojson;
		}
	}

	/**
	 * 报告下载文件结果信息。
	 */
	public static class FileDownload {

		private String reportId;

		private String fileName;
		private String uuidFile;

		public String getUuidFile() {
			return uuidFile;
		}

		public void setUuidFile(String uuidFile) {
			this.uuidFile = uuidFile;
		}

		public void deleteFile(CrReport report) {
			// Nothing to delete without a temp file name or a report. The file is resolved as
			// "<report data path 0>/tmp/<uuidFile>", and any failure is swallowed so the caller
			// carries on.
			if (StringUtils.isEmpty(this.uuidFile) || report == null) {
				return;
			}
			try {
				String path = StorageGate.makePath(report.getDataPath(0), "tmp");
				File fp = new File(new File(path), this.uuidFile);
				FileUtils.deleteQuietly(fp);
			} catch (Throwable e) {
			}
		}

		public String getReportId() {
			return reportId;
		}

		public void setReportId(String reportId) {
			this.reportId = reportId;
		}

		/**
		 * Hidden from Jackson, so the raw name never appears in JSON output.
		 */
		@JsonIgnore
		public String getFileName() {
			return fileName;
		}

		/**
		 * Both Jackson and fastjson publish the name under the key "fileName", encoded by
		 * HttpUtility.encodeURIComponent.
		 */
		@JsonProperty("fileName")
		@JSONField(name = "fileName")
		public String getEncodeFileName() {
			return HttpUtility.encodeURIComponent(fileName);
		}

		public void setFileName(String fileName) {
			this.fileName = fileName;
		}
	}

	public FileInputResult getFileInput() {
		return fileInput;
	}

	public void setFileInput(FileInputResult fileInput) {
		this.fileInput = fileInput;
	}
}
