// Stand-in for net.obsavex.fusion.data.api.TupleKeyType, a class of a library no registry serves; called members only.
// How prior-period tuples are matched: without primary key (PK_NP) or by a primary key (PK_SP).
package net.obsavex.fusion.data.api;

public enum TupleKeyType {
	PK_NP, PK_SP
}
