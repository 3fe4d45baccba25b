// Stand-in for org.xbrl.word.common.db.Repository, a class of a library no registry serves; called members only.
package org.xbrl.word.common.db;

public class Repository {
}
