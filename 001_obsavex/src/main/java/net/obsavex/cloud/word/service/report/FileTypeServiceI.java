package net.obsavex.cloud.word.service.report;

import java.io.File;
import java.io.IOException;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrFileType;
import net.obsavex.cloud.word.model.report.CrReport;
import net.obsavex.cloud.word.service.BaseServiceI;

/**
 * The Business FileType Interface FileTypeService.
 */
public interface FileTypeServiceI extends BaseServiceI<CrFileType> {

    /**
     * Looks up by the numeric file type id.
     */
    CrFileType findById(final int id);

    /**
     * Returns every file type linked to the template, possibly empty.
     */
    List<CrFileType> getByTemplate(final String templateId);

    /**
     * 保存其他外部文件.
     *
     * @param contextPath      文件所在路径
     * @param path             路径
     * @param templateId       模板Id
     * @param ftName           文件名称
     * @param ftCode           文件代码
     * @param displayOrderStr  排序码
     * @return 文件夹属性集合 map
     */
    Map<String, String> saveProcessDirectory(String contextPath, File path, String templateId, String ftName, String ftCode, String displayOrderStr);

    /**
     * 将接口附件文件储存到目标文件夹.
     *
     * @param xmlPargDir     源文件
     * @param destinationDir 目标文件夹
     * @param activeReport   报告对象.
     * @throws IOException
     */
    void saveInterFaceProcessFiles(final File xmlPargDir, File destinationDir, CrReport activeReport) throws IOException;

    /**
     * 保存或创建 crFileType(公告附件).
     *
     * @param report 报表
     * @return the cr file type
     */
    CrFileType saveOrCreateCrFileType(final CrReport report);

    /**
     * 将文件复制到相应的文件夹 及其 保存报表文件.
     *
     * @param report   报表
     * @param target   目标文件
     * @param fileType the file type
     */
    void saveReportFile(CrReport report, File target, CrFileType fileType);

    /**
     * Save attachment count.
     *
     * @param report the report
     * @param target the target
     */
    void saveAttachmentCount(final CrReport report, final File target);

    /**
     * Save previous attachments.
     *
     * @param report         当前报表
     * @param destFile       目标文件
     * @param previousReport 上一个报表
     * @param fileType       文件类型
     */
    void savePreviousAttachments(CrReport report, File destFile, CrReport previousReport, CrFileType fileType) throws IOException;

    /**
     * Save uploaded files.
     * 1.复制xml文件<br/>
     * 2.获取文件类型，没有则新建.<br/>
     * 3.更新报表数据.<br />
     * 4.复制附件到目标文件夹.<br />
     * 5.保存文件数量.<br />
     *
     * @param xmlSourceDir      XBRL文件所在的文件夹
     * @param attachmentDestDir 附件文件夹
     * @param destReport        目标报表
     * @param fileType          附件类型
     * @throws IOException
     */
    void saveUploadedFiles(final File xmlSourceDir, final File attachmentDestDir, CrReport destReport, CrFileType fileType) throws IOException;

    /**
     * 保存新的报表文件.
     *
     * @param activeReport 报表对象
     */
    void saveHandleNewReportFiles(final CrReport activeReport);
}
