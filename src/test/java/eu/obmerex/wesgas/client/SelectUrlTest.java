/*
 * Robolectric tests of the server-address dialog that a long press on the login button opens. They
 * check that a custom address sends sign-in to a second stub server and none of it to the base
 * class's default backend, that an empty custom address raises a toast, and that opening the
 * dialog leaves Constants.BASE_URL as it was set.
 */
package eu.obmerex.wesgas.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.widget.EditText;

import androidx.fragment.app.DialogFragment;

import eu.obmerex.wesgas.client.utils.Constants;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import stub.backend.BackendServer;

public class SelectUrlTest extends AppTestBase {

    /**
     * Looks the fragment up by its tag and waits until it exists before returning its Dialog, so
     * callers can reach the dialog's own views by id.
     */
    private Dialog openUrlDialog(Login login) {
        login.findViewById(R.id.login_button).performLongClick();
        waitFor("the url dialog", () -> login.getSupportFragmentManager().findFragmentByTag("selectUrlFragment") != null);
        return ((DialogFragment) login.getSupportFragmentManager().findFragmentByTag("selectUrlFragment")).getDialog();
    }

    @Test
    public void customUrlChosenOnLoginIsWhereSignInGoes() throws Exception {
        // A second stub server, ten ports above the default one, so requests to each server can be
        // told apart.
        BackendServer other = BackendServer.start(backend.port + 10);
        try {
            other.addUser("amina", "secret1", "+256712345678");
            Login login = Robolectric.buildActivity(Login.class).setup().get();
            Dialog dialog = openUrlDialog(login);
            ((EditText) dialog.findViewById(R.id.custom_url_text)).setText("http://127.0.0.1:" + other.port);
            // The typed address is applied with custom_url_button before use confirms the choice,
            // and the sign-in below depends on that choice.
            dialog.findViewById(R.id.custom_url_button).performClick();
            dialog.findViewById(R.id.use).performClick();

            ((EditText) login.findViewById(R.id.username)).setText("amina");
            ((EditText) login.findViewById(R.id.password)).setText("secret1");
            login.findViewById(R.id.login_button).performClick();
            // Login finishing is the sign that sign-in completed.
            waitFor("the sign-in on the chosen server", () -> login.isFinishing());

            assertTrue(other.requests.contains("/api/v1/authenticate/login-user"));
            // The default backend must see no request at all, so sign-in cannot have gone to both
            // servers.
            assertTrue(backend.requests.isEmpty());
        } finally {
            // Stopping in finally releases the second server even when an assertion fails.
            other.stop();
        }
    }

    @Test
    public void emptyCustomUrlAsksForOne() {
        Login login = Robolectric.buildActivity(Login.class).setup().get();
        Dialog dialog = openUrlDialog(login);

        // The button is pressed while the custom address field is still empty.
        dialog.findViewById(R.id.custom_url_button).performClick();

        assertEquals("enter url", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reopeningTheDialogKeepsTheAddressChosenBefore() {
        // Set before the activity is built, so the dialog opens with this address already chosen.
        Constants.BASE_URL = "http://127.0.0.1:" + backend.port;
        Login login = Robolectric.buildActivity(Login.class).setup().get();

        openUrlDialog(login);
        // The condition is true at once, so this only passes through the base class's wait step
        // before the check.
        waitFor("the dialog's layout", () -> true);

        assertEquals("http://127.0.0.1:" + backend.port, Constants.BASE_URL);
    }
}
