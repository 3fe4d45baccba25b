/*
 * Looks up, checks and deletes the files attached to a report, selected by report id together with
 * a file id, a description or a file type. Entity lookups use HQL through the inherited find. The
 * existence checks run native SQL and only test whether any row came back. isFileLack builds on
 * findByType, querying once per required type until one type has no files.
 */
package net.obsavex.cloud.word.service.report.impl;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.obsavex.cloud.word.model.report.CrFileType;
import net.obsavex.cloud.word.model.report.CrReportFile;
import net.obsavex.cloud.word.service.impl.BaseServiceImpl;
import net.obsavex.cloud.word.service.report.CrReportFileServiceI;

import org.springframework.stereotype.Service;

/***********************************************************************************
 * @方法说明： 文件服务实现
 ***********************************************************************************/
@Service(value = "neeqReportFileServiceImpl")
public class CrReportFileServiceImpl extends BaseServiceImpl<CrReportFile> implements CrReportFileServiceI
{
    /***********************************************************************************
     * @方法说明：根据报告ID和文件ID查找文件
     ***********************************************************************************/
    @Override public CrReportFile findById(String reportId, int fileId)
    {
        // The report id is matched as well as the file id, so a file id that belongs to another
        // report yields null.
        String hql = "from CrReportFile where reportId = :reportId and id = :fileId";
        Map params = new HashMap();
        params.put("reportId", reportId);
        params.put("fileId", fileId);
        List<CrReportFile> fileLists = this.find(hql, params);
        
        // With several matches the first one returned by the query wins; with none, the result is
        // null.
        if(fileLists.size() >= 1)
            return fileLists.get(0);
        else
            return null;
    }
    
    /***********************************************************************************
     * @方法说明：文件是否存在
     ***********************************************************************************/
    @Override public boolean fileDescExists(String reportId, String fileDesc)
    {
        // True when any file of the report carries this exact description, whatever its type.
        String sql = "select file_id from cr_report_file where report_id = :reportId and file_desc = :desc";
        Map params = new HashMap();
        params.put("reportId", reportId); params.put("desc", fileDesc);
        List<Map> rsList = this.findBySql(sql, params);
        if(rsList.size() >= 1)
            return true;
        else
            return false;
    }
    
    /***********************************************************************************
     * @方法说明：文件是否存在,同一个分类下的文件名是否重复
     ***********************************************************************************/
    @Override
    public boolean fileDescExists(String reportId, String fileDesc, String typeId) {
        // The same test narrowed to one file type, so one description can pass once in each type.
        // typeId is bound as a String here, while findByType binds an int.
        String sql = "select file_id from cr_report_file where report_id = :reportId and file_desc = :desc and file_type = :typeId";
        Map params = new HashMap();
        params.put("reportId", reportId); 
        params.put("desc", fileDesc);
        params.put("typeId", typeId);
        List<Map> rsList = this.findBySql(sql, params);
        if(rsList.size() >= 1)
            return true;
        else
            return false;
    }

    /***********************************************************************************
     * @方法说明：必传文件列表中的文件是否缺少
     ***********************************************************************************/
    @Override public boolean isFileLack(String reportId, List<CrFileType> fileTypes)
    {
        // A null or empty type list requires nothing, so it reports no lack.
        if(fileTypes == null || fileTypes.size() == 0) return false;
        
        for(CrFileType fileType : fileTypes)
        {
            // Optional types are skipped. The first required type with no files returns true at
            // once, so later types are not queried. Example: A required with 2 files, B optional
            // with none, C required with none gives true after querying only A and C.
            if (fileType.getRequired())
            {
                List<CrReportFile> fileList = this.findByType(reportId, fileType.getId());
                if(fileList == null || fileList.size() == 0) return true;
            }
        }
        return false;
    }

    /***********************************************************************************
     * @方法说明：根据文件分类查找文件
     ***********************************************************************************/
    @Override public List<CrReportFile> findByType(String reportId, int typeId)
    {
        // Filters on the entity's type property with the numeric type id.
        String hql = "from CrReportFile where reportId = :reportId and type = :tid";
        Map params = new HashMap();
        params.put("reportId", reportId);
        params.put("tid", typeId);
        return this.find(hql, params);
    }


    /***********************************************************************************
     * @方法说明：根据reportId 查找文件列表
     ***********************************************************************************/
    @Override
    public List<CrReportFile> getFileList(String reportId) {
        String hql = "from CrReportFile where reportId = :reportId";
        Map params = new HashMap();
        params.put("reportId", reportId);
        return this.find(hql, params);
    }


    /***********************************************************************************
     * @方法说明：删除某个reportId下的所有文件
     ***********************************************************************************/
    @Override
    public void deleteFiles(String reportId) {
        // An HQL bulk delete removes every file row of the report in one statement without loading
        // the entities.
        String hql = "delete from CrReportFile where reportId = :reportId";
        Map param = new HashMap();
        param.put("reportId", reportId);
        this.executeHql(hql, param);
    }
}
