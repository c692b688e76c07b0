/*
 * Stand-in for Firebase Realtime Database's DataSnapshot (see FirebaseDatabase): a node is a
 * HashMap keyed by child key, a leaf a String, Boolean, Long or Double.
 */
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

public class DataSnapshot {
    private final Object value;

    DataSnapshot(Object value) {
        this.value = value;
    }

    public Object getValue() {
        return value;
    }

    public <T> T getValue(Class<T> valueType) {
        return valueType.cast(value);
    }

    public boolean hasChildren() {
        return getChildrenCount() > 0;
    }

    public long getChildrenCount() {
        return value instanceof Map ? ((Map<?, ?>) value).size() : 0;
    }

    public Iterable<DataSnapshot> getChildren() {
        ArrayList<DataSnapshot> children = new ArrayList<>();
        if (value instanceof Map)
            for (Map.Entry<?, ?> child : new TreeMap<>((Map<?, ?>) value).entrySet())
                children.add(new DataSnapshot(child.getValue()));
        return children;
    }
}
