// Stand-in for org.xbrl.word.template.annotation.DefaultBoolean, a class of a library no registry serves; called members only.
package org.xbrl.word.template.annotation;

public class DefaultBoolean {
}
