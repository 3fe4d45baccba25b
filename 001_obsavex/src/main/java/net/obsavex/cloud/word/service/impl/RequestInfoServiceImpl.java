/*
 * Concrete Spring service binding the shared request logic to RequestInfo.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.info.RequestInfo;

import org.springframework.stereotype.Service;

@Service
public class RequestInfoServiceImpl extends RequestInfoServiceAbstractImpl<RequestInfo> {

}
