// Stand-in for Espressif's SmartConfig (EspTouch) provisioning screen, which no registry serves
// here. It only opens and says what it stands for; the app calls nothing else of that library.
package com.espressif.esptouch.android.v1;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class EspTouchActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView text = new TextView(this);
        text.setPadding(48, 48, 48, 48);
        text.setText("SmartConfig stand-in: this screen stands in for Espressif's SmartConfig (EspTouch) provisioning.");
        setContentView(text);
    }
}
