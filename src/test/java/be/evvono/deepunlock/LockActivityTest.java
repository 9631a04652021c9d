/*
 * Drives the pattern screen opened from the main screen's menu. Patterns are drawn by dispatching
 * touches at dot centres while sending accelerometer readings and advancing the emulated clock.
 * The tests then check the screen's message, the JSON records and the index files written under
 * the deepunlock folder. They cover the ten-drawing training round, test mode picking its pattern
 * from the downloaded list at the saved index, and reset.
 */
package be.evvono.deepunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.TextView;

import com.eftimoff.patternview.PatternView;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowSystemClock;

public class LockActivityTest extends AppTestBase {

    private LockActivity lock;
    private PatternView patternView;

    /** Opens the pattern screen from the main screen's menu. */
    private void openLock() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_lock);
        Intent intent = shadowOf(main).getNextStartedActivity();
        lock = Robolectric.buildActivity(LockActivity.class, intent).setup().get();
        patternView = lock.findViewById(R.id.patternView);
    }

    private String message() {
        return ((TextView) lock.findViewById(R.id.messageView)).getText().toString();
    }

    /**
     * Maps a "row-column" cell to its square's centre with the same centred-square geometry
     * PatternView uses. Example: in a 300 by 600 view the side is 100, so "1-2" lands at x = 0 +
     * 2.5 * 100 = 250 and y = 150 + 1.5 * 100 = 300.
     */
    private MotionEvent touch(int action, String cell) {
        String[] rowColumn = cell.split("-");
        float side = Math.min(patternView.getWidth(), patternView.getHeight()) / 3f;
        float x = (patternView.getWidth() - 3 * side) / 2 + (Integer.parseInt(rowColumn[1]) + 0.5f) * side;
        float y = (patternView.getHeight() - 3 * side) / 2 + (Integer.parseInt(rowColumn[0]) + 0.5f) * side;
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, x, y, 0);
    }

    /** Draws the cells with a finger, 50 ms apart, with a reading at each dot, one 300 ms before and one 300 ms after. */
    private void draw(String pattern) {
        // The readings with value -1 sit 300 ms before the first touch and 300 ms after the last.
        // The training test expects only the per-dot values 0 to 3 in the record, so these two
        // must stay out of it.
        sendReading(-1f);
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        String[] cells = pattern.split("&");
        for (int i = 0; i < cells.length; i++) {
            // Only the first cell presses down. PatternView starts a pattern only on ACTION_DOWN
            // inside the grid and ignores moves otherwise.
            int action = i == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_MOVE;
            patternView.dispatchTouchEvent(touch(action, cells[i]));
            sendReading(i);
            ShadowSystemClock.advanceBy(Duration.ofMillis(50));
        }
        // Lifting on the last cell ends the pattern and fires detection. idle() then runs what the
        // activity posted to the main looper before the caller asserts.
        patternView.dispatchTouchEvent(touch(MotionEvent.ACTION_UP, cells[cells.length - 1]));
        ShadowSystemClock.advanceBy(Duration.ofMillis(300));
        sendReading(-1f);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void trainRecordsCorrectDrawingsAndMovesOnAfterTen() throws Exception {
        openLock();
        String target = patternView.getPatternString();
        assertTrue(target.startsWith("0-0&0-1&0-2&"));

        // Four cells of the target in reverse order form a wrong drawing. It must be rejected and
        // must write no record.
        String[] cells = target.split("&");
        draw(cells[3] + "&" + cells[2] + "&" + cells[1] + "&" + cells[0]);
        assertTrue(message().startsWith("PATTERN NOT CORRECT"));
        assertEquals(0, files(".*\\.json").length);

        draw(target);
        assertTrue(message().startsWith("PATTERN CORRECT\n(1 out of 10)"));
        // The name holds 14 digits and the pattern with '&' turned to '_', so 0-0&0-1 becomes
        // 0-0_0-1.
        File[] records = files("train_\\d{14}_" + target.replace('&', '_') + "\\.json");
        assertEquals(1, records.length);
        JSONObject record = new JSONObject(read(records[0]));
        assertEquals("2.0.2", record.getString("version"));
        assertEquals(target, record.getString("patternString"));
        assertTrue(record.getBoolean("train"));
        JSONArray dots = record.getJSONArray("dots");
        // Four dots and four events with values 0 to 3 mean one entry per dot of a four-cell
        // target, with one reading kept per dot.
        assertEquals(4, dots.length());
        assertEquals(cells[3], dots.getJSONObject(3).getString("dot"));
        JSONArray events = record.getJSONArray("events");
        assertEquals(4, events.length());
        for (int i = 0; i < 4; i++) {
            assertEquals(i, events.getJSONObject(i).getJSONArray("values").getDouble(0), 0);
        }

        // Drawings 2 to 10 complete the round. trainpattern.log then holds 1, and the screen shows
        // the next training pattern, which starts 0-0, 0-1, 1-0.
        for (int i = 2; i <= 10; i++) {
            draw(target);
        }
        assertEquals("1", read(file("trainpattern.log")));
        assertTrue(patternView.getPatternString().startsWith("0-0&0-1&1-0&"));
    }

    @Test
    public void testShowsTheListEntryAtTheSavedIndexAndRecordsIt() throws Exception {
        // The index file exists before the screen opens, so test mode reads 2 and shows the third
        // line of the list that startMain downloaded.
        file("").mkdirs();
        Files.write(file("testpattern.log").toPath(), "2".getBytes());
        openLock();
        List<String> list = Files.readAllLines(file("testpatterns.txt").toPath());
        lock.findViewById(R.id.test_pattern_button).performClick();
        StringBuilder expected = new StringBuilder();
        // Each list line holds dot numbers 1 to 9, comma-separated and counted row by row. For
        // example, 6 gives n = 5, row 1, column 2, so "1-2".
        for (String dot : list.get(2).split(",")) {
            int n = Integer.parseInt(dot) - 1;
            expected.append(expected.length() > 0 ? "&" : "").append(n / 3).append('-').append(n % 3);
        }
        assertEquals(expected.toString(), patternView.getPatternString());

        draw(expected.toString());
        // Test mode writes test_ records with train set to false.
        File[] records = files("test_\\d{14}_.*\\.json");
        assertEquals(1, records.length);
        assertFalse(new JSONObject(read(records[0])).getBoolean("train"));
    }

    @Test
    public void resetSavesIndexZeroAndDeletesTheRecords() throws Exception {
        openLock();
        // These files are written after the screen opened. Reset must set both index files to 0
        // and delete every .json file, including one it did not write.
        Files.write(file("trainpattern.log").toPath(), "5".getBytes());
        Files.write(file("testpattern.log").toPath(), "3".getBytes());
        Files.write(file("train_1.json").toPath(), "{}".getBytes());
        lock.findViewById(R.id.reset_pattern_button).performClick();
        assertEquals("0", read(file("trainpattern.log")));
        assertEquals("0", read(file("testpattern.log")));
        assertEquals(0, files(".*\\.json").length);
    }
}
