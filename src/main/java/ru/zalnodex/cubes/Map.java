/*
 * Loads a layered tile map from a binary resource into static tables and draws the visible part of
 * it. load reads the header, the graphics and animation resource names, and then each layer's item
 * bytes, item offset table and zone table. clear undoes a load and frees those resources once the
 * load count returns to zero. draw either paints straight onto the caller's Graphics (direct mode)
 * or keeps two offscreen images. In buffered mode it shifts the last frame by the scroll distance,
 * lets drawItem fill only the newly exposed strips, and then swaps the images. In both modes
 * animated items are drawn on top on every call. In buffered mode setViewport must run before
 * draw, and cache fills the buffer.
 */
package ru.zalnodex.cubes;

import java.io.DataInputStream;
import java.io.IOException;

final public class Map {

	/**
	 * Tags held in the first byte of each item record. A tile record is tag, position, then a
	 * two-byte rect id. An animation record is tag, position, two signed offset bytes, a name
	 * length byte, then the name bytes.
	 */
	static final byte ITEM_TILE = 1, ITEM_ANM=2;
	

	/**
	 * load sets this to true. While it is set, draw and setWorldPos clamp the world position so
	 * the viewport stays inside the map.
	 */
	private static boolean 
		checkBounds;

	/**
	 * Map width and height, in the same units as the viewport, as read from the header. clear sets
	 * them to -1.
	 */
	private static short 
		szX, szY;

	/**
	 * worldX and worldY are the map point shown at the viewport's top-left corner. prevX and prevY
	 * hold that point for the last buffered frame, and their difference from the current point is
	 * the scroll distance.
	 */
	private static int 
		worldX, worldY, 
		viewDx, viewDy,
		prevX, prevY;

	/**
	 * offscreen and offscreen1 are the two buffers. curOffscreen holds the last finished frame,
	 * and backOffscreen receives the next one; draw swaps their roles after each repaint.
	 */
	private static Image 
		offscreen, 
		offscreen1, 
		curOffscreen, 
		backOffscreen;

	/**
	 * Format version from the first byte of the file. Above 1 the header carries two offset bytes,
	 * and from 3 on each layer's precision is read as a short.
	 */
	static byte
		version;
	
	/**
	 * res holds two strings per graphics resource, and the pair is always passed together to Res.
	 * anmRes holds animation file names after load has rewritten their last character. anmName is
	 * a scratch field.
	 */
	private static String 
		lastLoadName, 
		anmName,
		res[],
		anmRes[];

	/**
	 * Per-layer visibility. load starts layers 0 to 3 hidden.
	 */
	private static boolean 
			layerFlags[];
	
	private static Layer[] 
			layers;
	
	/**
	 * Set to the last layer whose file flag says upper. The static pass of draw skips this layer.
	 */
	static Layer
		upperLayer;
	
	static{
		// loaded is still 0 at this point, so clear returns at once and has no effect.
		clear();
	}
	
	public static final void resetTime(long time) {	
		resetTime(time, false);
	}
	
	/**
	 * Restarts the animation named by every animation record in every animated layer so that it
	 * runs from time. With random, each start is moved back by M.random applied to that
	 * animation's duration. A negative time, or no loaded layers, does nothing.
	 */
	public static final void resetTime(long time, boolean random) {
		if (time<0||layers==null || layers.length==0) return;

		for (int l=0; l<layers.length; l++){
			Layer layer = layers[l];
			if (layer.type == Map.ITEM_ANM) {
				String anmFile = anmRes[layer.anmResNum];
				byte[] items = layer.items;
				int i,iOffset, anmNameLen;
				// itemOffset holds one two-byte offset into items per record, high byte first,
				// which is why the loop steps by 2.
				for (i = 0; i < layer.itemOffset.length; i += 2) {
					iOffset = Tools.byteArrToShort(layer.itemOffset, i);
					byte type = items[iOffset++];
					if (type == Map.ITEM_ANM) {
						// Skips the position (4 bytes with precision 1, else 2) and the two offset
						// bytes.
						iOffset += layer.precision == 1 ? 6 : 4;
						// The name is the next length byte followed by that many bytes, decoded
						// with the platform default charset.
						anmNameLen = items[iOffset++];
						anmName = new String(items, iOffset, anmNameLen);
						if (random){
							Anm.resetAnimation(anmFile,anmName, time-M.random(Anm.get(anmFile, anmName).getDur()));
						}else{
							Anm.resetAnimation(anmFile,anmName, time);
						}
					}
				}
			}
		}

	}
				
	/**
	 * layerFlags exists only after load, so calling this earlier throws NullPointerException. An
	 * index outside the layer count throws ArrayIndexOutOfBoundsException.
	 */
	public static final void setLayerVisibility(int layerNum, boolean isVisible) {
		layerFlags[layerNum] = isVisible;
	}

