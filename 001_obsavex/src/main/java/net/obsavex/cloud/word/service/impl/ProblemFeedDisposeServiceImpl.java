/*
 * Spring service for RevChangeSession entities; all its operations come from BaseServiceImpl, with
 * none added here.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.RevChangeSession;
import net.obsavex.cloud.word.service.ProblemFeedDisposeServiceI;

import org.springframework.stereotype.Service;

@Service
public class ProblemFeedDisposeServiceImpl extends BaseServiceImpl<RevChangeSession> implements ProblemFeedDisposeServiceI {

}
