/*
 * The start of the app on its host, Robolectric: runs the pattern-list and upload server
 * stand-in, points the app at it, launches the manifest's launcher activity as a device would,
 * waits for the pattern-list download to end, and prints what the main screen shows and which
 * screen it opened next. JUnit only hosts the Robolectric sandbox here; this is no test.
 * Run it with: mvn -q test-compile exec:exec@start
 */
package be.evvono.deepunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Start {

    public static void main(String[] args) throws Exception {
        PatternServer server = new PatternServer();
        System.setProperty("deepunlock.server", server.address());
        Result result = JUnitCore.runClasses(Start.class);
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        server.stop();
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws Exception {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity main = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == LogUtil.class) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
        System.out.println(((TextView) main.findViewById(R.id.outputView)).getText());
        Intent next = shadowOf(main).getNextStartedActivity();
        System.out.println("Opened next: " + (next == null ? "nothing" : next.getComponent().getClassName()));
    }
}