	/**
	 * Stores the viewport size. In buffered mode it also allocates two images of that size and
	 * clears the current one to black.
	 */
	public static final void setViewport(int width, int height){
		viewDx = width;
		viewDy = height;
		
		offscreen=null;
		offscreen1=null;
		
		if ( !isDirectDraw ){
			offscreen = Res.getImage(width, height);
			offscreen1 = Res.getImage(width, height);
			curOffscreen = offscreen;
			backOffscreen = offscreen1;

			// clear screen
			Graphics g =  curOffscreen.getGraphics();
			g.setColor(0);
			g.fillRect(0,0, viewDx, viewDy);
		}
		
		// Because prev now equals world, a following draw at the same position only copies the
		// black buffer. cache forces a full repaint.
		prevX = worldX;
		prevY = worldY;
	}
	
	public static final void clear() {
		// Each load must be matched by its own clear. Only the call that brings the count from 1
		// to 0 resets the fields and frees resources; with the count already at 0, nothing
		// happens.
		if (loaded == 0 || --loaded!=0)return;
		
		lastLoadName = null;
		layers = null;
		version = -1;
		// This chain sets worldX, worldY, viewDx, viewDy, szX and szY all to -1.
		worldX=worldY=
			viewDx=viewDy=
			szX 
			= szY
			= -1;

		backOffscreen=
		curOffscreen=
		offscreen1=
		offscreen=
		null;
		upperLayer = null;
		for (int i=0; i<anmRes.length; i++){
			Anm.removeAnmFileData(anmRes[i]);
		}
		// res holds twice as many entries as there are resources, so each pair r is released from
		// entries 2r and 2r+1.
		for (int r=0; r<(res.length>>1); r++) {
			Res.clearGPImg(res[(r<<1)],res[(r<<1)+1]);
		}
		gPairs = null;
		anmRes = res = null;
		
	}

	/**
	 * Header offsets, present only from version 2. draw uses them as the lower limit of the world
	 * position, where setWorldPos uses 0 instead. Neither clear nor loading a version 1 file
	 * changes them.
	 */
	static int offsetX;
	static int offsetY;
	
