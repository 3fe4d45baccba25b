// Stand-in for org.xbrl.word.common.ResourceResolver, a class of a library no registry serves; called members only.
package org.xbrl.word.common;

public class ResourceResolver {
}
