/*
 * Reads image and video metadata (size, file name, extension, EXIF orientation) into MediaInfo
 * objects, either from a content Uri through the ContentResolver or from a local File. It also
 * classifies a Uri as image or video by MIME prefix, saves files into the shared gallery, and
 * shrinks images by a fixed scale before writing them to the app cache. All methods are static and
 * share no state; most failures are caught and printed, and callers see null, 0, "" or false
 * instead of an exception.
 */
package com.galnotra.sdk.base.js.media;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.FileUtils;
import android.provider.MediaStore;
import android.text.TextUtils;

import androidx.loader.content.CursorLoader;

import com.galnotra.sdk.common.util.LLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class MediaHelper {
    private static final String TAG = "ImageUtil";

    /**
     * Builds a MediaInfo for a content Uri from one MediaStore query row. Null context, a null
     * cursor, an empty cursor or any exception, including a non-numeric width or height, all give
     * null.
     */
    public static MediaInfo getImageInfo(Context context, Uri imageUri) {
        if (context == null) return null;

        String[] projection = new String[]{
                MediaStore.Images.ImageColumns.DISPLAY_NAME,
                MediaStore.Images.ImageColumns.WIDTH,
                MediaStore.Images.ImageColumns.HEIGHT
        };
        try {
            ContentResolver resolver = context.getContentResolver();
            try (Cursor cursor = resolver.query(imageUri, projection, null, null, null)) {
                if (cursor != null) {
                    if (cursor.moveToFirst()) {
                        String fileName = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                        String suffixName = getSuffixName(fileName);

                        // A missing WIDTH or HEIGHT value falls back to decoding the whole image,
                        // which yields 0 if decoding fails.
                        String widthStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.WIDTH));
                        if (TextUtils.isEmpty(widthStr)) {
                            widthStr = String.valueOf(getBitmapWidth(context, imageUri));
                        }

                        String heightStr = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.HEIGHT));
                        if (TextUtils.isEmpty(heightStr)) {
                            heightStr = String.valueOf(getBitmapHeight(context, imageUri));
                        }

                        // Orientation is read from EXIF separately, because the query above does
                        // not ask for it.
                        String orientation = queryImageOrientation(context, imageUri);
                        return new MediaInfo(Integer.parseInt(widthStr), Integer.parseInt(heightStr), suffixName, fileName, orientation);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Reads dimensions and orientation from a local image file. If EXIF cannot be read, the same
     * size, extension and name are still returned, with orientation "".
     */
    public static MediaInfo getImageInfo(File imageFile) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels; if the file
        // cannot be decoded they are left at -1.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);
        try {
            ExifInterface exif = new ExifInterface(imageFile.getAbsolutePath());
            int exifOrientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            LLog.d(TAG, "getImageInfo: orientation " + exifOrientation);
            return new MediaInfo(
                    options.outWidth,
                    options.outHeight,
                    MediaHelper.getFileExtension(imageFile),
                    imageFile.getName(),
                    MediaHelper.convertOri2Str(exifOrientation)
            );
        } catch (Exception e) {
            e.printStackTrace();
        }
        return new MediaInfo(
                options.outWidth,
                options.outHeight,
                MediaHelper.getFileExtension(imageFile),
                imageFile.getName(),
                ""
        );
    }

    /**
     * Returns the extension without its dot, e.g. "clip.mp4" gives "mp4"; a name with no dot, or
     * one ending in a dot such as "a.", gives "".
     */
    private static String getFileExtension(File file) {
        String fileName = file.getName();
        int dotIndex = fileName.lastIndexOf('.');
        String suffix = "";
        if ((dotIndex != -1) && (dotIndex < (fileName.length() - 1))) {
            suffix = fileName.substring(dotIndex + 1);
            if (TextUtils.isEmpty(suffix)) {
                suffix = "";
            }
        }
        return suffix;
    }

    /**
     * Unlike getFileExtension, the result keeps the leading dot. For "a/b/IMG_1.png" the last path
     * segment is "IMG_1.png", so ".png" is returned. If parsing throws, the starting value ".jpg"
     * is returned.
     */
    public static String getSuffixName(String fileName) {
        String str = ".jpg";
        try {
            str = Uri.parse(fileName).getLastPathSegment();
            String suffix = "";
            if (str != null) {
                int dotIndex = str.lastIndexOf('.');
                if (dotIndex >= 0) {
                    suffix = str.substring(dotIndex + 1);
                }
            }
            str = "." + suffix;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return str;
    }

    /**
     * Builds a MediaInfo for a local video from its metadata tags; rotation is not read, so
     * orientation is always "". Missing width or height tags make parseInt throw, which is caught
     * and gives null.
     */
    public static MediaInfo queryVideoInfo(Context context, File file) {
        if (context == null) return null;
        MediaMetadataRetriever metadataRetriever = null;
        try {
            metadataRetriever = new MediaMetadataRetriever();
            metadataRetriever.setDataSource(file.getAbsolutePath());
            String width = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH);
            String height = metadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT);
            String fileName = file.getName();
            String fileExtension = getFileExtension(file);
            return new MediaInfo(Integer.parseInt(width), Integer.parseInt(height), fileExtension, fileName, "");
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (metadataRetriever != null){
                try {
                    // The catch is here because release() is declared to throw IOException.
                    metadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return null;
    }

    /**
     * Maps the image's EXIF orientation tag to "up", "down", "left", "right" or "". On API 24 and
     * above, EXIF is read straight from the resolver stream. Older levels first resolve the file
     * path through the DATA column and open that path. Any failure leaves orientation at 0,
     * ORIENTATION_UNDEFINED, which maps to "up".
     */
    private static String queryImageOrientation(Context context, Uri imageUri) {
        int orientation = 0;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try (InputStream inputStream = context.getContentResolver().openInputStream(imageUri)) {
                ExifInterface exif = new ExifInterface(inputStream);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            try {
                String[] filePathColumn = {MediaStore.Images.Media.DATA};
                CursorLoader loader = new CursorLoader(context, imageUri, filePathColumn, null, null, null);
                String imagePath;
                try (Cursor cursor = loader.loadInBackground()) {
                    int columnIndex = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    cursor.moveToFirst();
                    imagePath = cursor.getString(columnIndex);
                }

                ExifInterface exif = new ExifInterface(imagePath);
                orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return convertOri2Str(orientation);
    }

    /**
     * Classifies by the MIME type the resolver reports, e.g. "video/mp4" gives VIDEO. A null type
     * or any other prefix gives UNKNOWN.
     */
    public static MediaType getMediaType(Context context, Uri uri){
        ContentResolver resolver = context.getContentResolver();
        String type = resolver.getType(uri);
        if (type != null) {
            if (type.startsWith("image/")){
                return MediaType.IMAGE;
            }else if (type.startsWith("video/")){
                return MediaType.VIDEO;
            }
        }
        return MediaType.UNKNOWN;
    }

    /**
     * Copies a file into the shared gallery and reports whether it got there. A missing file, or
     * any exception, gives false.
     */
    public static boolean insertMedia(Context context, File file, MediaType mediaType){
        String fileName = file.getName();
        try {
            if (file.exists()){
                // From Android Q a MediaStore row is inserted first, with RELATIVE_PATH choosing
                // the folder. The bytes are then streamed into the Uri that the insert returns.
                // android.os.FileUtils.copy also exists only from Q, so it is used only in this
                // branch.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    ContentValues contentValues = new ContentValues();
                    contentValues.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    ContentResolver resolver = context.getContentResolver();
                    Uri uri = null;
                    if (mediaType == MediaType.IMAGE) {
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, MediaType.IMAGE.getMimeType());
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_DCIM);
                        uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
                    } else if (mediaType == MediaType.VIDEO) {
                        contentValues.put(MediaStore.Images.Media.MIME_TYPE, MediaType.VIDEO.getMimeType());
                        contentValues.put(MediaStore.Images.Media.RELATIVE_PATH, Environment.DIRECTORY_MOVIES);
                        uri = resolver.insert(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, contentValues);
                    }
                    // A null Uri means the mediaType was neither IMAGE nor VIDEO, or the insert
                    // failed, so nothing is written.
                    if (uri != null) {
                        try (OutputStream outputStream = resolver.openOutputStream(uri);
                             FileInputStream inputStream = new FileInputStream(file)) {
                            FileUtils.copy(inputStream, outputStream);
                        }
                        LLog.d(TAG, "insertImage: finish Q");
                    } else {
                        return false;
                    }
                } else {
                    // Before Q the file is copied straight into a public directory. True is
                    // returned if that copy does not throw.
                    saveFileToGallery(file, mediaType);
                }
                return true;
            }
        } catch (Exception e){
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Images go to Pictures, while the Q branch uses DCIM; every other type, not just VIDEO, goes
     * to Movies. The directory is created first when absent.
     */
    private static void saveFileToGallery(File file, MediaType mediaType) {
        File destDir;
        if (mediaType == MediaType.IMAGE){
            destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        }else {
            destDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MOVIES);
        }
        if (!destDir.exists()) {
            destDir.mkdirs();
        }
        File destFile = new File(destDir, file.getName());
        com.galnotra.sdk.common.util.FileUtils.copyFile(file, destFile);
    }

    /**
     * Downscales both sides by a factor chosen by quality. For 4000x3000, "high" gives 3600x2700,
     * "medium" 2800x2100 and "low" 2000x1500. Any other string returns the original file
     * unchanged. A missing or empty file gives null.
     */
    private static File compressBitmapFile(Context context, File file, String quality) {
        if (file == null || !file.exists() || file.length() <= 0) return null;
        LLog.d(TAG, "before compress: original " + file.length() + ", name = " + file.getName());
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), options);
        int originalWidth = bitmap.getWidth();
        int originalHeight = bitmap.getHeight();

        Bitmap newBitmap;
        switch (quality) {
            case "high":
                // 高质量,压缩90%
                newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (originalWidth * 0.9), (int) (originalHeight * 0.9), false);
                break;
            case "medium":
                newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (originalWidth * 0.7), (int) (originalHeight * 0.7), false);
                break;
            case "low":
                newBitmap = Bitmap.createScaledBitmap(bitmap, (int) (originalWidth * 0.5), (int) (originalHeight * 0.5), false);
                break;
            default:
                return file;
        }
        // The result is written to the cache directory under the source's file name.
        return bitmapToFile(context, newBitmap, file.getName());
    }

    /**
     * Encodes the bitmap as PNG into memory, then writes those bytes to a cache file named
     * fileName, replacing its contents. PNG is lossless, so the quality argument 0 has no effect
     * on the output.
     */
    private static File bitmapToFile(Context context, Bitmap bitmap, String fileName) {
        File file = new File(context.getCacheDir(), fileName);
        try {
            // A failed createNewFile is only printed; the FileOutputStream below still tries to
            // create and write the file.
            file.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        ByteArrayOutputStream boas = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 0, boas);
        byte[] bitmapData = boas.toByteArray();
        try (FileOutputStream fos = new FileOutputStream(file)) {
            fos.write(bitmapData);
            fos.flush();
        } catch (IOException e) {
            e.printStackTrace();
        }
        // Logs the size of the file as written, to compare with the size logged before scaling.
        LLog.d(TAG, "after compress: original " + file.length() + ", name = " + file.getName());
        return file;
    }

    /**
     * Entry point for compression: filePath is parsed as a Uri and turned into a File by Codec.
     * Only when mediaType equals the IMAGE type string is the file scaled; anything else returns
     * that file as is. Any exception gives null.
     */
    public static File compressImage(Context context, String filePath, String quality, String mediaType) {
        try {
            Uri fileUri = Uri.parse(filePath);
            File file = Codec.uriToFile(context, fileUri);
            if (MediaType.IMAGE.getType().equals(mediaType)){
                return compressBitmapFile(context, file, quality);
            }
            return file;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Decodes the full image just to read its width, and returns 0 on any failure. When both
     * columns are missing, getBitmapHeight opens a second stream and decodes the image again.
     */
    private static int getBitmapWidth(Context context, Uri imageUri) {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream inputStream = resolver.openInputStream(imageUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap.getWidth();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Same as getBitmapWidth, but returns the height.
     */
    private static int getBitmapHeight(Context context, Uri imageUri) {
        ContentResolver resolver = context.getContentResolver();
        try (InputStream inputStream = resolver.openInputStream(imageUri)) {
            Bitmap bitmap = BitmapFactory.decodeStream(inputStream);
            return bitmap.getHeight();
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * Flipped and transposed EXIF values match no case and give "". Undefined and normal both mean
     * no rotation, so they share "up".
     */
    private static String convertOri2Str(int orientation) {
        String ori = "";
        switch (orientation) {
            case ExifInterface.ORIENTATION_UNDEFINED:
            case ExifInterface.ORIENTATION_NORMAL:
                ori = "up";
                break;
            case ExifInterface.ORIENTATION_ROTATE_180:
                ori = "down";
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                ori = "left";
                break;
            case ExifInterface.ORIENTATION_ROTATE_270:
                ori = "right";
                break;
        }
        return ori;
    }
}
