/*
 * Shows a full-screen torch screen whose switch turns the device flashlight on and off, and whose
 * torch area opens PINActivity on a long press. onCreate reads the theme number and color from the
 * "preferences" store, then applies the style, locale, background color and switch tint before
 * wiring the listeners. Switch changes go to turnTorchOn or turnTorchOff. On API 23 and above
 * these call CameraManager.setTorchMode. Below that they drive the legacy Camera through
 * FLASH_MODE_TORCH and a preview, and the camera field keeps the opened camera between the two
 * calls. onDestroy always turns the torch off, so leaving the screen darkens it.
 */
package com.ixlevik.torchplus.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.hardware.Camera;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.ixlevik.torchplus.R;
import com.ixlevik.torchplus.utils.AppUtils;

import io.github.douglasjunior.androidSimpleTooltip.SimpleTooltip;

public class TorchActivity extends AppCompatActivity {

    /**
     * Private "preferences" store, read once in onCreate for the theme number and color.
     */
    private SharedPreferences preferences;
    /**
     * Index of the chosen style; only values 0 to 24 select a style in applyTheme.
     */
    private int themeNumber;
    /**
     * ARGB color used for the background and for both switch track states.
     */
    private int themeColor;
    /**
     * Looked up again on every toggle on API 23 and above; no state is kept in it between calls.
     */
    private CameraManager cameraManager;
    /**
     * Legacy camera, used only below API 23. It is non-null exactly while turnTorchOn holds it
     * open, and turnTorchOff releases it and sets it back to null.
     */
    private Camera camera;
    private Camera.Parameters cameraParameters;

    /**
     * Maps themeNumber to one of 25 styles. Any value outside 0 to 24 matches no branch and leaves
     * the activity's existing theme in place. Must run before setContentView so the inflated views
     * pick up the style.
     */
    private void applyTheme() {
        if (this.themeNumber == 0) {
            this.setTheme(R.style.AppThemeForAll);
        }
        if (this.themeNumber == 1) {
            this.setTheme(R.style.AppThemeForAll1);
        }
        if (this.themeNumber == 2) {
            this.setTheme(R.style.AppThemeForAll2);
        }
        if (this.themeNumber == 3) {
            this.setTheme(R.style.AppThemeForAll3);
        }
        if (this.themeNumber == 4) {
            this.setTheme(R.style.AppThemeForAll4);
        }
        if (this.themeNumber == 5) {
            this.setTheme(R.style.AppThemeForAll5);
        }
        if (this.themeNumber == 6) {
            this.setTheme(R.style.AppThemeForAll6);
        }
        if (this.themeNumber == 7) {
            this.setTheme(R.style.AppThemeForAll7);
        }
        if (this.themeNumber == 8) {
            this.setTheme(R.style.AppThemeForAll8);
        }
        if (this.themeNumber == 9) {
            this.setTheme(R.style.AppThemeForAll9);
        }
        if (this.themeNumber == 10) {
            this.setTheme(R.style.AppThemeForAll10);
        }
        if (this.themeNumber == 11) {
            this.setTheme(R.style.AppThemeForAll11);
        }
        if (this.themeNumber == 12) {
            this.setTheme(R.style.AppThemeForAll12);
        }
        if (this.themeNumber == 13) {
            this.setTheme(R.style.AppThemeForAll13);
        }
        if (this.themeNumber == 14) {
            this.setTheme(R.style.AppThemeForAll14);
        }
        if (this.themeNumber == 15) {
            this.setTheme(R.style.AppThemeForAll15);
        }
        if (this.themeNumber == 16) {
            this.setTheme(R.style.AppThemeForAll16);
        }
        if (this.themeNumber == 17) {
            this.setTheme(R.style.AppThemeForAll17);
        }
        if (this.themeNumber == 18) {
            this.setTheme(R.style.AppThemeForAll18);
        }
        if (this.themeNumber == 19) {
            this.setTheme(R.style.AppThemeForAll19);
        }
        if (this.themeNumber == 20) {
            this.setTheme(R.style.AppThemeForAll20);
        }
        if (this.themeNumber == 21) {
            this.setTheme(R.style.AppThemeForAll21);
        }
        if (this.themeNumber == 22) {
            this.setTheme(R.style.AppThemeForAll22);
        }
        if (this.themeNumber == 23) {
            this.setTheme(R.style.AppThemeForAll23);
        }
        if (this.themeNumber == 24) {
            this.setTheme(R.style.AppThemeForAll24);
        }
    }

