/*
 * Declares two XdbWordTemplate lookups that return lists, and both take a string named templateId.
 */
package net.obsavex.cloud.word.service;

import java.util.List;

import net.obsavex.cloud.word.model.xdb.XdbWordTemplate;

public interface WordTemplateServiceI extends BaseServiceI<XdbWordTemplate> {
  List<XdbWordTemplate> findByTemplateKey(String templateId);

  List<XdbWordTemplate>  findBytemplateId(String templateId);
}
