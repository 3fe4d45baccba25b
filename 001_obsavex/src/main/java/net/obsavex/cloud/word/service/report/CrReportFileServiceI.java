package net.obsavex.cloud.word.service.report;

import java.util.List;

import net.obsavex.cloud.word.model.report.CrFileType;
import net.obsavex.cloud.word.model.report.CrReportFile;
import net.obsavex.cloud.word.service.BaseServiceI;

public interface CrReportFileServiceI extends BaseServiceI<CrReportFile> {

    /**
     * fileId is an int here, while fileDescExists takes the id as a string.
     */
    public CrReportFile findById(String reportId, int fileId);

    /**
     * Checks the report's files against the given file types.
     */
    public boolean isFileLack(String reportId, List<CrFileType> fileTypes);

    /**
     * fileTypes is a single type code, despite the plural name.
     */
    public List<CrReportFile> findByType(String reportId, int fileTypes);

    public List<CrReportFile> getFileList(String reportId);
    
    /**
     * 检查当前报告 文件描述是否存在
     * @return true 文件描述已存在
     *         false 文件描述不存在
     * @param reportId
     * @param fileDesc
     */
    public boolean fileDescExists(String reportId, String fileDesc);
    
    /**
     * 检查当前报告 文件描述是否存在（存在相同描述的文件，但是不包含指定id）
     * @param reportId
     * @param fileDesc
     * @param fileId
     */
    public boolean fileDescExists(String reportId, String fileDesc, String fileId);
    
    /**
     * 删除报告文件信息
     * @param reportId
     */
    public void deleteFiles(String reportId);
}
