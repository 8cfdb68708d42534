// Stand-in for Cloud Firestore's FirebaseFirestore: an in-memory document tree, keyed by slash path, whose reads
// complete on the main looper. Runs and tests fill it with DocumentReference.set.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

public class FirebaseFirestore {

    private static FirebaseFirestore instance;

    // document path -> fields, in the order the documents were first set
    private final Map<String, Map<String, Object>> documents = new LinkedHashMap<>();

    public static synchronized FirebaseFirestore getInstance() {
        if (instance == null) {
            instance = new FirebaseFirestore();
        }
        return instance;
    }

    /** Not Firebase API: drops the shared instance and its documents so each test starts clean. */
    public static synchronized void resetInstanceForTests() {
        instance = null;
    }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    public DocumentReference document(String documentPath) {
        return new DocumentReference(this, documentPath);
    }

    synchronized void write(String documentPath, Map<String, Object> data) {
        documents.put(documentPath, copy(data));
    }

    synchronized DocumentSnapshot read(String documentPath) {
        Map<String, Object> data = documents.get(documentPath);
        return new DocumentSnapshot(lastSegment(documentPath), data == null ? null : copy(data));
    }

    /** The documents set directly in the collection, not those that only hold sub-collections. */
    synchronized List<DocumentSnapshot> readCollection(String collectionPath) {
        List<DocumentSnapshot> result = new ArrayList<>();
        String prefix = collectionPath + "/";
        for (Map.Entry<String, Map<String, Object>> entry : documents.entrySet()) {
            String path = entry.getKey();
            if (path.startsWith(prefix) && path.indexOf('/', prefix.length()) < 0) {
                result.add(new DocumentSnapshot(lastSegment(path), copy(entry.getValue())));
            }
        }
        return result;
    }

    /** Runs the work on the main looper, as the real client delivers results, and completes the task with it. */
    static <T> Task<T> onMainLooper(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    static String checkPath(String path, boolean document) {
        String[] segments = path.split("/");
        for (String segment : segments) {
            if (segment.isEmpty()) {
                throw new IllegalArgumentException("Invalid path (" + path + "). Paths must not contain // in them.");
            }
        }
        if ((segments.length % 2 == 0) != document) {
            throw new IllegalArgumentException("Invalid " + (document ? "document" : "collection")
                    + " reference. " + (document ? "Document references must have an even"
                    : "Collection references must have an odd") + " number of segments, but " + path
                    + " has " + segments.length);
        }
        return path;
    }

    static String lastSegment(String path) {
        return path.substring(path.lastIndexOf('/') + 1);
    }

    private static Map<String, Object> copy(Map<String, Object> data) {
        @SuppressWarnings("unchecked")
        Map<String, Object> result = (Map<String, Object>) stored(data);
        return result;
    }

    /** A deep copy holding the types Firestore gives back: whole numbers as Long, Float as Double. */
    private static Object stored(Object value) {
        if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
            return ((Number) value).longValue();
        } else if (value instanceof Float) {
            return ((Float) value).doubleValue();
        } else if (value instanceof Map) {
            Map<String, Object> map = new HashMap<>();
            for (Map.Entry<?, ?> entry : ((Map<?, ?>) value).entrySet()) {
                map.put((String) entry.getKey(), stored(entry.getValue()));
            }
            return map;
        } else if (value instanceof List) {
            List<Object> list = new ArrayList<>();
            for (Object item : (List<?>) value) {
                list.add(stored(item));
            }
            return list;
        }
        return value;
    }
}
