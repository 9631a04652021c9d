/*
 * Shows the app's name, version and what it records; the text comes from the layout.
 */
package be.evvono.deepunlock;

import android.app.Activity;
import android.os.Bundle;

public class AboutActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
    }
}
