/*
 * Runs a pattern-entry screen that shows a target four-dot sequence, has the user redraw it a
 * fixed number of times, and records motion-sensor readings and dot timings for each correct
 * attempt. Train targets come from walking every allowed path over a numbered grid, picked by a
 * saved index; test targets come from a list read through LogUtil, with their own saved index.
 * Sensor callbacks append readings to sensorEvents. The pattern view's listeners build a record at
 * each start and append timed dots to it. Each correct detection trims the readings to the drawing
 * window and writes the record to a log file, and both indices are saved when a target is finished
 * or reset, so progress resumes across launches.
 */
package be.evvono.deepunlock;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.eftimoff.patternview.PatternView;
import com.eftimoff.patternview.cells.Cell;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own sensor listener, so every sensor registered in onCreate delivers to
 * onSensorChanged, which shares the sensorEvents buffer with the pattern callbacks.
 */
public class LockActivity extends Activity implements SensorEventListener {

    private LogUtil logutil;
    private Handler handler;

    /**
     * Identity values are read from the default shared preferences in onCreate and put into each
     * record; any of them is null if it was never stored.
     */
    private String uuid, name, email, key_uuid, key_name, key_email;
    private SharedPreferences sharedPreferences;

    private PatternView patternView;
    private TextView messageView;
    /**
     * String form of the current target, read back from the view in initNewPattern; an attempt
     * counts as correct only on exact string equality with it.
     */
    private String patternString;
    private List<Cell> patternCell;

    /**
     * Correct repetitions needed before the train index moves on.
     */
    private final int nbTrainInstances = 10;
    private int currentTrainPatternNo = 0;
    /**
     * Static; filled once by the static block below and used as the wrap-around bound for
     * currentTrainPatternNo.
     */
    private static int countTrainPatternsCombinations = 0;
    private final int nbTestInstances = 10; // number of times a test pattern must be executed accurately
    private int currentTestPatternNo = 0;
    /**
     * Static, but overwritten in each onCreate with the size of the test list.
     */
    private static int countTestPatternsCombinations = 0;

    /**
     * Dots of the current target, numbered from 1; initNewPattern maps each n to row (n-1)/columns
     * and column (n-1)%columns.
     */
    private ArrayList<Integer> currentSequence;
    private ArrayList<ArrayList<Integer>> testPatterns = null;

    /**
     * Correct attempts on the current target in either mode; setNextPattern sets it back to 0.
     */
    private int countCorrect = 0;

    /**
     * Selects which index, limit and target source the detection callback and setNextPattern use.
     */
    private boolean trainMode = true;

    @SuppressLint("UseSparseArrays")
    private static HashMap<Integer,List<Integer>> combinations = new HashMap<Integer, List<Integer>>();
    static {
        // For each dot, the dots a path may take as its second dot; for example, dot 1 lists 2, 4,
        // 5, 6 and 8 but not 3, 7 or 9.
        combinations.put(1, Arrays.asList(2, 4, 5, 6, 8));
        combinations.put(2, Arrays.asList(1, 3, 4, 5, 6, 7, 9));
        combinations.put(3, Arrays.asList(2, 4, 5, 6, 8));
        combinations.put(4, Arrays.asList(1, 2, 3, 5, 7, 8, 9));
        combinations.put(5, Arrays.asList(1, 2, 3, 4, 6, 7, 8, 9));
        combinations.put(6, Arrays.asList(1, 2, 3, 5, 7, 8, 9));
        combinations.put(7, Arrays.asList(2, 4, 5, 6, 8));
        combinations.put(8, Arrays.asList(1, 3, 4, 5, 6, 7, 9));
        combinations.put(9, Arrays.asList(2, 4, 5, 6, 8));
    }

    /**
     * Key is a move written as two digits, from then to; the value is a dot that must already be
     * in the path for that move to be allowed. On a three-column grid numbered row by row, each
     * value is the dot midway between the pair, such as 2 for 1 to 3.
     */
    private static HashMap<String, Integer> dependencies = new HashMap<String, Integer>();
    static {
        dependencies.put("13", 2);
        dependencies.put("17", 4);
        dependencies.put("19", 5);
        dependencies.put("28", 5);
        dependencies.put("31", 2);
        dependencies.put("37", 5);
        dependencies.put("39", 6);
        dependencies.put("46", 5);
        dependencies.put("64", 5);
        dependencies.put("71", 4);
        dependencies.put("73", 5);
        dependencies.put("79", 8);
        dependencies.put("82", 5);
        dependencies.put("91", 5);
        dependencies.put("93", 6);
        dependencies.put("97", 8);
    }
	
