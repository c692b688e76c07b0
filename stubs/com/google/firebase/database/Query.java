/*
 * Stand-in for Firebase Realtime Database's Query (see FirebaseDatabase): children are ordered by
 * key; orderByChild(name).equalTo(value) keeps the children whose name child equals value.
 */
package com.google.firebase.database;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Query {
    final FirebaseDatabase database;
    final String path;
    private String orderChild;
    private Object equalValue;
    private int limit = Integer.MAX_VALUE;

    Query(FirebaseDatabase database, String path) {
        this.database = database;
        this.path = path;
    }

    private Query with(String orderChild, Object equalValue, int limit) {
        Query query = new Query(database, path);
        query.orderChild = orderChild;
        query.equalValue = equalValue;
        query.limit = limit;
        return query;
    }

    public Query orderByKey() {
        return with(null, null, limit);
    }

    /**
     * Children stay in key order here, whereas Firebase sorts them by this child.
     */
    public Query orderByChild(String name) {
        return with(name, equalValue, limit);
    }

    public Query equalTo(String value) {
        return with(orderChild, value, limit);
    }

    public Query limitToLast(int count) {
        return with(orderChild, equalValue, count);
    }

    @SuppressWarnings("unchecked")
    DataSnapshot snapshot() {
        Object value = database.get(path);
        if (value instanceof HashMap) {
            TreeMap<String, Object> children = new TreeMap<>((HashMap<String, Object>) value);
            if (equalValue != null)
                children.values().removeIf(child -> !(child instanceof Map && equalValue.equals(((Map<?, ?>) child).get(orderChild))));
            while (children.size() > limit) children.pollFirstEntry();
            value = children.isEmpty() ? null : new HashMap<>(children);
        }
        return new DataSnapshot(value);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        FirebaseDatabase.post(() -> listener.onDataChange(snapshot()));
    }

    public ChildEventListener addChildEventListener(ChildEventListener listener) {
        // The query's filter and limit are ignored here; Firebase applies them to child events.
        database.addChildWatch(path, listener);
        return listener;
    }

    public void removeEventListener(ChildEventListener listener) {
        database.removeChildWatch(listener);
    }
}
