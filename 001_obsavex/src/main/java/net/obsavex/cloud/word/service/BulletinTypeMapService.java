/*
 * Service contract for XdbBulletinTypeMap records with only the inherited BaseServiceI operations.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.XdbBulletinTypeMap;

public interface BulletinTypeMapService extends BaseServiceI<XdbBulletinTypeMap>{	
	

}
