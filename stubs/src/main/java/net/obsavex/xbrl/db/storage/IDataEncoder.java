// Stand-in for net.obsavex.xbrl.db.storage.IDataEncoder, an interface of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public interface IDataEncoder {
	String encodeString(String value, int flags);

	String decodeString(String value, int flags);
}
