/*
 * Empty AppCompatActivity subclass that other screens extend as their base.
 */
package com.velnotro.nfc;

import android.support.v7.app.AppCompatActivity;

@Deprecated
public class ActionBarActivity extends AppCompatActivity {
}
