/*
 * Sets up each Robolectric test with a new local PatternServer whose address goes into the
 * deepunlock.server system property, the default shared preferences, and a sensor manager holding
 * an accelerometer and a gyroscope. Subclasses open screens through startMain, call awaitLogUtil
 * so LogUtil's worker threads finish before they assert, and read the files the app writes under
 * the deepunlock folder of external storage.
 */
package be.evvono.deepunlock;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;

/** Runs the server stand-in, points the app at it and gives the device motion sensors. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected PatternServer server;
    protected Application app;
    protected SharedPreferences prefs;
    protected SensorManager sensorManager;

    @Before
    public void setUpDevice() throws Exception {
        server = new PatternServer();
        // The property is set before any screen starts, so the app reaches this test's server; the
        // server binds port 0, so each test gets its own free port.
        System.setProperty("deepunlock.server", server.address());
        app = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(app);
        sensorManager = app.getSystemService(SensorManager.class);
        // sendReading asks getDefaultSensor for the accelerometer, so it must be registered here
        // first.
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the main screen with name and email set, and waits for its download. */
    protected MainActivity startMain() throws Exception {
        // commit writes synchronously, so name and email are stored before setup() creates the
        // activity.
        prefs.edit().putString("name", "Ann").putString("email", "ann@example.org").commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLogUtil();
        return main;
    }

    /** Waits for LogUtil's download and upload threads, then shows what they logged. */
    protected static void awaitLogUtil() throws InterruptedException {
        // Worker threads are recognised by their class being nested in LogUtil. Idling after the
        // joins matters: work those threads queued on the main looper runs only when idle() is
        // called.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getClass().getEnclosingClass() == LogUtil.class) {
                thread.join();
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static String console(Activity main) {
        return ((TextView) main.findViewById(R.id.outputView)).getText().toString();
    }

    protected static File file(String name) {
        // file("") is the deepunlock folder itself.
        return new File(Environment.getExternalStorageDirectory(), "deepunlock" + File.separator + name);
    }

    protected static File[] files(String regex) {
        // The regex must match the whole name, so ".*\\.json" keeps names ending in .json;
        // listFiles gives null if the folder does not exist.
        return file("").listFiles((dir, name) -> name.matches(regex));
    }

    protected static String read(File file) throws Exception {
        // Trimming drops a trailing newline, so a stored "1\n" compares equal to "1".
        return new String(Files.readAllBytes(file.toPath())).trim();
    }

    protected void sendReading(float value) {
        // Puts the value on the x axis only and stamps it with the emulated elapsed clock, so a
        // test can find it again as values[0] of a recorded event.
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER))
                .setValues(new float[] {value, 0, 0})
                .setTimestamp(SystemClock.elapsedRealtimeNanos())
                .build());
    }
}
