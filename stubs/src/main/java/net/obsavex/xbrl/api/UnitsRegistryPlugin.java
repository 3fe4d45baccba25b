// Stand-in for net.obsavex.xbrl.api.UnitsRegistryPlugin, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.api;

public class UnitsRegistryPlugin {
}
