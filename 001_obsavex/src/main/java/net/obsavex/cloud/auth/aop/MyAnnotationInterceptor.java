/*
 * Shiro permission interceptor that looks for RequiresObjectPermisions on the invoked method only,
 * not on its class. With or without the annotation, the call goes through the inherited
 * assertAuthorized check before proceeding, and the method's result is returned unchanged.
 */
package net.obsavex.cloud.auth.aop;

import net.obsavex.cloud.auth.annotation.RequiresObjectPermisions;

import org.apache.shiro.aop.MethodInvocation;
import org.apache.shiro.authz.aop.PermissionAnnotationMethodInterceptor;

public class MyAnnotationInterceptor extends PermissionAnnotationMethodInterceptor
{
    @RequiresObjectPermisions(value = "resourceType:create:{1}", objectArgIndex = 0)
    public Object invoke(MethodInvocation mi) throws Throwable
    {

        // 获取注解的权限信息，根据ObjectArg的下标（0base）,获取对象。
        RequiresObjectPermisions rpAnnotation = mi.getMethod().getAnnotation(RequiresObjectPermisions.class);
        if (rpAnnotation == null)
        {
            assertAuthorized(mi);
            return mi.proceed();
        }
        int objectArgIndex = rpAnnotation.objectArgIndex();
        // objectArgIndex must be a valid index into the call's arguments; otherwise an
        // ArrayIndexOutOfBoundsException is thrown before any authorization check runs.
        Object obj = mi.getArguments()[objectArgIndex];

        //
        // @TODO 根据obj获取动态权限信息：
        //
        String res = rpAnnotation.value() + ":" + obj;

        //
        // 调用内部校验权限方法。
        //
        assertAuthorized(mi);
        Object result = mi.proceed();

        return result;
    }



}
