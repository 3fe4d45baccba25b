// Stand-in for system.lang.BigDecimalConstants, a class of a library no registry serves; called members only.
package system.lang;

public class BigDecimalConstants {
}
