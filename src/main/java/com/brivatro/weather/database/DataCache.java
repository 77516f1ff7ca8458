/*
 * Process-wide store of objects held in three separate HashMaps, keyed by int, by runtime class or
 * by String. push adds or replaces an entry, get reads one, and pop reads one and then removes it.
 * Each map is created by the first push of its key kind.
 */
package com.brivatro.weather.database;

import java.util.HashMap;
import java.util.Map;

/**
 * In-memory cache keyed by index, class or string.
 */
public class DataCache {

    /**
     * Shared instance, created under the class lock on the first getInstance call.
     */
    private static DataCache instance = null;
    private Map<Class<?>, Object> dataMap;
    private Map<Integer, Object> dataListMap;
    private Map<String, Object> dataListMap2;

    public static DataCache getInstance() {
        if(instance == null) {
            synchronized (DataCache.class) {
                if (instance == null) {
                    instance = new DataCache();
                }
            }
        }
        return instance;
    }

    public DataCache() {
    }

    /**
     * The cast is unchecked, so a wrong T fails with ClassCastException where the caller uses the
     * result, not here. Needs an earlier push(int, ...), since that push creates the map.
     */
    public <T> T get(int index) {
        return (T) this.dataListMap.get(index);
    }

    /**
     * Matches the exact runtime class given to push(T). After push(new ArrayList<>()),
     * get(ArrayList.class) finds it but get(List.class) returns null.
     */
    public <T> T get(Class c) {
        return (T)this.dataMap.get(c);
    }

    public <T> T get(String index) {
        return (T) this.dataListMap2.get(index);
    }


    public Map<String, Object> getDataListMap2() {
        return dataListMap2;
    }

    /**
     * Returns null and removes nothing when the key is absent.
     */
    public <T> T pop(int index) {
        T data = (T) this.dataListMap.get(index);
        this.dataListMap.remove(index);
        return  data;
    }

    public <T> T pop(Class c) {
        T data = (T) dataMap.get(c);
        dataMap.remove(c);
        return data;
    }

    public <T> T pop(String index) {
        T data = (T) this.dataListMap2.get(index);
        this.dataListMap2.remove(index);
        return  data;
    }

    public <T> void push(int index, T object) {
        if(dataListMap == null) {
            this.dataListMap = new HashMap<>();
        }

        this.dataListMap.put(index, object);
    }

    /**
     * There is one slot per runtime class, so pushing a second object of the same class replaces
     * the first.
     */
    public <T> void push(T object) {
        if(dataMap == null) {
            dataMap = new HashMap<>();
        }
        dataMap.put(object.getClass(), object);
    }

    public <T> void push(String index, T object) {
        if(dataListMap2 == null) {
            this.dataListMap2 = new HashMap<>();
        }

        this.dataListMap2.put(index, object);
    }
}
