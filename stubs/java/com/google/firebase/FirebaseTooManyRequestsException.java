// Stand-in for Firebase's FirebaseTooManyRequestsException: a request was refused for exceeding a quota.
package com.google.firebase;

public class FirebaseTooManyRequestsException extends FirebaseException {

    public FirebaseTooManyRequestsException(String message) {
        super(message);
    }
}