    // Checked track uses the theme color, unchecked track a semi-transparent version of it
    private void tintSwitch(SwitchCompat switchToBeTinted) {
        // 175 of 255 alpha is about 69 percent opaque. For example, a theme color of 0xFF3F51B5
        // becomes 0xAF3F51B5.
        int transparency = 175;
        int transparentThemeColor = Color.argb(transparency, Color.red(this.themeColor), Color.green(this.themeColor), Color.blue(this.themeColor));
        // A state list takes the first matching entry, so the checked state must come before the
        // empty fallback set or the checked track would also get the faded color.
        ColorStateList colorStateList = new ColorStateList(
                new int[][]{
                        new int[]{android.R.attr.state_checked},
                        new int[]{}
                },
                new int[]{
                        this.themeColor,
                        transparentThemeColor
                }
        );
        // Only the track is tinted; the thumb keeps the theme's own color.
        DrawableCompat.setTintList(switchToBeTinted.getTrackDrawable(), colorStateList);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.preferences = this.getSharedPreferences("preferences", Context.MODE_PRIVATE);
        this.themeNumber = preferences.getInt("pref_selected_app_number", 0);
        // Falls back to colorPrimary when no color has been stored yet.
        this.themeColor = preferences.getInt("pref_selected_app_color", ContextCompat.getColor(this, R.color.colorPrimary));

        // setTheme only affects views inflated afterwards, hence this call comes before
        // setContentView.
        this.applyTheme();

        // Locale is applied before inflation so the layout's strings resolve in the chosen
        // language.
        AppUtils.applyAppLocale(this);
        this.setContentView(R.layout.activity_torch);

        if (this.getSupportActionBar() != null) {
            this.getSupportActionBar().hide();
        }

        LinearLayout layMain = (LinearLayout) this.findViewById(R.id.layMain);
        // The whole screen background takes the theme color read above.
        layMain.setBackgroundColor(this.themeColor);

        SwitchCompat switchCompat = this.findViewById(R.id.switch1);
        this.tintSwitch(switchCompat);
        // Each toggle maps straight to one torch call; the switch state is never stored, so it
        // starts unchecked on every launch.
        switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    turnTorchOn();
                } else {
                    turnTorchOff();
                }
            }
        });

        // A long press on the torch opens the hidden vault
        LinearLayout layTorch = this.findViewById(R.id.layTorch);
        layTorch.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                // Setting this flag stops the tooltip below from appearing on later launches.
                AppUtils.putBooleanPref(TorchActivity.this, "pref_first_app_launch_for_torch", true);
                startActivity(new Intent(TorchActivity.this, PINActivity.class));
                // Finishing removes the torch screen from the back stack and triggers onDestroy,
                // which turns the torch off.
                finish();
                return true;
            }
        });
        // Show the long-press hint until the vault has been opened this way once
        if (!AppUtils.getBooleanPref(this, "pref_first_app_launch_for_torch", false)) {
            new SimpleTooltip.Builder(this)
                    .anchorView(layTorch)
                    .text(getString(R.string.strLongPressOnTorchToOpenVault))
                    .gravity(Gravity.BOTTOM)
                    .animated(true)
                    .transparentOverlay(false)
                    .build()
                    .show();
        }

    }


    /**
     * Turns the flashlight off when the activity goes away, whether through back, the long press,
     * or the system.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        this.turnTorchOff();
    }

    private void turnTorchOff() {
        // The CameraManager torch API needs API 23 (M); older devices use the legacy Camera path
        // in the else branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    // Always uses the first ID the system lists.
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, false);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // Nothing is held if the torch was never turned on, so there is nothing to release.
            if (camera == null) {
                return;
            }
            cameraParameters = camera.getParameters();
            cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
            camera.setParameters(cameraParameters);
            // Stopping the preview and releasing frees the camera for other apps. Nulling the
            // field makes the next turnTorchOn open it afresh.
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    private void turnTorchOn() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                cameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
                if (cameraManager != null) {
                    String cameraId = cameraManager.getCameraIdList()[0];
                    cameraManager.setTorchMode(cameraId, true);
                }
            } catch (Exception e) {
                e.printStackTrace();
                // The torch did not come on, so the switch goes back off.
                ((SwitchCompat) findViewById(R.id.switch1)).setChecked(false);
            }
        } else {
            try {
                // Reuses an already open camera, so repeated on calls do not open it twice.
                if (camera == null) {
                    camera = Camera.open();
                }
                cameraParameters = camera.getParameters();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);
                // The preview is started after the flash mode is set, and turnTorchOff stops it again.
                camera.startPreview();
            } catch (Exception e) {
                // Camera.open throws when the camera is busy and returns null without a back camera.
                e.printStackTrace();
                ((SwitchCompat) findViewById(R.id.switch1)).setChecked(false);
            }
        }
    }
}
