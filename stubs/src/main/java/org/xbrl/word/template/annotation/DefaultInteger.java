// Stand-in for org.xbrl.word.template.annotation.DefaultInteger, a class of a library no registry serves; called members only.
package org.xbrl.word.template.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Default value of a int property. */
@Retention(RetentionPolicy.RUNTIME)
@Target({ ElementType.METHOD, ElementType.FIELD })
public @interface DefaultInteger {
	int value();
}
