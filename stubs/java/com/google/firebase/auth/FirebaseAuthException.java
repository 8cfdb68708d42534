// Stand-in for Firebase Auth's FirebaseAuthException: an auth failure with an error code.
package com.google.firebase.auth;

import com.google.firebase.FirebaseException;

public class FirebaseAuthException extends FirebaseException {

    public FirebaseAuthException(String code, String message) {
        // The error code is kept only in the message here; Firebase also offers it through
        // getErrorCode().
        super(code + ": " + message);
    }
}
