/*
 * Covers the Login screen from the launcher intent onward. It tests the required-username error, a
 * successful sign-in that stores the session and opens Gas, and a refused password whose server
 * message is toasted. It also checks that the progress dialog closes when the screen leaves
 * mid-request. Users are added to BackendServer first, and the sign-in tests wait with waitFor
 * because replies arrive from another thread.
 */
package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import eu.obmerex.wesgas.client.utils.Constants;

import java.net.ServerSocket;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void launcherStartsLoginAndEmptyUsernameShowsFieldError() {
        // The package's launcher intent must resolve to Login, as the manifest declares it.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();

        login.findViewById(R.id.login_button).performClick();

        // The error sits on the username EditText itself, not on a surrounding layout.
        assertEquals("Username is required", ((EditText) login.findViewById(R.id.username)).getError().toString());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void signInStoresTheSessionAndOpensGas() {
        backend.addUser("amina", "secret1", "+256712345678");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("amina");
        ((EditText) login.findViewById(R.id.password)).setText("secret1");

        login.findViewById(R.id.login_button).performClick();
        // peek leaves the intent queued for the assertion on the next line.
        waitFor("Gas to open", () -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(Gas.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("amina", preferences.getString("username", null));
        // The phoneNumbers set comes from the number registered with the user on the backend, not
        // from anything typed.
        assertEquals(java.util.Collections.singleton("+256712345678"), preferences.getStringSet("phoneNumbers", null));
        // Only checks that some token was saved, because the value is issued by BackendServer.
        assertEquals(false, preferences.getString("token", "").isEmpty());
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        backend.addUser("amina", "secret1", "+256712345678");
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        ((EditText) login.findViewById(R.id.username)).setText("amina");
        ((EditText) login.findViewById(R.id.password)).setText("wrong");

        login.findViewById(R.id.login_button).performClick();
        waitFor("the error toast", () -> ShadowToast.getLatestToast() != null);

        // The toast carries the server's own message text.
        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void leavingWhileSigningInClosesTheWaitDialog() throws Exception {
        // ServerSocket(0) binds a free port but never accepts or answers, so the sign-in request
        // stays pending and the wait dialog stays up. Closing the socket at the end frees the
        // port, and the next setUp clears BASE_URL.
        try (ServerSocket silent = new ServerSocket(0)) {
            Constants.BASE_URL = "http://127.0.0.1:" + silent.getLocalPort();
            ActivityController<Login> controller = Robolectric.buildActivity(Login.class).setup();
            Login login = controller.get();
            ((EditText) login.findViewById(R.id.username)).setText("amina");
            ((EditText) login.findViewById(R.id.password)).setText("secret1");

            login.findViewById(R.id.login_button).performClick();
            assertTrue(ShadowDialog.getLatestDialog().isShowing());
            // Sends the activity through pause, stop, restart and resume while the request is
            // still pending. The dialog must be closed after that lifecycle pass.
            controller.pause().stop().restart().resume();

            assertFalse(ShadowDialog.getLatestDialog().isShowing());
        }
    }
}
