/*
 * Sends debug text to the Android log under a fixed tag.
 */
package ru.zalnodex.cubes;

import android.util.Log;

public class Debug {

    public static void log(String text) {
        Log.d("LivelyCubes", text);
    }
    
	public static void print(String string)
	{
        log(string);
	}    
}
