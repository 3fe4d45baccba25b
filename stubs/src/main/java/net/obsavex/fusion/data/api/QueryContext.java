// Stand-in for net.obsavex.fusion.data.api.QueryContext, a class of a library no registry serves; called members only.
package net.obsavex.fusion.data.api;

public class QueryContext {
}
