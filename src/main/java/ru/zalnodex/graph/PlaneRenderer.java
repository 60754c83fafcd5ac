/*
 * Drives the game's OpenGL ES 1.x drawing for a GLSurfaceView. onSurfaceCreated builds the
 * Graphics wrapper and sets the fixed state. onSurfaceChanged publishes the new GL to Graphics and
 * sets a pixel-based 2D projection. It also raises needRefresh, so the next onDrawFrame calls
 * Image.refresh and Dialog.refresh before the frame is painted. Each frame clears to black, lets
 * Midlet.paintGame draw through the shared Graphics and then flushes it.
 */
package ru.zalnodex.graph;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Image;
import ru.zalnodex.cubes.Midlet;
import ru.zalnodex.cubes.gui.Dialog;
import ru.zalnodex.cubes.gui.TextLabel;

public class PlaneRenderer implements GLSurfaceView.Renderer {
	private Context mContext;
	FloatBuffer rectangle2Buffer;			   
	/**
	 * A 100-pixel square given as four vertices of three floats each.
	 */
	float[] rectangle2 = {	0.0f,0.0f,  0.0f,
			100, 0.0f, 0.0f,
			0.0f,   100, 0.0f,
			100, 100, 0.0f
	  };
	public PlaneRenderer(Context context) {
		ByteBuffer rectangle2ByteBuff = ByteBuffer.allocateDirect(rectangle2.length * 4);
		rectangle2ByteBuff.order(ByteOrder.nativeOrder());
		rectangle2Buffer = rectangle2ByteBuff.asFloatBuffer();
		rectangle2Buffer.put(rectangle2);
		rectangle2Buffer.position(0);
		mContext = context;
	}	
	private long time = 0;
	private long frames = 0;

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {
		graphics = new Graphics(gl);  	
		Log.d("OpenGL ES Version",gl.glGetString(GL10.GL_VERSION));
		Log.d("OpenGL ES Extensions",gl.glGetString(GL10.GL_EXTENSIONS));
		gl.glClearColor(0.0f, 0.0f, 0.0f, 1.0f);

		//  Basic Configure
		gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DITHER);
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT | GL10.GL_DEPTH_BUFFER_BIT);
		
	}  
	
	public void onSurfaceChanged(GL10 gl, int width, int height) {
		// Graphics.getGL reads this, so onDrawFrame and TextLabel both see the current context.
		Graphics.gl = gl;
	    Log.e(this.getClass().getSimpleName(), "onSurfaceChanged");

	    Log.e(this.getClass().getSimpleName(), "New GL Context: " + gl);
	    
	    Log.d("OpenGL ES Version",gl.glGetString(GL10.GL_VERSION));
	    Log.d("OpenGL ES Extensions",gl.glGetString(GL10.GL_EXTENSIONS));
	    Log.d("Screen", width + "x" + height);
	    
	    Midlet.height = height;
	    
	    // 2D projection in screen pixels, origin at the top left
	    gl.glViewport(0, 0, width, height);
	    gl.glMatrixMode(GL10.GL_PROJECTION);
	    gl.glLoadIdentity();	    
	    // Bottom is height and top is 0, so y grows downwards in screen pixels.
	    gl.glOrthof(0, width, height, 0, 0 ,1);
	    
	    gl.glDisable(GL10.GL_DEPTH_TEST);
		gl.glDisable(GL10.GL_CULL_FACE);
		gl.glDisable(GL10.GL_DITHER);
		
		gl.glEnable(GL10.GL_BLEND);
		gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
		// Source colour is added unscaled and the destination is scaled by one minus source alpha.
		gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		// Modulate multiplies texels by the current colour, which is how TextLabel's glColor4f
		// fades its text.
		gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_MODULATE);
		needRefresh = true;
	}
	long lastTime = 0; 
	
	Image logo1;
	Graphics graphics;
	TextLabel text;
	boolean needRefresh = false;
	public void onDrawFrame(GL10 gl) {
		
		// Skips frames until onSurfaceChanged has published the GL context.
		if (Graphics.getGL() == null) {
			return;		
		}
		// The refresh calls run once per surface change, before anything is painted with the new
		// context.
		if (needRefresh) {
			Image.refresh();
			Dialog.refresh();
			needRefresh = false;
		}
		gl.glClearColor(0.f, 0.f, 0.f, 1.0f);//clear color
		
		gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		gl.glMatrixMode(GL10.GL_MODELVIEW);
		gl.glLoadIdentity();
	
		Midlet.paintGame(graphics);
		graphics.bufferFlush();
		graphics.flushFills();
	}

	private int[] mTextureNameWorkspace = new int[1];
	
}