	static {
		// calculate number of train patterns
        countTrainPatternsCombinations = 0;
        // Counts each allowed first, second and third dot triple once; setNextPattern walks the
        // same loops in the same order, so the count bounds its index.
        for (int i=1; i<10; i++) {
            List<Integer> list1 = combinations.get(i);
        	for (int j=0; j<list1.size(); j++) {
        		int current2 = list1.get(j);
        		for (int k=1; k<10; k++) {
        			// The third dot must differ from the first two.
        			if (k == i || k == current2) continue;
        			Integer dependency = dependencies.get(""+current2+k);
        			// Only the first dot counts as already visited here. Example: 2, 1, 3 is kept
        			// because move 13 needs 2, which is the first dot, while 4, 1, 3 is skipped
        			// because 4 is not 2.
        			if (dependency != null && dependency != i) continue;
                    countTrainPatternsCombinations++;
        		}
        	}
        }
	}

    /**
     * Each sensor field is null when the device has no sensor of that type; null ones are skipped
     * at registration and reported as type -1 by getSensor.
     */
    private Sensor accelerometer;
    private Sensor gyroscope;
    private Sensor gravity;
    private Sensor gyroscope_uncalibrated;
    private Sensor linear_acceleration;
    private Sensor rotation_vector;
    private Sensor game_rotation_vector;
    private Sensor orientation;

    private SensorManager sensorManager;

    /**
     * Built by logPatternStart when each drawing begins; it holds the dots and sensorEvents arrays
     * as they were at that moment, so later appends to those same arrays show up in it.
     */
    private JSONObject tracedPattern;
    private JSONArray  sensorEvents;
    private JSONArray dots;

    /**
     * Seeded from the clock, so the fourth dot chosen in setNextPattern differs between runs.
     */
    Random rnd = new Random(System.currentTimeMillis());

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Portrait is fixed here; logPatternStart still swaps width and height so that the width
        // is the larger value.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        setContentView(R.layout.activity_lock);

        key_name = getString(R.string.key_name);
        key_email = getString(R.string.key_email);
        key_uuid = getString(R.string.key_uuid);
        sharedPreferences = PreferenceManager.getDefaultSharedPreferences(this);

        name = sharedPreferences.getString(key_name, null);
        email = sharedPreferences.getString(key_email, null);
        uuid = sharedPreferences.getString(key_uuid, null);

        handler = new Handler();
        logutil = new LogUtil(handler, null, null);

        // The test list and both saved indices come from LogUtil files, and the test list's size
        // sets the test bound.
        testPatterns = logutil.readTestPatternFile();
        currentTrainPatternNo = logutil.readTrainPatternOffsetFile();
        countTestPatternsCombinations = testPatterns.size();
        currentTestPatternNo  = logutil.readTestPatternOffsetFile();

        // A saved train index at or past the count of train patterns starts over at 0.
        if (currentTrainPatternNo >= countTrainPatternsCombinations) {
            currentTrainPatternNo = 0;
            Toast.makeText(this, "All train patterns completed! Resetting ...", Toast.LENGTH_SHORT).show();
        }
        Toast.makeText(this, "Current train pattern: "+currentTrainPatternNo+"/"+countTrainPatternsCombinations, Toast.LENGTH_SHORT).show();

        sensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        gyroscope = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
        gravity = sensorManager.getDefaultSensor(Sensor.TYPE_GRAVITY);
        gyroscope_uncalibrated = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE_UNCALIBRATED);
        linear_acceleration = sensorManager.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION);
        rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
        game_rotation_vector = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
        orientation = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);

        messageView = findViewById(R.id.messageView);
        patternView = findViewById(R.id.patternView);
        patternView.setTactileFeedbackEnabled(true);
        messageView.setText("ENTER PATTERN");
        patternView.setPathColor(Color.BLACK);
        patternView.setDotColor(Color.BLACK);
        patternView.setCircleColor(Color.GRAY);

        patternView.setOnPatternStartListener(new PatternView.OnPatternStartListener() {
            @Override
            public void onPatternStart() {
                Log.i("LockActivity", "onPatternStart()");
                // Starts a fresh record each time drawing begins; the path colour goes back to
                // black after a failed attempt turned it red.
                logPatternStart();
                patternView.setPathColor(Color.BLACK);
            }
        });

        patternView.setOnPatternCellAddedListener(new PatternView.OnPatternCellAddedListener() {
            @Override
            public void onPatternCellAdded() {
                Log.i("LockActivity", "onPatternCellAdded()");
                // Each added cell appends a timestamped dot to the dots array.
                logPatternCellAdded();
            }
        });

        patternView.setOnPatternDetectedListener(new PatternView.OnPatternDetectedListener() {
            @Override
            public void onPatternDetected() {
                Log.i("LockActivity", "onPatternDetected()");
                if (trainMode) {
                    // The drawn pattern's string is compared with the target string set in
                    // initNewPattern; a null target counts as a failure.
                    if (patternString != null && patternString.equals(patternView.getPatternString())) {
                        countCorrect++;
                        // On the tenth correct repetition the index advances, and it wraps to 0
                        // when it reaches the number of train patterns.
                        if (countCorrect == nbTrainInstances) {
                            currentTrainPatternNo++;
                            if (currentTrainPatternNo == countTrainPatternsCombinations) {
                                Toast.makeText(LockActivity.this, "All patterns completed! Resetting ...", Toast.LENGTH_SHORT).show();
                                currentTrainPatternNo = 0;
                            }
                            // The index is saved before the next target is loaded, so a restart
                            // resumes at the new index.
                            logutil.createTrainPatternFile(currentTrainPatternNo);
                            // setNextPattern sets countCorrect to 0, so after a target is finished
                            // the message below reads 0 out of 10 and shows the new index.
                            setNextPattern();
                        }
                        messageView.setText("PATTERN CORRECT\n("+countCorrect+" out of "+nbTrainInstances+") [#"+currentTrainPatternNo+"/"+countTrainPatternsCombinations+"]");
                        patternView.setDisplayMode(PatternView.DisplayMode.Animate);
                        // Runs after the target may already have changed, but the record built at
                        // pattern start still holds the pattern string of the attempt just drawn.
                        logPatternDetected();
                    } else {
                        // A failed attempt is not logged: the buffered readings and dots are
                        // replaced with empty arrays so the next attempt starts clean, and the
                        // target is shown again.
                        patternView.setPathColor(Color.RED);
                        LockActivity.this.messageView.setText("PATTERN NOT CORRECT\n("+countCorrect+" out of "+nbTrainInstances+") [#"+currentTrainPatternNo+"/"+countTrainPatternsCombinations+"]");
                        sensorEvents = new JSONArray();
                        dots = new JSONArray();
                        animatePattern();
                    }
                } else {
                    // Same flow as training, but with nbTestInstances, the test index and the test
                    // index file.
                    if (patternString != null && patternString.equals(patternView.getPatternString())) {
                        countCorrect++;
                        if (countCorrect == nbTestInstances) {
                            currentTestPatternNo++;
                            // Wraps to 0 once every entry of the test list has been finished.
                            if (currentTestPatternNo == countTestPatternsCombinations) {
                                Toast.makeText(LockActivity.this, "All patterns completed! Resetting ...", Toast.LENGTH_SHORT).show();
                                currentTestPatternNo = 0;
                            }
                            logutil.createTestPatternFile(currentTestPatternNo);
                            setNextPattern();
                        }
                        messageView.setText("PATTERN CORRECT\n("+countCorrect+" out of "+nbTestInstances+") [#"+currentTestPatternNo+"/"+countTestPatternsCombinations+"]");
                        patternView.setDisplayMode(PatternView.DisplayMode.Animate);
                        logPatternDetected();
                    } else {
                        patternView.setPathColor(Color.RED);
                        LockActivity.this.messageView.setText("PATTERN NOT CORRECT\n("+ countCorrect + " out of " + nbTestInstances + ") [#" + currentTestPatternNo + "/" + countTestPatternsCombinations + "]");
                        sensorEvents = new JSONArray();
                        dots = new JSONArray();
                        animatePattern();
                    }
                }
            }
        });

        Button btnTrain = findViewById(R.id.train_pattern_button);
        btnTrain.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Returns to train mode and reloads the target at the current train index, which
                // also sets countCorrect back to 0.
                trainMode = true;
                messageView.setText("TRAIN PATTERN");
                patternView.clearPattern();
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                setNextPattern();
                Toast.makeText(LockActivity.this, "Current train pattern: "+currentTrainPatternNo+"/"+countTrainPatternsCombinations, Toast.LENGTH_SHORT).show();
            }
        });

        Button btnTest = findViewById(R.id.test_pattern_button);
        btnTest.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Switches to test mode and loads the list entry at the saved test index, with
                // countCorrect back at 0.
                trainMode = false;
                messageView.setText("TEST PATTERN");
                patternView.clearPattern();
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                setNextPattern();
                Toast.makeText(LockActivity.this, "Current test pattern: "+currentTestPatternNo+"/"+countTestPatternsCombinations, Toast.LENGTH_SHORT).show();
            }
        });

        Button btnReset = findViewById(R.id.reset_pattern_button);
        btnReset.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                trainMode = true;
                messageView.setText("RESET PATTERN");
                patternView.clearPattern();
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
                // Both indices go back to 0 and are saved, the log file is deleted through
                // LogUtil, and the buffers are emptied before the first train target is loaded.
                currentTrainPatternNo = 0;
                currentTestPatternNo = 0;
                logutil.createTrainPatternFile(currentTrainPatternNo);
                logutil.createTestPatternFile(currentTestPatternNo);
                logutil.deleteLogFile();
                sensorEvents = new JSONArray();
                dots = new JSONArray();
                setNextPattern();
                Toast.makeText(LockActivity.this, "Pattern sequence reset!", Toast.LENGTH_SHORT).show();
                Toast.makeText(LockActivity.this, "Current train pattern: "+currentTrainPatternNo+"/"+countTrainPatternsCombinations, Toast.LENGTH_SHORT).show();
            }
        });

        // The buffers are created before any listener is registered, so readings from the first
        // callbacks are kept.
        sensorEvents = new JSONArray();
        dots = new JSONArray();

        // SENSOR_DELAY_FASTEST requests the highest rate; readings pile up in sensorEvents until a
        // detection or a failed attempt replaces the array.
        if (accelerometer != null) {
            sensorManager.registerListener(this, accelerometer, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (gyroscope != null) {
            sensorManager.registerListener(this, gyroscope, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (gravity != null) {
            sensorManager.registerListener(this, gravity, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (gyroscope_uncalibrated != null) {
            sensorManager.registerListener(this, gyroscope_uncalibrated, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (linear_acceleration != null) {
            sensorManager.registerListener(this, linear_acceleration, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (rotation_vector != null) {
            sensorManager.registerListener(this, rotation_vector, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (game_rotation_vector != null) {
            sensorManager.registerListener(this, game_rotation_vector, SensorManager.SENSOR_DELAY_FASTEST);
        }
        if (orientation != null) {
            sensorManager.registerListener(this, orientation, SensorManager.SENSOR_DELAY_FASTEST);
        }

        logutil.createErrorFile();

        // Loads the first target from the restored train index, since trainMode starts as true.
        setNextPattern();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removes this listener from every sensor it was registered with.
        sensorManager.unregisterListener(this);
    }

    /**
     * Describes one sensor for the record; a missing sensor becomes an object holding only type
     * -1.
     */
    public JSONObject getSensor(Sensor sensor) throws JSONException {
        JSONObject json = new JSONObject();
        if (sensor == null) {
            json.put("type", -1);
        } else {
            json.put("type",sensor.getType());
            json.put("name", sensor.getName());
            json.put("version", sensor.getVersion());
            json.put("stringtype", sensor.getStringType());
            json.put("vendor", sensor.getVendor());
        }
        return json;
    }

    /**
     * Collects descriptions of all eight sensors under fixed keys; on a JSON error the returned
     * object holds only the keys added before the failure.
     */
    public JSONObject listSensors() {
        JSONObject json = new JSONObject();

        try {
            json.put("accelerometer", getSensor(accelerometer));
            json.put("gyroscope", getSensor(gyroscope));
            json.put("gravity", getSensor(gravity));
            json.put("gyroscope_uncalibrated", getSensor(gyroscope_uncalibrated));
            json.put("linear_acceleration", getSensor(linear_acceleration));
            json.put("rotation_vector", getSensor(rotation_vector));
            json.put("game_rotation_vector", getSensor(game_rotation_vector));
            json.put("orientation", getSensor(orientation));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    /**
     * Turns currentSequence into grid cells, shows them animated, and reads back the view's string
     * form as the new target. Example: with three columns, dot 6 gives step 5, which is row 1,
     * column 2.
     */
    public void initNewPattern() {
        patternCell = new ArrayList<Cell>();
        for (int i=0; i<currentSequence.size(); i++) {
            int curStep = currentSequence.get(i)-1;
            int r = curStep / patternView.getColumns();
            int c = curStep % patternView.getColumns();
            patternCell.add(new Cell(r, c));
        }
        if (trainMode)
            messageView.setText("REPEAT TRAIN PATTERN");
        else
            messageView.setText("REPEAT TEST PATTERN");
        patternView.setPattern(PatternView.DisplayMode.Animate, patternCell);
        // Must come after setPattern, because the string is read from the pattern the view
        // currently shows.
        patternString = patternView.getPatternString();
    }

    /**
     * Posts a task to the handler created in onCreate that runs 400 ms later and shows the target
     * again in place of the failed drawing.
     */
    public void animatePattern() {
        Runnable animate = new Runnable() {
            @Override
            public void run() {
                patternView.setPattern(PatternView.DisplayMode.Animate, patternCell);
            }
        };
        handler.postDelayed(animate, 400);
    }

    /**
     * Picks the next target for the current mode and sets countCorrect to 0; in train mode the
     * index selects one triple from the walk, and in test mode it selects one entry of the test
     * list.
     */
    public void setNextPattern() {
        int patternNo = 0;
        if (trainMode) {
            countCorrect = 0;
            // Walks the same first, second and third dot loops as the static counter, so patternNo
            // numbers the triples in the same order. The loops must stay in step with it, or an
            // index past the end of the walk leaves the method without changing currentSequence.
            for (int i=1; i<10; i++) {
                List<Integer> list1 = combinations.get(i);
                for (int j=0; j<list1.size(); j++) {
                    int current2 = list1.get(j);
                    for (int k=1; k<10; k++) {
                        if (k == i || k == current2) continue;
                        Integer dependency = dependencies.get(""+current2+k);
                        if (dependency != null && dependency != i) continue;
                        // Candidates for the fourth dot are unused dots reachable from the third,
                        // where a move listed in dependencies needs its dot to be the first or the
                        // second.
                        ArrayList<Integer> possible_fourth = new ArrayList<Integer>();
                        for (int l=1; l<10; l++) {
                            if (i == l || current2 == l || k == l) continue;
                            dependency = dependencies.get(""+k+l);
                            // Example: for 1, 2, 3, dot 7 needs 5 and dot 9 needs 6, and neither
                            // is in the path, so the candidates are 4, 5, 6 and 8.
                            if (dependency != null && i != dependency && current2 != dependency) continue;
                            possible_fourth.add(l);
                        }
                        // A random fourth dot is drawn for every triple walked, not only the
                        // chosen one, so the same index can give a different fourth dot on each
                        // call.
                        int current4 = possible_fourth.get(rnd.nextInt(possible_fourth.size()));
                        if (patternNo == currentTrainPatternNo) {
                            currentSequence = new ArrayList<Integer>();
                            currentSequence.add(i);
                            currentSequence.add(current2);
                            currentSequence.add(k);
                            currentSequence.add(current4);
                            initNewPattern();
                            return;
                        }
                        patternNo++;
                    }
                }
            }
        } else {
            // In test mode the stored list entry becomes the target as it stands; no fourth dot is
            // chosen here.
            countCorrect = 0;
            currentSequence = testPatterns.get(currentTestPatternNo);
            initNewPattern();
        }
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        // Each reading is stored as its own nanosecond timestamp, the sensor type and its values,
        // so readings from all sensors share one array.
        long timestamp = sensorEvent.timestamp;
        float[] values = sensorEvent.values;
        Sensor sensor = sensorEvent.sensor;
        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", timestamp);

            JSONArray vals = new JSONArray();
            for (int i=0; i<values.length; i++) {
                vals.put(i,values[i]);
            }

            event.put("type", sensor.getType());
            event.put("values", vals);

            // Readings are only appended while a buffer exists.
            if (sensorEvents != null) {
                sensorEvents.put(event);
            }

        } catch (Exception e) {
            Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            logutil.errorlog(e);
        }
    }

    /**
     * The record holds the target string, the identity values from preferences, build fields,
     * screen size and density, the sensor list, the live dots and readings arrays, and the mode.
     */
    public void logPatternStart() {
        try {
            tracedPattern = new JSONObject();

            tracedPattern.put("version", MainActivity.version);

            tracedPattern.put("patternString", patternString);

            tracedPattern.put("name",name);
            tracedPattern.put("email", email);
            tracedPattern.put("uuid", uuid);

            tracedPattern.put("release", Build.VERSION.RELEASE);
            tracedPattern.put("sdk", Build.VERSION.SDK_INT);
            tracedPattern.put("device", Build.DEVICE);
            tracedPattern.put("model", Build.MODEL);
            tracedPattern.put("product", Build.PRODUCT);
            tracedPattern.put("brand", Build.BRAND);
            tracedPattern.put("hardware", Build.HARDWARE);
            tracedPattern.put("manufacturer", Build.MANUFACTURER);
            tracedPattern.put("serial", Build.SERIAL);

            DisplayMetrics dm = new DisplayMetrics();
            WindowManager wm = (WindowManager)getSystemService(WINDOW_SERVICE);
            wm.getDefaultDisplay().getMetrics(dm);
            int h = dm.heightPixels;
            int w = dm.widthPixels;
            int d = dm.densityDpi;
            // Width is always the larger side; for example, a 1080 by 1920 portrait screen is
            // stored as width 1920 and height 1080.
            if (w < h) {
                int tmp = w;
                w = h;
                h = tmp;
            }
            tracedPattern.put("width", w);
            tracedPattern.put("height", h);
            tracedPattern.put("dpi", d);

            tracedPattern.put("sensors", listSensors());
            tracedPattern.put("dots", dots);
            tracedPattern.put("events", sensorEvents);

            tracedPattern.put("train", trainMode);

        } catch (JSONException e) {
            Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            logutil.errorlog(e);
        }
    }

    public void logPatternCellAdded() {
        // Measured in nanoseconds and compared directly with sensor event timestamps in
        // logPatternDetected.
        long timestamp = SystemClock.elapsedRealtimeNanos();
        JSONObject event = new JSONObject();
        try {
            event.put("timestamp", timestamp);
            String pStr = patternView.getPatternString();
            // The view's string joins cells with '&', so the last part is the cell just added.
            String[] pStrArray = pStr.split("&");
            String newDot = pStrArray[pStrArray.length-1];
            event.put("dot", newDot);

            if (dots != null) {
                dots.put(event);
            }

        } catch (Exception e) {
            Toast.makeText(this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
            logutil.errorlog(e);
        }
    }

    /**
     * Posts a task that runs 100 ms later, so the readings after the last dot arrive first; it trims
     * the readings to the time the dots span, then writes the record built at pattern start as one
     * log file.
     */
    public void logPatternDetected() {

        Runnable log = new Runnable() {
            @Override
            public void run() {
                try {
                    // The window runs from 100 ms (100,000,000 ns) before the first dot to 100 ms
                    // after the last one. Example: dots at 5.00 s and 5.80 s keep readings from
                    // 4.90 s to 5.90 s.
                    long startTimestamp = dots.getJSONObject(0).getLong("timestamp") - 100000000;
                    long stopTimestamp  = dots.getJSONObject(dots.length()-1).getLong("timestamp") + 100000000;

                    long timestamp = sensorEvents.getJSONObject(0).getLong("timestamp");
                    // Drops readings from the front until the first one left is at or after the
                    // start of the window.
                    while (timestamp < startTimestamp) {
                        sensorEvents.remove(0);
                        timestamp = sensorEvents.getJSONObject(0).getLong("timestamp");
                    }

                    timestamp = sensorEvents.getJSONObject(sensorEvents.length()-1).getLong("timestamp");
                    // Drops readings from the end until the last one left is at or before the end
                    // of the window.
                    while (timestamp > stopTimestamp) {
                        sensorEvents.remove(sensorEvents.length()-1);
                        timestamp = sensorEvents.getJSONObject(sensorEvents.length()-1).getLong("timestamp");
                    }

                    // The trimmed arrays stay referenced by tracedPattern; these new arrays only
                    // start the buffers for the next attempt.
                    sensorEvents = new JSONArray();
                    dots = new JSONArray();

                    // The file name comes from the record's pattern string with '&' turned into
                    // '_', passed together with the mode flag.
                    logutil.createLogFile( tracedPattern.getString("patternString").replace('&', '_'), trainMode );
                    // Create, write and close run in that order for each record, one file per
                    // correct attempt.
                    logutil.filelog(tracedPattern.toString());
                    logutil.closeLogFile();

                } catch (Exception e) {
                    Toast.makeText(LockActivity.this, "Error: "+e.getMessage(), Toast.LENGTH_SHORT).show();
                    logutil.errorlog(e);
                }
            }
        };
        handler.postDelayed(log, 100);
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int i) {
    }

}
