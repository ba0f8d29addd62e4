package com.ixlevik.torchplus.activities;

import androidx.appcompat.app.AppCompatActivity;

/**
 * The common base of the app's screens.
 */
public class BaseActivity extends AppCompatActivity {
}
