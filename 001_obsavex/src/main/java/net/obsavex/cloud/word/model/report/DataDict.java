/*
 * Groups seven enums under the DataDict marker interface, which declares no methods; each enum is
 * a fixed table of constants, and each constant carries a name and an index. Four of the enums add
 * a static getNextKey that maps a current key string and a direction flag to a next key. When no
 * rule matches, getNextKey returns the input unchanged. Keys are compared as strings, so the
 * int-indexed enums expect decimal text such as "3". Every constant has public setters, and
 * because an enum constant is one shared instance, a setter call changes the value every caller in
 * the JVM sees.
 */
package net.obsavex.cloud.word.model.report;

import org.apache.commons.lang.StringUtils;

public interface  DataDict {

	 /**
	  * Parallels ReportPageStatus constant for constant: same constant names and same index
	  * strings, with name holding a "label-..." string instead of a display label, so one page
	  * status key can be looked up in either enum.
	  */
	 public static enum PageStatusClass implements DataDict{
		 _nodata("label-default","nodata"),_begin("label-primary","begin"),_submit("label-secondary","submit"),_send("label-success","send"),_audit("label-warning","audit"),_submit_back("label-warning","submit_back"),_apply_back("label-danger","apply_back");
		 private PageStatusClass(String name,String index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private String index;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getIndex() {
			return index;
		}
		public void setIndex(String index) {
			this.index = index;
		}
	 }
	 /**
	  * The index strings are the keys that getNextKey walks; name is the display label.
	  */
	 public static  enum ReportPageStatus implements DataDict{
		 _nodata("未填报","nodata"),_begin("填报中","begin"),_submit("已提交","submit"),_send("待审核","send"),_audit("已审核","audit"),_submit_back("提交退回","submit_back"),_apply_back("申请重报","apply_back");
		 private ReportPageStatus(String name,String index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private String index;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public String getIndex() {
			return index;
		}
		public void setIndex(String index) {
			this.index = index;
		}
		/**
		 * Forward (next true): empty or null goes to nodata, nodata to begin, and begin to submit.
		 * Backward: begin goes to submit_back and audit to apply_back. Any other key, including
		 * submit and send going forward, comes back unchanged. next is unboxed, so a null flag
		 * throws NullPointerException. Example: getNextKey("begin", false) returns "submit_back".
		 */
		public static String getNextKey(String currKey,Boolean next){
			if(next){
				if(StringUtils.isEmpty(currKey)){
					return ReportPageStatus._nodata.getIndex();	
				}else{
					if(StringUtils.equals(ReportPageStatus._nodata.getIndex(), currKey)){
						return ReportPageStatus._begin.getIndex();
					}else if(StringUtils.equals(ReportPageStatus._begin.getIndex(), currKey)){
						return ReportPageStatus._submit.getIndex();
					}
				}
			}else{
				if(StringUtils.equals(ReportPageStatus._begin.getIndex(), currKey)){
					return ReportPageStatus._submit_back.getIndex();
				}else if(StringUtils.equals(ReportPageStatus._audit.getIndex(), currKey)){
					return ReportPageStatus._apply_back.getIndex();
				}
			}
			return currKey;
	 }
	 }
	 /**
	  * Indices run 0 to 6, with __1 (index -1) as an extra constant outside that range.
	  */
	 public static  enum ReportAuditStatus implements DataDict{
		 _0("审核通过",0),_1("审核退回",1),_2("未审核",2),_3("审核中",3),_4("申请重报",4),_5("同意重报",5),_6("拒绝重报",6),__1("未知",-1);
		 private ReportAuditStatus(String name,int index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private int index;
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
			public int getIndex() {
				return index;
			}
			public void setIndex(int index) {
				this.index = index;
			}
			/**
			 * Forward: empty goes to "2", "2" to "3" and "3" to "0"; separately, "1" goes to "4"
			 * and "4" to "5". Backward: "3" goes to "1" and "4" to "6". Other keys, such as "0",
			 * come back unchanged. Example: getNextKey("3", true) returns "0", the index of _0.
			 */
			public static String getNextKey(String currKey,Boolean next){
				if(next){
					if(StringUtils.isEmpty(currKey)){
						return String.valueOf(2);	
					}else{
						if(StringUtils.equals(String.valueOf(2), currKey)){
							return String.valueOf(3);
						}else if(StringUtils.equals(String.valueOf(3), currKey)){
							return String.valueOf(0);
						}else if(StringUtils.equals(String.valueOf(1), currKey)){
							return String.valueOf(4);
						}else if(StringUtils.equals(String.valueOf(4), currKey)){
							return String.valueOf(5);
						}
					}
				}else{
					if(StringUtils.equals(String.valueOf(3), currKey)){
						return String.valueOf(1);
					}else if(StringUtils.equals(String.valueOf(4), currKey)){
						return String.valueOf(6);
					}
				}
				return currKey;
		 }
	 }
	 
