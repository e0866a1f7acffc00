/*
 * Forwards every call on a dynamic proxy unchanged to a target object through reflection;
 * subclasses override invoke to inspect or change results. setTarget returns this for chaining. It
 * must be called before the proxy is used, or forwarding has no receiver.
 */
package com.evrivel.ue4;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ProxyHandler implements InvocationHandler {
    protected Object target;

    public ProxyHandler setTarget(final Object target) {
        this.target = target;
        return this;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args)
            throws IllegalAccessException, InvocationTargetException {
        // An exception thrown by the target reaches the proxy's caller wrapped in
        // InvocationTargetException, not unwrapped.
        return method.invoke(target, args);
    }
}
