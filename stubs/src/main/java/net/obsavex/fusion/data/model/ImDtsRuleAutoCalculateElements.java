// Stand-in for net.obsavex.fusion.data.model.ImDtsRuleAutoCalculateElements, a class of a library no registry serves; called members only.
package net.obsavex.fusion.data.model;

public class ImDtsRuleAutoCalculateElements {
}
