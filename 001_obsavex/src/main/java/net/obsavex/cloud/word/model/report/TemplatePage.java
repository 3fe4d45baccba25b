/*
 * Minimal ITemplatePage implementation that holds only a page id string.
 */
package net.obsavex.cloud.word.model.report;

public class TemplatePage implements ITemplatePage {

    private String  pageId ;

    public TemplatePage()
    {
    	
    }
    
    public TemplatePage(ITemplatePage pg)
    {
    	// Copies the page id from any ITemplatePage; a null argument leaves pageId null.
    	if(pg!=null)
    		this.pageId=pg.getPageId();
    }
    
    
    @Override
    public String getPageId()
    {
        return pageId;
    }

    public void setPageId(String value)
    {
        this.pageId =value;
    }

    
}
