// Shared base (package-private, no type of the library) of the stand-ins MapTuple and MapAxisTuple: a repeated part
// of a mapping. Plain: mapping files are not read into nodes, so the layout has its defaults (no xtype, no row group
// key, used as a table).
package org.xbrl.word.template.mapping;

abstract class MapTupleBase extends MapConcept {
	MapTupleBase() {
	}

	MapTupleBase(DocumentMapping ownerDocument) {
		super(ownerDocument);
	}

	public String getXtype() {
		return "";
	}

	public String getRowGroupKey() {
		return null;
	}

	public TupleUsage getUsage() {
		return TupleUsage.Table;
	}
}
