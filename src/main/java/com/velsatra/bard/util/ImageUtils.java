/*
 * Loads album art from MediaStore albumart content URIs, prepares it for display, and maps content
 * types to default drawable and color resources. Album ids become URIs through getUri or
 * getUriString. getThumbnail then decodes the art in two passes: first it reads only the size,
 * then it decodes at a power-of-two reduced scale near THUMB_SIZE. getRoundedCornerBitmap can mask
 * a bitmap into a rounded shape. Missing or unreadable art comes back as false or null instead of
 * a checked exception.
 */
package com.velsatra.bard.util;

import android.content.ContentUris;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.net.Uri;
import android.provider.MediaStore;

import com.velsatra.bard.R;
import com.velsatra.bard.core.BardActivity;
import com.velsatra.bard.core.fragments.contents.ObjectBundle;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

public class ImageUtils {

    /**
     * Target longest edge, in pixels, for thumbnails; images at or below it decode at full size.
     */
    private static final int THUMB_SIZE = 512;

    /**
     * Both methods append the album id as the last path segment of the same base URI; getUri
     * returns a parsed Uri and this method returns the same text as a String.
     */
    public static String getUriString(long albumId) {
        return "content://media/external/audio/albumart/" + albumId;
    }

    public static Uri getUri(long albumId) {
        Uri uri = Uri.parse("content://media/external/audio/albumart");
        return ContentUris.withAppendedId(uri, albumId);
    }

    /**
     * Decodes the whole image only to test that it loads, then discards it. Returns false on
     * FileNotFoundException or IOException, while other exceptions still propagate.
     */
    public static boolean checkBitmap(Uri albumArtUri, Context context) {
        boolean ret = false;
        try {
            MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
            ret = true;
        } catch (FileNotFoundException exc) {
            /* BITMAP NOT FOUND */
        } catch (IOException exc) {
            /*BITMAP ERROR */
        }
        return ret;
    }

    /**
     * Performs the same decode as checkBitmap but returns the full-size bitmap, or null when the
     * art is missing or unreadable.
     */
    public static Bitmap getBaseBitmap(Uri albumArtUri, Context context) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(context.getContentResolver(), albumArtUri);
        } catch (FileNotFoundException exc) {
            /* BITMAP NOT FOUND */
        } catch (IOException exc) {
            /*BITMAP ERROR */
        }
        return bitmap;
    }

    public static Bitmap getThumbnail(Uri albumArtUri, Context context) {
        Bitmap bitmap;
        try {
            bitmap = null;
            InputStream input = context.getContentResolver().openInputStream(albumArtUri);

            // Decode image size
            BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
            // With inJustDecodeBounds set, decodeStream returns no pixels and only fills outWidth
            // and outHeight, so this first pass stays cheap.
            onlyBoundsOptions.inJustDecodeBounds = true;
            onlyBoundsOptions.inDither = true;
            onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
            onlyBoundsOptions.inPreferQualityOverSpeed = true;

            BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
            input.close();

            // A dimension of -1 means the stream could not be decoded as an image.
            if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1)) {
                return null;
            } // if

            int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ?
                    onlyBoundsOptions.outHeight : onlyBoundsOptions.outWidth;

            // originalSize / THUMB_SIZE is integer division done before widening to double. A 1500
            // px longest edge gives 1500 / 512 = 2, so ratio 2.0 and inSampleSize 2, decoding at
            // 750 px. A 400 px image keeps ratio 1.0 and inSampleSize 1.
            double ratio = (originalSize > THUMB_SIZE) ? (originalSize / THUMB_SIZE) : 1.0;

            BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
            bitmapOptions.inSampleSize = getPowerOfTwoForSampleRatio(ratio);
            bitmapOptions.inDither = true;
            bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;

            // The first decode consumed the stream, so it is reopened for the real decode.
            input = context.getContentResolver().openInputStream(albumArtUri);
            bitmap = BitmapFactory.decodeStream(input, null, bitmapOptions);
            input.close();
        } catch (FileNotFoundException exc) {
            /* BITMAP NOT FOUND */
            bitmap = null;
        } catch (IOException exc) {
            /*BITMAP ERROR */
            bitmap = null;
        }
        return bitmap;
    }

    /**
     * Rounds the ratio down to a power of two: 3.0 gives 2 and 5.0 gives 4. A ratio below 1 floors
     * to 0, whose highestOneBit is 0, so the method falls back to 1.
     */
    private static int getPowerOfTwoForSampleRatio(double ratio) {
        int k = Integer.highestOneBit((int) Math.floor(ratio));
        if (k == 0) return 1;
        else return k;
    }

    /**
     * Returns a new ARGB_8888 bitmap masked to a rounded rectangle whose corner radius is half the
     * width, so a square image becomes a circle. The input is only read, and null input gives
     * null.
     */
    public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
        Bitmap output;
        if (bitmap == null) {
            output = null;
        } else {
            output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
            final RectF rectF = new RectF(rect);

            paint.setAntiAlias(true);
            // Clears the new canvas to fully transparent, so only the shape drawn next is opaque.
            canvas.drawARGB(0, 0, 0, 0);
            canvas.drawRoundRect(rectF, bitmap.getWidth() / 2, bitmap.getWidth() / 2, paint);

            // SRC_IN keeps the source image's pixels only where the rounded shape already covers
            // the canvas, which cuts the image to that shape.
            paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
            canvas.drawBitmap(bitmap, rect, rect, paint);
        } // if - else
        return output;
    }

    /**
     * Every content type maps to the same drawable.
     */
    public static int getDefaultImageResource(ObjectBundle.ContentType type) {
        switch (type) {
            default: return R.drawable.my_music;
        } // switch
    } // getDefaultImageResource

    /**
     * Returns two color values for the content type at index 0 and index 1. Types without their
     * own case keep the petroleum and charcoal pair that is set before the switch.
     */
    public static int[] getDefaultColorResources(BardActivity ba, ObjectBundle.ContentType type) {
        int[] ret = new int[2];
        ret[0] = ba.getResources().getColor(R.color.petroleum);
        ret[1] = ba.getResources().getColor(R.color.charcoal);
        switch (type) {
            case ARTISTS:
                ret[0] = ba.getResources().getColor(R.color.belize_hole); // blu
                ret[1] = ba.getResources().getColor(R.color.peter_river);
                break;
            case ALBUMS:
                ret[0] = ba.getResources().getColor(R.color.green_sea); // verde mare
                ret[1] = ba.getResources().getColor(R.color.turquoise);
                break;
            case SONGS:
                ret[0] = ba.getResources().getColor(R.color.nephritis); // verde
                ret[1] = ba.getResources().getColor(R.color.emerald);
                break;
            case GENRES:
                ret[0] = ba.getResources().getColor(R.color.wisteria); //viola1
                ret[1] = ba.getResources().getColor(R.color.amethyst);
                break;
            case COMPOSERS:
                ret[0] = ba.getResources().getColor(R.color.pomegranate); // rosso
                ret[1] = ba.getResources().getColor(R.color.alizarin);
                break;
            case FOLDERS:
                ret[0] = ba.getResources().getColor(R.color.pumpkin); //arancione1
                ret[1] = ba.getResources().getColor(R.color.carrot);
                break;
            case YEARS:
                ret[0] = ba.getResources().getColor(R.color.orange); // oro
                ret[1] = ba.getResources().getColor(R.color.sun_flower);
                break;
            default:
                break;
        } // switch
        return ret;
    } // getDefaultColorResources
}
