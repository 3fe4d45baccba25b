// Stand-in for net.obsavex.xbrl.core.error.VerificationReportBuilder, a class of a library no registry serves; called members only.
package net.obsavex.xbrl.core.error;

public class VerificationReportBuilder {
}
