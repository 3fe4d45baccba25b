// Stand-in for org.xbrl.word.template.mapping.MapConcept, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

public class MapConcept {
}
