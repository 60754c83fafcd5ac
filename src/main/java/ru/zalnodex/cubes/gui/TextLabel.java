/*
 * Renders wrapped text into a bitmap with Android's Canvas, uploads it as an OpenGL ES texture and
 * draws it as one textured quad. setText wraps the text and measures the lines. The first paint
 * after that calls generate, which draws the bitmap and queues run on Midlet's event queue. run
 * uploads the texture, and later paints draw it. free queues the same run to delete the texture
 * instead. A static counter shared by every label tracks queued uploads, so generating() tells
 * callers whether any label is still waiting for its texture.
 */
package ru.zalnodex.cubes.gui;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.opengl.GLUtils;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.ShortBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Midlet;

/**
 * The colour is 0xRRGGBB and the alpha is 0 to 255. Every label owns one texture name in
 * textures[0], where 0 means no texture.
 */
public class TextLabel implements Runnable {
	public TextLabel(int width ,int height, int size, int color, int alpha) {
		
		this.width = width;
		this.wrapWidth = width;
		this.height = height;
		this.size = size;
		this.color = color;
		this.alpha = alpha;
		textures = new int[1];
		
		paint = new Paint();
		paint.setTextSize(size);
		paint.setAntiAlias(true);
		paint.setARGB(alpha, (color >> 16) & 0xff, (color >> 8) & 0xff, color & 0xff);
				
		// Line step in pixels: ascent plus descent plus two pixels of spacing, rounded up.
		textHeight = (int) Math.ceil(-paint.ascent() + paint.descent() + 2);
		
	  
		// Six 2D vertices of 12 floats each, rewritten on every paint.
		rectangleBuffer = ByteBuffer.allocateDirect(6*4*2).order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer = ByteBuffer.allocateDirect(8*2*4).order(ByteOrder.nativeOrder()).asFloatBuffer();
		// Texture coordinates span the whole bitmap, in the same corner order as the vertex array
		// built in paint.
		texCoordBuffer.put(new float[]{0.f,0.f, 1.f,0.f, 0.f,1.f, 0.f,1.f, 1.f,0.f, 1.f,1.f});
		texCoordBuffer.position(0);
			
		indexBuffer = ByteBuffer.allocateDirect(6*2).order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.put(new short[]{0,1,2,  3,4,5});
		indexBuffer.position(0);
	}
	public TextLabel(int width, int height, int size, int color, int alpha, boolean center){
		this(width, height, size, color, alpha);
		this.center = center;
	}
	/**
	 * When set, width stays at the wrap width and each line is drawn centred within it. Otherwise
	 * width shrinks to the widest line.
	 */
	boolean center;
	FloatBuffer rectangleBuffer;
	FloatBuffer texCoordBuffer;
	ShortBuffer indexBuffer;
	
	private Paint paint;
	private Paint shadowPaint; 
	
		
	/**
	 * Copies the current typeface and bold setting, so later setTypeface or setFakeBold calls do
	 * not reach the shadow. Alpha is fixed at 200.
	 */
	public void setShadow(int shadowColor) {
		 shadowPaint = new Paint();
		 shadowPaint.setTextSize(size);
		shadowPaint.setAntiAlias(true);
		
		shadowPaint.setTypeface(paint.getTypeface());
		shadowPaint.setFakeBoldText(this.paint.isFakeBoldText());
		
		shadowPaint.setColor(shadowColor);
		shadowPaint.setAlpha(200);
	}
	Bitmap bitmap;
  
	private int textureWidth, textureHeight;
    
    String text;
    private int width, height;
    // The width lines wrap at, as given; width itself shrinks to the widest line.
    private int wrapWidth;
    private int textHeight;
    private int[] textures;
    private int size;
    private int color;
    private int alpha;
    
