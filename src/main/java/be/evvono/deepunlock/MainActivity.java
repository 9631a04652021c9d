/*
 * Runs one capture cycle around a device lock: the lock button checks for a secure keyguard and
 * active administrator rights, then starts every available motion sensor at the fastest rate and
 * locks the screen at once. Each sensor reading is appended as a JSON object to a trace held in a
 * field. When the user-present broadcast arrives and the keyguard reports unlocked, the receiver
 * stops the sensors. If the lock came from this screen, it also writes one JSON record through
 * LogUtil: version, user settings, device build fields, sensor descriptions and the trace. The
 * lock flag and the trace field are the state shared by the click handler, the sensor callback and
 * the receiver.
 */
package be.evvono.deepunlock;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends Activity implements SensorEventListener
{
    /**
     * Written into every trace record under "version" and shown in the startup banner, so records
     * from different builds can be told apart.
     */
    public static String version = "2.0.2";
    private String copyright = "Deep Unlock " + version + "\nCopyright (C) 2017-2019 Alex Example\n";

    /**
     * Set by the lock button and cleared by the unlock receiver; an unlock that does not follow a
     * lock from this screen writes no record.
     */
    private boolean lockedDevice = false;
    /**
     * Readings collected since the last lock; it starts null and is set back to null after a
     * record is written, and while null the sensor callback drops its readings.
     */
    private JSONArray currentTrace;
    private ComponentName deviceAdminReceiver;
    private DevicePolicyManager devicePolicyManager;

    private SensorManager sensorManager;
    /**
     * Default sensor of each type, looked up once in onCreate; any may be null on hardware without
     * that sensor, and every place that uses these fields checks for null first.
     */
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor gravity;
    private Sensor gyroscope_uncalibrated;
    private Sensor linear_acceleration;
    private Sensor rotation_vector;
    private Sensor game_rotation_vector;
    private Sensor orientation;

    private LogUtil logutil;
    private Handler handler;
    private TextView outputView;
    private ScrollView consoleView;

    private SharedPreferences sharedPreferences;
    private PhoneUnlockedReceiver receiver;
    /**
     * Preference keys come from string resources, the same ones SettingsActivity reads, so both
     * screens address the same stored entries.
     */
    private String key_name;
    private String key_email;
    private String key_uuid;
    /**
     * Cached copies of the stored settings, refreshed by the change listener and copied into each
     * record.
     */
    private String name;
    private String email;
    private String uuid;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // A recreated activity starts with no pending lock.
        lockedDevice = false;
        key_name = getString(R.string.key_name);
        key_email = getString(R.string.key_email);
        key_uuid = getString(R.string.key_uuid);

        // register the available sensors (if any)
        sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gyroscope_uncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        linear_acceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        game_rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        // get device policy manager to lock the device
        devicePolicyManager = (DevicePolicyManager) getSystemService(DEVICE_POLICY_SERVICE);
        // Names the nested receiver; isAdminActive checks it against the active administrators,
        // and lockNow works only while it is active.
        deviceAdminReceiver = new ComponentName(this, MyDeviceAdminReceiver.class);

        outputView  = findViewById(R.id.outputView);
        consoleView = findViewById(R.id.consoleView);
        handler = new Handler();
        // Console and file output all goes through LogUtil, which is handed the handler and both
        // views.
        logutil = new LogUtil(handler, outputView, consoleView);

        logutil.log(copyright);
        logutil.downloadTestPatternListFile();

        // register some listeners for interactions with the app
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);
        // The listener is kept in a field because the preference manager holds its listeners only
        // weakly and would otherwise lose it.
        sharedPreferences.registerOnSharedPreferenceChangeListener(listener);

        Button button = findViewById(R.id.lock_device);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                logutil.timelog("Locking device.");

                KeyguardManager kgm = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                // Capture needs both a secure keyguard and active administrator rights; if either
                // is missing a toast names it and no sensor is registered.
                if (kgm.isKeyguardSecure()) {
                    if (devicePolicyManager.isAdminActive(deviceAdminReceiver)) {
                        // Marked only when this screen locks, so the unlock receiver treats the
                        // next unlock as the end of this capture.
                        lockedDevice = true;
                        // A fresh trace per lock, so readings from an earlier capture never mix
                        // into this one.
                        currentTrace = new JSONArray();
                        if (accelerometer != null) {
                            // SENSOR_DELAY_FASTEST asks for readings as fast as the hardware
                            // delivers them; all eight sensors feed the same callback and are told
                            // apart by the type stored in each entry.
                            sensorManager.registerListener(MainActivity.this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (gyroscope != null) {
                            sensorManager.registerListener(MainActivity.this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (gravity != null) {
                            sensorManager.registerListener(MainActivity.this, gravity, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (gyroscope_uncalibrated != null) {
                            sensorManager.registerListener(MainActivity.this, gyroscope_uncalibrated, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (linear_acceleration != null) {
                            sensorManager.registerListener(MainActivity.this, linear_acceleration, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (rotation_vector != null) {
                            sensorManager.registerListener(MainActivity.this, rotation_vector, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (game_rotation_vector != null) {
                            sensorManager.registerListener(MainActivity.this, game_rotation_vector, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        if (orientation != null) {
                            sensorManager.registerListener(MainActivity.this, orientation, SensorManager.SENSOR_DELAY_FASTEST);
                        }
                        // Sensors are registered before the lock so readings start before the
                        // screen goes off; they stay registered until the unlock receiver removes
                        // them.
                        devicePolicyManager.lockNow();
                    } else {
                        Toast.makeText(MainActivity.this, "Please enable Deep Unlock as a device administrator in the security settings of your device!", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(MainActivity.this, "Please secure your device with a PIN or pattern.", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Registered at runtime for ACTION_USER_PRESENT, which the system sends after the user
        // dismisses the keyguard.
        receiver = new PhoneUnlockedReceiver();
        IntentFilter filter = new IntentFilter(Intent.ACTION_USER_PRESENT);
        registerReceiver(receiver, filter);

        logutil.createErrorFile();

        // check username and email
        name  = sharedPreferences.getString(key_name, null);
        email = sharedPreferences.getString(key_email, null);
        uuid  = sharedPreferences.getString(key_uuid, null);
        // On first run a random UUID is made to identify this installation in every record, and it
        // is stored with commit, which writes synchronously, so SettingsActivity reads the same
        // value.
        if (uuid == null) {
            // generate a unique ID for this installation
            uuid = UUID.randomUUID().toString();
            SharedPreferences.Editor e = sharedPreferences.edit();
            e.putString(key_uuid, uuid);
            e.commit();
        }

        // check if application settings have been edited
        if (name == null || name.isEmpty() || email == null || email.isEmpty()) {
            Intent prefsintent = new Intent(this, SettingsActivity.class);
            startActivity(prefsintent);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Each instance registers its own receiver in onCreate, so each removes it here.
        unregisterReceiver(receiver);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_lock:
                Intent intent = new Intent(this, LockActivity.class);
                startActivity(intent);
                return true;
            // The log file menu entries are passed straight to LogUtil.
            case R.id.logfile_submit:
                logutil.uploadLogFile();
                return true;
            case R.id.logfile_delete:
                logutil.deleteLogFile();
                return true;
            case R.id.action_settings:
                Intent preferencesintent = new Intent(this, SettingsActivity.class);
                startActivity(preferencesintent);
                return true;
            case R.id.action_eula:
                Intent eulaintent = new Intent(this, EulaActivity.class);
                startActivity(eulaintent);
                return true;
            case R.id.action_about:
                Intent aboutintent = new Intent(this, AboutActivity.class);
                startActivity(aboutintent);
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Mirrors preference edits into the cached fields and logs each change; keys are compared with
     * the literal strings name, email and uuid.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener listener = new SharedPreferences.OnSharedPreferenceChangeListener() {
        public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
            // getAll holds the typed stored value, and toString turns it into the text that is
            // logged and cached.
            String value = prefs.getAll().get(key).toString();
            logutil.log("Preference changed: " + key + " = " + value);
            if ("name".equals(key)) {
                name = value;
            }
            if ("email".equals(key)) {
                email = value;
            }
            if ("uuid".equals(key)) {
                uuid = value;
            }
        }
    };

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        // Each reading becomes an object with timestamp, type and values; the timestamp is the
        // event's nanosecond clock value, not wall time.
        long timestamp = event.timestamp;
        float[] values = event.values;
        Sensor sensor = event.sensor;
        JSONObject sensordata = new JSONObject();
        try {
            sensordata.put("timestamp", timestamp);
            JSONArray vals = new JSONArray();
            // The length of values depends on the sensor type, so every entry is copied.
            for (int i=0; i<values.length; i++) {
                vals.put(i, values[i]);
            }
            sensordata.put("type", sensor.getType());
            sensordata.put("values", vals);
            // Readings that arrive when no capture is open are built and then discarded.
            if (currentTrace != null) {
                // trim long traces
                int currentSize = currentTrace.length();
                // Past 5000 entries the trace is cut to its newest 2500 before the new reading is
                // added: at 5001 entries, indexes 2501 to 5000 are kept, leaving 2501 after the
                // append. This bounds memory while the device stays locked.
                if (currentSize > 5000) {
                    // keep only the last 2500 entries of the JSON array
                    JSONArray currentTrace2 = currentTrace;
                    currentTrace = new JSONArray();
                    for (int i = currentSize-2500; i < currentSize; i++) {
                        currentTrace.put(currentTrace2.get(i));
                    }
                }
                currentTrace.put(sensordata);
            }
        } catch (Exception e) {
            logutil.errorlog(e);
        }
    }

    /**
     * A null sensor becomes an object with type -1 alone, so the record shows which sensors the
     * device lacks.
     */
    public JSONObject getSensor(Sensor sensor) throws JSONException {
        JSONObject s = new JSONObject();
        if (sensor == null) {
            s.put("type", -1);
        } else {
            s.put("type", sensor.getType());
            s.put("name", sensor.getName());
            s.put("version", sensor.getVersion());
            s.put("stringtype", sensor.getStringType());
            s.put("vendor", sensor.getVendor());
        }
        return s;
    }

    /**
     * One entry per sensor field, keyed by field name; a JSON error stops the filling and the
     * entries built so far are returned.
     */
    public JSONObject listSensors() {
        JSONObject s = new JSONObject();
        try {
            s.put("accelerometer", getSensor(accelerometer));
            s.put("gyroscope", getSensor(gyroscope));
            s.put("gravity", getSensor(gravity));
            s.put("gyroscope_uncalibrated", getSensor(gyroscope_uncalibrated));
            s.put("linear_acceleration", getSensor(linear_acceleration));
            s.put("rotation_vector", getSensor(rotation_vector));
            s.put("game_rotation_vector", getSensor(game_rotation_vector));
            s.put("orientation", getSensor(orientation));
        } catch (JSONException e) {
            logutil.errorlog(e);
        }
        return s;
    }

    /**
     * Inner class so it can reach the activity's sensors, trace and lock flag directly.
     */
    public class PhoneUnlockedReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            KeyguardManager kgm = (KeyguardManager)context.getSystemService(Context.KEYGUARD_SERVICE);
            // Without a secure keyguard the receiver only logs that fact and leaves the sensors
            // running.
            if (kgm.isKeyguardSecure()) {
                // The user-present broadcast is rechecked against the keyguard, which must report
                // unlocked before anything is stopped or written.
                if (!kgm.isKeyguardLocked()) {
                    // Unregistering by listener removes all eight sensors at once, on every secure
                    // unlock, including one not started from this screen.
                    sensorManager.unregisterListener(MainActivity.this);
                    // Clearing the flag first means a repeated user-present broadcast writes no
                    // second record.
                    if (lockedDevice == true) {
                        lockedDevice = false;
                        try {
                            JSONObject dataSet = new JSONObject();

                            // 1. track app version number to differentiate between "app throughout versions"
                            dataSet.put("version", version);

                            // 2. username and email
                            dataSet.put("name", name);
                            dataSet.put("email", email);

                            // 3. track some device info
                            dataSet.put("uuid", uuid);
                            dataSet.put("release", Build.VERSION.RELEASE);
                            dataSet.put("sdk", Build.VERSION.SDK_INT);
                            dataSet.put("device", Build.DEVICE);
                            dataSet.put("model", Build.MODEL);
                            dataSet.put("product", Build.PRODUCT);
                            dataSet.put("brand", Build.BRAND);
                            dataSet.put("hardware", Build.HARDWARE);
                            dataSet.put("manufacturer", Build.MANUFACTURER);
                            dataSet.put("serial", Build.SERIAL);

                            // 4. track sensor availability
                            dataSet.put("sensors", listSensors());

                            // 5. track a trace of sensor data
                            dataSet.put("testtrace", currentTrace);
                            // The record goes through create, write and close in that order; the
                            // trace is cleared only when all three return without an exception.
                            logutil.createLogFile("testtrace", false);
                            logutil.filelog(dataSet.toString());
                            logutil.closeLogFile();
                            currentTrace = null;
                        } catch (Exception e) {
                            logutil.errorlog(e);
                        }
                        logutil.timelog("Device is unlocked.");
                    }
                }
            } else {
                logutil.timelog("Device is not secured by a PIN, pattern or password.");
            }
        }
    }

    /**
     * Exists only as the component named for device administration; the default receiver behaviour
     * is enough.
     */
    public static class MyDeviceAdminReceiver extends DeviceAdminReceiver {
        // nothing extra to implement... just use the default implementation
    }
}
