/*
 * Collects IndexLine records for one day and appends their text form to an index.data file, either
 * in a dated subdirectory under dataHome or directly in dataHome. setFileDate derives
 * relativePath, so it (or setRelativePath) must run before getIndexPath or appendIndex, which
 * build a File from it. addLine lazily creates the list. Each append opens the file in append
 * mode, writes the lines as UTF-8 in batches and closes the stream in finally.
 */
package net.obsavex.cloud.api.data;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import net.obsavex.cloud.word.util.DateUtil;

public class IndexFile {
	private String relativePath;//相对路径: yyyy/yyyy-MM-dd
	private String dataHome; //根目录
	private List<IndexLine> lines;
	private Date fileDate;
	
	public String getRelativePath() {
		return relativePath;
	}
	public void setRelativePath(String relativePath) {
		this.relativePath = relativePath;
	}
	public String getDataHome() {
		return dataHome;
	}
	public void setDataHome(String dataHome) {
		this.dataHome = dataHome;
	}
	public List<IndexLine> getLines() {
		return lines;
	}
	public void setLines(List<IndexLine> lines) {
		this.lines = lines;
	}	
	/**
	 * Creates dataHome and the dated subdirectory if missing, then returns the canonical path,
	 * falling back to the absolute path when canonicalization throws IOException.
	 */
	public String getIndexPath() {
		File dir = new File(dataHome);
		if (!dir.exists())
			dir.mkdirs();
		dir = new File(dir, relativePath);
		if (!dir.exists())
			dir.mkdirs();
		try {
			return dir.getCanonicalPath();
		} catch (IOException e) {	
			return dir.getAbsolutePath();
		}
	}
	
	/**
	 * A null or empty list writes nothing and creates no file. An IllegalStateException from a
	 * line with an empty reportId propagates after finally closes the stream, with earlier batches
	 * already written.
	 */
	public void appendIndex() throws IOException {
		if (lines == null || lines.size() == 0)
			return;
		File homePath = new File(this.dataHome);
		if (!homePath.exists())
			homePath.mkdirs();
		File dir = new File(homePath, relativePath);
		if (!dir.exists())
			dir.mkdirs();
		File indexFile = new File(dir,"index.data");//追加
		FileOutputStream fos = new FileOutputStream(indexFile, true);
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lines.size(); i++) {
				IndexLine line = lines.get(i);
				sb.append(line.toLineText());
				if (i % 20 == 0 && sb.length() > 0) {
					fos.write(sb.toString().getBytes("UTF-8"));//分批写入索引数据
					sb.setLength(0);
					fos.flush();
				}
			}
			// Writes whatever remains after the last multiple of 20.
			if (sb.length() > 0) {
				fos.write(sb.toString().getBytes("UTF-8"));
				sb.setLength(0);
				fos.flush();
			}
		}finally{
			fos.close();
		}
	}
	/**
	 * Same batching as appendIndex, but the file sits directly in dataHome and relativePath is not
	 * used.
	 */
	public void appendIndexExceptRelativePath() throws IOException {
		if (lines == null || lines.size() == 0)
			return;
		File homePath = new File(this.dataHome);
		if (!homePath.exists())
			homePath.mkdirs();

		File indexFile = new File(homePath,"index.data");//追加
		FileOutputStream fos = new FileOutputStream(indexFile, true);
		try {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < lines.size(); i++) {
				IndexLine line = lines.get(i);
				sb.append(line.toLineText());
				if (i % 20 == 0 && sb.length() > 0) {
					fos.write(sb.toString().getBytes("UTF-8"));//分批写入索引数据
					sb.setLength(0);
					fos.flush();
				}
			}
			if (sb.length() > 0) {
				fos.write(sb.toString().getBytes("UTF-8"));
				sb.setLength(0);
				fos.flush();
			}
		}finally{
			fos.close();
		}
	}
	public void addLine(IndexLine line) {
		if (line == null)
			return;
		if (this.lines == null)
			this.lines = new ArrayList<IndexLine>();
		this.lines.add(line);
	}
	public Date getFileDate() {
		return fileDate;
	}
	public void setFileDate(Date fileDate) {
		this.fileDate = fileDate;
		// E.g. 2017-03-31 gives "2017" + File.separator + "2017-03-31", such as 2017/2017-03-31 on
		// Unix-like systems.
		this.relativePath = DateUtil.dateToString(fileDate, "yyyy")
				+ File.separator
				+ DateUtil.dateToString(fileDate, "yyyy-MM-dd");		
	}
	public void updateFileInfo() {
		if (lines == null || lines.size() == 0)
			return;		
	}
	public static void main(String[] args) throws IOException {
		IndexFile f = new IndexFile();
		f.setDataHome("D:\\tmp");
		f.setFileDate(new Date());
		IndexLine line = new IndexLine();
		line.setReportId("123");
		line.setFundCode("SA0001");
		line.setFileFormat("XBRL");
		line.setReportType("RS0001");
		line.setReportMarkDate(DateUtil.parseDate("2017-03-31", "yyyy-MM-dd"));
		line.setSubmitTime(new Date());
		line.setFileName("CN_SA0001_2017-03-31.zip");
		f.addLine(line);
		line = new IndexLine();
		line.setReportId("123");
		line.setFundCode("SA0001");
		line.setFileFormat("EXCEL");
		line.setReportType("RS0001");
		line.setFileName("CN_SA0001_2017-03-31.xlsx");
		line.setReportMarkDate(DateUtil.parseDate("2017-03-31", "yyyy-MM-dd"));
		line.setSubmitTime(new Date());
		f.addLine(line);		
		f.appendIndex();
	}
}
