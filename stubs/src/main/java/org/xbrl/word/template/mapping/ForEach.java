// Stand-in for org.xbrl.word.template.mapping.ForEach, a class of a library no registry serves; called members only.
package org.xbrl.word.template.mapping;

/** A loop over repeated mapping content; callers only hold it. */
public class ForEach {
}
