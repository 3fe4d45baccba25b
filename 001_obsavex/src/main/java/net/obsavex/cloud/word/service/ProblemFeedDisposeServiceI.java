/*
 * Generic data service for change-session records; it declares no operations of its own.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.RevChangeSession;

public interface ProblemFeedDisposeServiceI extends BaseServiceI<RevChangeSession> {

}
