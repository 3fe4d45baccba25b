/*
 * Describes one HTML page of a report: its file, ids, scenario fields, value document, template,
 * taxonomy and document mapping. getChildren picks the page's top-level mapping entries from the
 * page mapping ids, and isOptRequired checks those entries.
 */
package net.obsavex.cloud.html.validation;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.obsavex.cloud.html.ValueDocument;
import net.obsavex.xbrl.core.TaxonomySet;

import org.codehaus.jackson.annotate.JsonIgnore;
import org.xbrl.word.common.ServerContext;
import org.xbrl.word.report.ValidateResult;
import org.xbrl.word.template.XmtTemplate;
import org.xbrl.word.template.mapping.DocumentMapping;
import org.xbrl.word.template.mapping.IMapInfo;
import org.xbrl.word.template.mapping.MapInfo;

/**
 * 单个HTML页面.
 */
public class HtmlPage
{
	/**
	 * Shared zero-length array, for returning no pages without allocating.
	 */
	public static HtmlPage[] Empty = new HtmlPage[0];

	ValueDocument document;
	private String fileName;

	private String reportId;
	private String pageId;
	private String dataPath;

	private String scenarioName;

	private String scenarioKey;
	private String scenarioKeyTitle;
	private String scenarioValue;

	private Set<String> pageMapping;

	public String getDataPath()
	{
		return dataPath;
	}

	public void setDataPath(String dataPath)
	{
		this.dataPath = dataPath;
	}

	public String getReportId()
	{
		return reportId;
	}

	public void setReportId(String reportId)
	{
		this.reportId = reportId;
	}

	public String getPageId()
	{
		return pageId;
	}

	public void setPageId(String pageId)
	{
		this.pageId = pageId;
	}

	public HtmlPage()
	{

	}

	public Set<String> getPageMapping()
	{
		return pageMapping;
	}

	public void setPageMapping(Set<String> pageMapping)
	{
		this.pageMapping = pageMapping;
	}

	private List<IMapInfo> children;

	DocumentMapping mapping;

	/**
	 * Built once, when both pageMapping and mapping are set. Each id is looked up in the mapping,
	 * unknown ids are skipped, and only entries without a parent or parented by the mapping are
	 * kept. The result is cached and setters do not clear it, so both must be set before the first
	 * call. Until then the method returns null and retries on each call.
	 */
	@JsonIgnore
	public List<IMapInfo> getChildren()
	{
		if (this.children == null)
		{
			if (this.pageMapping != null && this.mapping != null)
			{
				this.children = new ArrayList<IMapInfo>();

				// 筛选
				if (this.pageMapping != null)
				{
					for (String p : this.pageMapping)
					{
						IMapInfo map = this.mapping.getMapping(p);
						if (map == null)
						{
							continue;
						}

						if (map.getParent() == null || map.getParent() == this.mapping)
						{
							this.children.add(map);
						}
					}
				}
			}
		}

		return this.children;
	}

	@JsonIgnore
	public boolean isOptRequired()
	{
		// True as soon as any MapInfo child reports isOptRequired; entries of other types are
		// skipped.
		if (this.getChildren() != null)
		{
			for (IMapInfo item : this.getChildren())
			{
				if (item instanceof MapInfo)
				{
					MapInfo mapItem = (MapInfo) item;
					if (mapItem.isOptRequired())
					{
						return true;
					}
				}
			}
		}

		return false;
	}

	public HtmlPage(String file)
	{
		this.fileName = file;
	}

	public ValueDocument getDocument()
	{
		return document;
	}

	public String getFileName()
	{
		if (document == null)
		{
			return fileName;
		}
		return fileName;
	}

	public void setFileName(String value)
	{
		fileName = value;
	}

	public void setDocument(ValueDocument value)
	{
		// Once a document is set, a different non-null one is refused with
		// IllegalArgumentException; passing null clears it.
		if (document != null && value != null && document != value)
		{
			throw new IllegalArgumentException("ValueDocument");
		}

		this.document = value;
	}

	public DocumentMapping getMapping()
	{
		return mapping;
	}

	public void setMapping(DocumentMapping value)
	{
		mapping = value;
	}

	private XmtTemplate template;

	public XmtTemplate getTemplate()
	{
		return template;
	}

	public void setTemplate(XmtTemplate value)
	{
		template = value;
	}

	private TaxonomySet taxonomySet;

	public TaxonomySet getTaxonomySet()
	{
		return taxonomySet;
	}

	public void setTaxonomySet(TaxonomySet value)
	{
		taxonomySet = value;
	}

	private BigDecimal normalVersion;

	public BigDecimal getNormalVersion()
	{
		return normalVersion;
	}

	ValidateResult validateResult;

	/**
	 * The context is not consulted; the page counts as configured when both the template and the
	 * mapping are set.
	 */
	boolean isConfigured(ServerContext context)
	{
		if (this.template == null || this.mapping == null)
		{
			return false;
		}

		return true;
	}

	public String getScenarioName()
	{
		return scenarioName;
	}

	public void setScenarioName(String scenarioName)
	{
		this.scenarioName = scenarioName;
	}

	public String getScenarioKey()
	{
		return scenarioKey;
	}

	public void setScenarioKey(String scenarioKey)
	{
		this.scenarioKey = scenarioKey;
	}

	public String getScenarioValue()
	{
		return scenarioValue;
	}

	public void setScenarioValue(String scenarioValue)
	{
		this.scenarioValue = scenarioValue;
	}

	public String getScenarioKeyTitle()
	{
		return scenarioKeyTitle;
	}

	public void setScenarioKeyTitle(String scenarioKeyTitle)
	{
		this.scenarioKeyTitle = scenarioKeyTitle;
	}
}
