package ru.zalnodex.cubes;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import java.lang.reflect.Proxy;
import java.nio.FloatBuffer;
import java.util.ArrayList;
import java.util.List;

import javax.microedition.khronos.opengles.GL10;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import ru.zalnodex.cubes.gui.Dialog;
import ru.zalnodex.cubes.gui.TextLabel;
import ru.zalnodex.graph.TexRes;

/**
 * The drawing rules: what Graphics queues for GL (quads, texture coordinates, fills, clips),
 * dialogs' clips, text labels' textures and images' resources. Cubes is created (not started);
 * GL is the stand-in, and the calls made to it are kept in order.
 */
public class GraphicsTest extends HostCase {

	final List<String> calls = new ArrayList<String>();
	final List<Object[]> args = new ArrayList<Object[]>();
	Cubes cubes;
	Graphics g;
	Image img;

	@Before
	public void created() {
		cubes = Robolectric.buildActivity(Cubes.class).create().get();
		GL10 gl = stub.NullGL.create();
		g = new Graphics((GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class[] {GL10.class}, (proxy, m, a) -> {
					// A deleted texture's name is kept with the call: GL's caller reuses the array.
					calls.add(m.getName().equals("glDeleteTextures")
							? "glDeleteTextures " + ((int[]) a[1])[(Integer) a[2]] : m.getName());
					args.add(a);
					return m.invoke(gl, a);
				}));
		// The batch's texture is shared by all Graphics; an earlier test's may have this name.
		Graphics.setBufferedTextureId(0);
		img = new Image(Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888));
		img.run();
	}

	/**
	 * The floats of queued rectangle n, six vertices of two each.
	 */
	static float[] rect(FloatBuffer buffer, int n) {
		float[] f = new float[12];
		for (int i = 0; i < 12; i++) {
			f[i] = buffer.get(n * 12 + i);
		}
		return f;
	}

	static float[] quad(float l, float t, float r, float b) {
		return new float[] {l, t, r, t, l, b, l, b, r, t, r, b};
	}

	/**
	 * An image overhanging the clip's left and top, or its right and bottom, is drawn as the part
	 * inside the clip with that part of the texture; a mirrored one swaps its left and right.
	 */
	@Test
	public void drawImageDrawsThePartInsideTheClip() {
		g.setClip(10, 20, 100, 100);
		g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.drawImage(img, 80, 100, Graphics.TOP | Graphics.LEFT);
		g.drawImage(img, 30, 40, Graphics.TOP | Graphics.LEFT, true);
		g.drawImage(img, 0, 40, Graphics.TOP | Graphics.LEFT, true);
		assertArrayEquals(quad(10, 20, 64, 64), rect(g.rectangleBuffer, 0), 0);
		assertArrayEquals(quad(10 / 64f, 20 / 64f, 1, 1), rect(g.texCoordBuffer, 0), 0);
		assertArrayEquals(quad(80, 100, 110, 120), rect(g.rectangleBuffer, 1), 0);
		assertArrayEquals(quad(0, 0, 30 / 64f, 20 / 64f), rect(g.texCoordBuffer, 1), 0);
		assertArrayEquals(quad(30, 40, 94, 104), rect(g.rectangleBuffer, 2), 0);
		assertArrayEquals(quad(1, 0, 0, 1), rect(g.texCoordBuffer, 2), 0);
		assertArrayEquals(quad(10, 40, 64, 104), rect(g.rectangleBuffer, 3), 0);
		assertArrayEquals(quad(54 / 64f, 0, 0, 1), rect(g.texCoordBuffer, 3), 0);
	}

	/**
	 * A rotated image turns about its centre: by 90 degrees, its top left corner goes to the top
	 * right.
	 */
	@Test
	public void drawImageRotates() {
		g.drawImage(img, 100, 100, Graphics.TOP | Graphics.LEFT, false, 90);
		float[] r = rect(g.rectangleBuffer, 0);
		assertEquals(164, r[0], 0.01);
		assertEquals(100, r[1], 0.01);
	}

	/**
	 * The anchor places a region by its own size on the screen, and a region below the clip's
	 * bottom is not drawn.
	 */
	@Test
	public void drawRegionAnchorsAndClip() {
		g.drawRegion(img, 16, 0, 32, 16, 0, 100, 100, Graphics.HCENTER | Graphics.VCENTER);
		assertArrayEquals(quad(84, 92, 116, 108), rect(g.rectangleBuffer, 0), 0);
		assertArrayEquals(quad(0.25f, 0, 0.75f, 0.25f), rect(g.texCoordBuffer, 0), 0);
		g.setClip(0, 0, Midlet.width, 200);
		g.drawRegion(img, 0, 0, 32, 16, 0, 50, 250, Graphics.TOP | Graphics.LEFT);
		assertEquals(12, g.rectangleBuffer.position());
	}

	/**
	 * Stretched images queue their whole texture after what is queued before them.
	 */
	@Test
	public void stretchImageInBatch() {
		g.setClip(10, 20, 100, 100);
		g.drawImage(img, 0, 0, Graphics.TOP | Graphics.LEFT);
		g.stretchImage(img, 0, 0, 10, 10);
		g.stretchImage(img, 20, 0, 10, 10);
		assertArrayEquals(quad(10 / 64f, 20 / 64f, 1, 1), rect(g.texCoordBuffer, 0), 0);
		assertArrayEquals(quad(0, 0, 1, 1), rect(g.texCoordBuffer, 1), 0);
		assertArrayEquals(quad(0, 0, 1, 1), rect(g.texCoordBuffer, 2), 0);
	}

	/**
	 * Fills: 300 in one batch are drawn together; an opaque full-screen fill clears after the
	 * fills queued before it; a translucent one is queued to blend.
	 */
	@Test
	public void fills() {
		for (int i = 0; i < 300; i++) {
			g.fillRect(i, 0, 1, 1);
		}
		g.fillRect(0, 0, Midlet.width, Midlet.height);
		int draw = calls.indexOf("glDrawElements");
		assertEquals(300 * 6, args.get(draw)[1]);
		assertTrue(draw < calls.indexOf("glClear"));
		calls.clear();
		g.setAlpha(0.5f);
		g.fillRect(0, 0, Midlet.width, Midlet.height);
		g.flushFills();
		assertEquals(-1, calls.indexOf("glClear"));
		assertTrue(calls.contains("glDrawElements"));
	}

	/**
	 * The loading dialog, drawn frame after frame, leaves the clip stack as it found it.
	 */
	@Test
	public void loadingDialogPopsItsClip() {
		Res.binLoadStrings();
		Menu.initAllGraphics();
		Dialog.setContext(cubes);
		Dialog loading = new Dialog(20, 0, 0, Midlet.width, Midlet.height);
		loading.paint(g);
		loading.paint(g);
		assertEquals(0, ((List<?>) field(Graphics.class, "clips", g)).size());
	}

	/**
	 * A label's alpha below 255 is drawn as that share; a label given a new text wraps it at the
	 * width it was given and drops the texture of the earlier text. A centred label as wide as a
	 * wide screen gets its bitmap.
	 */
	@Test
	public void textLabel() {
		TextLabel label = new TextLabel(Midlet.width, 0, 20, 0xffffff, 128);
		TextLabel fresh = new TextLabel(Midlet.width, 0, 20, 0xffffff, 128);
		label.setText("a");
		label.generate(true);
		int first = ((int[]) field(TextLabel.class, "textures", label))[0];
		label.paint(g, 0, 0);
		assertEquals(128 / 255f, (Float) args.get(calls.lastIndexOf("glColor4f"))[3], 0.001);
		label.setText("aa bb cc");
		fresh.setText("aa bb cc");
		assertEquals(fresh.getHeight(), label.getHeight());
		label.generate(true);
		assertTrue(calls.contains("glDeleteTextures " + first));
		TextLabel wide = new TextLabel(2560, 0, 20, 0xffffff, 255, true);
		wide.setText("a");
		wide.generate(true);
		assertTrue((Boolean) field(TextLabel.class, "textureReady", wide));
	}

	/**
	 * A resource is found by its file name, without a leading "/": a drawable, then a raw one.
	 */
	@Test
	public void resourceByFileName() {
		assertNotEquals(0, TexRes.getResId(cubes.getResources(), "cover.png"));
		assertNotEquals(0, TexRes.getResId(cubes.getResources(), "lang.str"));
	}

	/**
	 * An image its last holder recycled is made again by the next createImage.
	 */
	@Test
	public void recycledImageIsMadeAgain() {
		Image.clearAll();
		Image fon = Image.createImage("/fon.png");
		fon.recycle();
		assertNotSame(fon, Image.createImage("/fon.png"));
	}
}
