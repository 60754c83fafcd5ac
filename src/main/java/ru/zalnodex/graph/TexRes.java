/*
 * Holds static texture lookup tables keyed by name or number, and loads bitmaps from Android
 * resources. getResId turns an asset-style file name into a drawable or raw resource id, and
 * loadBitmap decodes that resource into an ARGB_8888 bitmap. The GL set through setGL and the
 * tables are static, so every instance shares them.
 */
package ru.zalnodex.graph;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

import ru.zalnodex.cubes.Midlet;

public class TexRes {
	public TexRes() {
	}
	public void setGL(GL10 gl) {
		// Writes the static field, so the last call made through any instance applies to all of
		// them.
		TexRes.gl = gl;
	}
	
	static GL10 gl;
	
	static int[] mTextureNameWorkspace = new int[1];
	static Hashtable<String, Integer> textureIds = new Hashtable<String,Integer>();
	static Hashtable<String, Integer> textureCounts = new Hashtable<String,Integer>();
	static Hashtable<Integer,  int[]> textureSize= new Hashtable<Integer, int[]>();
  	
	
	/**
	 * Adds a leading "/" if missing, drops a .png or .jpg ending and turns dots into underscores,
	 * e.g. "menu.bg.png" becomes "/menu_bg". Tries drawable first, then raw. Returns 0 if neither
	 * matches.
	 */
	public static int getResId(Resources res, final String name) {
		String fname = name;
		// The "/" separates the resource type from the name.
		if (fname.charAt(0) != '/')
			fname = "/" + fname;
		if (fname.endsWith(".png") || fname.endsWith(".jpg")) {
			fname = fname.substring(0, fname.length()-4);
		}		
		fname = fname.replace('.', '_');
		// Builds the "package:type/name" form that getIdentifier accepts. The fallback below looks
		// in Midlet's resources rather than res.
		int resId = res.getIdentifier(Midlet.getMainPackage()+":drawable"+fname, null, null);
		if (resId == 0) {
			resId = Midlet.getResources().getIdentifier(Midlet.getMainPackage()+":raw"+fname, null, null);
		}
		if (resId==0) {
			Log.e("Res", "No resId found for " + fname);
		}
		return resId;
	}
	
	public static Bitmap loadBitmap(Resources res, String name) throws Exception {
		
		int id = TexRes.getResId(res, name);

		if (id == 0) {
			throw new Exception("No id for resource: " + name);
		}
		// The stream is closed in the finally block even if decoding throws, and close errors are
		// ignored.
		final InputStream is = res.openRawResource(id);
        BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
        sBitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try {
        	// BitmapFactory returns null for data it cannot decode, and that null is returned.
        	bitmap = BitmapFactory.decodeStream(is, null, sBitmapOptions);
		} finally {
			 try {
				 is.close();
			 } catch (IOException h) { }
		}       
		return bitmap;
	}
	
	public static int[] getTexSize(int texNum) {
		// Returns null for a number with no recorded size.
		return textureSize.get(texNum);
	}
}
