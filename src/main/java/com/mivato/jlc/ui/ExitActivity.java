/*
 * Finishes itself right after creation, so launching it never shows a screen.
 */
package com.mivato.jlc.ui;

import android.app.Activity;
import android.os.Bundle;

public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        super.finish();
    }
}
