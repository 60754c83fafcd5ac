/*
 * Wraps an Android Bitmap as an OpenGL ES texture and keeps loaded images in a shared cache keyed
 * by resource path. Each constructor queues run onto the GL thread through Midlet.queueEvent; run
 * uploads the bitmap, frees it unless the path has a kept prefix, and then reports ready.
 * createImage reuses cached entries by raising a usage count, recycle lowers it and the last
 * holder frees everything, and refresh rebuilds all cached textures when needRefresh is set.
 */
package ru.zalnodex.cubes;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.opengl.GLUtils;
import android.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.khronos.opengles.GL10;

import ru.zalnodex.graph.TexRes;

public class Image implements Runnable {

	public static final String TAG = "Image";
	
	static int[] intBuf = new int[1];
	public static boolean needRefresh = false;
	
	/**
	 * Decode options shared by createImage and loadBitmap; each constructor sets them to RGB_565
	 * without density scaling.
	 */
	private static BitmapFactory.Options sBitmapOptions = new BitmapFactory.Options();
	/**
	 * Path to Image; createImage(path) adds entries, and recycle, clear(String) and clearAll
	 * remove them.
	 */
	private static Hashtable<String, Image> cache = new Hashtable<String, Image>();

	/**
	 * 0 means no texture: run sets the name made by createTexture, while refresh, clear and the
	 * queued delete in recycle set it back to 0.
	 */
	public int textureId = 0;
	private boolean textureReady = false; 

	private int width;
	private int height;
	
	public String filename = null;
	
	public Bitmap bitmap;
	/**
	 * Number of holders; a cache hit in createImage adds one and recycle takes one off.
	 */
	public int usageNumber;	
		
	/**
	 * Width and height are read here, before run may recycle the bitmap, so getWidth and getHeight
	 * keep working afterwards.
	 */
	public Image(Bitmap bmp) {
		bitmap = bmp;
		usageNumber = 1;
		
		sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptions.inScaled = false;
		
		width = bitmap.getWidth();
		height = bitmap.getHeight();
		
		Midlet.queueEvent(this);		
	}
	
	public Image(Bitmap bmp, String filename) {
		bitmap = bmp;
		usageNumber = 1;
		
		sBitmapOptions.inPreferredConfig = Bitmap.Config.RGB_565;
		sBitmapOptions.inScaled = false;

		width = bitmap.getWidth();
    	height = bitmap.getHeight();
    	
		this.filename = filename;		
		
		Midlet.queueEvent(this);		
	}

	public void run() {
		textureId = 0;
				        
		GL10 gl = Graphics.getGL();
        
        textureId = createTexture(gl, bitmap); 
                 
        // bitmaps of animations, maps and interface stay in memory
        if (filename != null) {
        	// Paths starting with /animanion, /map or /interface keep their bitmap after upload,
        	// so /interface2.png stays in memory while /font_1.png is recycled; a null filename
        	// also keeps it.
        	if (!filename.startsWith("/animanion")) {
	        	if (!filename.startsWith("/map")) {
	    			if(!filename.startsWith("/interface")) {
	    				recycleBitmap();
	    			}
	    		}
        	}
        }
        
		textureReady = true;
        
        Log.i(getClass().getSimpleName(), "" + this);        
	}
	