	 /**
	  * There is no constant with index 3, so keys here are 0, 1, 2, 4, 5 and 6.
	  */
	 public static  enum PagehisAuditFlag implements DataDict{
		 _0("通过",0),_1("退回",1),_2("反馈",2),_4("申请重报",4),_5("同意重报",5),_6("拒绝重报",6);
		 private PagehisAuditFlag(String name,int index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private int index;
		public String getName() {
			return name;
		}
		public void setName(String name) {
			this.name = name;
		}
		public int getIndex() {
			return index;
		}
		public void setIndex(int index) {
			this.index = index;
		}
		/**
		 * Unlike the other getNextKey methods, here an empty key maps in both directions: to "0"
		 * forward and to "1" backward. The only other rule sends "4" to "5" forward or to "6"
		 * backward; every other key comes back unchanged.
		 */
		public static String getNextKey(String currKey,Boolean next){
			if(next){
				if(StringUtils.isEmpty(currKey)){
					return String.valueOf(0);	
				}else{
					if(StringUtils.equals(String.valueOf(4), currKey)){
						return String.valueOf(5);
					}
				}
			}else{
				if(StringUtils.isEmpty(currKey)){
					return String.valueOf(1);	
				}else{
					if(StringUtils.equals(String.valueOf(4), currKey)){
						return String.valueOf(6);
					}
				}
			}
			return currKey;
	 }
	 }
	 
	 /**
	  * Indices 0 to 8 in declaration order, plus __1 with index -1.
	  */
	 public static  enum ReportStatus implements DataDict{
		 _0("未填报",0),_1("填报中",1),_2("已提交",2),_3("待审核",3),_4("审核通过",4),_5("审核退回",5),_6("申请重报",6),_7("同意重报",7),_8("拒绝重报",8),__1("未知",-1);
		 private ReportStatus(String name,int index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private int index;
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
			public int getIndex() {
				return index;
			}
			public void setIndex(int index) {
				this.index = index;
			}
			/**
			 * Forward steps "0" to "1" to "2" to "3" to "4" one at a time, and "5" to "6" to "7";
			 * an empty key maps to "0". Backward: "3" goes to "5" and "6" to "8". Keys "4", "7"
			 * and "8" have no forward rule and come back unchanged. Example: getNextKey("2", true)
			 * returns "3".
			 */
			public static String getNextKey(String currKey,Boolean next){
				if(next){
					if(StringUtils.isEmpty(currKey)){
						return String.valueOf(0);	
					}else{
						if(StringUtils.equals(String.valueOf(0), currKey)){
							return String.valueOf(1);
						}else if(StringUtils.equals(String.valueOf(1), currKey)){
							return String.valueOf(2);
						}else if(StringUtils.equals(String.valueOf(2), currKey)){
							return String.valueOf(3);
						}else if(StringUtils.equals(String.valueOf(3), currKey)){
							return String.valueOf(4);
						}else if(StringUtils.equals(String.valueOf(5), currKey)){
							return String.valueOf(6);
						}else if(StringUtils.equals(String.valueOf(6), currKey)){
							return String.valueOf(7);
						}
					}
				}else{
					if(StringUtils.equals(String.valueOf(3), currKey)){
						return String.valueOf(5);
					}else if(StringUtils.equals(String.valueOf(6), currKey)){
						return String.valueOf(8);
					}
				}
				return currKey;
		 }
	 }
	 
	 /**
	  * Two constants with indices 0 and 1, and no transition method.
	  */
	 public static  enum RecMessageType implements DataDict{
		 _0("站内信",0),_1("邮件",1);
		 private RecMessageType(String name,int index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private int index;
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
			public int getIndex() {
				return index;
			}
			public void setIndex(int index) {
				this.index = index;
			}
	 }
	 
	 /**
	  * Indices 0 to 5 in declaration order, and no transition method.
	  */
	 public static  enum RecMessageStatus implements DataDict{
		 _0("未发送",0),_1("已发送",1),_2("消息体错误",2),_3("发送者email错误",3),_4("接收人emial错误",4),_5("其它错误",5);
		 private RecMessageStatus(String name,int index){
			 this.name=name;
			 this.index=index;
		 }
		 private String name;
		 private int index;
			public String getName() {
				return name;
			}
			public void setName(String name) {
				this.name = name;
			}
			public int getIndex() {
				return index;
			}
			public void setIndex(int index) {
				this.index = index;
			}
	 }

}
