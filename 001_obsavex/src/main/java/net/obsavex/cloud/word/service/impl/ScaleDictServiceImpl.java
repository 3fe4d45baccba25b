package net.obsavex.cloud.word.service.impl;

import net.obsavex.cloud.word.model.xdb.StkScaleDict;
import net.obsavex.cloud.word.service.ScaleDictServiceI;

import org.springframework.stereotype.Service;

/**
 * 数量级服务实现
 */
@Service("scaleDictServiceImpl")
public class ScaleDictServiceImpl extends BaseServiceImpl<StkScaleDict> implements ScaleDictServiceI {

}
