/*
 * Represents one node of a menu tree, linked to its parent by id and pId, with its child nodes
 * held in a list. The constructors differ in which fields they set. All but the no-argument one
 * replace a null children list with an empty ArrayList and copy name into title unless a title is
 * passed. The parent flag starts true, and only the isParent constructor or setParent changes it.
 * reportTypes and permissions are set only through setters.
 */
package net.obsavex.cloud.word.model.info;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

/**
* @ClassName: MenuInfo 
* @Description: 目录java对象
 */
public class MenuInfo {

	/** 标识值，ID**/
	private String id;
	/** 父标识值**/
	private String pId;
	/** 名称**/
	private String name;
	/** 文件路径**/
	private String file;
	/** 结点类型**/
	private String nodeType;
	/** 显示标题**/
	private String title;
	/** 数据期间描述**/
	private String dataPeriod;
	/** 适用的报告类型代码表**/
	private String reportTypes;
	/** 适用权限代码表**/
	private String permissions;
	/** 子结点信息**/
	private List<MenuInfo> children = new LinkedList<MenuInfo>();
	/** 是否为父结点**/
	private boolean parent = true;
	
	/**
	 * Leaves every text field null, with children as an empty LinkedList and parent true.
	 */
	public MenuInfo(){}
	public MenuInfo(String id,String pId,String name,String file,List<MenuInfo> children){
		this.id=id;
		this.pId=pId;
		this.name=name;
		this.file=file;
		// Replacing null here means getChildren returns a list after construction, unless
		// setChildren is later given null. A non-null list is kept as passed rather than copied,
		// so the caller and this node share it.
		if(children==null){
			children = new ArrayList<MenuInfo>();
		}
		this.children=children;
		this.title = name;
	}
	
	public MenuInfo(String id,String pId,String name,String file,String nodeType,String dataPeriod,List<MenuInfo> children){
		this.id=id;
		this.pId=pId;
		this.name=name;
		this.file=file;
		this.nodeType=nodeType;
		if(children==null){
			children = new ArrayList<MenuInfo>();
		}
		this.dataPeriod=dataPeriod;
		this.children=children;
		this.title = name;
	}
	
	/**
	 * The only constructor that takes the parent flag; the other constructors leave it true.
	 */
	public MenuInfo(String id,String pId,String name,String file,String nodeType,String dataPeriod,List<MenuInfo> children,boolean isParent){
		this.id=id;
		this.pId=pId;
		this.name=name;
		this.file=file;
		this.nodeType=nodeType;
		if(children==null){
			children = new ArrayList<MenuInfo>();
		}
		this.dataPeriod=dataPeriod;
		this.children=children;
		this.parent=isParent;
		this.title = name;
	}
	
	/**
	 * Keeps title separate from name, so a node can display text other than its name; nodeType and
	 * dataPeriod are set as well.
	 */
	public MenuInfo(String id,String pId,String name,String file,String nodeType,String dataPeriod,String title,List<MenuInfo> children){
		this.id=id;
		this.pId=pId;
		this.name=name;
		
		this.file=file;
		this.nodeType=nodeType;
		if(children==null){
			children = new ArrayList<MenuInfo>();
		}
		this.dataPeriod=dataPeriod;
		this.title = title;
		this.children=children;
	}
	
	public MenuInfo(String id,String pId,String name,String file,String nodeType,List<MenuInfo> children){
		this.id=id;
		this.pId=pId;
		this.name=name;
		this.file=file;
		this.nodeType=nodeType;
		if(children==null){
			children = new ArrayList<MenuInfo>();
		}
		this.children=children;
		this.title = name;
	}
	
    public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}

	public String getpId() {
		return pId;
	}

	public void setpId(String pId) {
		this.pId = pId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * Returns the live list, so adding to it changes this node's children directly.
	 */
	public List<MenuInfo> getChildren() {
		return children;
	}

	public void setChildren(List<MenuInfo> children) {
		this.children = children;
	}

	public String getFile() {
		return file;
	}

	public void setFile(String file) {
		this.file = file;
	}

	public String getNodeType() {
		return nodeType;
	}

	public void setNodeType(String nodeType) {
		this.nodeType = nodeType;
	}

	public String getDataPeriod() {
		return dataPeriod;
	}

	public void setDataPeriod(String dataPeriod) {
		this.dataPeriod = dataPeriod;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getReportTypes() {
		return reportTypes;
	}

	public void setReportTypes(String reportTypes) {
		this.reportTypes = reportTypes;
	}

	public String getPermissions() {
		return permissions;
	}

	public void setPermissions(String permissions) {
		this.permissions = permissions;
	}

	public boolean isParent() {
		return parent;
	}

	public void setParent(boolean parent) {
		this.parent = parent;
	}
}
