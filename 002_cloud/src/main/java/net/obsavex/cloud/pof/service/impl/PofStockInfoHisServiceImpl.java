/*
 * Spring service for PofStockInfoHis entities that declares nothing itself and relies wholly on
 * the generic BaseServiceImpl operations.
 */
package net.obsavex.cloud.pof.service.impl;

import net.obsavex.cloud.pof.model.PofStockInfoHis;
import net.obsavex.cloud.pof.service.PofStockInfoHisServiceI;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;

import org.springframework.stereotype.Service;

@Service
public class PofStockInfoHisServiceImpl extends
        BaseServiceImpl<PofStockInfoHis> implements
        PofStockInfoHisServiceI {}
