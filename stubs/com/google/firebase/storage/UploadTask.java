/*
 * Stand-in for Firebase Storage's UploadTask (see FirebaseStorage): the app uses only its snapshot
 * type, so putFile hands back a plain Task of it.
 */
package com.google.firebase.storage;

public class UploadTask {
    public static class TaskSnapshot {
    }
}
