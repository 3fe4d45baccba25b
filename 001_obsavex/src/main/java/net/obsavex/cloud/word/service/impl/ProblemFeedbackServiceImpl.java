/*
 * Spring service for RevChangeRequest entities; all its operations come from BaseServiceImpl, with
 * none added here.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.RevChangeRequest;
import net.obsavex.cloud.word.service.ProblemFeedbackServiceI;

import org.springframework.stereotype.Service;

@Service
public class ProblemFeedbackServiceImpl  extends BaseServiceImpl<RevChangeRequest> implements ProblemFeedbackServiceI {

}
