// Stand-in for OwnGallery's PhotoPreview: a view showing one image file, loaded through Universal Image Loader.
package org.ece.owngallery.ui.helpercomponent;

import android.content.Context;
import android.widget.ImageView;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.download.ImageDownloader;

/** Needs ImageLoader.getInstance() initialised by its owner before loadImage. */
public class PhotoPreview extends ImageView {

    public PhotoPreview(Context context) {
        super(context);
        setScaleType(ScaleType.FIT_CENTER);
    }

    /** Shows the image file at the given path. */
    public void loadImage(String path) {
        ImageLoader.getInstance().displayImage(ImageDownloader.Scheme.FILE.wrap(path), this);
    }
}
