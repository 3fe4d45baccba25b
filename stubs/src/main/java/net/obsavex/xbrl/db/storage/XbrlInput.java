// Stand-in for net.obsavex.xbrl.db.storage.XbrlInput, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

import java.util.Map;

import org.xml.sax.InputSource;

import net.obsavex.xbrl.core.XbrlInstance;

public class XbrlInput {
	private String xbrlFileName;
	private XbrlInstance xbrlInstance;
	private InputSource[] dbMappings;

	public void setMetaData(Map<String, String> metaData) {
	}

	public String getXbrlFileName() {
		return xbrlFileName;
	}

	public void setXbrlFileName(String xbrlFileName) {
		this.xbrlFileName = xbrlFileName;
	}

	public XbrlInstance getXbrlInstance() {
		return xbrlInstance;
	}

	public void setXbrlInstance(XbrlInstance xbrlInstance) {
		this.xbrlInstance = xbrlInstance;
	}

	public InputSource[] getDbMappings() {
		return dbMappings;
	}

	public void setDbMappings(InputSource[] dbMappings) {
		this.dbMappings = dbMappings;
	}

	public void setMetaData2(Map<String, String> metaData2) {
	}

	public void setDirectImport(boolean directImport) {
	}

	public void setTemplateContexts(String templateContexts) {
	}
}
