/*
 * A lazily created, process-wide registry that maps a class key to one service object.
 * PokerApplication fills it at startup, and other code reads it through resolve, which returns
 * null for unknown keys.
 */
package com.britevio.f2fpoker.core;

import java.util.HashMap;

public class DependencyContainer {

    private static DependencyContainer _instance;

    private HashMap<Class, Object> _dependencies;

    private DependencyContainer() {

        _dependencies = new HashMap<Class, Object>();
    }

    public static DependencyContainer getInstance() {

        if(_instance == null) {
            _instance = new DependencyContainer();
        }

        return _instance;
    }

    public void register(Class cls, Object o) {

        // The first registration for a class wins; later calls with the same key are ignored.
        if(!_dependencies.containsKey(cls)) {
            _dependencies.put(cls,o);
        }
    }

    public <T> T resolve(Class<T> cls) {

        if(_dependencies.containsKey(cls)) {

            return (T)_dependencies.get(cls);
        } else return null;
    }

}
