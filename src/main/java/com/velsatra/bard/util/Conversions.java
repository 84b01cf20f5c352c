/*
 * Static helpers for lenient integer parsing, position-by-position comparison of content-type
 * lists, the physical screen diagonal, linear blending of two colors and a random pick from
 * Config.EXCLAMATIONS. getColorDelta writes its intermediate values into static fields shared by
 * all calls rather than into locals. The Random used for exclamations is created on first use and
 * then reused.
 */
package com.velsatra.bard.util;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Point;
import android.util.DisplayMetrics;
import android.view.Display;

import com.velsatra.bard.core.fragments.contents.ObjectBundle;

import java.util.List;
import java.util.Random;

public class Conversions {
    private static float factor1;
    private static float factor2;
    private static float red1;
    private static float red2;
    private static float green1;
    private static float green2;
    private static float blue1;
    private static float blue2;
    private static float red;
    private static float green;
    private static float blue;
    private static Random random;

    public static int parseInt(String input){
        int ret = 0;
        try{
            // Any parse failure, such as null or "12a", leaves 0, so a result of 0 cannot be told
            // apart from bad input.
            ret = Integer.parseInt(input);
        }
        catch(Exception e){}
        return ret;
    }

    public static boolean checkArrayListEquality(List<ObjectBundle.ContentType> list1, List<ObjectBundle.ContentType> list2){
        boolean res = false;
        // Lists of different sizes are unequal. Equal sizes are compared position by position, so
        // two empty lists count as equal.
        if(list1.size() == list2.size()){
            for(int i = 0; i < list1.size();i++){
                if(list1.get(i)!=list2.get(i)){
                    return res;
                }
            }
            res = true;
        }
        return res;
    }

    public static double getScreenInches(Activity activity) {
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = activity.getWindowManager().getDefaultDisplay();
        Point point = new Point(0,0);
        display.getMetrics(metrics);
        display.getSize(point);
        // Pixels divided by dots per inch on each axis, then Pythagoras: 1080x1920 at 480 dpi
        // gives 2.25 and 4 inches, so sqrt(5.0625 + 16) ≈ 4.59.
        double x = Math.pow(point.x / metrics.xdpi, 2);
        double y = Math.pow(point.y / metrics.ydpi, 2);
        return Math.sqrt(x+y);
    }

    public static int getColorDelta(int c1, int c2, float f){
        // f = 0 returns c1's color and f = 1 returns c2's. With red 200 and 100 at f = 0.25, the
        // result is 150 + 25 = 175. Alpha is always 255 and the int casts truncate fractions.
        factor1 = 1-f;
        factor2 = f;
        red1 = Color.red(c1)*factor1;
        red2 = Color.red(c2)*factor2;
        green1 = Color.green(c1)*factor1;
        green2 = Color.green(c2)*factor2;
        blue1 = Color.blue(c1)*factor1;
        blue2 = Color.blue(c2)*factor2;
        red = red1+red2;
        green = green1+green2;
        blue = blue1+blue2;
        return Color.argb(255,(int)red,(int)green,(int)blue);
    }

    public static String getRandomExclamation(){
        String ret =  "";
        if(Config.EXCLAMATIONS==null){
            return ret;
        }
        if(random == null){
            random = new Random();
        }
        try {
            // The catch returns "" when the pick throws, for example on a zero-length array, where
            // nextInt(0) raises IllegalArgumentException.
            ret = Config.EXCLAMATIONS[random.nextInt(Config.EXCLAMATIONS.length)];
        }
        catch (Exception e){}
        return ret;
    }
}
