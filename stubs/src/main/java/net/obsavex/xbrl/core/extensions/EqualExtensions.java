// Stand-in for net.obsavex.xbrl.core.extensions.EqualExtensions, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.extensions;

public class EqualExtensions {
}
