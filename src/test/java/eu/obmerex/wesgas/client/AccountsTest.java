/*
 * Robolectric tests of the account flows: sign-up, password reset, adding a phone number,
 * refreshing user info and logout. They run real activities against the backend and the app
 * instance that AppTestBase provides. Each flow clicks views, waits for the next started activity
 * with awaitStarted, and reads the SMS code logged under the FirebaseAuthStub tag. Assertions then
 * check the users and requests the backend recorded, plus the default preferences where the app
 * keeps token, username and phoneNumbers.
 */
package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.Spinner;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.navigation.NavigationView;
import com.google.android.material.textfield.TextInputLayout;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.google.firebase.firestore.FirebaseFirestore;

import eu.obmerex.wesgas.client.models2.Order;
import eu.obmerex.wesgas.client.utils.Constants;
import eu.obmerex.wesgas.client.viewmodels.GasViewModel;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import net.rimoto.intlphoneinput.IntlPhoneInput;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

public class AccountsTest extends AppTestBase {
    /**
     * Path prefix of the auth endpoints; recorded requests are matched as this prefix plus the
     * endpoint name.
     */
    private static final String AUTH = "/api/v1/authenticate/";

    private SharedPreferences prefs() {
        // The app's default preferences, where the session token, username and phone numbers are
        // checked.
        return PreferenceManager.getDefaultSharedPreferences(app);
    }

