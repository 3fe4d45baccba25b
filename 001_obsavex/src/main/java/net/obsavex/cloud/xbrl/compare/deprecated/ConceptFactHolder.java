/*
 * Pairs a fixed QName with a Fact that can be set and replaced later; the fact is null until
 * setFact runs.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

import net.obsavex.xbrl.core.Fact;

import system.qizx.api.QName;

class ConceptFactHolder {

	private final QName qname;

	private Fact fact;

	ConceptFactHolder(QName qname) {
		this.qname = qname;
	}

	public QName getQname() {
		return qname;
	}

	public Fact getFact() {
		return fact;
	}

	public void setFact(Fact fact) {
		this.fact = fact;
	}

}