	/**
	 * Reads the map in file order: the header, the resource names, the resource loading, and then
	 * one block per layer. It finishes by enabling bounds checking.
	 */
	public static final void load(String file) throws IOException {
		// A second load is allowed only for the same file, with or without a leading "/". It just
		// raises the count, so each load needs its own clear. Any other file throws
		// IllegalStateException and, like a file that cannot be opened, is not counted.
		if (loaded++ != 0 ) {
			if (file.equals(lastLoadName)||file.equals("/"+lastLoadName)) return;
			System.out.println("Map::load - wring current and previous file: \"" + file + "\" and \"" + lastLoadName + "\"");
			loaded--;
			throw new IllegalStateException();
		}else{
			byte bTmp;
			int iTmp, i;

			lastLoadName = file;
			DataInputStream dis = Res.getDataInputStream(file);
			// When the resource cannot be opened, the count is undone before IOException is
			// thrown, so clear is not needed afterward.
			if ( dis == null ) {
				System.out.println("No file read: "+file);
				loaded--;
				throw new IOException();
			}
			version = dis.readByte();
			
			szX = Res.readCShort(dis);
			szY = Res.readCShort(dis);

			if (version>1){
				offsetX = Tools.unsignedByte(dis.readByte());
				offsetY = Tools.unsignedByte(dis.readByte());
			}
		
			// read graphics resources
			bTmp = dis.readByte();
			// The resource count is an unsigned byte (0 to 255), with two strings read for each
			// resource.
			res = new String[Tools.unsignedByte(bTmp)*2];
			for (i = 0; i < Tools.unsignedByte(bTmp); i++) {
				res[i*2] = Res.readCAsciiString(dis);
				res[(i*2)+1] = Res.readCAsciiString(dis);
			}
			iTmp = Res.readCInt(dis);
			anmRes = new String[iTmp];
			for (i = 0; i < iTmp; i++) {
				anmRes[i] = Res.readCAsciiString(dis);
				// Replaces the last character of each animation name with "3" before loading. An
				// empty name makes substring throw.
				anmRes[i] = anmRes[i].substring(0, anmRes[i].length() - 1);
				anmRes[i] += "3";
			}
			
			/** default load */
			for (i=0; i<anmRes.length; i++) {
				Anm.loadAnmFile(anmRes[i]);
			}
			
			// When Res has no pair for these two names yet, the first name is loaded as a graphics
			// file and the lookup is tried again. If the pair is still missing, the stream is
			// closed and IllegalStateException is thrown.
			for (i = 0; i < res.length; i+=2) {
				GraphPair gp = Res.getGraphPair(res[i], res[i+1]);
				if (gp == null) {
					Res.loadGFX(res[i]);
					if ( Res.getGraphPair(res[i], res[i + 1]) == null ) {
						System.out.println("Can't load gfx: "+res[i]);
						dis.close();
						throw new IllegalStateException();
					}
				}
				Res.loadGPImg(res[i], res[i+1]);
			}

			// read layers

			bTmp = dis.readByte();
			// The layer count is an unsigned byte. layerFlags and gPairs are indexed in parallel
			// with layers.
			layers = new Layer[Tools.unsignedByte(bTmp)];
			layerFlags = new boolean[layers.length];
			gPairs = new GraphPair[layers.length];

			int totalRead;
			int curRead = 0;

			for (int l = 0; l < layers.length; l++) {
				// Example: with 6 layers, layers 0 to 3 start hidden and layers 4 and 5 start
				// visible.
				layerFlags[l] = l>3;
				layers[l] = new Layer();
				Layer layer = layers[l];
				// A precision of 1 means each coordinate is a two-byte value. Any other value
				// scales a one-byte unsigned coordinate.
				if ( version < 3) {
					layer.precision = dis.readByte();
				} else {
					layer.precision  = Res.readCShort(dis);
				}
				layer.type = dis.readByte();
				layer.resNum = dis.readByte();
				layer.anmResNum = dis.readByte();
			
				// zone sizes
				layer.zoneSzX = Res.readCShort(dis);
				layer.zoneSzY = Res.readCShort(dis);
				
				// A negative resNum leaves gPairs[l] null, and the static pass of draw then skips
				// the layer. resNum<<1 points at the first string of the pair.
				if (layer.resNum >= 0) gPairs[l] = Res.getGraphPair(res[layer.resNum<<1], res[(layer.resNum<<1)+1]); 
				boolean upper = dis.readBoolean();
				if (upper) upperLayer = layer;
				
				// items
				iTmp = Res.readCInt(dis);
				layer.items = new byte[iTmp];
				// DataInputStream.read may return fewer bytes than asked for, so each block is
				// read in a loop until it is full.
				for (totalRead = 0; totalRead != iTmp; totalRead += curRead) {
					curRead = dis.read(layer.items, totalRead, iTmp - totalRead);
				}

				// offsets
				iTmp = Res.readCInt(dis);
				layer.itemOffset = new byte[iTmp];
				for (totalRead = 0; totalRead != iTmp; totalRead += curRead) {
					curRead = dis.read(layer.itemOffset, totalRead, iTmp
							- totalRead);
				}

				// zones
				iTmp = Res.readCInt(dis);
				layer.zones = new byte[iTmp];
				for (totalRead = 0; totalRead != iTmp; totalRead += curRead) {
					curRead = dis.read(layer.zones, totalRead, iTmp
							- totalRead);
				}

			}
			dis.close();
			
			checkBounds = true;
		}
 	}
	
	/**
	 * Sets the position with no scroll distance. In buffered mode it then calls draw with a null
	 * Graphics, which forces a full repaint of every visible tile into the back buffer and swaps
	 * the buffers.
	 */
	public static final void cache(int worldX, int worldY) {
		Map.worldX = worldX;
		Map.worldY = worldY;
		prevX = worldX;
		prevY = worldY;
		if (!isDirectDraw ) draw(null, 0,0, 0);
	}

