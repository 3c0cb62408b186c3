/*
 * Caches one handler per class in a concurrent map, so repeated calls return the same object.
 */
package com.galnotra.sdk.base.handler;

import java.util.concurrent.ConcurrentHashMap;

/**
 * One instance per handler class, made with its no-argument constructor.
 */
public final class HandlerFactory {
    private static final ConcurrentHashMap<Class<?>, BaseProtoHandler> HANDLERS = new ConcurrentHashMap<>();

    private HandlerFactory() {
    }

    @SuppressWarnings("unchecked")
    public static <T extends BaseProtoHandler> T get(Class<T> clazz) {
        // If the constructor fails, the exception propagates and nothing is cached, so a later
        // call tries again.
        return (T) HANDLERS.computeIfAbsent(clazz, c -> {
            try {
                java.lang.reflect.Constructor<?> ctor = c.getDeclaredConstructor();
                // Allows handlers whose no-argument constructor is private.
                ctor.setAccessible(true);
                return (BaseProtoHandler) ctor.newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("cannot create " + c.getName(), e);
            }
        });
    }
}
