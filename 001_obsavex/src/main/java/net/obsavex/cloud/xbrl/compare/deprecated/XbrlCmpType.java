/*
 * Comparison modes; CompareContext.getCmpType maps an unset value to Simple.
 */
package net.obsavex.cloud.xbrl.compare.deprecated;

public enum XbrlCmpType {
    Unkown,
    Simple, //简单的次序对比
    Presentation //按照presentationLink对比
}
