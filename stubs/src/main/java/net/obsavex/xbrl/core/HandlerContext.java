// Stand-in for net.obsavex.xbrl.core.HandlerContext, a class of a library no registry serves; called members only.
// What a loader works with: options, the URL resolver, defaults, and where its messages go (sendMessage,
// which subclasses override; here they are dropped).
package net.obsavex.xbrl.core;

public class HandlerContext {
	private XbrlOptions options = new XbrlOptions();
	private XbrlUrlResolver xmlResolver = new XbrlUrlResolver();

	public XbrlOptions getOptions() {
		return options;
	}

	public XbrlUrlResolver getXmlResolver() {
		return xmlResolver;
	}

	public void setXmlResolver(XbrlUrlResolver xmlResolver) {
		this.xmlResolver = xmlResolver;
	}

	public void setDefaultLang(String defaultLang) {
	}

	public void setDefaultSilence(boolean defaultSilence) {
	}

	public void sendMessage(XbrlMessage message) {
	}
}
