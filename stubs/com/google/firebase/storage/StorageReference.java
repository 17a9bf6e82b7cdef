// Stand-in for Firebase Storage's StorageReference, which is not served: objects live in a
// static in-memory map from full path to a copy of the bytes, shared by all references.
package com.google.firebase.storage;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.HashMap;
import java.util.Map;

public class StorageReference {
    private static final Map<String, byte[]> cloud = new HashMap<String, byte[]>();

    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String pathSegment) {
        if (path.endsWith("/")) {
            return new StorageReference(path + pathSegment);
        }
        return new StorageReference(path + "/" + pathSegment);
    }

    public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
        byte[] stored;
        synchronized (cloud) {
            stored = cloud.get(path);
        }
        if (stored == null) {
            return Tasks.forException(new Exception("Object does not exist at location."));
        }
        if (stored.length > maxDownloadSizeBytes) {
            return Tasks.forException(new Exception("Object is larger than the maximum download size."));
        }
        return Tasks.forResult(stored.clone());
    }

    public Task<UploadTask.TaskSnapshot> putBytes(byte[] bytes) {
        synchronized (cloud) {
            cloud.put(path, bytes.clone());
        }
        return Tasks.forResult(new UploadTask.TaskSnapshot());
    }
}