    /** The code the Auth stand-in last "sent" by SMS. */
    private String smsCode() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("FirebaseAuthStub");
        // Takes the latest log line and strips everything up to the last ": ", so a message ending
        // in ": 123456" gives 123456. Callers wait for a log entry first, because an empty list
        // would make the index -1.
        return logs.get(logs.size() - 1).msg.replaceAll(".*: ", "");
    }

    /** Opens VerifyPhoneNumber with the intent a screen started and enters the SMS code. */
    private VerifyPhoneNumber verify(Intent intent) {
        VerifyPhoneNumber screen = Robolectric.buildActivity(VerifyPhoneNumber.class, intent).setup().get();
        // Waits until a code has been logged before smsCode reads it.
        waitFor("the SMS code", () -> !ShadowLog.getLogsForTag("FirebaseAuthStub").isEmpty());
        enterCode(screen, smsCode());
        return screen;
    }

    /**
     * Fills the EditText inside the TextInputLayout, then clicks verify, which is what triggers
     * the code check.
     */
    private void enterCode(VerifyPhoneNumber screen, String code) {
        ((TextInputLayout) screen.findViewById(R.id.input_layout_verify_phone)).getEditText().setText(code);
        screen.findViewById(R.id.verify_phone_button).performClick();
    }

    private Intent awaitStarted(Activity from, Class<?> expected) {
        // Peeks so the wait does not consume the intent. getNextStartedActivity then removes it,
        // so a later call sees the following start.
        waitFor(expected.getSimpleName() + " to open", () -> shadowOf(from).peekNextStartedActivity() != null);
        Intent next = shadowOf(from).getNextStartedActivity();
        // The started intent names its target through a ComponentName, so class names are
        // compared.
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return next;
    }

    /** A signed-in user with a session token, and Gas opened on it. */
    private Gas openGas(String... phones) {
        backend.addUser("amina", "secret1", phones);
        // Seeds a stale session with an old username and one old number, so the wait below shows
        // that Gas replaced them with the backend's info.
        prefs().edit().putString("token", backend.issueToken("amina")).putString("username", "old")
                .putStringSet("phoneNumbers", Set.of("+256700000001")).commit();
        // The authKey document is written before Gas is launched.
        FirebaseFirestore.getInstance().document("pearlEnergy/pearlEnergyDetails").set(Map.of("authKey", "key"));
        Gas gas = Robolectric.buildActivity(Gas.class).setup().get();
        // The refresh counts as done once the username changes from old to the backend user's
        // name.
        waitFor("the user info", () -> "amina".equals(prefs().getString("username", null)));
        return gas;
    }

    @Test
    public void signUpVerifiesThePhoneCreatesTheUserAndOpensGas() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.register_link).performClick();
        // Register is built from the intent Login started, so it keeps any extras Login passed.
        Register register = Robolectric.buildActivity(Register.class, awaitStarted(login, Register.class)).setup().get();
        ((EditText) register.findViewById(R.id.register_username)).setText("brian");
        ((EditText) register.findViewById(R.id.register_password)).setText("secret2");
        ((IntlPhoneInput) register.findViewById(R.id.phone_number)).setNumber("0772123456");
        register.findViewById(R.id.register_button).performClick();
        Intent toVerify = awaitStarted(register, VerifyPhoneNumber.class);
        // otp_reason tells VerifyPhoneNumber which action follows a correct code, and each flow
        // checks its own value.
        assertEquals("register-user", toVerify.getStringExtra("otp_reason"));

        VerifyPhoneNumber verify = verify(toVerify);
        awaitStarted(verify, Gas.class);

        // The user exists only after verification, with the form's password and normalised number.
        assertEquals("secret2", backend.users.get("brian").password);
        assertEquals(List.of("+256772123456"), backend.users.get("brian").phoneNumbers);
        assertEquals("brian", prefs().getString("username", null));
        assertEquals(Set.of("+256772123456"), prefs().getStringSet("phoneNumbers", null));
        // A non-empty token shows that a session was stored.
        assertFalse(prefs().getString("token", "").isEmpty());
    }

    @Test
    public void forgottenPasswordIsResetAfterPhoneVerificationAndTheNewOneSignsIn() {
        backend.addUser("amina", "secret1", "+256712345678");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        login.findViewById(R.id.forgot_password_text).performClick();
        ForgotPassword forgot = Robolectric.buildActivity(ForgotPassword.class, awaitStarted(login, ForgotPassword.class)).setup().get();
        ((IntlPhoneInput) forgot.findViewById(R.id.reset_phone_number)).setNumber("0712345678");
        forgot.findViewById(R.id.submit_reset_phone_number_button).performClick();
        Intent toVerify = awaitStarted(forgot, VerifyPhoneNumber.class);
        assertEquals("reset-password", toVerify.getStringExtra("otp_reason"));

        // For a reset, a correct code leads to ResetPassword, whose intent carries the token that
        // is expected to be saved later.
        Intent toReset = awaitStarted(verify(toVerify), ResetPassword.class);
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class, toReset).setup().get();
        // By now the earlier Login and ForgotPassword screens must be finishing.
        assertTrue(login.isFinishing() && forgot.isFinishing());
        ((EditText) reset.findViewById(R.id.new_password)).setText("newpass");
        reset.findViewById(R.id.save_new_password_button).performClick();
        awaitStarted(reset, Gas.class);

        assertEquals("amina", prefs().getString("username", null));
        // The saved session token is the one handed to ResetPassword.
        assertEquals(toReset.getStringExtra("token"), prefs().getString("token", null));
        Login again = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) again.findViewById(R.id.username)).setText("amina");
        ((EditText) again.findViewById(R.id.password)).setText("newpass");
        // A fresh login with the new password shows the backend stored it.
        again.findViewById(R.id.login_button).performClick();
        awaitStarted(again, Gas.class);
    }

    @Test
    public void returningToVerificationKeepsTheSentCodeAndLeavingTheResetClosesItsDialog() throws Exception {
        backend.addUser("amina", "secret1", "+256712345678");
        Intent toVerify = new Intent(app, VerifyPhoneNumber.class).putExtra("otp_reason", "reset-password")
                .putExtra("phone_number", "+256712345678");
        // The controller is kept so the test can drive the lifecycle afterwards.
        ActivityController<VerifyPhoneNumber> verify = Robolectric.buildActivity(VerifyPhoneNumber.class, toVerify).setup();
        waitFor("the SMS code", () -> !ShadowLog.getLogsForTag("FirebaseAuthStub").isEmpty());
        String code = smsCode();
        // Leaving and returning must not send a second code: the log still holds one entry and the
        // latest dialog is hidden.
        verify.pause().stop().restart().resume();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, ShadowLog.getLogsForTag("FirebaseAuthStub").size());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The code read before the restart still verifies.
        enterCode(verify.get(), code);
        Intent toReset = awaitStarted(verify.get(), ResetPassword.class);

        // Login and ForgotPassword are opened first, as in the real flow, so ResetPassword runs
        // with them behind it.
        Robolectric.buildActivity(Login.class).setup();
        Robolectric.buildActivity(ForgotPassword.class).setup();
        // A bound socket that never accepts or answers keeps the reset request pending, so its
        // dialog stays open for the lifecycle check.
        try (ServerSocket silent = new ServerSocket(0)) {
            // ConfigUtil returns BASE_URL for ServerURL once it is set, so requests go to this
            // socket.
            Constants.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort();
            ActivityController<ResetPassword> reset = Robolectric.buildActivity(ResetPassword.class, toReset).setup();
            ((EditText) reset.get().findViewById(R.id.new_password)).setText("newpass");
            reset.get().findViewById(R.id.save_new_password_button).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Stopping and resuming must dismiss the dialog even though the request never
            // completes.
            reset.pause().stop().restart().resume();
            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }

    @Test
    public void addedPhoneNumberIsVerifiedSavedAndOfferedInThePaymentSpinner() {
        Gas gas = openGas("+256712345678");
        GasViewModel viewModel = new ViewModelProvider(gas).get(GasViewModel.class);
        // One order is put in the shared view model so the payment dialog has something to pay.
        viewModel.setSelectedItems(new ArrayList<>(List.of(new Order(1, "Refill", 45000L, "6kg"))), null);
        viewModel.setIsCashOnDelivery(true);
        PaymentsFragment payments = new PaymentsFragment();
        payments.show(gas.getSupportFragmentManager(), "paymentsFragment");
        waitFor("the payment dialog", () -> payments.getDialog() != null && payments.getDialog().isShowing());
        Dialog dialog = payments.getDialog();
        Spinner numbers = dialog.findViewById(R.id.select_phone_number);
        // Position 0 holds an entry that is not a number, so one stored number gives a count of 2.
        assertEquals(2, numbers.getAdapter().getCount());

        dialog.findViewById(R.id.show_phone_number_input).performClick();
        ((EditText) dialog.findViewById(R.id.number_et)).setText("0772123456");
        dialog.findViewById(R.id.add_number).performClick();
        Intent toVerify = awaitStarted(gas, VerifyPhoneNumber.class);
        assertEquals("user-add-number", toVerify.getStringExtra("otp_reason"));
        // The locally typed number reaches verification in international form.
        assertEquals("+256772123456", toVerify.getStringExtra("phone_number"));

        VerifyPhoneNumber verify = verify(toVerify);
        // After verification the open dialog's spinner grows from 2 to 3 without being reopened.
        waitFor("the number in the spinner", () -> numbers.getAdapter().getCount() == 3);

        assertTrue(verify.isFinishing());
        assertEquals(List.of("+256712345678", "+256772123456"), backend.users.get("amina").phoneNumbers);
        // Compared as sets, so the two numbers may appear at positions 1 and 2 in either order.
        assertEquals(Set.of("+256712345678", "+256772123456"), Set.of(numbers.getAdapter().getItem(1), numbers.getAdapter().getItem(2)));
    }

    @Test
    public void gasTabsRefreshesTheStoredUserInfoOnStart() {
        openGas("+256712345678", "+256772123456");

        // Starting Gas calls get-user-info, and the backend's two numbers replace the single stale
        // one that openGas stored.
        assertTrue(backend.requests.contains(AUTH + "get-user-info"));
        assertEquals(Set.of("+256712345678", "+256772123456"), prefs().getStringSet("phoneNumbers", null));
    }

    @Test
    public void logoutFromTheDrawerClearsTheSessionSignsOutOfFirebaseAndOpensLogin() {
        FirebaseAuth auth = FirebaseAuth.getInstance();
        // Signs in to Firebase by phone first, using the logged code inside onCodeSent, so logout
        // has a Firebase user to sign out.
        PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(auth).setPhoneNumber("+256712345678")
                .setTimeout(60L, TimeUnit.SECONDS).setCallbacks(new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
                    @Override
                    public void onVerificationCompleted(PhoneAuthCredential credential) {
                    }

                    @Override
                    public void onVerificationFailed(FirebaseException e) {
                    }

                    @Override
                    public void onCodeSent(String id, PhoneAuthProvider.ForceResendingToken token) {
                        auth.signInWithCredential(PhoneAuthProvider.getCredential(id, smsCode()));
                    }
                }).build());
        Gas gas = openGas("+256712345678");
        // Waits for the Firebase user first; otherwise the final null check would pass without
        // proving a sign-out.
        waitFor("the Firebase sign-in", () -> auth.getCurrentUser() != null);
        Fragment navHost = gas.getSupportFragmentManager().findFragmentById(R.id.nav_host_fragment);
        // GasTabsFragment, which holds the drawer, is the nav host's primary navigation fragment.
        GasTabsFragment tabs = (GasTabsFragment) navHost.getChildFragmentManager().getPrimaryNavigationFragment();
        NavigationView drawer = tabs.requireView().findViewById(R.id.nav_view);

        // performIdentifierAction runs the logout item's handler as if it were tapped.
        drawer.getMenu().performIdentifierAction(R.id.logout, 0);
        awaitStarted(gas, Login.class);

        assertTrue(gas.isFinishing());
        // The backend must have seen logout-user, and every session key and the Firebase user must
        // be gone.
        assertTrue(backend.requests.contains(AUTH + "logout-user"));
        assertNull(prefs().getString("token", null));
        assertNull(prefs().getString("username", null));
        assertNull(prefs().getStringSet("phoneNumbers", null));
        assertNull(auth.getCurrentUser());
    }

    @Test
    public void wrongSmsCodeAndShortNewPasswordAreRejectedWithoutARequest() {
        Intent toVerify = new Intent(app, VerifyPhoneNumber.class).putExtra("otp_reason", "register-user")
                .putExtra("username", "brian").putExtra("password", "secret2").putExtra("phone_number", "+256772123456");
        VerifyPhoneNumber verify = Robolectric.buildActivity(VerifyPhoneNumber.class, toVerify).setup().get();
        waitFor("the SMS code", () -> !ShadowLog.getLogsForTag("FirebaseAuthStub").isEmpty());
        // Picks a six-digit code that always differs from the real one.
        enterCode(verify, smsCode().equals("000000") ? "111111" : "000000");
        waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals("The verification code entered was invalid", ShadowToast.getTextOfLatestToast());
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        // A wrong code shows a toast, signs nobody in and leaves the latest dialog hidden.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        Robolectric.buildActivity(Login.class).setup();
        Robolectric.buildActivity(ForgotPassword.class).setup();
        // Any token works here, because a too-short password is refused before a request is made.
        ResetPassword reset = Robolectric.buildActivity(ResetPassword.class,
                new Intent(app, ResetPassword.class).putExtra("token", "t")).setup().get();
        ((EditText) reset.findViewById(R.id.new_password)).setText("abc12");
        reset.findViewById(R.id.save_new_password_button).performClick();
        assertEquals("Password must have at least 6 characters", ShadowToast.getTextOfLatestToast());
        shadowOf(Looper.getMainLooper()).idle();
        // The wrong code started no screen from VerifyPhoneNumber.
        assertNull(shadowOf(verify).getNextStartedActivity());
        // Neither the wrong code nor the short password reached the backend.
        assertTrue(backend.requests.isEmpty());
    }
}
