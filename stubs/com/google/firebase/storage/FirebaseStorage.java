// Stand-in for Firebase Storage, which is not served: the "cloud" is an in-memory map (see StorageReference).
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReferenceFromUrl(String url) {
        return new StorageReference(url);
    }
}
