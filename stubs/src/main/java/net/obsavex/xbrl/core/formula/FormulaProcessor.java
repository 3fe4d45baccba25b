// Stand-in for net.obsavex.xbrl.core.formula.FormulaProcessor, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.formula;

public class FormulaProcessor {
}
