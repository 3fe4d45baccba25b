// Stand-in for org.xbrl.word.common.impl.DefaultResourceResolver, a class of a library no registry serves; called members only.
package org.xbrl.word.common.impl;

public class DefaultResourceResolver {
}
