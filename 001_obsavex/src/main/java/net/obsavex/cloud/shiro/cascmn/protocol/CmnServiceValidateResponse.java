/*
 * Top-level holder for a serviceResponse, built from JSON text by fromJson, which passes the text
 * and this class as the target type to Jackson2Helper.parseObject.
 */
package net.obsavex.cloud.shiro.cascmn.protocol;

import net.obsavex.cloud.direct.protocol.Jackson2Helper;

public final class CmnServiceValidateResponse {
	
	private CmnServiceResponse serviceResponse;
	
	public CmnServiceResponse getServiceResponse() {
		return serviceResponse;
	}

	public void setServiceResponse(CmnServiceResponse serviceResponse) {
		this.serviceResponse = serviceResponse;
	}

	public static CmnServiceValidateResponse fromJson(String json) {
		return Jackson2Helper.parseObject(json, CmnServiceValidateResponse.class);
	}

}
