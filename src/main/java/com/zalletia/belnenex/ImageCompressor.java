/*
 * Produces reduced JPEG copies of picture files in a hidden cache under storage, in a 1920x1080
 * tier and a 1280x720 tier. Both tiers decode the source through decodeSampledBitmap, which on API
 * 30 and above reads through the content resolver and otherwise decodes the file path directly,
 * then scales large files down by the rounded-up ratio to the target. Each cached copy is named
 * from the source path relative to the external storage root, and an existing copy is never
 * rebuilt. decodeScaledBitmap is a separate two-pass decoder for a fixed 480x320 bound, and one
 * instance is shared through getInstance.
 */
package com.zalletia.belnenex;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import com.zalletia.belnenex.filesearch.StorageUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Locale;

public class ImageCompressor
{

    private static ImageCompressor instance;

    private ContentResolver contentResolver;

    /**
     * Set once at construction: true from API 30 upward, when files are opened through the content
     * resolver rather than by path.
     */
    private final boolean isScopedStorage;

    /**
     * Read once when the class is initialised; used both as a storage root and as the prefix
     * stripped from source paths.
     */
    private static String externalStoragePath = Environment
            .getExternalStorageDirectory().getAbsolutePath();


    private ImageCompressor(Context ctx)
    {
        contentResolver = ctx.getContentResolver();
        isScopedStorage = Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;

    }

    /**
     * The first caller's context supplies the content resolver kept for all later calls.
     */
    public static ImageCompressor getInstance(Context ctx)
    {
        if (instance == null)
        {
            instance = new ImageCompressor(ctx);
        }
        return instance;
    }

    public  Bitmap decodeSampledBitmap(String fileName,int targetWidth, int targetHeight)
    {
        Bitmap srcBitmap;
        float srcWidth, srcHeight;

        BitmapFactory.Options options = new BitmapFactory.Options();
        // The whole image is decoded at full size here; the out fields filled in by that decode
        // drive the size arithmetic below.
        options.inSampleSize = 1;

        if (isScopedStorage)
        {
            InputStream inputStream = null;
            try
            {
                inputStream = contentResolver.openInputStream(Uri.fromFile(new File(fileName)));
            } catch (FileNotFoundException e)
            {
                e.printStackTrace();
            }
            srcBitmap = BitmapFactory.decodeStream(inputStream, null, options);
            StorageUtils.close(inputStream);
        }
        else
        {
            srcBitmap = BitmapFactory.decodeFile(fileName, options);
        }

        // The ratios round up. Example: 4000x3000 with a 1920x1080 target gives ceil(2.08) = 3
        // and ceil(2.78) = 3, so the result is 1333x1000.
        int heightRatio = (int) Math.ceil((float) options.outHeight / targetHeight);
        int widthRatio = (int) Math.ceil((float) options.outWidth / targetWidth);

        if (heightRatio > 1 || widthRatio > 1)
        {
            // Setting inSampleSize here affects no decode, since decoding has already happened; it
            // only serves as the divisor for the integer divisions that follow.
            options.inSampleSize = Math.max(heightRatio, widthRatio);
            srcHeight = options.outHeight / options.inSampleSize;
            srcWidth = options.outWidth / options.inSampleSize;
        }
        else
        {
            // When both sides already fit the target, the decoded size is kept, for example
            // 800x600 against 1920x1080 gives ratios of 1 and 1.
            srcHeight = options.outHeight;
            srcWidth = options.outWidth;
        }
        // Files of at most 10 * 64 * 1024 = 655360 bytes are returned at their decoded size,
        // without scaling; a file that cannot be decoded gives null.
        if (srcBitmap != null && new File(fileName).length() > 10 * 64 * 1024)
        {
            return Bitmap.createScaledBitmap(srcBitmap, (int) srcWidth, (int) srcHeight, true);
        }
        else
        {
            return srcBitmap;
        }
    }

