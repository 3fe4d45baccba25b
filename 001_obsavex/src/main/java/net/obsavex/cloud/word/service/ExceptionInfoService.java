/*
 * Service for ExceptionInfo records that restates the inherited save and getById with concrete
 * types and adds a call returning all records.
 */
package net.obsavex.cloud.word.service;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.model.info.ExceptionInfo;

public interface ExceptionInfoService extends BaseServiceI<ExceptionInfo> {

    @Override
    Serializable save(ExceptionInfo exceptionInfo);

    @Override
    ExceptionInfo getById(Serializable id);

    List<ExceptionInfo> getAllInfos();
}
