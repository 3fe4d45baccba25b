/*
 * Spring service exposing the generic operations inherited from BaseServiceImpl for
 * XdbVersionControl, adding nothing of its own.
 */
package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.XdbVersionControl;
import net.obsavex.cloud.word.service.VersionControlService;

import org.springframework.stereotype.Service;

@Service
public class VersionControlServiceImpl extends BaseServiceImpl<XdbVersionControl> implements VersionControlService {

}
