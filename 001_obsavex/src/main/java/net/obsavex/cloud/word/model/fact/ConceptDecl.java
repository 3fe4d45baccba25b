package net.obsavex.cloud.word.model.fact;

/**
* @ClassName: ConceptDecl 
* @Description: 维度java对象 
*/
public class ConceptDecl {
	/** 维度id**/
	private Long conceptId;
	/** 维度值**/
	private String conceptQName;
	/** 获得维度ID**/
	public Long getConceptId() {
		return conceptId;
	}
	/** 设置维度ID**/
	public void setConceptId(Long conceptId) {
		this.conceptId = conceptId;
	}
	/** 获得维度值**/
	public String getConceptQName() {
		return conceptQName;
	}
	/** 设置维度值**/
	public void setConceptQName(String conceptQName) {
		this.conceptQName = conceptQName;
	}
}
