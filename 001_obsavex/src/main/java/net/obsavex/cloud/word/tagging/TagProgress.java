/*
 * Lists the stages at which table tagging can stop, each with a Chinese message that toString
 * returns; None carries an empty message.
 */
package net.obsavex.cloud.word.tagging;

/**
    * 标签标记进度
    */
  enum TagProgress {
  	/* 未知进度 */
  	None(""),
  	/* 表头缺失 */
  	HeaderMissing("没有找到表头"),
  	/* 表头没有找到抽象元素 */
      HeaderNoConcept("表头没有找到抽象元素"),
  	/* 找不到表格关系网络*/
      NetworkNotFound("没有找到必要的关系网络"),
  	/* 识别到未知表格类型 */
      UnknownTableType( "未知的表格类型"),
  	/* 已经识别，还没标记的类型 */
      UnprocessTableType("未能标记处理的表格类型");
	  
	  private String text ;
	  TagProgress(String text2){
		  this.text = text2;
	  }
	  
	  @Override
	  public String toString() {
		  return this.text;
	  }
  }