    /**
     * Reads the bounds first, then decodes with a sample size. Example: 2592x1944 gives
     * ceil(1944/320) = 7 and ceil(2592/480) = 6, so 7 is requested. The decoder rounds this down
     * to a power of two, 4.
     */
    public Bitmap decodeScaledBitmap(String path)
    {
        int targetWidth = 480;
        int targetHeight = 320;

        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        options.inSampleSize = 1;
        // With inJustDecodeBounds set, this pass only fills outWidth and outHeight.
        BitmapFactory.decodeFile(path, options);
        int heightSample = (int) Math.ceil((float) options.outHeight / targetHeight);
        int widthSample = (int) Math.ceil((float) options.outWidth / targetWidth);
        if (heightSample > 1 || widthSample > 1)
        {
            options.inSampleSize = heightSample > widthSample ? heightSample : widthSample;
        }
        // Clearing the flag makes the second pass return pixels at the chosen sample size.
        options.inJustDecodeBounds = false;
        return BitmapFactory.decodeFile(path, options);
    }

    public void compress1080p(File pic)
    {
        String storagePath;
        // Above API 29 the cache lives under the app-specific path from StorageUtils; otherwise
        // under the external storage root.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            storagePath = StorageUtils.appSpecificPath;
        }
        else
        {
            storagePath = externalStoragePath;
        }


        File localDir = new File(storagePath + "/.esharecache/1080p/");
        if (!localDir.exists())
        {
            localDir.mkdirs();
        }

        File thumbnailFile = null;
        // Example: with a storage root of /storage/emulated/0, the source
        // /storage/emulated/0/DCIM/a.jpg becomes the name $DCIM$a.jpg, so the whole relative path
        // fits in one flat directory.
        String path = pic.getAbsolutePath().replace(externalStoragePath, "").replace("/", "$");
        thumbnailFile = new File(storagePath + "/.esharecache/1080p/" + path);
        // An existing cache file is kept as it is, even if the source has changed since.
        if (thumbnailFile.exists())
        {
            return;
        }

        Bitmap originalBitmap = decodeSampledBitmap(pic.getAbsolutePath(), 1920, 1080);
        pic.getName().toLowerCase();
        CompressFormat compressFormat = null;
        Log.d("miao", "compress pic=" + pic.getName() + ",outFile path="
                + thumbnailFile);
        try
        {
            // Every source type is written as JPEG at quality 85 in this tier, whatever its
            // original format.
            compressFormat = CompressFormat.JPEG;

            if (originalBitmap != null && compressFormat != null)
            {
                FileOutputStream out = new FileOutputStream(
                        thumbnailFile);
                originalBitmap.compress(CompressFormat.JPEG, 85, out);
                out.flush();
                out.close();
            }
            // The bitmap is recycled once written, since it is not returned to the caller.
            if (originalBitmap != null && !originalBitmap.isRecycled())
                originalBitmap.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    public void compress720p(File pic)
    {

        String storagePath;
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.Q)
        {
            storagePath = StorageUtils.appSpecificPath;
        }
        else
        {
            storagePath = externalStoragePath;
        }

        File localDir = new File(storagePath + "/.esharecache/720p/");
        if (!localDir.exists())
        {
            localDir.mkdirs();
        }
        File thumbnailFile = null;
        String path = pic.getAbsolutePath().replace(externalStoragePath, "").replace("/", "$");

        thumbnailFile = new File(storagePath + "/.esharecache/720p/" + path);
        if (thumbnailFile.exists())
        {
            return;
        }
        Bitmap originalBitmap = decodeSampledBitmap(pic.getAbsolutePath(), 1280, 720);
        String fileName = pic.getName().toLowerCase(Locale.ENGLISH);
        CompressFormat compressFormat = null;
        try
        {
            // In this tier only names ending in jpg, jpeg or png get a format; for any other name
            // nothing is written, though the source is still decoded.
            if (fileName.endsWith("jpg") || fileName.endsWith("jpeg")
                    || fileName.endsWith("png"))
            {
                compressFormat = CompressFormat.JPEG;
            }

            if (originalBitmap != null && compressFormat != null)
            {
                FileOutputStream out = new FileOutputStream(
                        thumbnailFile);
                // PNG sources are also written as JPEG here.
                originalBitmap.compress(CompressFormat.JPEG, 85, out);
                out.flush();
                out.close();
            }
            if (originalBitmap != null && !originalBitmap.isRecycled())
                originalBitmap.recycle();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }

}
