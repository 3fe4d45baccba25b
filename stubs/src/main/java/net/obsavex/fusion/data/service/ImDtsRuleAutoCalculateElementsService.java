// Stand-in for net.obsavex.fusion.data.service.ImDtsRuleAutoCalculateElementsService, a class of a library no registry serves; called members only.
package net.obsavex.fusion.data.service;

public class ImDtsRuleAutoCalculateElementsService {
}