	/**
	 * Renders one frame at screen position screenX, screenY. A null g only rebuilds the buffer.
	 * Animated items are drawn only when g is given.
	 */
	public static final void draw(Graphics g, int screenX, int screenY, long gameTime) {
		if (layers==null) return;
						
		if ( !isDirectDraw && offscreen==null ) {
			System.out.println("View port not set");
			throw new IllegalStateException();
		}

		// Clamping is skipped for the null-Graphics call made by cache. Example: with szX 480,
		// viewDx 240 and worldX 300, 480-300 is less than 240, so worldX becomes 240.
		if ( checkBounds && g != null ) {
			if ( worldX < offsetX ) worldX = offsetX;
			if ( worldY < offsetY ) worldY = offsetY;
			if ( (szX - worldX < viewDx)) worldX = (szX - viewDx);
			if ( (szY - worldY < viewDy)) worldY = (szY - viewDy);
		}
		
		int dr_i, dr_z, dr_itemNum, dr_zoneX, dr_znCnt, dr_zoneY;
		int l, i;
		// The static layers are repainted only after a scroll, in direct mode, or for a cache
		// call. Otherwise the finished buffer is reused as it is.
		if (prevX!=worldX || prevY!=worldY || isDirectDraw || g==null){
		
			int dr_offX = 0;
			int dr_offY = 0;
			Graphics grBack;
			if (isDirectDraw) {
				if (g == null) {
					System.out.println("Output graphics is null!");
					throw new IllegalStateException();
				}
				grBack = g;
				g.translate(screenX, screenY);
			} else {
				// Example: when worldX moves from 100 to 105, dr_offX is -5. The old frame is
				// copied 5 pixels to the left, and drawItem fills the 5-pixel column left empty at
				// the right.
				dr_offX = prevX;
				dr_offX -= worldX;

				dr_offY = prevY;
				dr_offY -= worldY;

				grBack = backOffscreen.getGraphics();
				grBack.setClip(0,0, viewDx, viewDy);
				grBack.setColor(0);
				grBack.fillRect(0,0, viewDx, viewDy);
				grBack.drawImage(curOffscreen, dr_offX, dr_offY, 20);
			}
			
			
			for (l=0; l<layers.length; l++){
				Layer layer = layers[l];
				GraphPair gpLayer = gPairs[l];
				// Hidden layers, layers without graphics, and the upper layer are skipped.
				// drawItem then drops any record that is not a tile.
				if (!layerFlags[l]|| gpLayer==null || layer == upperLayer) continue;
				// A layer without zones draws every record, clipped to the whole map.
				if (layer.zones == null||layer.zones.length==0){
					for (i = 0; i < layer.itemOffset.length; i += 2) {
						int dr_iOffset = Tools.byteArrToShort(layer.itemOffset, i);
						drawItem(grBack, layer, gpLayer, dr_iOffset, dr_offX, dr_offY, Map.ITEM_TILE, gameTime, 0,0, szX, szY);
					}
				}else{
					// Layer's Zone cycle:
					int startZoneX = worldX / layer.zoneSzX;
					int endZoneX = (worldX + viewDx) / layer.zoneSzX;
					int startZoneY = worldY / layer.zoneSzY;
					int endZoneY = (worldY + viewDy) / layer.zoneSzY;

					// Example: zone bytes 5,1,2,7,9 give a record length of 5, zone row 1 and zone
					// column 2, with items 7 and 9 drawn clipped to that zone's rectangle. The
					// next record starts at index 5.
					for (dr_z=0; dr_z<layer.zones.length; ) {
						dr_zoneY = layer.zones[dr_z+1];
						dr_zoneX = layer.zones[dr_z+2];
						dr_znCnt = layer.zones[dr_z];
						if (dr_znCnt<0) dr_znCnt+=256;
						
						dr_zoneX *= layer.zoneSzX;
						dr_zoneY *= layer.zoneSzY;
					
						for (dr_i = dr_z+3; dr_i<dr_z+dr_znCnt; dr_i++) {
							dr_itemNum = layer.zones[dr_i];
							if (dr_itemNum < 0) dr_itemNum += 256;
							// Item number n's offset sits at itemOffset[2n] and [2n+1], high byte
							// first.
							int dr_iOffset = layer.itemOffset[dr_itemNum + dr_itemNum];
							dr_iOffset <<= 8;
							dr_iOffset |= layer.itemOffset[dr_itemNum + dr_itemNum + 1] & 0xFF;

							drawItem(grBack, layer, gpLayer, dr_iOffset, dr_offX, dr_offY, Map.ITEM_TILE, gameTime, dr_zoneX, dr_zoneY,  layer.zoneSzX, layer.zoneSzY);
						}
						int dr_step = layer.zones[dr_z];
						if (dr_step<0) dr_step+=256;
						dr_z += dr_step;
					}
				}
				
			}

			// The image just painted becomes the current frame, and the other image receives the
			// next repaint.
			if (curOffscreen == offscreen) {
		 		backOffscreen = offscreen;
		 		curOffscreen = offscreen1; 
		 	}else{
		 		backOffscreen = offscreen1;
		 		curOffscreen = offscreen; 
		 	}
		}
		
		if (g!=null) {
			if (!isDirectDraw) {
				g.setClip(screenX, screenY, viewDx, viewDy);
				g.drawImage(curOffscreen, screenX, screenY, 20);
			}else{
				// Undoes the translate applied before the direct paint, so the animated items
				// below are offset by screenX and screenY through drawItem instead.
				g.translate(-screenX, -screenY);
			}
			
			// Animated layers are drawn straight onto g on every call, outside the buffer, so they
			// never scroll with the cached image. The upper layer is not skipped here.
			if (drawDynamicLayers){
				for (int dr_l = 0; dr_l < layers.length; dr_l++) {
					Layer layer = layers[dr_l];
					GraphPair gpLayer = gPairs[dr_l];

					if (layer.type == Map.ITEM_ANM && layerFlags[dr_l]) {
						for (dr_i = 0; dr_i < layer.itemOffset.length; dr_i += 2) {
							int dr_iOffset = layer.itemOffset[dr_i];
							dr_iOffset <<= 8;
							dr_iOffset |= layer.itemOffset[dr_i + 1] & 0xFF;
							drawItem(g, layer, gpLayer, dr_iOffset, screenX, screenY, Map.ITEM_ANM, gameTime, 0, 0, szX, szY);
						}
					}
					
				}
			}
			g.setClip(0, 0, Midlet.width, Midlet.height);
		}
		
		prevX = worldX;
		prevY = worldY;
	}
	
