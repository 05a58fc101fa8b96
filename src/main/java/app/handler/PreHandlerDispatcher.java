/*
 * Passes coroutine exceptions to the thread pre-handler that the platform exposes on API 26 and
 * 27, which is found once by reflection. handleException forwards to dispatchUncaught.
 * dispatchUncaught resolves and caches the static Thread method, invokes it, and gives the current
 * thread and the cause to the handler it returns, if there is one.
 */
package app.handler;

import android.os.Build;

import kotlin.coroutines.AbstractCoroutineContextElement;
import kotlin.coroutines.CoroutineContext;

import kotlinx.coroutines.CoroutineExceptionHandler;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public final class PreHandlerDispatcher extends AbstractCoroutineContextElement implements CoroutineExceptionHandler {

    // Holds this until the lookup has run, then the found method or null.
    private volatile Object _preHandler = this;

    public PreHandlerDispatcher(){
        super(CoroutineExceptionHandler.Key);
    }

    @Override
    public void handleException(CoroutineContext context, Throwable exception) {
        try {
            dispatchUncaught(exception);
        } catch (IllegalAccessException | InvocationTargetException e) {
            // Reflection failures from invoking the cached method come out here as unchecked
            // exceptions, because the interface method cannot declare them.
            throw new RuntimeException(e);
        }
    }

    public final void dispatchUncaught(Throwable cause) throws IllegalAccessException, InvocationTargetException {
        // Outside API 26 to 27, nothing is looked up or called.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
            return;

        Method method;
        Object preHandler = _preHandler;
        // Two threads may both see the sentinel and run the lookup; this only repeats work before
        // one result is stored.
        if (preHandler != this)
            method = (Method) preHandler;
        else {
            try {
                method = Thread.class.getDeclaredMethod("getUncaughtExceptionPreHandler");
                // A non-public or non-static method is cached as null, so later calls skip the
                // lookup and do nothing.
                if (!Modifier.isPublic(method.getModifiers()) || !Modifier.isStatic(method.getModifiers()))
                    method = null;
            } catch (Throwable ignored) {
                method = null;
            }
            _preHandler = method;
        }

        Thread.UncaughtExceptionHandler exceptionHandler = null;
        // Invoking with a null receiver works because the method was checked to be static.
        Object pre = method != null ? method.invoke(null) : null;
        if (pre instanceof Thread.UncaughtExceptionHandler)
            exceptionHandler = (Thread.UncaughtExceptionHandler) pre;
        if (exceptionHandler != null)
            exceptionHandler.uncaughtException(Thread.currentThread(), cause);
    }
}
