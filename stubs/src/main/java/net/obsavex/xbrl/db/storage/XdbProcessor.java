// Stand-in for net.obsavex.xbrl.db.storage.XdbProcessor, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.db.storage;

public class XdbProcessor {
}
