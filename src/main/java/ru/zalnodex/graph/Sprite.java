/*
 * Keeps one shared sprite: the static getInstance methods either create it or overwrite its
 * vertex, colour and texture coordinate buffers through set. These are direct, native-order
 * buffers of four corners in triangle strip order. getTexCoords turns a pixel rectangle in a
 * bitmap into texture coordinates. draw builds its own buffers and draws a fixed green square.
 */
package ru.zalnodex.graph;

import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;

public class Sprite {
	private static int bindedTexture;
	private static final int mCoordinateType = GL10.GL_FLOAT;
	private static Sprite instance;
	private Buffer mVertexBuffer;
	private Buffer mTexCoordBuffer;
	private IntBuffer mColorBuffer;
	private FloatBuffer mFloatVertexBuffer;
	private FloatBuffer mFloatTexCoordBuffer;
	int texNum = 0;
	int color = 0xffffffff;
	
	
	public static Sprite getInstance() {
		if (instance != null) {
			return instance;
		} 
		// The default is a 128-pixel square at (10, 10) with opaque white.
		instance = new Sprite(10, 10, 128, 128, 1, 0xffffffff);
		return instance;
	}
	
	public static Sprite getInstance(
			int x, int y, int width, int height, 
			int texNum, int tx, int ty, 
			int bitmapW, int bitmapH, int color) {
		
		if (instance != null) {
			instance.set(x, y, width, height, texNum, tx, ty, bitmapW, bitmapH, color);
			return instance;			
		} 
		// A first call builds the instance with full-texture coordinates, so tx, ty and the bitmap
		// sizes take effect only from the second call onwards.
		instance = new Sprite(x, y, width, height, texNum, color);
		return instance;
	}
		
	public void set(int x, int y, int width, int height, 
			int texNum, int tx, int ty, int bitmapW, int bitmapH, int color) {
		// Locks on the shared instance, so concurrent callers cannot interleave their writes to
		// the buffers.
		synchronized(instance) {
		this.texNum = texNum;
		
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.color = color;
		mFloatVertexBuffer.position(0);
		// Corner order is top-left, bottom-left, top-right, bottom-right, which a triangle strip
		// draws as two triangles.
		float[] buf = {   
				x, y,
				x, y + height,
				x + width, y,
				x + width, y + height
		};
		mFloatVertexBuffer.put(buf);
		mFloatVertexBuffer.position(0);
		// The top byte is forced to 255, e.g. 0x00ff0000 becomes 0xffff0000.
		int value = (255 << 24) | this.color;
		mColorBuffer.position(0);
	
		mColorBuffer.put(new int[] {
		value,
		value,
		value,
		value,
		});
		mColorBuffer.position(0);
		
		mFloatTexCoordBuffer.position(0);
		
		mFloatTexCoordBuffer.put(getTexCoords(tx, ty, width, height, bitmapW, bitmapH));
		mFloatTexCoordBuffer.position(0);
		}
	}
	
	
	
	private Sprite(int x, int y, int width, int height, 
			int texNum, int color) {
		// Buffers to be passed to gl*Pointer() functions
        // must be direct, i.e., they must be placed on the
        // native heap where the garbage collector cannot
        // move them.
        //
        // Buffers with multi-byte datatypes (e.g., short, int, float)
        // must have their byte order set to native order
		Log.i(this.getClass().getSimpleName(),
				"start constructor");
		
		this.texNum = texNum;
		this.color = color;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
        // 64 bytes, or 16 floats, of which the four 2D corners use 8.
        ByteBuffer vbb = ByteBuffer.allocateDirect(4*4*4);
        vbb.order(ByteOrder.nativeOrder());
        mFloatVertexBuffer = vbb.asFloatBuffer();
        
        ByteBuffer tbb = ByteBuffer.allocateDirect(4*4*4);
        tbb.order(ByteOrder.nativeOrder());
        mFloatTexCoordBuffer = tbb.asFloatBuffer();
      

        if (mCoordinateType == GL10.GL_FLOAT)
        {
            mVertexBuffer = mFloatVertexBuffer;
            mTexCoordBuffer = mFloatTexCoordBuffer;
        }

        // Four ints, one colour per corner.
        ByteBuffer cbb = ByteBuffer.allocateDirect(4*4);
        cbb.order(ByteOrder.nativeOrder());
        mColorBuffer = cbb.asIntBuffer();
       
        int value = (255 << 24) | color;
        mColorBuffer.put(new int[] {
        		value,
        		value,
        		value,
        		value,
        });
        mColorBuffer.position(0);

        Log.i(this.getClass().getSimpleName(),
				"setting: x=" + x + " y=" + y + " w=" + width + " h=" + height);
        float[] buffer = {   
        		x, y,
        		x, y + height,
        		x + width, y,
        		x + width, y + height
		};
        mFloatVertexBuffer.put(buffer);
        mFloatVertexBuffer.position(0);

        mFloatTexCoordBuffer.put(new float[] {
        	0,    0, 
        	0,    1,
            1,    0,
            1,    1,
           });
        mFloatTexCoordBuffer.position(0);
	}
	
	public void draw(GL10 gl)
	{
		drawRect(gl);
	}
	private void drawRect(GL10 gl) {
		
        // A new direct buffer on every call, independent of the sprite's own buffers.
        ByteBuffer rectangle2ByteBuff = ByteBuffer.allocateDirect(4 * 4 * 4);
        rectangle2ByteBuff.order(ByteOrder.nativeOrder());
        FloatBuffer rectangle2Buffer = rectangle2ByteBuff.asFloatBuffer();

        float[] rectangle2 = {	0.0f, 0.0f,
        		1.0f, 0.0f,
        		0.0f, 1.0f,
        		1.0f, 1.0f
        };
        rectangle2Buffer.put(rectangle2);
        rectangle2Buffer.position(0);
        
        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Resets the modelview, so the translate below always lands at (2, 2) from the origin.
        gl.glLoadIdentity();
        gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);

        gl.glDisable(GL10.GL_TEXTURE_2D);
        gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
     

		gl.glColor4f(0.0f, 1.0f, 0.0f, 1.0f);
		gl.glTranslatef(2.0f, 2.0f, 0.0f);
		gl.glVertexPointer(2, mCoordinateType, 0, rectangle2Buffer);
		gl.glDrawArrays(GL10.GL_TRIANGLE_STRIP, 0, 4);
	}
	
	/**
	 * Divides pixel edges by the bitmap size, e.g. x 32, y 0, w 16, h 16 in a 128 by 64 bitmap
	 * gives u 0.25 to 0.375 and v 0 to 0.25.
	 */
	public static float[] getTexCoords(int x, int y, int w, int h, 
			int bitmapWidth, int bitmapHeight) { 
		float xx1 = x / (float)bitmapWidth;
		float xx2 = (x + w) / (float)bitmapWidth;
		float yy1 = y / (float)bitmapHeight;
		float yy2 = (y + h) / (float)bitmapHeight;

		return new float[] {
					xx1, yy1,     //V1 - bottom left                    
					xx1, yy2,	    //V2 - top left  
					xx2, yy1,	    //V3 - bottom right
					xx2, yy2};	    //V4 - top right
	}

	int x = 50;
	int y = 50;
	int z = 0;
	int width = 10;
	int height = 10;
	
}