	private void recycleBitmap() {
		if (bitmap != null) {
			bitmap.recycle(); 
			bitmap = null;
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}        					
		}
	}		
	
	/**
	 * Only runs a GC unless needRefresh is set. A freed bitmap is decoded again and run is queued
	 * for the GL thread; a bitmap still in memory is uploaded by calling run on the current
	 * thread.
	 */
	public static void refresh() {		
		System.gc();
		
		if (needRefresh) {
			Log.d(TAG, "Refresh() Current allocation of memory: "+android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024));

			Enumeration<Image> images = cache.elements();
			
			while(images.hasMoreElements()) {									
				Image image = images.nextElement();
				image.textureId = 0;
				
				System.gc();				
				
				Log.d(TAG, "Refreshing " + image.filename);	

				try {
					Thread.sleep(20);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				if (image.bitmap == null) {
					Log.d(TAG, "Loading " + image.filename);
					image.loadBitmap(image.filename);
					Midlet.queueEvent(image);					
				} else {
					Log.d(TAG, image.filename + " already in memory");
					image.run();					
				}
				
				Log.e(TAG, "Refresh() Current memory: " + android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024) + " MB");				
			}
			
			needRefresh = false;
		}
	}
	
	/**
	 * Forgets every texture name by setting it to 0 without calling glDeleteTextures; cache
	 * entries and bitmaps stay, and needRefresh is cleared.
	 */
	public static void clear() {		
		System.gc();
		
		Enumeration<Image> images = cache.elements();
		
		while(images.hasMoreElements()) {
			Image image = images.nextElement();
			if (image.textureId != 0) {
				image.textureId = 0;
			}
		}		
		
		needRefresh = false;		
	}	
	
	private static void refreshImages() {
		synchronized (cache) {
			System.gc();			
			
			Enumeration<Image> images = cache.elements();
			
			while(images.hasMoreElements()) {									
				Image image = images.nextElement();
				image.run();
			}
		}
	}
	
	public boolean ready() {
		return textureReady;
	}
	
	public int getWidth() {
		return width;
	}
	
	public int getHeight() {
		return height;
	}
	
	public static Image createImage(int width, int height) {
		Image res = new Image(Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565));
		
		res.filename = "memory";				
		
		return res;
	}
	
	/**
	 * A cached path returns the same instance with its count raised. Otherwise the resource is
	 * decoded; if that yields null, null is returned and nothing is cached.
	 */
	public static Image createImage(String path) {
		Image res = null;
		
		if (cache.containsKey(path)) {
			res = cache.get(path);
			
			res.inc();			
		} else {
			Resources r = Midlet.getResources();
			int resId = TexRes.getResId(r, path);
			Bitmap bmp = BitmapFactory.decodeResource(r, resId, sBitmapOptions);
			
			if (bmp != null) {
				// Example: a 100x64 bitmap fails the width check, is copied top-left into a 128x64
				// bitmap, and the Image then reports 128x64.
				if (checkPowerOfTwo(bmp.getWidth()) && checkPowerOfTwo(bmp.getHeight())) {
					res = new Image(bmp, path);
				} else {
					// copy into a bitmap with power-of-two sides, in the decoded config so that
					// transparency is kept
					Bitmap buf = Bitmap.createBitmap(getNextPowerOfTwo(bmp.getWidth()), getNextPowerOfTwo(bmp.getHeight()), bmp.getConfig());					

					int h = bmp.getHeight();
					int w = 0;
					
					for (int y = 0; y < h; y++) {
						w = bmp.getWidth();
						
						for (int x = 0; x < w; x++) {
							buf.setPixel(x, y, bmp.getPixel(x, y));
						}
					}
					
					res = new Image(buf, path);					
				}
			}
			
			if (res != null)
				cache.put(path, res);
		}
		
		Log.d(TAG, "createImage() Current allocation of memory: " + android.os.Debug.getNativeHeapAllocatedSize() / (1024 * 1024));
		
		return res;
	}
	
	/**
	 * Counts set bits among 1 through 1024 and fails on the second: 96 (64+32) gives false, 64
	 * gives true, and 0 gives true.
	 */
	private static boolean checkPowerOfTwo(int n) {
		boolean res = true;
		int c = 0;
		
		for (int i=1;i<2048;i*=2) {
		    if ((i&n)>0) {
		    	c++;
		    }
		    
		    if (c > 1) {
		    	res = false;
		    	break;
		    }
		}		

		return res;
	}
	
	/**
	 * Smallest power of two >= n, for n up to 2048: 100 gives 128 and 0 gives 1. Above 2048 it
	 * returns 0.
	 */
	private static int getNextPowerOfTwo(int n) {
		int res = 0;
		
		if (n <= 2048) {
			for (int i = 1; i <= 2048; i *= 2) {
		    	if (i >= n) {
		    		res = i;
		    		break;
		    	}
			}			
		}
		
		return res;
	}

	/**
	 * Decodes the bitmap again from the stored path for refresh; a null path changes nothing.
	 */
	private void loadBitmap(String path) {
		if (path != null) {
			Resources r = Midlet.getResources();
			
			int resId = TexRes.getResId(r, path);
			
			bitmap = BitmapFactory.decodeResource(r, resId, sBitmapOptions);
			filename = path;
			
			Log.i(getClass().getSimpleName(), "" + this);			
		}
	}	
	
	public void inc() {
		usageNumber++;
	}
	
	/**
	 * Only the last holder frees anything. That holder takes the image out of the cache, queues
	 * the texture delete on the GL thread, then recycles the bitmap.
	 */
	public void recycle() {
    	if (usageNumber > 1) {
    		usageNumber--;
    	} else {
			if (filename != null && cache.get(filename) == this)
				cache.remove(filename);
			try {
				if (textureId > 0) {
					// The delete runs later on the GL thread, reads textureId at that moment and
					// then sets it to 0.
					Midlet.queueEvent(new Runnable() {						
						public void run() {
					        GL10 gl = Graphics.getGL();
							
		    				gl.glDeleteTextures(1, new int[]{ textureId }, 0);
		    				
		    				Log.d(TAG, "TEXTURE " + textureId + " DELETED");					        
		    				
		    				textureId = 0;
						}
					});

					Thread.sleep(25);
				}
				
				if (bitmap != null) {
					bitmap.recycle();        							
					bitmap = null;
					
					System.gc();
					Thread.sleep(100);
				} 					
			} catch (InterruptedException e) {
				e.printStackTrace();
			}        		
    	}			
	}
	
	public static void clearAll() {
    	cache.clear();
    }	
	
	public String toString() {
		return "Image(" + width + "x" + height + ") [" + filename + "] {" + textureId + "}";
	}

	public Graphics getGraphics() {
		return new Graphics(bitmap);
	}

	/**
	 * Generates a name into intBuf, binds it and records it with Graphics.setBindedTexture, sets
	 * linear minify, nearest magnify and edge clamping, then uploads level 0. GL errors are only
	 * logged; a null GL or bitmap returns 0.
	 */
	protected int createTexture(GL10 gl, Bitmap bitmap) {		
		int textureName = 0;
		
		if (gl != null && bitmap != null) {
			
	        gl.glEnable(GL10.GL_TEXTURE_2D);
			
	        int error = 0;
			
		    // Generate a texture name
		    gl.glGenTextures(1, intBuf, 0);
		    
	        if ((error = gl.glGetError()) != GL10.GL_NO_ERROR) {
		        Log.e(getClass().getSimpleName(), "Texture Load GLError: "+error);
	        }
		    
			textureName = intBuf[0];	        
			
	        gl.glBindTexture(GL10.GL_TEXTURE_2D, textureName);
	        Graphics.setBindedTexture(textureName);
			
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER,
	                GL10.GL_LINEAR);

	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER,
	                GL10.GL_NEAREST);

	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S,
	                GL10.GL_CLAMP_TO_EDGE);
	    
	        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T,
	                GL10.GL_CLAMP_TO_EDGE);
	        
	        GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
	        
	        if ((error = gl.glGetError()) != GL10.GL_NO_ERROR) {
		        Log.e(getClass().getSimpleName(), "Texture Load GLError: "+error);
	        }
		}        
        
        return textureName;
	}
	
	/**
	 * A leading slash is added, so "cover.png" looks up "/cover.png". The entry is removed after
	 * recycle even when recycle only lowered the usage count.
	 */
	public static void clear(String png) {
		if (!png.startsWith("/")) {
			png = "/" + png;
		}
		Log.d(TAG, "Trying to clear " + png);		
		if (cache.containsKey(png)) {
			cache.get(png).recycle();
			cache.remove(png);
			Log.d(TAG, "cleared " + png);
		}
	}
}
