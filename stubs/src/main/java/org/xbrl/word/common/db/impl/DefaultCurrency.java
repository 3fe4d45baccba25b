// Stand-in for org.xbrl.word.common.db.impl.DefaultCurrency, a class of a library no registry serves; called members only.
package org.xbrl.word.common.db.impl;

public class DefaultCurrency {
}
