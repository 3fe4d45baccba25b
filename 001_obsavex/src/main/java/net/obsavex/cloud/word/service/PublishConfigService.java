/*
 * Triggers an update of the publish configuration and returns whether it succeeded.
 */
package net.obsavex.cloud.word.service;

public interface PublishConfigService {
	public boolean updatePublishConfig();
}
