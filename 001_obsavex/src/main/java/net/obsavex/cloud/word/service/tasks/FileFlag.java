/*
 * Holds the fields of a pipe-separated flag line describing a content file: its name, size, date,
 * time, line count and MD5. parse fills the fields by position and keeps the raw text, which
 * ERPSyncTask writes back as the .done marker.
 */
package net.obsavex.cloud.word.service.tasks;

import org.apache.commons.lang.StringUtils;

import system.lang.Int32;

public class FileFlag {
	private String fileName;
	private String fileDate;
	private String fileTime;
	private String md5;
	/**
	 * Raw line given to parse, kept even when it is empty.
	 */
	private String sourceText;
	private int fileSize;
	private int lines;

	public String getSourceText() {
		// Returns "" instead of null, so callers can take its bytes even before parse or after
		// parse(null).
		return sourceText != null ? sourceText : "";
	}

	public FileFlag parse(String str) {
		this.sourceText = str;
		if (StringUtils.isEmpty(str)) {
			return this;
		}

		String[] tokens = StringUtils.split(str, '|');

		for (int i = 0; i < tokens.length; i++) {
			String key = tokens[i].trim();
			switch (i) {
			case 0:
				this.fileName = key;
				break;
			case 1:
				this.fileSize = Int32.parse(key, 0);
				break;
			case 2:
				this.fileDate = key;
				break;
			case 3:
				this.fileTime = key;
				break;
			case 4:
				this.lines = Int32.parse(key, 0);
				break;
			case 5:
				this.md5 = key;
				break;
			default:
				break;
			}
		}
		return this;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileDate() {
		return fileDate;
	}

	public void setFileDate(String fileDate) {
		this.fileDate = fileDate;
	}

	public String getFileTime() {
		return fileTime;
	}

	public void setFileTime(String fileTime) {
		this.fileTime = fileTime;
	}

	public String getMd5() {
		return md5;
	}

	public void setMd5(String md5) {
		this.md5 = md5;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileLength) {
		this.fileSize = fileLength;
	}

	public int getLines() {
		return lines;
	}

	public void setLines(int lines) {
		this.lines = lines;
	}

}
