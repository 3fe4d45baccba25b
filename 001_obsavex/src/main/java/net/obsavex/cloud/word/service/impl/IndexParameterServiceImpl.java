/*
 * Spring service for StkIndexParameter entities whose behaviour is all inherited from
 * BaseServiceImpl.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.StkIndexParameter;
import net.obsavex.cloud.word.service.IndexParameterServiceI;

import org.springframework.stereotype.Service;

@Service
public class IndexParameterServiceImpl extends BaseServiceImpl<StkIndexParameter> implements
        IndexParameterServiceI {

}
