package com.galnotra.sdk.base.manager;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Components by number (7 = Play Games). A component that is not registered is absent (null).
 */
public class ManagerCenter {
    public static final int COMPONENT_PLAY_GAMES = 7;

    private static final ManagerCenter INSTANCE = new ManagerCenter();
    private final ConcurrentHashMap<Integer, BaseManager> components = new ConcurrentHashMap<>();

    private ManagerCenter() {
    }

    public static ManagerCenter getInstance() {
        return INSTANCE;
    }

    public void registerComponent(int id, BaseManager manager) {
        components.put(id, manager);
    }

    public BaseManager getComponent(int id) {
        return components.get(id);
    }
}
