/*
 * Gives each Robolectric test an empty backend and a polling wait for work that finishes off the
 * main thread. setUpStandIns starts BackendServer on the port of the configured ServerURL and
 * empties its users, orders, customers and requests. waitFor alternates idling the main looper
 * with short sleeps until a condition holds.
 */
package eu.obmerex.wesgas.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.net.Uri;
import android.os.Looper;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import eu.obmerex.wesgas.client.utils.ConfigUtil;
import eu.obmerex.wesgas.client.utils.Constants;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import stub.backend.BackendServer;

/**
 * Shared set-up: the backend stand-in where config.properties' ServerURL points, fresh Firebase stand-ins, and a
 * wait that idles the main looper until asynchronous replies land.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected BackendServer backend;
    protected Application app;

    @Before
    public void setUpStandIns() throws Exception {
        // Clears a base URL that an earlier test may have pointed elsewhere, as LoginTest does
        // with a silent socket.
        Constants.BASE_URL = null;
        app = RuntimeEnvironment.getApplication();
        backend = BackendServer.start(Uri.parse(ConfigUtil.getProperty("ServerURL", app)).getPort());
        backend.users.clear();
        backend.orders.clear();
        backend.customers.clear();
        backend.requests.clear();
        FirebaseFirestore.resetInstanceForTests();
        FirebaseAuth.resetInstanceForTests();
        // Drops earlier log lines, so CreditPayGoTest.smsCode only sees codes logged during the
        // current test.
        ShadowLog.reset();
    }

    /** Idles the main looper until the condition holds; fails after 15 s. */
    protected void waitFor(String what, BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 15000;
        while (true) {
            // Runs queued main-looper work before each check, so replies posted back from
            // background threads are handled before the condition is read.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                // The sleep gives network and filter threads time to post more work before the
                // next idle.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
        }
    }
}
