// Stand-in for OwnGallery's ApplicationOwnGallery: the app's Application, keeping the display size and a dp-to-pixel helper.
package org.ece.owngallery.ui.helpercomponent;

import android.app.Application;
import android.graphics.Point;
import android.util.DisplayMetrics;

public class ApplicationOwnGallery extends Application {

    /** The display's width (x) and height (y) in pixels, filled in onCreate. */
    public static Point displaySize;

    private static float density = 1f;

    @Override
    public void onCreate() {
        super.onCreate();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        displaySize = new Point(metrics.widthPixels, metrics.heightPixels);
        density = metrics.density;
    }

    public static int dpToPx(float dp) {
        return Math.round(dp * density);
    }
}
