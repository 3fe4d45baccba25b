/*
 * Declares the XdbVersionControl service and adds nothing to the inherited BaseServiceI
 * operations.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.XdbVersionControl;

public interface VersionControlService extends BaseServiceI<XdbVersionControl>{

}
