/*
 * Exercises the main screen and the screens it opens against the local server. The tests cover a
 * first start with an empty profile, editing settings, restoring settings after the process died,
 * locking and unlocking with sensor readings, the one-time download of the pattern list, uploading
 * and deleting records, and the about and licence screens. Each test starts from AppTestBase's new
 * server, preferences and sensors. Most go through startMain, so name and email are already set.
 */
package be.evvono.deepunlock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.preference.EditTextPreference;
import android.preference.PreferenceFragment;
import android.widget.TextView;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class MainActivityTest extends AppTestBase {

    @Test
    public void startShowsBannerStoresUuidAndOpensSettingsUntilNameAndEmailAreSet() throws Exception {
        // The screen is built directly, not through startMain, so name and email are still unset
        // and the screen must open SettingsActivity. The uuid made on this start must come back
        // unchanged after the second start.
        MainActivity first = Robolectric.buildActivity(MainActivity.class).setup().get();
        awaitLogUtil();
        assertTrue(console(first).contains("Deep Unlock 2.0.2"));
        String uuid = prefs.getString("uuid", null);
        assertNotNull(uuid);
        assertEquals(SettingsActivity.class.getName(), shadowOf(first).getNextStartedActivity().getComponent().getClassName());

        MainActivity second = startMain();
        // With name and email set, the second start opens no other screen.
        assertNull(shadowOf(second).getNextStartedActivity());
        assertEquals(uuid, prefs.getString("uuid", null));
    }

    @Test
    public void settingsStoreAnEditedNameAndShowTheUuid() throws Exception {
        MainActivity main = startMain();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        // The settings screen keeps its preferences in a PreferenceFragment placed in
        // android.R.id.content.
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        EditTextPreference name = (EditTextPreference) fragment.findPreference("name");
        assertEquals("Ann", name.getSummary());

        // Calling the change listener by hand and then setText follows what an EditTextPreference
        // dialog does on OK. The listener must accept the value, and after idling, the stored
        // value, the summary and the main console must all show it.
        assertTrue(name.getOnPreferenceChangeListener().onPreferenceChange(name, "Bob"));
        name.setText("Bob");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Bob", prefs.getString("name", null));
        assertEquals("Bob", name.getSummary());
        assertTrue(console(main).contains("Preference changed: name = Bob"));
        // The uuid preference shows the stored uuid as its summary.
        assertEquals(prefs.getString("uuid", null), fragment.findPreference("uuid").getSummary());
    }

    @Test
    public void settingsComeBackAfterTheProcessWasKilled() throws Exception {
        startMain();
        Bundle state = new Bundle();
        // saveInstanceState fills the Bundle, and setup(state) later hands it to a new activity,
        // as Android does when it recreates a screen in a new process.
        Robolectric.buildActivity(SettingsActivity.class).setup().saveInstanceState(state);
        // A new process starts with the static keys and preferences unset.
        for (String field : new String[] {"key_name", "key_email", "key_uuid", "sharedPreferences"}) {
            Field f = SettingsActivity.class.getDeclaredField(field);
            f.setAccessible(true);
            f.set(null, null);
        }
        // The fragment is restored from the Bundle while the cleared statics are null. The name
        // summary must still read Ann, so the screen has to set them up again itself.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup(state).get();
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        assertEquals("Ann", fragment.findPreference("name").getSummary());
    }

    @Test
    public void unlockWritesTheReadingsSentWhileLocked() throws Exception {
        MainActivity main = startMain();
        // Locking needs a secure keyguard and the app's MyDeviceAdminReceiver as active admin, so
        // both are set on the shadows. Reading 1 arrives before the lock and must not be recorded.
        // Reading 2 arrives while locked. ACTION_USER_PRESENT, sent after the locked flag is
        // cleared, ends the trace, so the record holds exactly one event, with value 2.
        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        shadowOf(app.getSystemService(DevicePolicyManager.class))
                .setActiveAdmin(new ComponentName(app, MainActivity.MyDeviceAdminReceiver.class));
        sendReading(1f);
        main.findViewById(R.id.lock_device).performClick();
        assertTrue(app.getSystemService(KeyguardManager.class).isKeyguardLocked());
        sendReading(2f);
        shadowOf(app.getSystemService(KeyguardManager.class)).setKeyguardLocked(false);
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();

        // The record name is test_, 14 digits and _testtrace.json. It carries the version, the
        // profile name and the stored uuid.
        File[] records = files("test_\\d{14}_testtrace\\.json");
        assertEquals(1, records.length);
        JSONObject record = new JSONObject(read(records[0]));
        assertEquals("2.0.2", record.getString("version"));
        assertEquals("Ann", record.getString("name"));
        assertEquals(prefs.getString("uuid", null), record.getString("uuid"));
        assertEquals(1, record.getJSONArray("testtrace").length());
        assertEquals(2.0, record.getJSONArray("testtrace").getJSONObject(0).getJSONArray("values").getDouble(0), 0);
        assertTrue(console(main).contains("Device is unlocked."));
    }

    @Test
    public void lockAsksForASecureKeyguardThenForDeviceAdministration() throws Exception {
        MainActivity main = startMain();
        // The checks come in order. Without a secure keyguard, the toast asks for a PIN or
        // pattern. With one but no active admin, it asks for device administration.
        main.findViewById(R.id.lock_device).performClick();
        assertEquals("Please secure your device with a PIN or pattern.", ShadowToast.getTextOfLatestToast());

        shadowOf(app.getSystemService(KeyguardManager.class)).setIsKeyguardSecure(true);
        main.findViewById(R.id.lock_device).performClick();
        assertTrue(ShadowToast.getTextOfLatestToast().contains("as a device administrator"));
    }

    @Test
    public void startDownloadsThePatternListOnce() throws Exception {
        startMain();
        List<String> served = Files.readAllLines(Paths.get("stubs/host/testpatterns.txt"));
        // The stored list must hold the same lines as the file the server serves, in any order,
        // hence both are sorted. The .md5 file holds 32 characters, the length of an MD5 digest in
        // hex.
        List<String> stored = Files.readAllLines(file("testpatterns.txt").toPath());
        Collections.sort(served);
        Collections.sort(stored);
        assertEquals(served, stored);
        assertEquals(32, read(file("testpatterns.txt.md5")).length());

        // A second start finds the same list and reports that nothing changed.
        assertTrue(console(startMain()).contains("No updates found."));
    }

    @Test
    public void submitUploadsAndDeletesLogFilesAndKeepsThemWhenTheUploadFails() throws Exception {
        MainActivity main = startMain();
        // Each upload body is JSON carrying a "filename" field with the local name. Both files
        // must arrive, be deleted, and be counted as 2 on the console.
        Files.write(file("a.json").toPath(), "{\"uuid\":\"u1\",\"n\":1}".getBytes());
        Files.write(file("b.json").toPath(), "{\"uuid\":\"u1\",\"n\":2}".getBytes());
        shadowOf(main).clickMenuItem(R.id.logfile_submit);
        awaitLogUtil();
        assertEquals(2, server.uploads.size());
        Set<String> names = new HashSet<>();
        for (String upload : server.uploads) {
            names.add(new JSONObject(upload).getString("filename"));
        }
        assertEquals(new HashSet<>(Arrays.asList("a.json", "b.json")), names);
        assertFalse(file("a.json").exists() || file("b.json").exists());
        assertTrue(console(main).contains("Uploading of 2 files completed."));

        Files.write(file("c.json").toPath(), "{\"uuid\":\"u1\"}".getBytes());
        // With the server stopped the upload fails, so c.json must stay and the console must count
        // 0 files.
        server.stop();
        shadowOf(main).clickMenuItem(R.id.logfile_submit);
        awaitLogUtil();
        assertTrue(file("c.json").exists());
        assertTrue(console(main).contains("Uploading of 0 files completed."));
    }

    @Test
    public void deleteRemovesLogFilesOnly() throws Exception {
        MainActivity main = startMain();
        // Delete removes the .json records but must keep trainpattern.log, the training index.
        Files.write(file("a.json").toPath(), "{}".getBytes());
        Files.write(file("trainpattern.log").toPath(), "3".getBytes());
        shadowOf(main).clickMenuItem(R.id.logfile_delete);
        assertFalse(file("a.json").exists());
        assertTrue(file("trainpattern.log").exists());
    }

    @Test
    public void aboutShowsTheAppAndItsVersion() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_about);
        // The menu starts AboutActivity, whose layout text includes the app name and version.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, intent).setup().get();
        assertTrue(((TextView) about.findViewById(R.id.about_content)).getText().toString().contains("Deep Unlock, version 2.0.2"));
    }

    @Test
    public void eulaAcceptReturnsToMainAndDeclineLeaves() throws Exception {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(R.id.action_eula);
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(EulaActivity.class.getName(), intent.getComponent().getClassName());
        EulaActivity eula = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        assertTrue(((TextView) eula.findViewById(R.id.eula_content)).getText().toString().contains("license agreement"));
        // Accept finishes only the licence screen, and the main screen keeps running.
        eula.findViewById(R.id.accept).performClick();
        assertTrue(eula.isFinishing());
        assertFalse(main.isFinishing());

        // A second licence screen from the same intent checks decline. Only that screen's
        // finishing state is asserted.
        EulaActivity again = Robolectric.buildActivity(EulaActivity.class, intent).setup().get();
        again.findViewById(R.id.decline).performClick();
        assertTrue(again.isFinishing());
    }
}
