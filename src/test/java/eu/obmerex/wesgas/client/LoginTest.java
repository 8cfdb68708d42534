package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.EditText;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class LoginTest extends AppTestBase {

    @Test
    public void launcherStartsLoginAndEmptyUsernameShowsFieldError() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(Login.class.getName(), launch.getComponent().getClassName());
        Login login = Robolectric.buildActivity(Login.class, launch).setup().get();

        login.findViewById(R.id.login_button).performClick();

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
        waitFor("Gas to open", () -> shadowOf(login).peekNextStartedActivity() != null);

        assertEquals(Gas.class.getName(), shadowOf(login).getNextStartedActivity().getComponent().getClassName());
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);
        assertEquals("amina", preferences.getString("username", null));
        assertEquals(java.util.Collections.singleton("+256712345678"), preferences.getStringSet("phoneNumbers", null));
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

        assertEquals("Invalid username or password", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(login).getNextStartedActivity());
    }
}
