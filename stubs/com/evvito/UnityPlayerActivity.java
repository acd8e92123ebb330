// Stand-in for the Unity player engine, which is not rebuilt: it only shows which map the engine
// would load. The engine's client side of U3dServer (TCP 8721) is not played here.
package com.evvito;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class UnityPlayerActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView mapText = new TextView(this);
        mapText.setText("map: " + getIntent().getStringExtra("map_filename"));
        setContentView(mapText);
    }
}
