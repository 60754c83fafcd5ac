/*
 * Draws 2D sprites and solid rectangles through a shared OpenGL ES 1.0 context. It queues quads in
 * direct native-order buffers and issues one glDrawElements per batch. Image quads from drawImage,
 * drawRegion and stretchImage collect while they share one texture id, and fills from fillRect
 * collect with per-vertex fixed-point colours, marked by the static bufferedTextureId being -1. A
 * batch is drawn when a call needs another texture, when a fill meets a queued image batch or the
 * reverse, when alpha or blending changes, or when bufferFlush or flushFills is called, so the
 * last batch stays queued until one of these runs. The context, bound-texture cache and queued
 * texture id are static and shared by every instance. The translate offset and Matrix apply to
 * image quads but not to fills, and the clip is used only by drawImage and drawRegion.
 */
package ru.zalnodex.cubes;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

import javax.microedition.khronos.opengles.GL10;

public class Graphics {
	/**
	 * Anchor bits, combined with OR; TOP and LEFT shift nothing, since the image methods only move
	 * the quad for BOTTOM, RIGHT, HCENTER and VCENTER.
	 */
	public static final int HCENTER = 1;
	public static final int VCENTER = 2;
	public static final int LEFT = 4;
	public static final int RIGHT = 8;
	public static final int TOP = 16;
	public static final int BOTTOM = 32;

	private android.graphics.Canvas canvas;
	/**
	 * Static, so every instance draws into the same context; clearGL sets it to null.
	 */
	public static GL10 gl;
	int color = 0;
	private int transX = 0, transY = 0;

	float[] rectangle = new float[] { 0, 0, 0, 100, 0, 0, 0, 100, 0, 100, 100,
			0 };

	Paint curPaint = new Paint();

	/**
	 * Each buffer below is sized for this many quads of six vertices, e.g. 1024 × 6 × 2 floats of
	 * positions.
	 */
	private static final int BUFFER_SIZE = 1024;
	public Matrix currentMatrix;

	public Graphics() {
		canvas = new android.graphics.Canvas();
	}

	public Graphics(android.graphics.Canvas nativeCanvas) {
		this.canvas = nativeCanvas;
	}

	public Graphics(Bitmap bitmap) {
		canvas = new android.graphics.Canvas(bitmap);
	}

	private float curAlpha = 1.0f;

	FloatBuffer rectangleBuffer, texCoordBuffer;
	private ArrayList<int[]> clips;
	private int clipX, clipY, clipW, clipH;
	private boolean noAlphaCorrection = false;
	ShortBuffer indexBuffer;
	IntBuffer colorBuffer;

	public Graphics(GL10 gl) {
		Graphics.gl = gl;

		clipY = 0;
		clipX = 0;
		clipW = Midlet.width;
		clipH = Midlet.height;

		// 1024 × 2 × 6 × 4 bytes = 49152 bytes, or 12288 floats, twelve per quad; the first queued
		// quad overwrites the initial contents.
		ByteBuffer byteBuf = ByteBuffer.allocateDirect(BUFFER_SIZE * 2 * 6
				* Float.SIZE / Byte.SIZE);
		byteBuf.order(ByteOrder.nativeOrder());
		rectangleBuffer = byteBuf.asFloatBuffer();
		rectangleBuffer.put(rectangle);
		rectangleBuffer.position(0);

		// 1024 × 2 × 8 × 4 bytes gives 16384 floats, more than the twelve per quad that
		// getTexCoordsI supplies for 1024 quads.
		texCoordBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE * 2 * 8 * 4)
				.order(ByteOrder.nativeOrder()).asFloatBuffer();
		texCoordBuffer.put(new float[] { 0.0f, 0.0f, 1.0f, 0.0f, 0.0f, 1.0f,
				1.0f, 1.0f });
		texCoordBuffer.position(0);

