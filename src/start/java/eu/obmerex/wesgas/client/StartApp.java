/*
 * Robolectric run that launches the app from its real launcher intent on top of BackendServer on
 * port 8089 and the documents of stubs/firestore-sample.json written into Firestore. It drains the
 * main looper, draws the window into screen.png, and writes each visible text or hint to
 * screen.txt under target/start. collectTexts walks the view tree depth-first, so the text lines
 * follow view order.
 */
package eu.obmerex.wesgas.client;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.firebase.firestore.FirebaseFirestore;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import stub.backend.BackendServer;

/**
 * Starts the app the way the launcher does, with the backend stand-in and the sample Firestore
 * documents of stubs/, then saves a screenshot and the visible texts in target/start/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        // Started before any activity, so the first screen's requests find a server on this port.
        BackendServer.start(8089);
        try (Reader reader = new FileReader("stubs/firestore-sample.json")) {
            // The file must map each document path to its fields. Gson reads JSON numbers inside
            // these Object maps as Double.
            Map<String, Map<String, Object>> documents = new Gson().fromJson(reader,
                    new TypeToken<Map<String, Map<String, Object>>>() {}.getType());
            for (Map.Entry<String, Map<String, Object>> document : documents.entrySet()) {
                // Each write is started without waiting for its task to complete.
                FirebaseFirestore.getInstance().document(document.getKey()).set(document.getValue());
            }
        }
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        // The launcher class is looked up by name, so the run follows the manifest rather than a
        // fixed activity.
        Class<? extends Activity> launcher = Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // setup drives the activity through create, start, post-create, resume and visible.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        // Runs the queued main-thread work before the screen is captured.
        shadowOf(Looper.getMainLooper()).idle();

        View root = activity.getWindow().getDecorView();
        // Needs a laid-out decor view; a zero width or height makes createBitmap throw
        // IllegalArgumentException.
        Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        Path out = Paths.get("target", "start");
        Files.createDirectories(out);
        try (FileOutputStream png = new FileOutputStream(out.resolve("screen.png").toFile())) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        }
        StringBuilder texts = new StringBuilder(launcher.getSimpleName() + " screen:\n");
        collectTexts(root, texts);
        Files.write(out.resolve("screen.txt"), texts.toString().getBytes());
        System.out.println(texts + "Screenshot: " + out.resolve("screen.png"));
    }

    private void collectTexts(View view, StringBuilder texts) {
        // A view that is not visible is skipped together with its whole subtree.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView textView = (TextView) view;
            // An empty text falls back to the hint, so empty input fields still report their
            // prompt.
            CharSequence text = textView.getText().length() > 0 ? textView.getText() : textView.getHint();
            if (text != null && text.length() > 0) {
                texts.append("  ").append(text).append('\n');
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTexts(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
