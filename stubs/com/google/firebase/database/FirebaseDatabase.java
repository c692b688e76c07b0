/*
 * Stand-in for Firebase Realtime Database, which is not served here. One JSON-like tree is held
 * in memory by the process and shared by every getInstance(); when the system property
 * firebase.data names a JSON file, the tree starts from it. Listeners are called on the main
 * thread, after the call that registers them, as the real client does.
 */
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

public class FirebaseDatabase {
    private static FirebaseDatabase instance;
    private static long lastPushId;

    private HashMap<String, Object> root = new HashMap<>();
    private final ArrayList<ChildWatch> childWatches = new ArrayList<>();

    private static class ChildWatch {
        final String path;
        final ChildEventListener listener;
        final HashSet<String> delivered = new HashSet<>();

        ChildWatch(String path, ChildEventListener listener) {
            this.path = path;
            this.listener = listener;
        }
    }

    public static synchronized FirebaseDatabase getInstance() {
        if (instance == null) {
            instance = new FirebaseDatabase();
            String dataFile = System.getProperty("firebase.data");
            if (dataFile != null) {
                try {
                    instance.set("", new JSONObject(new String(Files.readAllBytes(Paths.get(dataFile)), "UTF-8")));
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot read " + dataFile, e);
                }
            }
        }
        return instance;
    }

    public DatabaseReference getReference() {
        return new DatabaseReference(this, "");
    }

    public DatabaseReference getReference(String path) {
        return getReference().child(path);
    }

    static void post(Runnable runnable) {
        new Handler(Looper.getMainLooper()).post(runnable);
    }

    /** A key that is unique and sorts after every key pushed before it. */
    static synchronized String pushKey() {
        // Keys here are "-" plus a number, whereas Firebase push keys are 20 characters that mix a
        // timestamp with random characters.
        lastPushId = Math.max(lastPushId + 1, System.currentTimeMillis() * 1000);
        return "-" + lastPushId;
    }

    /** A copy of the value at path, in the form snapshots hand out; null when absent. */
    synchronized Object get(String path) {
        Object node = root;
        for (String key : path.split("/")) {
            if (key.isEmpty()) continue;
            node = node instanceof Map ? ((Map<?, ?>) node).get(key) : null;
        }
        return toValue(node);
    }

    @SuppressWarnings("unchecked")
    synchronized void set(String path, Object value) {
        value = toValue(value);
        String[] keys = path.split("/");
        if (path.isEmpty()) {
            root = value instanceof HashMap ? (HashMap<String, Object>) value : new HashMap<>();
        } else {
            HashMap<String, Object> node = root;
            for (int i = 0; i < keys.length - 1; i++) {
                Object child = node.get(keys[i]);
                if (!(child instanceof HashMap)) node.put(keys[i], child = new HashMap<String, Object>());
                node = (HashMap<String, Object>) child;
            }
            if (value == null) node.remove(keys[keys.length - 1]);
            else node.put(keys[keys.length - 1], value);
        }
        // Only children with new keys reach listeners; changed or removed children fire no
        // onChildChanged or onChildRemoved, unlike Firebase.
        for (ChildWatch watch : new ArrayList<>(childWatches)) deliverNewChildren(watch);
    }

    synchronized void addChildWatch(String path, ChildEventListener listener) {
        ChildWatch watch = new ChildWatch(path, listener);
        childWatches.add(watch);
        deliverNewChildren(watch);
    }

    synchronized void removeChildWatch(ChildEventListener listener) {
        childWatches.removeIf(watch -> watch.listener == listener);
    }

    @SuppressWarnings("unchecked")
    private void deliverNewChildren(ChildWatch watch) {
        Object node = get(watch.path);
        if (!(node instanceof HashMap)) return;
        String previousKey = null;
        for (Map.Entry<String, Object> child : new TreeMap<>((HashMap<String, Object>) node).entrySet()) {
            // A key that has been delivered once is never sent again, even after it is removed and
            // written anew, whereas Firebase would fire onChildAdded again.
            if (watch.delivered.add(child.getKey())) {
                DataSnapshot snapshot = new DataSnapshot(child.getValue());
                String previous = previousKey;
                post(() -> {
                    if (childWatches.contains(watch)) watch.listener.onChildAdded(snapshot, previous);
                });
            }
            previousKey = child.getKey();
        }
    }

    /**
     * Converts a value to the stored form, copying it: whole numbers become Long, maps, JSON
     * objects and other objects (by their public fields) become HashMaps; empty maps become null.
     */
    static Object toValue(Object value) {
        if (value == null || value == JSONObject.NULL) return null;
        if (value instanceof String || value instanceof Boolean) return value;
        if (value instanceof Number) {
            double number = ((Number) value).doubleValue();
            return number == Math.rint(number) ? (Object) (long) number : (Object) number;
        }
        HashMap<String, Object> map = new HashMap<>();
        try {
            if (value instanceof Map) {
                for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet())
                    putValue(map, entry.getKey().toString(), entry.getValue());
            } else if (value instanceof JSONObject) {
                for (Iterator<String> keys = ((JSONObject) value).keys(); keys.hasNext(); ) {
                    String key = keys.next();
                    putValue(map, key, ((JSONObject) value).opt(key));
                }
            } else {
                // Objects map only by their public fields; Firebase also reads public getters.
                for (Field field : value.getClass().getFields())
                    if (!Modifier.isStatic(field.getModifiers())) putValue(map, field.getName(), field.get(value));
            }
        } catch (IllegalAccessException e) {
            throw new IllegalArgumentException(e);
        }
        return map.isEmpty() ? null : map;
    }

    private static void putValue(HashMap<String, Object> map, String key, Object value) {
        value = toValue(value);
        if (value != null) map.put(key, value);
    }
}