	/**
	 * Decodes the record at iOffset and converts its position to view coordinates. It draws only
	 * when the tag matches itemType. For tiles, offsetX and offsetY are the scroll distance: zero
	 * draws the whole tile, and otherwise only the parts that fall in the newly exposed edge
	 * strips are drawn.
	 */
	private static final void drawItem(Graphics g, Layer layer, GraphPair gp, int iOffset, int offsetX, int offsetY, byte itemType, long gameTime, int globClipX, int globClipY, int globClipW, int globClipH){
		byte[] dri_items = layer.items;

		int rectId;
		int posOffset, yOffset;
		int x, y, clipShiftX, clipShiftY, tmp, tmp2;
		posOffset = iOffset;

		byte type = dri_items[posOffset++];
		if (type != itemType) return;

		// Example: with precision 8, a stored byte of 0xC8 reads as -56, becomes 200 after adding
		// 256, and gives 1600.
		if (layer.precision == 1) {
			x = Tools.byteArrToShort(dri_items, posOffset);
			posOffset += 2;
			yOffset = posOffset;
			y = Tools.byteArrToShort(dri_items, posOffset);
			posOffset = yOffset + 2;
		} else {
			x = (dri_items[posOffset++]);
			if (x < 0) x += 256;
			x *= layer.precision;

			y = (dri_items[posOffset++]);
			if (y < 0) y += 256;
			y *= layer.precision;

		}
		x -= worldX;
		y -= worldY;
		
		// Converts the map-space clip rectangle to view space, cuts off any part left of or above
		// the view, and turns W and H into right and bottom edges. Example: zone x 320, width 160
		// and worldX 400 give a shift of -80, a width of 80, and a right edge of 80.
		clipShiftX = globClipX - worldX;
		clipShiftY = globClipY - worldY;

		if ( clipShiftX < 0) {
			globClipW += clipShiftX;
			clipShiftX = 0;
		}
		if ( clipShiftY < 0) {
			globClipH += clipShiftY;
			clipShiftY = 0;
		}
		globClipW += clipShiftX;
		globClipH += clipShiftY;
 
		switch (type) {
		case Map.ITEM_TILE:
			rectId = Tools.byteArrToShort(dri_items, posOffset);
			posOffset += 2;

			Rect r;
			// The tile is drawn by placing the whole image at x - r.x and y - r.y, so rect r lands
			// at x, y. The clip then limits the drawing to r's size.
			r = gp.rects[rectId];
			
			if ( offsetX == 0 && offsetY == 0 ) {
				int xClip1, xClip2, yClip1, yClip2;
				xClip1 = x;
				yClip1 = y;
				xClip2 = r.w;
				yClip2 = r.h;
				
				if ( xClip1 < clipShiftX) {
					xClip2 -= (clipShiftX - xClip1);
					xClip1 = clipShiftX;
				}
				if ( yClip1 < clipShiftY) {
					yClip2 -= (clipShiftY - yClip1);
					yClip1 = clipShiftY;
				}

				if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
				if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);

				if ( xClip2 <= 0 || yClip2 <= 0 ) break;
				
				g.setClip(xClip1, yClip1, xClip2, yClip2);
				g.drawImage(gp.img, x - r.x, y - r.y, 20);
			} else if ( offsetX <= 0 && offsetY < 0 ) {	
				tmp2 = y + r.h;
				if ( (tmp2<= 0) || (y >= viewDy) ) break;
				
				// top part:
				int xClip1, xClip2, yClip1, yClip2;
				tmp = viewDx + offsetX;
				if (!( (r.w + x) <= tmp || x >= viewDx || (offsetX == 0)) ) {
					xClip1 = x>tmp?x:tmp;
					xClip2 = (x+r.w)<viewDx? (x+r.w):viewDx;
					xClip2 -= xClip1;
					yClip1 = y<0?0:y;
					yClip2 = (tmp2<viewDy?tmp2:viewDy);
					yClip2 -= yClip1;
					
					if ( xClip2 <= 0 || yClip2 <= 0 ) {
						System.out.println("Map, bad clip. #1");
						throw new IllegalStateException();
					}
					
					if ( xClip1 < clipShiftX) {
						xClip2 -= (clipShiftX - xClip1);
						xClip1 = clipShiftX;
					}
					if ( yClip1 < clipShiftY) {
						yClip2 -= (clipShiftY - yClip1);
						yClip1 = clipShiftY;
					}

					if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
					if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
					
					if ( xClip2 > 0 && yClip2 > 0 ) {
						g.setClip(xClip1, yClip1, xClip2, yClip2);
						g.drawImage(gp.img, x - r.x, y - r.y, 20);
					}
				}

				// right part:
				tmp = viewDy + offsetY;
				tmp2 = y + r.h;
				if ( ((x + r.w) > 0) && (x < viewDx) && (tmp2 > tmp) ) {
					yClip1 = y>tmp?y:tmp;
					yClip2 = (tmp2<viewDy?tmp2:viewDy);
					yClip2 -= yClip1;
					
					xClip1 = x<0?0:x;
					tmp = (x+r.w);
					xClip2 = (tmp<viewDx?tmp:viewDx);
					xClip2 -= xClip1;
					
					if ( xClip2 <= 0 || yClip2 <= 0 ) {
						System.out.println("Map, bad clip. #2");
						throw new IllegalStateException();
					}
					
					if ( xClip1 < clipShiftX) {
						xClip2 -= (clipShiftX - xClip1);
						xClip1 = clipShiftX;
					}
					if ( yClip1 < clipShiftY) {
						yClip2 -= (clipShiftY - yClip1);
						yClip1 = clipShiftY;
					}

					if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
					if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
					
					if ( xClip2 <= 0 || yClip2 <= 0 ) break;
					
					g.setClip(xClip1, yClip1, xClip2, yClip2);
					g.drawImage(gp.img, x - r.x, y - r.y, 20);
				}
			} else if ( offsetX >= 0 && offsetY < 0 ) {	
				tmp = y + r.h;
				tmp2 = x + r.w;
				
				if ( (tmp > 0) && (y < viewDy) ) {
					if ( ((tmp2) > 0) && (x < offsetX) && (offsetX != 0) ) {
						// top part:
						int xClip1, xClip2, yClip1, yClip2;
						yClip1 = y<0?0:y;
						yClip2 = tmp<viewDy?tmp:viewDy;
						yClip2 -= yClip1;
						xClip1 = x>0?x:0;
						xClip2 = tmp2<offsetX?tmp2:offsetX;
						xClip2 -= xClip1;
						
						if ( xClip2 <= 0 || yClip2 <= 0 ) {
							System.out.println("Map, bad clip. #3");
							throw new IllegalStateException();
						}
						if ( xClip1 < clipShiftX) {
							xClip2 -= (clipShiftX - xClip1);
							xClip1 = clipShiftX;
						}
						if ( yClip1 < clipShiftY) {
							yClip2 -= (clipShiftY - yClip1);
							yClip1 = clipShiftY;
						}

						if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
						if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
						
						if ( xClip2 > 0 && yClip2 > 0 ) {
							g.setClip(xClip1, yClip1, xClip2, yClip2);
							g.drawImage(gp.img, x - r.x, y - r.y, 20);
						}
					}
					// right part:
					tmp = viewDy + offsetY;
					tmp2 = x + r.w;
					if ( (x < viewDx) && (tmp2 > 0) && ((r.h + y) > tmp) ) {
						int xClip1,xClip2, yClip1, yClip2;
						yClip1 = (y>tmp?y:tmp);
						tmp = y + r.h;
						yClip2 = tmp< viewDy?tmp:viewDy;
						yClip2 -= yClip1;
						
						xClip1 = x<0?0:x;
						xClip2 = tmp2 < viewDx ? tmp2:viewDx;
						xClip2 -= xClip1;
						
						if ( xClip2 <= 0 || yClip2 <= 0 ) {
							System.out.println("Map, bad clip. #4");
							throw new IllegalStateException();
						}
						if ( xClip1 < clipShiftX) {
							xClip2 -= (clipShiftX - xClip1);
							xClip1 = clipShiftX;
						}
						if ( yClip1 < clipShiftY) {
							yClip2 -= (clipShiftY - yClip1);
							yClip1 = clipShiftY;
						}

						if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
						if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
						
						if ( xClip2 <= 0 || yClip2 <= 0 ) break;
						g.setClip(xClip1, yClip1, xClip2, yClip2);
						g.drawImage(gp.img, x - r.x, y - r.y, 20);
					}
				}
			} else if ( offsetX < 0 && offsetY >= 0 ) {	
				tmp2 = y + r.h;
				if ( (tmp2 <= 0) || (y >= viewDy) ) break;
				
				// top part:
				int xClip1, xClip2, yClip1, yClip2;
				tmp = viewDx + offsetX;
				if (!( ((x + r.w) <= tmp) || x >= viewDx)) {
					xClip1 = x>tmp?x:tmp;
					xClip2 = (x+r.w)<viewDx? (x+r.w):viewDx;
					xClip2 -= xClip1;
					yClip1 = y<0?0:y;
					yClip2 = (tmp2<viewDy?tmp2:viewDy);
					yClip2 -= yClip1;
					
					if (xClip2 <= 0 || yClip2 <= 0) {
						System.out.println("Map, bad clip. #5");
						throw new IllegalStateException();
					}
					
					if ( xClip1 < clipShiftX) {
						xClip2 -= (clipShiftX - xClip1);
						xClip1 = clipShiftX;
					}
					if ( yClip1 < clipShiftY) {
						yClip2 -= (clipShiftY - yClip1);
						yClip1 = clipShiftY;
					}

					if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
					if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
					
					if ( xClip2 > 0 && yClip2 > 0 ) {
						g.setClip(xClip1, yClip1, xClip2, yClip2);
						g.drawImage(gp.img, x - r.x, y - r.y, 20);
					}
				}
				// right part:
				tmp = x + r.w;
				if ( (x < viewDx) && (tmp > 0) && (y < offsetY) && (offsetY != 0) ) {
					xClip1 = (x<0?0:x);
					xClip2 = tmp<viewDx?tmp:viewDx;
					xClip2 -= xClip1;
				
					yClip1 = (y>0?y:0);
					tmp = y + r.h;
					yClip2 = tmp<offsetY?tmp:offsetY;
					yClip2 -= yClip1;
					
					if ( xClip2 <= 0 || yClip2 <= 0 ) {
						System.out.println("Map, bad clip. #6");
						throw new IllegalStateException();
					}
					if ( xClip1 < clipShiftX) {
						xClip2 -= (clipShiftX - xClip1);
						xClip1 = clipShiftX;
					}
					if ( yClip1 < clipShiftY) {
						yClip2 -= (clipShiftY - yClip1);
						yClip1 = clipShiftY;
					}

					if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
					if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
					
					if ( xClip2 <= 0 || yClip2 <= 0 ) break;

					g.setClip(xClip1, yClip1, xClip2, yClip2);
					g.drawImage(gp.img, x - r.x, y - r.y, 20);
				}
			} else {
				tmp = y + r.h;
				tmp2 = x + r.w;
				
				if ( (tmp > 0) && (y < viewDy) ) {
					if ( ((tmp2) > 0) && (x < offsetX) && (offsetX != 0) ) {
						int xClip1, xClip2, yClip1, yClip2;
						yClip1 = y<0?0:y;
						yClip2 = tmp<viewDy?tmp:viewDy;
						yClip2 -= yClip1;
						xClip1 = x>0?x:0;
						xClip2 = tmp2<offsetX?tmp2:offsetX;
						xClip2 -= xClip1;
						
						if ( xClip2 <= 0 || yClip2 <= 0 ) {
							System.out.println("Map, bad clip. #7");
							throw new IllegalStateException();
						}
						if ( xClip1 < clipShiftX) {
							xClip2 -= (clipShiftX - xClip1);
							xClip1 = clipShiftX;
						}
						if ( yClip1 < clipShiftY) {
							yClip2 -= (clipShiftY - yClip1);
							yClip1 = clipShiftY;
						}

						if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
						if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);

						if ( xClip2 > 0 && yClip2 > 0 ) {
							g.setClip(xClip1, yClip1, xClip2, yClip2);
							g.drawImage(gp.img, x - r.x, y - r.y, 20);
						}
					}
					// right part:
					tmp = x + r.w;
					if ( (x < viewDx) && (tmp > 0) && (y < offsetY) && (offsetY != 0) ) {
						int xClip1,xClip2, yClip1, yClip2;
						xClip1 = x<0?0:x;
						xClip2 = tmp<viewDx?tmp:viewDx;
						xClip2 -= xClip1;
					
						yClip1 = (y>0?y:0);
						tmp = y + r.h;
						yClip2 = tmp<offsetY?tmp:offsetY;
						yClip2 -= yClip1;
						
						if ( xClip2 <= 0 || yClip2 <= 0 ) {
							System.out.println("Map, bad clip. #8");
							throw new IllegalStateException();
						}
						if ( xClip1 < clipShiftX) {
							xClip2 -= (clipShiftX - xClip1);
							xClip1 = clipShiftX;
						}
						if ( yClip1 < clipShiftY) {
							yClip2 -= (clipShiftY - yClip1);
							yClip1 = clipShiftY;
						}

						if ( (xClip1 + xClip2) > globClipW) xClip2 = (globClipW - xClip1);
						if ( (yClip1 + yClip2) > globClipH) yClip2 = (globClipH - yClip1);
						
						if ( xClip2 <= 0 || yClip2 <= 0 ) break;
						
						g.setClip(xClip1, yClip1, xClip2, yClip2);
						g.drawImage(gp.img, x - r.x, y - r.y, 20);
					}
				}
			}
			break;
		case Map.ITEM_ANM:
			int dyOffset;
			