		// 6144 shorts, six indices per quad; the largest, 1023 × 6 + 5 = 6143, fits in a short.
		indexBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE * 6 * 2)
				.order(ByteOrder.nativeOrder()).asShortBuffer();
		indexBuffer.position(0);

		// Four 16.16 colour channels for each of six vertices, four bytes each.
		colorBuffer = ByteBuffer.allocateDirect(BUFFER_SIZE * 4 * 6 * 4)
				.order(ByteOrder.nativeOrder()).asIntBuffer();
		colorBuffer.position(0);

		clips = new ArrayList<int[]>();
	}

	/**
	 * Opens a new batch with every position at zero; a start while already buffering is only
	 * logged, and the batch restarts anyway.
	 */
	public void bufferStart() {
		if (buffering)
			Log.e("Graphics", "Buffering already started!"); //$NON-NLS-1$ //$NON-NLS-2$
		buffering = true;
		bufferedRects = 0;
		resetBuffers();
	}

	/**
	 * Draws a queued image batch; with fills queued (id -1), nothing queued or buffering off it
	 * returns and changes nothing, so fills are drawn only through flushFills.
	 */
	public void bufferFlush() {
		if (!buffering || bufferedRects == 0 || bufferedTextureId == -1
				|| bufferedTextureId == 0)
			return;
		resetBuffers();
		drawBuffers(bufferedTextureId);
		buffering = false;
		bufferedRects = 0;
		bufferedTextureId = 0;
	}

	/**
	 * Rewinds all four buffers, because GL reads from the current position and the next put must
	 * overwrite the previous batch from the start.
	 */
	private void resetBuffers() {
		texCoordBuffer.position(0);
		rectangleBuffer.position(0);
		indexBuffer.position(0);
		colorBuffer.position(0);
	}

	public static GL10 getGL() {
		return gl;
	}

	/**
	 * Sets the GL colour in 16.16 fixed point: each 0–255 channel is shifted left by 8, so 255
	 * becomes 65280, just under 1.0 (65536). Without a context the colour is not even stored.
	 */
	public void setColor(int color) {
		if (gl != null) {
			this.color = color;
			gl.glColor4x((Color.red(color) << 8), (Color.green(color) << 8),
					(Color.blue(color) << 8), 0xff << 8);
		}
	}

	public int getColor() {
		return color;
	}

	public void fillRect(int x, int y, int width, int height) {
		// A queued image batch is drawn first so this fill lands above it.
		bufferFlush();
		// An opaque full-screen fill becomes a glClear with the current colour, after the fills
		// queued before it. A translucent one is queued like any fill so that it blends.
		if (x == 0 && y == 0 && width == Midlet.width && height == Midlet.height && curAlpha >= 1.0f) {
			flushFills();
			gl.glClearColorx((Color.red(color) << 8), (Color.green(color) << 8),
					(Color.blue(color) << 8),
					Math.round(0xff * curAlpha) << 8);
			gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
		} else {
			// Fills never go through bufferStart; the first fill after a flush opens the batch
			// here.
			if (!buffering) {
				resetBuffers();
				buffering = true;
				bufferedRects = 0;
			}
			// Same vertex order as the image quads; fill coordinates are used as given, with no
			// translate offset, Matrix or clip.
			float[] rect = { x, y, x + width, y, x, y + height, x, y + height,
					x + width, y, x + width, y + height };
			rectangleBuffer.put(rect);
			// Indices continue after the quads already queued: the third fill (bufferedRects 2)
			// gets 12 to 17.
			indexBuffer.put(new short[] { (short) (bufferedRects * 6 + 0),
					(short) (bufferedRects * 6 + 1),
					(short) (bufferedRects * 6 + 2),
					(short) (bufferedRects * 6 + 3),
					(short) (bufferedRects * 6 + 4),
					(short) (bufferedRects * 6 + 5) });
			// Alpha is fixed when the fill is queued: 0.5 gives round(127.5) = 128, shifted to
			// 32768, which is 0.5 in 16.16. The same colour goes to all six vertices.
			int[] color = { (Color.red(this.color) << 8),
					(Color.green(this.color) << 8),
					(Color.blue(this.color) << 8),
					Math.round(0xff * curAlpha) << 8 };
			for (int i = 0; i < 6; i++) {
				colorBuffer.put(color);
			}
			bufferedRects++;
			// -1 marks the queue as fills, which bufferFlush ignores and the image methods flush
			// before adding a quad.
			bufferedTextureId = -1;
			if (!buffering) {
				flushFills();
			}
		}
	}

	/**
	 * Returns unless fills are queued, at least one exists and a context is set; afterwards the
	 * queue is empty and unmarked.
	 */
	public void flushFills() {
		if (bufferedTextureId == -1 && bufferedRects != 0 && gl != null) {
			resetBuffers();
			// Particle and cursor blending stay set for fills too, as they do for images.
			if (!noAlphaCorrection)
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			gl.glEnableClientState(GL10.GL_COLOR_ARRAY);
			gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectangleBuffer);
			// GL_FIXED matches the 16.16 ints fillRect writes, four per vertex.
			gl.glColorPointer(4, GL10.GL_FIXED, 0, colorBuffer);
			gl.glDrawElements(GL10.GL_TRIANGLES, (bufferedRects) * 6,
					GL10.GL_UNSIGNED_SHORT, indexBuffer);
			gl.glDisableClientState(GL10.GL_COLOR_ARRAY);
			elementsDrawn++;
			bufferedRects = 0;

			bufferedTextureId = 0;
			buffering = false;
		}
	}

	public void drawRect(int x, int y, int width, int height) {
	}

	public void drawLine(int x0, int y0, int x1, int y1) {
	}

	public void drawArc(int x, int y, int r, int r2, int a0, int a1) {
	}

	/**
	 * The clip uses the same coordinates as the drawImage and drawRegion arguments, before the
	 * translate offset is added.
	 */
	public void setClip(int x, int y, int width, int height) {
		this.clipX = x;
		this.clipY = y;
		this.clipW = width;
		this.clipH = height;
	}

	/**
	 * Saves the current clip for popClip, which restores the latest saved one and does nothing
	 * when none is saved.
	 */
	public void pushClip() {
		clips.add(new int[] { clipX, clipY, clipW, clipH });
	}

	public void popClip() {
		if (clips.size() > 0) {
			int[] clip = clips.get(clips.size() - 1);
			clips.remove(clips.size() - 1);
			setClip(clip[0], clip[1], clip[2], clip[3]);
		}
	}

	/**
	 * Additive blending: the source scaled by its alpha is added to the destination. Queued
	 * batches are drawn first so they keep the old mode, and noAlphaCorrection stops later draws
	 * from replacing this function.
	 */
	public void setParticleBlending() {
		bufferFlush();
		flushFills();
		
		if (gl != null) {
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE);
		}
		noAlphaCorrection = true;
	}

	public void setCursorBlending() {
		bufferFlush();
		flushFills();
		
		if (gl != null) {
			gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		noAlphaCorrection = true;
	}

	/**
	 * Clearing noAlphaCorrection lets drawBuffers and flushFills choose the blend function per
	 * batch again.
	 */
	public void setNormalBlending() {
		bufferFlush();
		flushFills();
		
		if (gl != null) {
			gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		noAlphaCorrection = false;
	}

	/**
	 * Last texture id bound with no GL error reported, which lets bindTexture skip repeat binds.
	 */
	private static int bindedTexture = 0;
	/**
	 * 0 means nothing queued, -1 means fills queued, and any other value is the texture of the
	 * queued quads.
	 */
	private static int bufferedTextureId = 0;

	/**
	 * Quads in the current batch, also the base for the next quad's indices.
	 */
	private short bufferedRects = 0;
	private boolean buffering = false;

	/**
	 * Overwrites the cache that bindTexture compares against, so a value different from the real
	 * binding makes it skip a needed glBindTexture.
	 */
	public static void setBindedTexture(int textureId) {
		bindedTexture = textureId;
	}

	/**
	 * Count draw calls and actual texture binds; nothing in this class resets them.
	 */
	public int elementsDrawn = 0;
	public int texturesDrawn = 0;

	public void drawImage(Image img, int x, int y, int anchor) {
		drawImage(img, x, y, anchor, false);
	}

	public void drawImage(Image img, int x, int y, int anchor, boolean mirror) {
		drawImage(img, x, y, anchor, mirror, 0);
	}

	public static void setBufferedTextureId(int textureId) {
		bufferedTextureId = textureId;
	}

	/**
	 * Rotation is in degrees, as android.graphics.Matrix takes it. For anchors, a 64×32 image
	 * drawn at (100,100) with HCENTER|VCENTER gets its top-left corner at (68,84).
	 */
	public void drawImage(Image img, int x, int y, int anchor, boolean mirror,
			float rotationAngle) {

		if (img == null || !img.ready())
			return;

		int w = img.getWidth(), h = img.getHeight();
		if ((anchor & Graphics.BOTTOM) > 0) {
			y -= h;
		}
		if ((anchor & Graphics.RIGHT) > 0) {
			x -= w;
		}
		if ((anchor & Graphics.HCENTER) > 0) {
			x -= w >> 1;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			y -= h >> 1;
		}
		// The visible part of the image is its overlap with the clip area; with none, nothing is
		// drawn.
		int left = Math.max(x, clipX), top = Math.max(y, clipY);
		// For an image at x 0 of width 100 with the clip ending at 80, columns 0–80 are kept.
		// Mirrored, the texture offset is 100 − 80 = 20, and getTexCoordsI maps the quad's left
		// edge to 1.0 and its right edge to 0.2.
		int right = Math.min(x + w, clipX + clipW), bottom = Math.min(y + h, clipY + clipH);
		if (right <= left || bottom <= top)
			return;

		// Queued fills are drawn before any image quad joins the buffers.
		if (bufferedTextureId == -1) {
			flushFills();
		}
		// A batch of another texture is drawn and a new one opened; the same texture keeps adding
		// to the open batch.
		if (bufferedTextureId != img.textureId) {
			bufferFlush();
			bufferStart();
		}
		if (!buffering) {
			resetBuffers();
			bufferedRects = 0;
		}

		// draw only the part of the image inside the clip area. The texture offsets are that
		// part's position in the image, taken from the right edge when the image is mirrored.
		texCoordBuffer.put(getTexCoordsI(mirror ? x + w - right : left - x, top - y, right - left,
				bottom - top, w, h, mirror));
		// The quad becomes the visible part.
		w = right - left;
		h = bottom - top;
		// The offset is added only after clipping, so the clip test uses untranslated coordinates.
		left += transX;
		top += transY;

		float[] rect = { left, top, left + w, top, left, top + h, left, top + h, left + w, top,
				left + w, top + h };
		// A rotated image turns about the centre of its visible part.
		if (rotationAngle != 0) {
			Matrix rotation = new Matrix();
			rotation.setRotate(rotationAngle, left + w / 2f, top + h / 2f);
			rotation.mapPoints(rect);
		}
		// The Matrix is applied after rotation, and the result is rounded to whole pixels.
		if (currentMatrix != null) {
			currentMatrix.mapPoints(rect);
			for (int i = 0; i < rect.length; i++)
			{
				rect[i] = Math.round(rect[i]);
			}
		}
		rectangleBuffer.put(rect);
		indexBuffer.put(new short[] { (short) (bufferedRects * 6 + 0),
				(short) (bufferedRects * 6 + 1), (short) (bufferedRects * 6 + 2),
				(short) (bufferedRects * 6 + 3), (short) (bufferedRects * 6 + 4),
				(short) (bufferedRects * 6 + 5) });

		bufferedTextureId = img.textureId;
		bufferedRects++;
		// While a batch is open the quad stays queued until a later flush draws it.
		if (!buffering) {
			drawBuffers(img.textureId);
		}
	}

	/**
	 * Clips the region only against the clip's bottom edge, and transformation 2 mirrors it. With
	 * the clip ending at 480, a 40-high region at yScr 460 is cut to 20 rows, and its texture rows
	 * shrink with it, so nothing is stretched.
	 */
	public void drawRegion(Image img, int xSrc, int ySrc, int wSrc, int hSrc,
			int transformation, int xScr, int yScr, int anchor) {
		if (img == null || !img.ready())
			return;

		int w = img.getWidth(), h = img.getHeight();
		// The anchor places the region on the screen, by the region's size.
		if ((anchor & Graphics.BOTTOM) > 0) {
			yScr -= hSrc;
		}
		if ((anchor & Graphics.RIGHT) > 0) {
			xScr -= wSrc;
		}
		if ((anchor & Graphics.HCENTER) > 0) {
			xScr -= wSrc >> 1;
		}
		if ((anchor & Graphics.VCENTER) > 0) {
			yScr -= hSrc >> 1;
		}

		// cut the region at the bottom of the clip area
		int clipBottom = clipY + clipH;
		int regionBottom = yScr + hSrc;
		if (clipBottom < regionBottom) {
			hSrc = clipBottom - yScr;
		}
		// A region starting at or below the clip's bottom edge is not drawn.
		if (hSrc <= 0)
			return;
		
		if (bufferedTextureId == -1) {
			flushFills();
		}
		
		if (bufferedTextureId != img.textureId) {
			bufferFlush();
			bufferStart();
		}

		if (!buffering) {
			resetBuffers();
			bufferedRects = 0;
		}

		// Coordinates are normalised by the whole image size read above, before w and h are reused
		// for the region.
		texCoordBuffer.put(getTexCoordsI(xSrc, ySrc, wSrc, hSrc, w, h,
				transformation == 2));
		w = wSrc;
		h = hSrc;

		xScr += transX;
		yScr += transY;

		float[] rect = { xScr, yScr, xScr + w, yScr, xScr, yScr + h, xScr,
				yScr + h, xScr + w, yScr, xScr + w, yScr + h };
		if (currentMatrix != null) {
			currentMatrix.mapPoints(rect);
			for (int i = 0; i < rect.length; i++) {
				rect[i] = Math.round(rect[i]);
			}
		}
		rectangleBuffer.put(rect);
		indexBuffer.put(new short[] { (short) (bufferedRects * 6 + 0),
				(short) (bufferedRects * 6 + 1), (short) (bufferedRects * 6 + 2),
				(short) (bufferedRects * 6 + 3), (short) (bufferedRects * 6 + 4),
				(short) (bufferedRects * 6 + 5) });

		bufferedTextureId = img.textureId;
		bufferedRects++;
		if (!buffering) {
			drawBuffers(img.textureId);
		}
	}

	/**
	 * Enables texturing on each call because drawBuffers disables it after every batch. The cache
	 * is updated only when glGetError reports nothing, so a failed bind is tried again next time.
	 */
	private void bindTexture(int textureId) {
		if (gl == null)
			return;
		gl.glEnable(GL10.GL_TEXTURE_2D);

		if (textureId != bindedTexture) {
			gl.glBindTexture(GL10.GL_TEXTURE_2D, textureId);
			texturesDrawn++;
		}

		int error = gl.glGetError();
		if (error != GL10.GL_NO_ERROR) {
			Log.e(this.getClass().getSimpleName(), "Texture Bind GLError: " //$NON-NLS-1$
					+ error);
		} else {
			bindedTexture = textureId;
		}
	}

	/**
	 * Draws the queued image quads, tinted white at curAlpha, in one call; ids 0 and -1 are not
	 * textures and draw nothing.
	 */
	private void drawBuffers(int textureId) {
		if (textureId == 0 || textureId == -1 || gl == null)
			return;
		resetBuffers();
		gl.glColor4f(1f, 1f, 1f, curAlpha);
		// Under particle or cursor blending the function set there is kept; otherwise alpha below
		// 1 uses SRC_ALPHA so the quad fades.
		if (!noAlphaCorrection) {
			// At full alpha the source colour is taken unscaled.
			if (curAlpha < 1.0f)
				gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
			else
				gl.glBlendFunc(GL10.GL_ONE, GL10.GL_ONE_MINUS_SRC_ALPHA);
		}
		bindTexture(textureId);
		gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		gl.glVertexPointer(2, GL10.GL_FLOAT, 0, rectangleBuffer);
		gl.glTexCoordPointer(2, GL10.GL_FLOAT, 0, texCoordBuffer);

		gl.glDrawElements(GL10.GL_TRIANGLES, (bufferedRects) * 6,
				GL10.GL_UNSIGNED_SHORT, indexBuffer);

		gl.glDisable(GL10.GL_TEXTURE_2D);
		gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
		elementsDrawn++;
	}

	public void blendDisable() {
		gl.glDisable(GL10.GL_BLEND);
	}

	public void blendEnable() {
		gl.glEnable(GL10.GL_BLEND);
	}

	/**
	 * Stretches the whole texture over w×h after translate and Matrix; it skips the clip and tests
	 * only the screen bounds.
	 */
	public void stretchImage(Image img, int x, int y, int w, int h) {
		if (img == null || !img.ready())
			return;

		x += transX;
		y += transY;

		// Vertices run top-left, top-right, bottom-left, bottom-left, top-right, bottom-right; the
		// bounds test reads rect[0] and rect[1] (top-left), rect[2] (top-right x) and rect[5]
		// (bottom-left y).
		float[] rect = { x, y, x + w, y, x, y + h, x, y + h, x + w, y, x + w,
				y + h };
		if (currentMatrix != null) {
			currentMatrix.mapPoints(rect);
			for (int i = 0; i < rect.length; i++) {
				rect[i] = Math.round(rect[i]);
			}
		}

		// skip rectangles lying outside the screen
		if (rect[0] > Midlet.width || rect[1] > Midlet.height || rect[2] < 0
				|| rect[5] < 0)
			return;

		gl.glColor4f(1f, 1f, 1f, curAlpha);

		if (bufferedTextureId == -1) {
			flushFills();
		}

		if (bufferedTextureId != img.textureId) {
			bufferFlush();
			bufferStart();
		}
		if (!buffering) {
			resetBuffers();
			bufferedRects = 0;
		}

		// The whole texture, queued with this rectangle like drawImage's coordinates.
		texCoordBuffer.put(rectTextureCrd);
		rectangleBuffer.put(rect);
		indexBuffer.put(new short[] { (short) (bufferedRects * 6 + 0),
				(short) (bufferedRects * 6 + 1), (short) (bufferedRects * 6 + 2),
				(short) (bufferedRects * 6 + 3), (short) (bufferedRects * 6 + 4),
				(short) (bufferedRects * 6 + 5) });

		bufferedTextureId = img.textureId;
		bufferedRects++;
		if (!buffering) {
			drawBuffers(img.textureId);
		}
	}

	/**
	 * The full 0–1 texture in the same six-vertex order as the quads.
	 */
	private static final float[] rectTextureCrd = { 0.0f, 0.0f, 1.0f, 0.0f,
			0.0f, 1.0f, 0.0f, 1.0f, 1.0f, 0.0f, 1.0f, 1.0f };

	/**
	 * Same mapping as getTexCoordsI, for four vertices in strip order: top-left, top-right,
	 * bottom-left, bottom-right.
	 */
	public static float[] getTexCoords(int offX, int offY, int width,
			int height, int texWidth, int texHeight, boolean isTransformed) {
		float left = (isTransformed ? offX + 0.0f + width : offX + 0.0f) / texWidth;
		float right = (isTransformed ? offX + 0.0f : offX + 0.0f + width) / texWidth;
		float top = (offY + 0.0f) / texHeight;
		float bottom = (offY + 0.0f + height) / texHeight;
		return new float[] { left, top, right, top, left, bottom, right, bottom };
	}

	// texture coordinates for two triangles (six vertices)
	public static float[] getTexCoordsI(int offX, int offY, int width,
			int height, int texWidth, int texHeight, boolean isTransformed) {
		// Adding 0.0f makes the division float: offX 16, width 16 and texWidth 64 give left 0.25
		// and right 0.5, swapped when isTransformed.
		float left = (isTransformed ? offX + 0.0f + width : offX + 0.0f) / texWidth;
		float right = (isTransformed ? offX + 0.0f : offX + 0.0f + width) / texWidth;
		float top = (offY + 0.0f) / texHeight;
		float bottom = (offY + 0.0f + height) / texHeight;
		return new float[] { left, top, right, top, left, bottom, left, bottom,
				right, top, right, bottom };
	}

	/**
	 * Offsets add up across calls and are not reset here, so undoing a shift takes the negated
	 * values.
	 */
	public void translate(int tx, int ty) {
		transX += tx;
		transY += ty;
	}

	public Matrix getMatrix() {
		return currentMatrix;
	}

	/**
	 * Kept by reference, so later changes to the Matrix affect later draws.
	 */
	public void setMatrix(Matrix matrix) {
		currentMatrix = matrix;
	}

	public float getAlpha() {
		return curAlpha;
	}

	/**
	 * Image batches read curAlpha when drawn, so without this flush queued quads would take the
	 * new value.
	 */
	public void setAlpha(float alpha) {
		bufferFlush();
		flushFills();
		curAlpha = alpha;
	}

	public static void clearGL() {
		gl = null;
	}
}
