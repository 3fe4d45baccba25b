/*
 * Serializable holder of a title and a set of Integer counters; it sorts by title through
 * compareTo. Every counter starts null and changes only through its setter, so readers must handle
 * null as well as zero.
 */
package net.obsavex.cloud.word.model.report;

import java.io.Serializable;

import org.springframework.util.StringUtils;

public class MonthReportStatusObj  implements Serializable,Comparable<MonthReportStatusObj>{
	
	private static final long serialVersionUID = 1L;
	/**
	 * The counters are boxed Integers with no default, so unboxing one that was never set throws
	 * NullPointerException.
	 */
	private Integer allreport;
	private Integer none;
	private Integer begin;
	private Integer submit;
	private Integer wait;
	private Integer pass;
	private Integer back;
	private Integer apply;
	private Integer applypass;
	private Integer applypause;
	private Integer requiredAll;
	private Integer requiredPass;
	private Integer pass1; 
	private String title;
	public Integer getAllreport() {
		return allreport;
	}
	public void setAllreport(Integer allreport) {
		this.allreport = allreport;
	}
	public Integer getNone() {
		return none;
	}
	public void setNone(Integer none) {
		this.none = none;
	}
	public Integer getBegin() {
		return begin;
	}
	public void setBegin(Integer begin) {
		this.begin = begin;
	}
	public Integer getSubmit() {
		return submit;
	}
	public void setSubmit(Integer submit) {
		this.submit = submit;
	}
	public Integer getWait() {
		return wait;
	}
	public void setWait(Integer wait) {
		this.wait = wait;
	}
	public Integer getPass() {
		return pass;
	}
	public void setPass(Integer pass) {
		this.pass = pass;
	}
	public Integer getBack() {
		return back;
	}
	public void setBack(Integer back) {
		this.back = back;
	}
	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}
	/**
	 * Orders by title; objects with empty titles sort first. Two empty titles compare as equal.
	 */
	@Override
	public int compareTo(MonthReportStatusObj o) {
		// When both titles are non-empty, the order is String.compareTo's: case-sensitive by char
		// code, so "Z" sorts before "a", and "Jan" against "Feb" gives a positive result. Spring's
		// isEmpty treats null and "" alike. A null argument throws NullPointerException on
		// o.title.
		if(!StringUtils.isEmpty(title)&&!StringUtils.isEmpty(o.title)){
			return this.title.compareTo(o.title);
		}else{
			return StringUtils.isEmpty(this.title)==StringUtils.isEmpty(o.title)?0:(!StringUtils.isEmpty(this.title)?1:-1);
		}
	}
	public Integer getApply() {
		return apply;
	}
	public void setApply(Integer apply) {
		this.apply = apply;
	}
	public Integer getApplypass() {
		return applypass;
	}
	public void setApplypass(Integer applypass) {
		this.applypass = applypass;
	}
	public Integer getApplypause() {
		return applypause;
	}
	public void setApplypause(Integer applypause) {
		this.applypause = applypause;
	}
	public Integer getRequiredAll() {
		return requiredAll;
	}
	public void setRequiredAll(Integer requiredAll) {
		this.requiredAll = requiredAll;
	}
	public Integer getRequiredPass() {
		return requiredPass;
	}
	public void setRequiredPass(Integer requiredPass) {
		this.requiredPass = requiredPass;
	}
    public Integer getPass1() {
        return pass1;
    }
    public void setPass1(Integer pass1) {
        this.pass1 = pass1;
    }
	
	
	
	
}
