/*
 * Shows the licence agreement. Accept closes this screen and returns to the main screen; decline
 * closes every screen of the app.
 */
package be.evvono.deepunlock;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class EulaActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_eula);

        Button accept = findViewById(R.id.accept);
        accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        Button decline = findViewById(R.id.decline);
        decline.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finishAffinity();
            }
        });
    }
}
