/*
 * Spring service for Xdb2TopicParameter that adds nothing to the generic behaviour it inherits
 * from BaseServiceImpl.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.Xdb2TopicParameter;
import net.obsavex.cloud.word.service.TopicParameterServiceI;

import org.springframework.stereotype.Service;

@Service
public class TopicParameterServiceImpl extends BaseServiceImpl<Xdb2TopicParameter>
    implements TopicParameterServiceI {}
