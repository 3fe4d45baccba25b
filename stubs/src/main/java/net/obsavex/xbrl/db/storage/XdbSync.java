// Stand-in for net.obsavex.xbrl.db.storage.XdbSync, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public class XdbSync {
}
