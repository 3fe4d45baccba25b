// Stand-in for net.obsavex.xbrl.db.storage.XdbResults, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public class XdbResults {
}
