package net.obsavex.cloud.word.model.info;

/**
* @ClassName: FileInfo 
* @Description: 文件相关信息java对象 
*/
public class FileInfo {
	/** 全路径**/
	private String fullDir;
	/** 文件名称**/
	private String fileName;
	/** 获得全路径**/
	public String getFullDir() {
		return fullDir;
	}
	/** 设置全路径**/
	public void setFullDir(String fullDir) {
		this.fullDir = fullDir;
	}
	/** 获得文件名称**/
	public String getFileName() {
		return fileName;
	}
	/** 设置文件名称**/
	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

}
