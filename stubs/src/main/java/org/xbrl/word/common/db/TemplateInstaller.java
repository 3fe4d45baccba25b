// Stand-in for org.xbrl.word.common.db.TemplateInstaller, a class of a library no registry serves; called members only.
package org.xbrl.word.common.db;

public class TemplateInstaller {
}
