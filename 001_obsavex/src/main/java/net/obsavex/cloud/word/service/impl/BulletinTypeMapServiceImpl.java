package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.XdbBulletinTypeMap;
import net.obsavex.cloud.word.service.BulletinTypeMapService;

import org.springframework.stereotype.Service;

/**
 * Generic base service for XdbBulletinTypeMap entities.
 */
@Service
public class BulletinTypeMapServiceImpl extends BaseServiceImpl<XdbBulletinTypeMap> implements
		BulletinTypeMapService {

}
