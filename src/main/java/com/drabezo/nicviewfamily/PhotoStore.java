/*
 * Saves bitmaps as image files in a per-app folder under the shared Pictures directory, doing the
 * disk writes on its own background thread. The constructor makes sure the folder exists and
 * starts the thread. Each storeBitmapAs call picks a file name, then posts a task that writes the
 * file and asks the media scanner to index it. After close stops the thread, storeBitmapAs only
 * logs and returns.
 */
package com.drabezo.nicviewfamily;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;

import com.galtavik.android.otsdkwrapper.utils.LogWrapper;
import com.galtavik.android.utils.CrashlyticsLogWrapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class PhotoStore {
    private static final short LOCAL_LOG_LEVEL = 3;
    private  static final String LOG_TAG = PhotoStore.class.getSimpleName();
    private static final LogWrapper LOG = new CrashlyticsLogWrapper(LOCAL_LOG_LEVEL);

    private Handler mPhotoHandler;
    private HandlerThread mHandlerThread;
    private File mDirectory;
    private Context mContext;

    public PhotoStore(Context appContext, String appName) {

        File checkDir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), appName);

        // Missing folders are created. If the folder is absent and cannot be made, construction
        // fails with a RuntimeException.
        if (!checkDir.exists() && !checkDir.mkdirs()) {
            LOG.e(LOG_TAG,"Directory does not exist and cannot create: ", appName);
            throw new RuntimeException("INVALID_PHOTO_DIR");
        }

        mDirectory = checkDir;

        LOG.d(LOG_TAG,"Capture storage directory: ",mDirectory.getAbsolutePath());


        mContext = appContext;
        // A dedicated looper thread runs the posted storage tasks one after another, keeping
        // compression and file output off the caller's thread.
        mHandlerThread = new HandlerThread("PHOTO_HANDLER_THREAD");
        mHandlerThread.start();
        mPhotoHandler = new Handler(mHandlerThread.getLooper());

    }

    public void storeBitmapAs(Bitmap.CompressFormat format, Bitmap bitMap) {

        if (mDirectory == null || mHandlerThread == null) {
            LOG.d(LOG_TAG,"storeBitmapAs called without a directory");
            return;
        }

        // PNG and JPEG get their usual suffixes; any other format, such as WEBP, gets .webp.
        String suffix = null;
        if (format == Bitmap.CompressFormat.PNG) {
            suffix = ".png";
        } else if (format == Bitmap.CompressFormat.JPEG) {
            suffix = ".jpg";
        } else {
            //Just in case
            suffix = ".webp";
        }

        // The name is stamped to the millisecond when this method is called, not when the task
        // runs. Two calls in the same millisecond with the same format produce the same name.
        final String fileName = "CAPT_" + new SimpleDateFormat("yyyy_MM_dd_HH_mm_ss_SSS").format(new Date()) + suffix;
        final Bitmap finalBitMap = bitMap;
        final Bitmap.CompressFormat finalFormat = format;

        Runnable storageTask = new Runnable() {
            @Override
            public void run() {
                try {
                    File targetFile = new File(mDirectory,fileName);
                    // An existing writable file with this name is overwritten, and otherwise a new
                    // one is created. If neither works, nothing is written.
                    if (targetFile.canWrite() || targetFile.createNewFile()) {
                        LOG.d(LOG_TAG,"storeBitmapAs: Storing new image at: ", targetFile.getAbsolutePath());
                        FileOutputStream fileOut = new FileOutputStream(targetFile);
                        // Quality 100 is the highest setting; PNG ignores it because it is
                        // lossless.
                        finalBitMap.compress(finalFormat,100,fileOut);
                        fileOut.close();

                        // Broadcasts the new file so the media scanner adds it to the device's
                        // media library.
                        mContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(targetFile)));
                    }
                } catch (IOException oops) {
                    LOG.d(LOG_TAG,"storeBitmapAs: Error storing image: ",oops);
                }
            }
        };
        mPhotoHandler.post(storageTask);

    }

    /**
     * quitSafely lets tasks that are already due finish. Nulling the thread makes later
     * storeBitmapAs calls return early.
     */
    public void close() {
        mHandlerThread.quitSafely();
        mHandlerThread = null;
    }

}
