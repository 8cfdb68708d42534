// Stand-in for Firebase Auth's FirebaseAuth: phone sign-in against the codes PhoneAuthProvider sent, in memory.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.HashMap;
import java.util.Map;

public class FirebaseAuth {

    private static FirebaseAuth instance;

    // verification id -> {sms code, verified E.164 number}
    private final Map<String, String[]> sentCodes = new HashMap<>();
    private FirebaseUser currentUser;

    public static synchronized FirebaseAuth getInstance() {
        if (instance == null) {
            instance = new FirebaseAuth();
        }
        return instance;
    }

    /** Not Firebase API: drops the shared instance (signed-in user, sent codes) so each test starts clean. */
    public static synchronized void resetInstanceForTests() {
        instance = null;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    /** Succeeds only for a credential whose code is the one sent for its verification id. */
    public Task<AuthResult> signInWithCredential(PhoneAuthCredential phone) {
        TaskCompletionSource<AuthResult> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> {
            synchronized (this) {
                String[] sent = sentCodes.get(phone.getVerificationId());
                if (sent == null) {
                    source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_ID",
                            "The verification ID used to create the phone auth credential is invalid."));
                } else if (!sent[0].equals(phone.getSmsCode())) {
                    source.setException(new FirebaseAuthInvalidCredentialsException("ERROR_INVALID_VERIFICATION_CODE",
                            "The sms verification code used to create the phone auth credential is invalid."));
                } else {
                    // The uid is "uid-" plus the number's digits, so "+15551234567" gives
                    // "uid-15551234567"; Firebase gives opaque uids.
                    FirebaseUser user = new FirebaseUser("uid-" + sent[1].replaceAll("\\D", ""), sent[1]);
                    currentUser = user;
                    source.setResult(() -> user);
                }
            }
        });
        return source.getTask();
    }

    synchronized void rememberSentCode(String verificationId, String code, String phoneNumber) {
        sentCodes.put(verificationId, new String[] {code, phoneNumber});
    }
}