			tmp = (viewDx >> 1);
			// Culls with a margin of half the viewport width on all four sides. Example: with
			// viewDx 240, the item is drawn only when x is between -120 and 360 (both excluded).
			if (!((x <= -tmp) || (x >= viewDx + tmp) || (y <= -tmp) || (y>= viewDy+tmp))) {
				dyOffset = posOffset + 1;
			
				// Adds the signed per-item offset bytes and the screen origin passed in offsetX
				// and offsetY.
				x += dri_items[posOffset] + offsetX;
				posOffset = dyOffset + 1;
			
				y += dri_items[dyOffset] + offsetY;
				dyOffset = posOffset + 1;
				
				// The name length is read unsigned, and the name bytes follow it.
				tmp = (dri_items[posOffset]);
				if (tmp < 0) tmp += 256;
				
				anmName = new String(dri_items, dyOffset, tmp);
				Anm.play(g, anmName, anmRes[layer.anmResNum], false, x, y, gameTime, -1, true, false);
				anmName = null;
			}
			break;
		}
	}

	/**
	 * Switching to direct mode drops both buffers. Switching back calls cache, and draw throws
	 * IllegalStateException if a map is loaded and setViewport has not created new buffers.
	 */
	public static final void setDirectDraw(boolean directDraw) {
		isDirectDraw = directDraw;
		if (isDirectDraw) {
			curOffscreen = backOffscreen = null;
			offscreen1= offscreen= null;
		}else
		cache(worldX, worldY);
	}

	public static final void setDrawDynLayers(boolean drawDynLayers) {
		drawDynamicLayers = drawDynLayers;
	}
	
	public static final boolean isDrawDynLayers() {
		return drawDynamicLayers;
	}

	private static boolean isDirectDraw = true;
	/**
	 * The number of loads not yet matched by clear.
	 */
	private static byte loaded=0;

	private static boolean drawDynamicLayers = true;
	private static GraphPair gPairs[] = null;

	public static final int getViewDx() {
		return viewDx;
	}

	public static final int getViewDy() {
		return viewDy;
	}
	
	public static final void setCheckBounds(boolean checkBounds) {
		Map.checkBounds = checkBounds;
	}

	/**
	 * Clamps to 0 and to the map size minus the viewport size. Example: with szY 320, viewDy 320
	 * and wy 10, 320-10 is less than 320, so wy becomes 0.
	 */
	public static final void setWorldPos(int wx, int wy) {
		if ( checkBounds ) {
			if ( wx < 0 ) wx = 0;
			if ( wy < 0 ) wy = 0;
			if ( (szX - wx < viewDx)) wx = (szX - viewDx);
			if ( (szY - wy < viewDy)) wy = (szY - viewDy);
		}
		worldX = wx;
		worldY = wy;
	}
	
	/**
	 * Requires a loaded map, because layers is null otherwise.
	 */
	public static final int getLayerPrecision(int layerNum) {
		return layers[layerNum].precision;
	}

	public static final int getLayersLength() {
		return layers.length;
	}
	
	public static int getWorldX() {
		return worldX;
	}

	public static int getWorldY() {
		return worldY;
	}

	public static short getWidth() {
		return szX;
	}

	public static short getHeight() {
		return szY;
	}
	
	/**
	 * Walks a layer's items in order and treats each record as a tile: 7 bytes with precision 1,
	 * otherwise 5. Each row is x, y and the rect id, in map coordinates. Example: 35 bytes at
	 * precision 1 give 5 rows. The type byte is skipped without being checked.
	 */
	public static final int [][] getLayerRects(int num) {
		int posOffset, iOffset;
		byte dri_items[] ;
		Layer layer = layers[num];
		dri_items = layer.items;
		iOffset = 0;
		int length;
		if ( layer.precision == 1) {
			length = (dri_items.length / 7);
		} else {
			length = (dri_items.length / 5);
		}
		int[][] resArray = new int[length][3];

		int x, y, rectId;
		int countPosResArray = 0;
			
		while (iOffset < dri_items.length) {
			posOffset = iOffset;
			// skip item type
			posOffset++;
			if ( layer.precision == 1) {
				x = Tools.byteArrToShort(dri_items, posOffset);
				posOffset += 2;
				y = Tools.byteArrToShort(dri_items, posOffset);
				posOffset += 2;
			} else {				
				x = (dri_items[posOffset++]);
				if ( x < 0 ) x += 256;
				x *= layer.precision;
				y = (dri_items[posOffset++]);
				if ( y < 0 ) y += 256;
				y *= layer.precision;
			}
			rectId = Tools.byteArrToShort(dri_items,
					posOffset);
			posOffset += 2;
			resArray[countPosResArray][0] = x;
			resArray[countPosResArray][1] = y;
			resArray[countPosResArray][2] = rectId;
			countPosResArray++;
		
			iOffset = posOffset;
		}
		return resArray;
	}
}