    /**
     * A new text drops the old bitmap, so the next generate redraws it. The texture already
     * uploaded stays in use until run replaces it.
     */
    public void setText(String text) {
    	this.text = text;
    	this.lines = splitString(text, wrapWidth);
    	// Height is lines times textHeight, e.g. three lines at 24 give 72.
    	this.height = lines.length*textHeight;
    	
    	lineWidths = new int[lines.length];
    	int ww = 0;
    	for(int i=0;i<lines.length;i++) {
    		lineWidths[i] = getStringWidth(lines[i]);
    		if (lineWidths[i]>ww) {
    			ww = lineWidths[i];
    		}
    	}
    	
    	if (!center) {
    		width = ww;
    	}
    	textureReady = false;
    	
    	if (bitmap!=null){
    		bitmap.recycle();
    		bitmap = null;
    	}
    }
   
 
    private String[] lines;
    private int[] lineWidths;
    private int getStringWidth(String string) {
    	Rect bounds = new Rect();
    	// Measures the ink bounds, so leading or trailing spaces may add nothing to the width.
    	paint.getTextBounds(string, 0, string.length(), bounds);
    	return bounds.width();
    }
    	
    private boolean recycling = false;
    private boolean textureReady = false;
    boolean enqueuedGeneration = false;
    /**
     * Shared by all labels: generate increments it for each queued upload, and run decrements it
     * once that upload has been handled.
     */
    private static int generatingTexturesCount = 0;
    
