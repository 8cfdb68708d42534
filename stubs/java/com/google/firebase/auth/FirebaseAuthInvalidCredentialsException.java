// Stand-in for Firebase Auth's FirebaseAuthInvalidCredentialsException: a bad phone number or code.
package com.google.firebase.auth;

public class FirebaseAuthInvalidCredentialsException extends FirebaseAuthException {

    public FirebaseAuthInvalidCredentialsException(String code, String message) {
        super(code, message);
    }
}
