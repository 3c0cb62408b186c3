/*
 * Looks up a service by its interface class: the interface name is mapped through a fixed table of
 * two implementation class names, and the implementation is created by reflection with its
 * no-argument constructor. The first instance stored is cached per interface and returned on later
 * calls.
 */
package com.galnotra.sdk.base.spi;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Service interface → implementation, one instance per interface. A module that is not part of
 * the build gives null.
 */
public class ServiceManager {
    private static final ServiceManager INSTANCE = new ServiceManager();
    private static final Map<String, String> IMPLEMENTATIONS = new HashMap<>();

    static {
        IMPLEMENTATIONS.put("com.galnotra.sdk.account.AccountService",
                "com.galnotra.sdk.account.AccountServiceImpl");
        IMPLEMENTATIONS.put("com.galnotra.sdk.compliance.ComplianceService",
                "com.galnotra.sdk.compliance.ComplianceServiceImpl");
    }

    private final ConcurrentHashMap<Class<?>, Object> instances = new ConcurrentHashMap<>();

    private ServiceManager() {
    }

    public static ServiceManager getInstance() {
        return INSTANCE;
    }

    @SuppressWarnings("unchecked")
    public <T> T get(Class<T> clazz) {
        Object found = instances.get(clazz);
        if (found != null) {
            return (T) found;
        }
        // An interface not in the table gives null.
        String implName = IMPLEMENTATIONS.get(clazz.getName());
        if (implName == null) {
            return null;
        }
        try {
            Class<?> impl = Class.forName(implName);
            Object created = impl.getDeclaredConstructor().newInstance();
            // putIfAbsent keeps one instance when two threads create at once; the other thread's
            // object is discarded and the stored one returned. clazz.cast throws when the class
            // does not implement the interface.
            Object prev = instances.putIfAbsent(clazz, clazz.cast(created));
            return (T) (prev != null ? prev : created);
        } catch (Throwable e) {
            return null;
        }
    }
}
