package com.brivitra.patientengagement.core.component;

import java.util.EnumMap;
import java.util.Map;

/**
 * The registry of component APIs: the library registers each at start, components look them up.
 */
public class ComponentAPIProvider {
    private static final ComponentAPIProvider _instance = new ComponentAPIProvider();
    /**
     * Only touched inside the synchronized methods below, so register and get may run on different
     * threads.
     */
    private final Map<ComponentAPIKey, Object> _apis = new EnumMap<>(ComponentAPIKey.class);

    private ComponentAPIProvider() {
    }

    public static ComponentAPIProvider getComponentAPIProvider() {
        return _instance;
    }

    public synchronized void register(ComponentAPIKey key, Object api) {
        _apis.put(key, api);
    }

    /** The API registered under the key, or null when none is, or it is not of the type asked. */
    public synchronized <T> T get(ComponentAPIKey key, Class<T> type) {
        Object api = _apis.get(key);
        // isInstance is false for null, so a missing entry and a wrong type both give null instead
        // of an exception.
        return type.isInstance(api) ? type.cast(api) : null;
    }
}
