/*
 * Declares two operations on an Xdb2ReportInfo; each returns a String and may throw any Exception.
 */
package net.obsavex.cloud.word.service;

import net.obsavex.cloud.word.model.xdb.Xdb2ReportInfo;

public interface XbrlDbServiceI {
  String updateIntoXbrlInstance(Xdb2ReportInfo reportId) throws Exception;

  String updateXbrlToHtml(Xdb2ReportInfo reportInfo) throws Exception;
}
