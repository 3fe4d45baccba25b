/*
 * Runtime-visible annotation for classes or methods carrying permission strings, the zero-based
 * index of the method argument that is the permission target, and a Shiro AND/OR mode defaulting
 * to AND.
 */
package net.obsavex.cloud.auth.annotation;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.apache.shiro.authz.annotation.Logical;

@Target({ElementType.TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface RequiresObjectPermisions {
    String[] value();

    /**
     * 动态权限的目标主体在方法参数中的下标（从0开始）。
     *
     * @return
     */
    int objectArgIndex();


    Logical logical() default Logical.AND;
}
