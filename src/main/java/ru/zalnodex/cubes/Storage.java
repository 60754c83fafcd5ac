/*
 * Persists game data in two ways: SharedPreferences entries keyed by a running counter written as
 * a decimal string, and a one-line text flag in a private file. Callers must call init first, then
 * reset before each pass, so reads walk the same key sequence the writes used.
 */
package ru.zalnodex.cubes;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

public class Storage {
	/**
	 * Next key number. Each read or write uses it and then advances it by one, so after reset,
	 * writeInt(5) then writeBoolean(true) land under "0" and "1", and must be read back with
	 * readInt then readBoolean, in that order.
	 */
	private static int		 	counter = 0;
	private static SharedPreferences prefs;
	
	public static void init(SharedPreferences _prefs){
		prefs = _prefs;
		
	}
	
	/**
	 * Wipes every stored entry and rewinds the counter, so the next write starts again at key "0".
	 */
	public static void delete(){
		SharedPreferences.Editor editor = prefs.edit();
		editor.clear();
		editor.commit();
		
		reset();
	}
	public static void reset(){
		counter = 0;
	}
	
	public static int readInt(int def){
		return prefs.getInt("" + (counter++), def);
	}
	public static boolean readBoolean(boolean def){
		return prefs.getBoolean("" + (counter++), def);
	}
	public static String readUTF(String def){
		return prefs.getString("" + (counter++), def);
	}
	
	/**
	 * Each write commits on its own, so entries already written stay stored even if a later write
	 * in the same pass never happens.
	 */
	public static void writeInt(int data){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt("" + (counter++), data);
		editor.commit();
	}
	public static void writeBoolean(boolean data){
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("" + (counter++), data);
		editor.commit();
	}

	public static void writeDemo(boolean demo){
		writeFile(Cubes.getContext(), "data", ""+demo);
	}
	/**
	 * Returns false only when the file holds exactly "false"; a missing or unreadable file gives
	 * true.
	 */
	public static boolean readDemo(boolean def){
		String s = readFile(Cubes.getContext(), "data");
		boolean res = true;
		if (s != null) {
			if (s.equals("false"))
				res = false;
		}
		
		return res;
	}
	
	public static void writeFile(Context ctx, String file, String data){
		try {
			FileOutputStream fOut = ctx.openFileOutput(file, Context.MODE_WORLD_READABLE);
			OutputStreamWriter osw = new OutputStreamWriter(fOut); 

			osw.write(data);
			
			osw.flush();
			osw.close();
		} catch (Exception e) {
		}
	}
	public static String readFile(Context ctx, String file){
		FileInputStream fIn = null;
	    InputStreamReader isr = null;

	    try {

	      fIn = ctx.openFileInput(file);
	      isr = new InputStreamReader(fIn);
	      // The buffer is sized from available() and filled by a single read call.
	      char[] inputBuffer = new char[fIn.available()];      

	      isr.read(inputBuffer);
	      fIn.read();
	      String data = new String(inputBuffer);

	      return data;

	    } catch (IOException e) {      
	    	Log.d("LivelyCubes", "Error reading settings");
	      return null;
	    }finally{
	      try {
	        if (fIn != null) {
	          fIn.close();
	        }
	      }catch (IOException e) {      
	    	  Log.d("LivelyCubes", "Error closing file");
	      }
	    }
	}
}
