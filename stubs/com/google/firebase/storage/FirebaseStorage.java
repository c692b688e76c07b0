/*
 * Stand-in for Firebase Storage, which is not served here: files are kept in the app's own files
 * folder, under storage/ and the reference's path (see StorageReference).
 */
package com.google.firebase.storage;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    public static FirebaseStorage getInstance() {
        return instance;
    }

    public StorageReference getReference(String path) {
        return new StorageReference(path);
    }
}
