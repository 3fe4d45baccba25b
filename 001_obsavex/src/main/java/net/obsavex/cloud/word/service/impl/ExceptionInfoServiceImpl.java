/*
 * Stores and reads ExceptionInfo records by passing each call to an injected generic DAO: save
 * hands the entity over, getById looks it up by its class and id, and getAllInfos lists every
 * record.
 */
package net.obsavex.cloud.word.service.impl;

import java.io.Serializable;
import java.util.List;

import net.obsavex.cloud.word.dao.base.BaseDaoI;
import net.obsavex.cloud.word.model.info.ExceptionInfo;
import net.obsavex.cloud.word.service.ExceptionInfoService;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ExceptionInfoServiceImpl extends BaseServiceImpl<ExceptionInfo> implements ExceptionInfoService {

    @Autowired
    private BaseDaoI<ExceptionInfo> dao;


    @Override
    public Serializable save(ExceptionInfo requestInfo) {
        return dao.save(requestInfo);
    }

    @Override
    public ExceptionInfo getById(Serializable id) {
        return dao.getById(ExceptionInfo.class, id);
    }

    @Override
    public List<ExceptionInfo> getAllInfos() {
        // The query names only the entity and has no filter, so every stored ExceptionInfo comes
        // back in one list.
        return dao.find("from ExceptionInfo");
    }
}
