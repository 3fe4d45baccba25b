/*
 * Carries one attachment's name, description and number (as fid), with its type given as a string
 * code plus a type name instead of the entity's int type; it has no mapping annotations, so
 * nothing here is persisted.
 */
package net.obsavex.cloud.word.model.report;

public class CrReportFileVO {
	//文件名称
	private String fileName;
	//文件类型
	private String typeName;
	private String typeCode;
	//文件描述
	private String fileDesc;
	//文件编号
	private int fid;
	public String getFileName() {
		return fileName;
	}
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}
	public String getTypeName() {
		return typeName;
	}
	public void setTypeName(String typeName) {
		this.typeName = typeName;
	}
	public int getFid() {
		return fid;
	}
	public void setFid(int fid) {
		this.fid = fid;
	}
	public String getTypeCode() {
		return typeCode;
	}
	public void setTypeCode(String typeCode) {
		this.typeCode = typeCode;
	}
	public String getFileDesc() {
		return fileDesc;
	}
	public void setFileDesc(String fileDesc) {
		this.fileDesc = fileDesc;
	}
}
