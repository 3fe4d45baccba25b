/*
 * Spring service for PofCustodian entities with no methods of its own; every operation it offers
 * is inherited from the generic BaseServiceImpl.
 */
package net.obsavex.cloud.pof.service.impl;

import net.obsavex.cloud.pof.model.PofCustodian;
import net.obsavex.cloud.pof.service.PofCustodianServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class PofCustodianServiceImpl extends
        BaseServiceImpl<PofCustodian> implements
        PofCustodianServiceI {}
