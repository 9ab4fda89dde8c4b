package com.galtavik.android.utils;

import android.graphics.Bitmap;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.promises.Promise;

/**
 * Captures the frame a GLSurfaceView currently shows. PixelCopy reads the view's surface, so the
 * renderer is left alone.
 */
public class GLBitmapCapturer {

    private static final short LOCAL_LOG_LEVEL = 3;

    private static final String LOG_TAG = GLBitmapCapturer.class.getSimpleName();

    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private GLSurfaceView mView;

    public GLBitmapCapturer(GLSurfaceView view) {
        mView = view;
    }

    /**
     * The bitmap has the view's size. The copy reports on the main looper; a failed copy cancels
     * the promise, so callbacks chained with then are not run.
     */
    public Promise<Bitmap> captureBitmap() {
        final Promise<Bitmap> promise = new Promise<Bitmap>();
        final Bitmap bitmap = Bitmap.createBitmap(mView.getWidth(), mView.getHeight(), Bitmap.Config.ARGB_8888);
        PixelCopy.request(mView, bitmap, new PixelCopy.OnPixelCopyFinishedListener() {
            @Override
            public void onPixelCopyFinished(int copyResult) {
                LOG.d(LOG_TAG, "onPixelCopyFinished: ", copyResult);
                if (copyResult == PixelCopy.SUCCESS) {
                    promise.fulfill(bitmap);
                } else {
                    promise.cancel(false);
                }
            }
        }, new Handler(Looper.getMainLooper()));
        return promise;
    }
}
