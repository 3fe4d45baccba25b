/*
 * Saves SysOperAudit records through the inherited base service and first fills in a missing audit
 * id from SystemService.getNextId, so callers may leave the id unset. Both save and saveOrUpdate
 * apply the same rule. A null audit is ignored, and in that case save returns null instead of an
 * identifier.
 */
package net.obsavex.cloud.word.service.base.impl;

import java.io.Serializable;

import net.obsavex.cloud.word.model.base.SysOperAudit;
import net.obsavex.cloud.word.service.SystemService;
import net.obsavex.cloud.word.service.base.SysOperAuditServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class SysOperAuditServiceImpl extends BaseServiceImpl<SysOperAudit> implements SysOperAuditServiceI {
    @Autowired
    private SystemService systemService;

    @Override
    public Serializable save(SysOperAudit audit) {
        if (audit != null) {
            // An id the caller already set is kept, and only a null id is replaced, so the same
            // rule is safe to apply twice.
            if (audit.getAuditId() == null) {
                audit.setAuditId(systemService.getNextId());
            }
            return super.save(audit);
        } else {
            return null;
        }
    }

    @Override
    public void saveOrUpdate(SysOperAudit audit) {
        if (audit != null) {
            if (audit.getAuditId() == null) {
                audit.setAuditId(systemService.getNextId());
            }
            super.saveOrUpdate(audit);
        }
    }

}
