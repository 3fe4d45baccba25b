// Stand-in for org.xbrl.word.template.mapping.MapMultiple, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

public class MapMultiple {
}
