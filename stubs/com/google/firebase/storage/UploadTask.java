// Stand-in for Firebase Storage's UploadTask, which is not served: only the snapshot type is needed.
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
