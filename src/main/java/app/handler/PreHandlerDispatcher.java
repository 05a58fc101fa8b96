package app.handler;

import async.Dispatchers;

import android.os.Build;

import context.AbstractHandler;
import context.ExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * Hands an uncaught exception to the pre-handler that Thread exposes by reflection, and does so on
 * API 26 and 27 only.
 */
public final class PreHandlerDispatcher extends AbstractHandler implements ExceptionHandler {

    // Holds this until the lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    public PreHandlerDispatcher(){
        super(Dispatchers.KEY);
    }

    public final void dispatchUncaught(Throwable cause) throws IllegalAccessException, InvocationTargetException {
        if (Build.VERSION.SDK_INT < 26 || Build.VERSION.SDK_INT >= 28)
            return;

        Method method;
        // The volatile is read once. The lookup result, including null, is cached so the lookup
        // normally runs once.
        Object preHandler = _preHandler;
        if (preHandler != this)
            method = (Method) preHandler;
        else {
            try {
                method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // The method must be public and static because it is invoked with no receiver.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers()))
                    method = null;
            } catch (Throwable ignored) {
                method = null;
            }
            _preHandler = method;
        }

        Thread.UncaughtExceptionHandler exceptionHandler = null;
        Object pre = method != null ? method.invoke(null) : null;
        // Any return value that is not a handler is ignored.
        if (pre instanceof Thread.UncaughtExceptionHandler)
            exceptionHandler = (Thread.UncaughtExceptionHandler) pre;
        if (exceptionHandler != null)
            exceptionHandler.uncaughtException(Thread.currentThread(), cause);
    }
}
