/*
 * Generic data service for change-request records; it declares no operations of its own.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.RevChangeRequest;

public interface ProblemFeedbackServiceI extends BaseServiceI<RevChangeRequest> {

}
