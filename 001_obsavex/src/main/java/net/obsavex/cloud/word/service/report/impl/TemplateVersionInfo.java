package net.obsavex.cloud.word.service.report.impl;

/**
 * Plain holder; pageInfoChanged is a Boolean and so can be null as well as true or false.
 */
public class TemplateVersionInfo
{
    private String templateId;
    private String mapVersion;
    private String templateVersion;
    private Boolean pageInfoChanged;
    /**
     * @return the templateId
     */
    public String getTemplateId()
    {
        return templateId;
    }
    /**
     * @param templateId the templateId to set
     */
    public void setTemplateId(String templateId)
    {
        this.templateId = templateId;
    }
    /**
     * @return the mapVersion
     */
    public String getMapVersion()
    {
        return mapVersion;
    }
    /**
     * @param mapVersion the mapVersion to set
     */
    public void setMapVersion(String mapVersion)
    {
        this.mapVersion = mapVersion;
    }
    /**
     * @return the templateVersion
     */
    public String getTemplateVersion()
    {
        return templateVersion;
    }
    /**
     * @param templateVersion the templateVersion to set
     */
    public void setTemplateVersion(String templateVersion)
    {
        this.templateVersion = templateVersion;
    }
    /**
     * @return the pageInfoChanged
     */
    public Boolean getPageInfoChanged()
    {
        return pageInfoChanged;
    }
    /**
     * @param pageInfoChanged the pageInfoChanged to set
     */
    public void setPageInfoChanged(Boolean pageInfoChanged)
    {
        this.pageInfoChanged = pageInfoChanged;
    }            
}