    public static boolean generating() {
    	return generatingTexturesCount > 0;
    }
    // Wraps the text into lines no wider than aW, breaking at spaces,
    // after one of ".-\/" or at line feeds.
    private String[] splitString(String txt, int aW) {  
    	// An empty string skips the loop and leaves the single line "".
    	String[] fill = null;  
    	if(txt != null) {  
    		fill = new String[] { txt }; 
    		Vector fillSt = new Vector();  
    		int st, wd, prev;  
    		int ww = 0;  
    		char[] text = txt.toCharArray();
    		int i = 0;
    		while (i < text.length) {  
    			st = i;  
    			wd = prev = 0;  
    			int spacePos = -1;
    			int symbolPos = -1;
    			// Adds characters until the running width passes aW. prev keeps the width before
    			// the last character added.
    			while (wd <= aW) {  
    				prev = wd;  
    				wd += getCharWidth(text, i);  
    				if (text[i] == ' ')  
    					spacePos = i;  
    				else
    					if (".-\\/".indexOf(text[i]) >= 0)  
    						symbolPos = i;     
    					else if (text[i] == '\n') {  
    						// A line feed ends the line at once. Since spacePos points at it, the
    						// i++ below skips it.
    						spacePos = i;  
    						break;  
    					}  
    				// Reaching the end of the text counts as a break just past the last character.
    				if (++i >= text.length)  
    				{  
    					spacePos = i;  
    					prev = wd;  
    					break;  
    				}  
    			}  
    			// A space or line feed wins over a symbol. A space is dropped, while a symbol
    			// stays at the end of its line. Example, 10-pixel characters, aW 35, "ab cd": the
    			// width passes 35 at 'c', and the space at index 2 gives "ab". The next pass
    			// starts at 3 and reaches the end, giving "cd".
    			if (spacePos >= 0) {
    				i = spacePos;
    			} else if (symbolPos >= 0) {
    				i = symbolPos + 1;
    			}
    			// With no break point, i stays just after the character that crossed aW, so the
    			// line ends there.
    			int sLen = i - st;  
    			String vStr = sLen != 0 ? String.valueOf(text, st, sLen) : "";
    			fillSt.addElement(vStr);  
    			ww = Math.max(ww, prev);  
    			i = st + sLen;  
    			if (spacePos >= 0) i++;  
    		}  
    		int l = fillSt.size();  
    		if (l > 0) {  
    			fill = new String[l];  
    			i = 0;  
    			while (i < l) {  
    				fill[i] = (String)fillSt.elementAt(i);  
    				i++;  
    			}  
    		}
    	}  
    	return fill;  
    }
    private int getCharWidth(char[] ch, int pos) {
        return (int)(paint.measureText(ch, pos, 1));
    }
    public void paint(Graphics g, int x, int y) {
    	// With no texture yet, this frame draws nothing and only queues generation.
    	// enqueuedGeneration stops later frames from queuing it again.
    	if (!textureReady) {
    		if (!enqueuedGeneration) {
    			generate(false);    			
    		}
    	} else {
    		// Pending Graphics output is flushed first so that it lands under the text.
    		g.bufferFlush();
    		g.flushFills();
    		GL10 gl = Graphics.getGL();
    		
	    	if (gl!=null){
	            gl.glEnable(GL10.GL_TEXTURE_2D);
	            gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
	           
	            int error = gl.glGetError();
		        if (error != GL10.GL_NO_ERROR) {
		            Log.e(this.getClass().getSimpleName(),
		                    "paint(): Texture bind GLError: " + error);
		           
		        }
		        Graphics.setBindedTexture(textures[0]);
	            // two triangles covering the texture rectangle
	            final float[] rect = {x
						,y, 
						x+textureWidth ,y, 
						x ,y+textureHeight, 
						x ,y+textureHeight, 
						x+textureWidth,y, 
						x+textureWidth,y+textureHeight};
	            Matrix matrix = g.getMatrix();
    			if (matrix != null) {
    				// The Graphics matrix moves or scales all six points before they reach GL.
    				matrix.mapPoints(rect);
    			}
				rectangleBuffer.put(rect);			
    			rectangleBuffer.position(0);			
	            
	            // The texture is modulated by this colour, so only the label's alpha changes what
	            // is drawn.
	            gl.glColor4f(1, 1, 1, alpha/255f);
	            
	            gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	            
	            gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectangleBuffer);
	            gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);
	            
	            
	            gl.glDrawElements(GL10.GL_TRIANGLES, 6, GL10.GL_UNSIGNED_SHORT, indexBuffer);
	        
	            gl.glDisable(GL10.GL_TEXTURE_2D);
	            gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
	    	}
    	}
    }
    
        
	private Bitmap createBitmap(int width , int height) {
		int w = width;
		int h = height;
		// Both sides go up to the next power of two if either is not one, e.g. 300 by 40 gives 512
		// by 64. A side that is already a power of two stays the same.
		if (!checkPowerOfTwo(width) || !checkPowerOfTwo(height)) {
			w = getNextPowerOfTwo(width);
			h = getNextPowerOfTwo(height);
		}
		return Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_4444);
	}
    /**
     * Does nothing until setText has produced lines. An existing bitmap is reused as it is, and
     * only a missing one is redrawn. forceRun uploads at once on the calling thread, which then
     * needs the GL context. Otherwise the upload waits on Midlet's queue.
     */
    public void generate(boolean forceRun) {
    	Log.d("TextLabel", "Generating in " + this);
    	if (lines!=null) {
    		if (bitmap == null) {
    			textureReady = false;
    			bitmap = createBitmap(width, height);
    			textureWidth = bitmap.getWidth();
        		textureHeight = bitmap.getHeight();
        		Canvas canvas = new Canvas(bitmap);
        		
        	    
        		// The first baseline sits one ascent down plus up to 4 pixels, at most half the
        		// descent.
        		int baselineY = (int) (Math.ceil(-paint.ascent()) + Math.min(4, Math.ceil(paint.descent()/2)));
        		int offsetX;
        		for (int i=0; i<lines.length; i++) {
        			if (center) {
        				// Centring example: width 200 and a 120-pixel line give an offset of 40.
        				offsetX = (width - lineWidths[i]) / 2;
        			} else {
        				offsetX = 0;
        			}
        			if (shadowPaint!=null) {
        				// The shadow is one pixel right and two pixels down from the text.
        				canvas.drawText(lines[i], 1+offsetX, baselineY+2, shadowPaint);
        			}
        			canvas.drawText(lines[i], offsetX, baselineY, paint);
        			baselineY += textHeight;
	        	 }
			}
    		
    		enqueuedGeneration = !forceRun;
    		if (forceRun) {
    			run();
    		} else {
    			generatingTexturesCount++;    			
    			Midlet.queueEvent(this);
    		} 
    	}        	        
    }
            
    private static boolean checkPowerOfTwo(int value) {
    	boolean pt = true;
    	int summ = 0;
    	for(int i = 1; i < 4096; i *= 2){
    		// Counts set bits from 1 to 2048 and fails at the second one, e.g. 96 (64 plus 32)
    		// fails and 128 passes.
    		if ((i & value) > 0) {
    			summ = summ + 1;
    		}
    		if (summ > 1) {
	    		pt = false;
	    		break;
    		}
    	}    	
    	return pt;
    }
    
    /**
     * Smallest power of two at or above value, e.g. 300 gives 512. Values above 4096 give 0.
     */
    private static int getNextPowerOfTwo(int value) {
    	
    	int pt = 0;
    	if (value <= 4096) { 
	    	for(int i = 1; i <= 4096; i *= 2){
	    		if (i >= value) {
	    		   pt = i;
	    		   break;
	    		}    		
	    	}
    	}
    	return pt;
    }
    public int getWidth() {
    	return width;
    }
    public int getHeight() {
    	return height;
    }
   	@Override
   	public void run() {
   		try {
   			
   			
   			// The recycling flag set by free picks deletion; any other queued run uploads the
   			// bitmap.
   			if (recycling){   			
				textureReady = false;
				GL10 gl = Graphics.getGL();
				Log.d("TextLabel", "Deleting texture " + textures[0]);
				
				if (gl != null) {								
					gl.glDeleteTextures(1, textures , 0);
				}
				textures[0] = 0;
				recycling = false;
				
				if (bitmap !=null) {
					bitmap.recycle();
					bitmap = null;
					System.gc();
				}
				
			} else {
				if (enqueuedGeneration) {
					generatingTexturesCount--;
					enqueuedGeneration = false;
				}
				// The bitmap is kept after upload, so regenerate can upload it again without
				// redrawing.
				if(bitmap != null) {
					GL10 gl = Graphics.getGL();
					
					gl.glEnable(GL10.GL_TEXTURE_2D);
					// The texture of the earlier text goes before a new one is made.
					if (textures[0] != 0) {
						gl.glDeleteTextures(1, textures, 0);
					}
					//generate it
					gl.glGenTextures(1, textures, 0);
					int error = gl.glGetError();
			        if (error != GL10.GL_NO_ERROR) {
			            Log.e(this.getClass().getSimpleName(),
			                    "Texture Load GLError: " + error);
			            textureReady = false;
			           
			        } else {
						//bind the generated texture to our index
						gl.glBindTexture(GL10.GL_TEXTURE_2D, textures[0]);
						
						//nearest minification, linear magnification
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_NEAREST);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
						
						//repeat wrapping
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
						gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);
	
	
						GLUtils.texImage2D(GL10.GL_TEXTURE_2D, 0, bitmap, 0);
						textureReady = true;
					}			
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    
	public void setTypeface(Typeface typeface) {
		paint.setTypeface(typeface);
		
	}
	public void setFakeBold(boolean fakeBold) {
		paint.setFakeBoldText(fakeBold);
		
	}
	
	/**
	 * Deletion happens later, in run on Midlet's queue, not at once.
	 */
	public void free() {
		recycling = true;
	    Midlet.queueEvent(this);    
	}
	/**
	 * Frees only the CPU copy. The texture remains, and the next generate redraws the bitmap.
	 */
	public void freeBitmap() {
		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}
	}
	
	/**
	 * Makes the next paint queue a new upload of the kept bitmap. The old texture went with the
	 * GL context, so its name is dropped, not deleted.
	 */
	public void regenerate() {
		textureReady = false;
		textures[0] = 0;
	}
}
