// Stand-in for net.obsavex.xbrl.db.storage.WordCC, a class of a library no registry serves; called members only.
// Registered with the PostgreSQL driver as the "wordcc" column type; the value is kept as the driver's text.
package net.obsavex.xbrl.db.storage;

import org.postgresql.util.PGobject;

public class WordCC extends PGobject {
	private static final long serialVersionUID = 1L;

	public WordCC() {
		setType("wordcc");
	}
}
