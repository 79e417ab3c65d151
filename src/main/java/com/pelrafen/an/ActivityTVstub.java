/*
 * Opens MainActivity as soon as it is created, passing no extras and not finishing itself.
 */
package com.pelrafen.an;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class ActivityTVstub extends Activity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this,MainActivity.class);
        startActivity(intent);
    }
}
