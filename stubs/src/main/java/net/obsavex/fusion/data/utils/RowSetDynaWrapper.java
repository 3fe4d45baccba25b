// Stand-in for net.obsavex.fusion.data.utils.RowSetDynaWrapper, a class of a library no registry serves; called members only.
package net.obsavex.fusion.data.utils;

public class RowSetDynaWrapper {
}
