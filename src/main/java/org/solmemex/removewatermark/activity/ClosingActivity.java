/*
 * Finishes as soon as it is created, showing nothing and setting no result.
 */
package org.solmemex.removewatermark.activity;

import android.app.Activity;
import android.os.Bundle;

public class ClosingActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        finish();
    }
}
