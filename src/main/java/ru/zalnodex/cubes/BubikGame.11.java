package ru.zalnodex.cubes;

/**
 * Element positions are relative, and every draw here adds the static elemX/elemY offset to turn
 * them into screen coordinates.
 */
public class BubikGame implements IActiveGamePart, IBubikGame
{
	/*========== fields ==========*/

	private static int elemX = 0;
	private static int elemY = 0;
	
	private int time = 0;
	
	private int leftSoftkey = 0;
	private int rightSoftkey = 0;
	private int focus = 0;
	
	private GraphPair interfaceGp = null;
	private Font smallFont = null;
	private Font hudFont = null;
	
	private int cursorX = 0;
	private int cursorY = 0;

	private int blocksInRow = 0;
	private int blocksInCol = 0;
	
	private byte[][] blocksMap = null;
	
	private Element[] elements = null;
	private int elementsCount = 0;
	
	private Magnet[] magnets = null;
	private int magnetsCount = 0;
	
	private Door[] doors = null;
	private int doorsCount = 0;
	
	private boolean bubikUnderCursor = false;
	private Bubik selectedBubik = null;
	private boolean bubikCanMoveLeft = false;
	private boolean bubikCanMoveRight = false;
	
	private int bubikMoveDir = 0;
	
	private int fallingBubiksCount = 0;
	private int bubiksToDestroyCount = 0;
	
	private int cursorSpecialHitTime = 0;
	
	private int leftSoftkeyX = 0;
	private int rightSoftkeyX = 0;
	private int softkeysY = 0;
	private int powerupCountXOffset = 0;
	
	private String levelLabel = null;
	private int levelLabelX = 0;
	private int levelLabelY = 0;
	
	private char[] timePlayedLabel = null;
	private int timePlayedLabelX = 0;
	private int timePlayedLabelY = 0;
	
	private int miniMapX = 0;
	private int miniMapY = 0;
	private int miniMapBlockSize = 0;
	private int miniMapWidth = 0;
	private int miniMapHeight = 0;
	private int miniMapBorderX = 0;
	private int miniMapBorderY = 0;
	private int miniMapBorderWidth = 0;
	private int miniMapBorderHeight = 0;
	
	private int pointsX = 0;
	private int pointsY = 0;
	
	private PowerupCell[] powerupCells = null;
	private int activatedPowerup = 0;
	private int activatedPowerupType = 0;
	
	private int repaintStartTime = 0;
	private Bubik paintingBubik = null;
	
	private Bubik freemovingBubik = null;
	
	private String drawPoints = null;
	
	/*========== private methods ==========*/
	
	private void drawSoftkeys(Graphics g)
	{
		// Softkey codes 1 to 4 pick a sprite. Any other value, including 0, draws nothing on that
		// side.
		switch (leftSoftkey)
		{
			case 1:
				G.drawSprite(g, interfaceGp, 12, false, leftSoftkeyX, softkeysY);
				break;
			case 2:
				G.drawSprite(g, interfaceGp, 13, false, leftSoftkeyX, softkeysY);
				break;
			case 3:
				G.drawSprite(g, interfaceGp, 12, false, leftSoftkeyX, softkeysY);
				break;
			case 4:
				G.drawSprite(g, interfaceGp, 11, false, leftSoftkeyX, softkeysY);
				break;
			default:
				break;
		}
		switch (rightSoftkey)
		{
			case 1:
				G.drawSprite(g, interfaceGp, 12, false, rightSoftkeyX, softkeysY);
				break;
			case 2:
				G.drawSprite(g, interfaceGp, 13, false, rightSoftkeyX, softkeysY);
				break;
			case 3:
				G.drawSprite(g, interfaceGp, 12, false, rightSoftkeyX, softkeysY);
				break;
			case 4:
				G.drawSprite(g, interfaceGp, 11, false, rightSoftkeyX, softkeysY);
				break;
			default:
				break;
		}
	}
	
	private void drawMagnets(Graphics g)
	{
		Magnet m = null;
		Anm a = null;
		
		// For each active magnet only one phase animation is played. The checks run in order:
		// turn-on, pull-up, catch, hold, release. Reordering them changes which phase wins when
		// several start times are non-zero.
		for (int i = 0; i < magnetsCount; i++)
		{
			m = magnets[i];
			if (m.isActive())
			{
				if (m.getTurnOnStartTime() != 0)
				{
					a = m.getTurnOnAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getTurnOnStartTime(), false, false);
				}
				else if (m.getPullUpStartTime() != 0)
				{
					a = m.getPullUpAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getPullUpStartTime(), true, false);
				}
				else if (m.getCatchStartTime() != 0 && m.getHoldStartTime() == 0)
				{
					a = m.getCatchAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getCatchStartTime(), false, false);
				}
				else if (m.getHoldStartTime() != 0)
				{
					a = m.getHoldAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getHoldStartTime(), true, false);
					// The second hold layer is drawn with particle blending. Normal blending is
					// restored right after, so later sprites in this frame are not blended.
					g.setParticleBlending();
					a = m.getHoldAnm2();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getHoldStartTime(), true, false);
					g.setNormalBlending();
				}
				else if (m.getReleaseStartTime() != 0)
				{
					a = m.getReleaseAnm();
					Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, m.getReleaseStartTime(), false, false);
				}
				
				// The pulled-up bubik is drawn after the magnet animation so it appears on top of
				// it.
				if (m.getPulledUpBubik() != null)
					drawPulledUpBubik(g, m, m.getPulledUpBubik());
			}
			else
			{
				a = m.getIdleAnm();
				// An idle animation plays with start time -1 and looping on, so it does not depend
				// on any phase time.
				Anm.play(g, a, false, elemX + m.getX(), elemY + m.getY(), time, -1L, true, false);
			}
			
		}
	}
	
	private void drawPulledUpBubik(Graphics g, Magnet m, Bubik b)
	{
		Anm a = null;
		if (m.getPullUpStartTime() != 0)
		{
			a = b.getFlyingAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getPullUpStartTime(), true, false); 
			a = b.getFlyingFaceAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getPullUpStartTime(), true, false);
		}
		else if ( (m.getCatchStartTime() != 0 || m.getHoldStartTime() != 0) && !b.inCommonDraw())
		{
			a = b.getSimpleFallAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getCatchStartTime(), false, false);
			a = b.getSimpleFallFaceAnm();
			Anm.play(g, a, false, elemX + b.getX(), elemY + b.getY(), time, m.getCatchStartTime(), false, false);
		}
	}
	
	private void drawDoors(Graphics g)
	{
		int blockY = 0;
		int blocksCount = 0;
		Door d = null;
		Anm a = null;
		
		for (int i = 0; i < doorsCount; i++)
		{
			d = doors[i];
			
			if (d.isClosed())
			{
				if (d.getClosingStartTime() != 0)
				{
					a = d.getCloseStartAnm();
					Anm.play(g, a, false, elemX + d.getX(), elemY + d.getY(), time, d.getClosingStartTime(), false, false); 
				}
				else
				{
					a = d.getClosedIdleAnm();
					Anm.play(g, a, false, elemX + d.getX(), elemY + d.getY(), time, -1L, true, false); 
				}
				
				// a closed door holds up to 5 blocks
				blockY = d.getBlocksStartY() + elemY;
				blocksCount = d.getBlocksCount();
				for (int j = 0; j < 5; j++)
				{
					if (j < blocksCount)
					{
						a = d.getBlockIdleAnm();
						Anm.play(g, a, false, elemX + d.getX(), blockY, time, -1L, true, false);
					}
					else
					{
						// Empty slots show a fixed appear frame (time 150 from start 0), but only
						// once the close animation has run longer than its duration.
						if (time - d.getClosingStartTime() > d.getCloseStartAnm().getDur())
						{
							a = d.getBlockAppearAnm();
							Anm.play(g, a, false, elemX + d.getX(), blockY, 150L, 0L, true, false);
						}
					}
					blockY -= d.getBlockYOffset();
				}
				if (blocksCount < 5)
				{
					// This is the slot just above the existing blocks, where the next block
					// appears or the top one disappears. For example, startY 200, offset 20 and 2
					// blocks give 200 - 40 = 160, before elemY is added.
					blockY = d.getBlocksStartY() - d.getBlockYOffset() * blocksCount + elemY;
					
					if (d.getBlocksAppearStartTime() != 0)
					{
						a = d.getBlockAppearAnm();
						Anm.play(g, a, false, elemX + d.getX(), blockY, time, d.getLastBlockTime(), false, false);
					}
					if (d.getBlocksDisappearStartTime() != 0)
					{
						a = d.getBlockDisappearAnm();
						Anm.play(g, a, false, elemX + d.getX(), blockY, time, d.getLastBlockTime(), false, false);
					}
				}
			}
			else
			{
				a = d.getOpenedIdleAnm();
				Anm.play(g, a, false, elemX + d.getX(), elemY + d.getY(), time, -1L, true, false);
			}
		}
	}
	
	private void drawCursor(Graphics g)
	{
		// The cursor is hidden while another part has focus or while bubiks are waiting to be
		// destroyed.
		if (focus == 0 && bubiksToDestroyCount == 0)
		{
			Anm a = null;
			if (freemovingBubik != null)
			{
				// blinking bubik under the cursor
				if (time % 500 < 250)
				{
					a = freemovingBubik.getIdleAnm();
					Anm.play(g, a, false, cursorX, cursorY, time, -1L, true, false);
					a = freemovingBubik.getIdleFaceAnm();
					Anm.play(g, a, false, cursorX, cursorY, time, -1L, true, false);
				}
				Anm.play(g, "cursor1", "map.anm3", false, cursorX, cursorY, time, -1L, true, false);
			}
			else
			{
				if (selectedBubik == null)
				{
					if (bubikUnderCursor)
					{
						Anm.play(g, "cursor11", "map.anm3", false, cursorX, cursorY, time, -1L, true, false);
					}
					else
					{
						Anm.play(g, "cursor1", "map.anm3", false, cursorX, cursorY, time, -1L, true, false);
					}
				}
				else
				{
					// Arrows around the selected bubik are hidden while any bubik is falling or
					// while it moves in direction 1 or 2.
					if (!(fallingBubiksCount != 0 || (selectedBubik != null && (bubikMoveDir == 1 || bubikMoveDir == 2))))
					{
						int x = selectedBubik.getX() + elemX;
						int y = selectedBubik.getY() + elemY;
						Anm.play(g, "cursor2", "map.anm3", false, x, y, time, -1L, true, false);
						
						if (bubikCanMoveLeft)
						{
							// The left arrow is the same "cursorR" animation mirrored (flag true).
							Anm.play(g, "cursorR", "map.anm3", true, x, y, time, -1L, true, false);
						}
						if (bubikCanMoveRight)
						{
							Anm.play(g, "cursorR", "map.anm3", false, x, y, time, -1L, true, false);
						}
					}
				}
				if (cursorSpecialHitTime != 0)
				{
				}
			}
		}
	}
	
	private void drawInterface(Graphics g)
	{
		// top border
		G.drawSprite(g, interfaceGp, 99, false, 0, 0);
		// When the border sprite is narrower than the screen, a second sprite is drawn from its
		// right edge.
		if (interfaceGp.rects[99].w < Midlet.width)
		{
			G.drawSprite(g, interfaceGp, 128, false, interfaceGp.rects[99].w, 0);
		}
		int hh = interfaceGp.rects[100].h;

		// bottom border
		G.drawSprite(g, interfaceGp, 100, false, 0, Midlet.height - hh);
		if (interfaceGp.rects[100].w < Midlet.width)
		{
			
			G.drawSprite(g, interfaceGp, 129, false, interfaceGp.rects[100].w, Midlet.height - hh);
		}
		
		// minimap
		drawMiniMap(g);
		
		// powerup background
		G.drawSprite(g, interfaceGp, 101, false, 0, Midlet.height - interfaceGp.rects[101].h);
		int xx = interfaceGp.rects[101].w;
		// Frame sprites are indexed 102 + i, so the interface sheet needs one rect per powerup
		// cell.
		for (int i = 0; i < powerupCells.length; i++)
		{
			int frameW = interfaceGp.rects[102 + i].w;
			int frameH = interfaceGp.rects[102 + i].h;
			int yy = Midlet.height - frameH;
			
			// dim the powerups other than the activated one
			float alpha = g.getAlpha();
			if (activatedPowerup != -1 && i != activatedPowerup)
			{
				g.setAlpha(0.3f);
			}
			
			// powerup frame
			G.drawSprite(g, interfaceGp, 102 + i, false, xx, yy);
			
			if (powerupCells[i] != null)
			{
				// powerup sprites
				int[] rects = powerupCells[i].getDrawRects();
				for (int j = 0; j < rects.length; j++)
				{
					// A zero rect index means the slot is empty and is skipped.
					if (rects[j] != 0)
					{
						// The sprite is centred in the frame and then shifted by 6 px. For
						// example, a 40 px frame and a 20 px sprite give an offset of 10, so the
						// sprite is drawn at xx + 16.
						int yOffset = (frameH - interfaceGp.rects[rects[j]].h) / 2;
						int xOffset = (frameW - interfaceGp.rects[rects[j]].w) / 2;
						
						G.drawSprite(g, interfaceGp, rects[j], false, xx + xOffset + 6, yy + yOffset + 6);
					}
				}
				
				// powerup count
				if (powerupCells[i].getCount() > 1)
				{
					G.drawString(g, xx + 6 - powerupCountXOffset + frameW - Font.getCharWidth('0', hudFont, true) * 3 / 2, Midlet.height - hudFont.getHeight() * 3 / 2, powerupCells[i].getDrawCount(), hudFont);
				}
			}
			
			// reset
			g.setAlpha(alpha);
			
			// next x
			xx += interfaceGp.rects[102 + i].w;
		}
		
		// level label
		G.drawString(g, levelLabelX + 4, levelLabelY, levelLabel, hudFont);
		
		// points
		G.drawString(g, pointsX, pointsY, drawPoints, smallFont);
		
		// time played
		G.drawChars(g, timePlayedLabelX, timePlayedLabelY, timePlayedLabel, hudFont);
	}

	private void drawUsedPowerups(Graphics g)
	{
		Anm a = null;
		
		// paintingBubik must be set whenever repaintStartTime is non-zero.
		if (repaintStartTime != 0)
		{
			a = paintingBubik.getPaintingAnm(activatedPowerupType); 
			Anm.play(g, a, false, elemX + paintingBubik.getX(), elemY + paintingBubik.getY(), time, repaintStartTime, true, false);
			
			a = paintingBubik.getPaintingFaceAnm(activatedPowerupType); 
			Anm.play(g, a, false, elemX + paintingBubik.getX(), elemY + paintingBubik.getY(), time, repaintStartTime, true, false);
		}
	}

	private void drawMiniMap(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(miniMapBorderX, miniMapBorderY, miniMapBorderWidth, miniMapBorderHeight);
		
		drawBlocksMiniMap(g);
		
		g.setColor(0x97708d);
		int i = 0;
		int x = 0;
		int y = 0;
		for (i = 0; i < elementsCount; i++)
		{
			// Each minimap cell takes blockSize + 1 px, so cells are separated by a 1 px gap, plus
			// a 1 px margin. With blockSize 3 and column 4, x = miniMapX + 4*4 + 1 = miniMapX +
			// 17.
			x = miniMapX + elements[i].getCol() * (miniMapBlockSize + 1) + 1;
			y = miniMapY + elements[i].getRow() * (miniMapBlockSize + 1) + 1;
			
			// Elements are filled after the blocks, so they cover block cells at the same
			// position.
			g.setColor(elements[i].getMiniMapColor());
			g.fillRect(x, y, miniMapBlockSize, miniMapBlockSize);
		}
	}
	
	private void drawBlocksMiniMap(Graphics g)
	{
		g.setColor(0x000000);
		g.fillRect(miniMapX, miniMapY, miniMapWidth, miniMapHeight);
		
		g.setColor(0x5d5d5d);
		
		int x = miniMapX + 1;
		int y = miniMapY + 1;
		// blocksMap is indexed [row][column]. There are blocksInCol rows and blocksInRow columns.
		for (int i = 0; i < blocksInCol; i++)
		{
			x = miniMapX + 1;
			for (int j = 0; j < blocksInRow; j++)
			{
				// basic block
				if (blocksMap[i][j] == 101)
				{ g.fillRect(x, y, miniMapBlockSize, miniMapBlockSize);
				}
				
				x += miniMapBlockSize + 1;
			}
			y += miniMapBlockSize + 1;
		}
	}
	
	private void drawBlocksMap(Graphics g)
	{
		
	}
	
	private class PowerupCell
	{
		private int type = 0;
		private int count = 0;
		private int[] drawRects = null;
		private String drawCount = null;
		
		/**
		 * A new cell holds one powerup. drawRects[1] of 0 means a single sprite (types 7 and 8).
		 * An unknown type leaves both entries 0, so nothing is drawn inside the frame.
		 */
		PowerupCell(int typee)
		{
			type = typee;
			count = 1;
			drawCount = String.valueOf(count);
			drawRects = new int[2];
			
			switch (type)
			{
				case 0:
					drawRects[0] = 80;
					drawRects[1] = 79;
					break;
				case 1:
					drawRects[0] = 80;
					drawRects[1] = 84;
					break;
				case 2:
					drawRects[0] = 80;
					drawRects[1] = 85;
					break;
				case 3:
					drawRects[0] = 80;
					drawRects[1] = 81;
					break;
				case 4:
					drawRects[0] = 80;
					drawRects[1] = 82;
					break;
				case 5:
					drawRects[0] = 80;
					drawRects[1] = 83;
					break;
				case 6:
					drawRects[0] = 80;
					drawRects[1] = 80;
					break;
				case 7:
					drawRects[0] = 87;
					drawRects[1] = 0;
					break;
				case 8:
					drawRects[0] = 95;
					drawRects[1] = 0;
					break;
				default:
					break;
			}
		}
		
		public int getType()
		{
			return type;
		}
		
		public void add()
		{
			count++;
			// At a count of 1 the text is a blank. drawInterface shows the text only when the
			// count is above 1.
			if (count == 1)
			{
				drawCount = " ";
			}
			else
			{
				drawCount = String.valueOf(count);
			}
		}
		
		public void remove()
		{
			count--;
			if (count == 1)
			{
				drawCount = " ";
			}
			else
			{
				drawCount = String.valueOf(count);
			}
		}
		
		public int getCount()
		{
			return count;
		}
		
		public String getDrawCount()
		{
			return drawCount;
		}
		
		/**
		 * This does not refresh drawCount. The text changes only through add and remove.
		 */
		public void setCount(int value)
		{
			count = value;
		}
		
		public int[] getDrawRects()
		{
			return drawRects;
		}
	}
	
	private class WavePart
	{
		private int x = 0;
		private int y = 0;
		
		private int startTime = 0;
		
		private Anm anm = null;
		
		private boolean drawing = false;
		
		public WavePart(int xx, int yy, int time, Anm a)
		{
			x = xx;
			y = yy;
			startTime = time;
			anm = a;
		}
		
		public int getX()
		{
			return x;
		}
		
		public void setX(int value)
		{
			x = value;
		}
		
		public int getY()
		{
			return y;
		}
		
		public void setY(int value)
		{
			y = value;
		}
		
		public int getStartTime()
		{
			return startTime;
		}
		
		public void setStartTime(int value)
		{
			startTime = value;
		}
		
		public Anm getAnm()
		{
			return anm;
		}
		
		public boolean isDrawing()
		{
			return drawing;
		}
		
		public void setDrawing(boolean value)
		{
			drawing = value;
		}
	}
	
	private class Devourer extends Element
	{
		private int appearStartTime = 0;
		private int idleStartTime = 0;
		private int consumeStartTime = 0;
		private int disapperStartTime = 0;
		
		private Anm appearAnm = null;
		private Anm idleAnm = null;
		private Anm consumeAnm = null;
		private Anm disappearAnm = null;
		
		/**
		 * All four animations come from "map.anm3" and are looked up once per instance.
		 */
		public Devourer(int size, int rowI, int colI)
		{
			super(size, rowI, colI);
			
			appearAnm = Anm.get("map.anm3", "101");
			idleAnm = Anm.get("map.anm3", "100");
			consumeAnm = Anm.get("map.anm3", "103");
			disappearAnm = Anm.get("map.anm3", "102");
		}
		
		public int getAppearStartTime()
		{
			return appearStartTime;
		}
		
		public void setAppearStartTime(int time)
		{
			appearStartTime = time;
		}
		
		public int getIdleStartTime()
		{
			return idleStartTime;
		}
		
		public void setIdleStartTime(int time)
		{
			idleStartTime = time;
		}
		
		public int getConsumeStartTime()
		{
			return consumeStartTime;
		}
		
		public void setConsumeStartTime(int time)
		{
			consumeStartTime = time;
		}
		
		public int getDisapperStartTime()
		{
			return disapperStartTime;
		}
		
		public void setDisapperStartTime(int time)
		{
			disapperStartTime = time;
		}
		
		public Anm getAppearAnm()
		{
			return appearAnm;
		}
		
		public Anm getIdleAnm()
		{
			return idleAnm;
		}
		
		public Anm getConsumeAnm()
		{
			return consumeAnm;
		}
		
		public Anm getDisappearAnm()
		{
			return disappearAnm;
		}
	}
	
	private class Smile extends Element
	{
		private int appearStartTime = 0;
		private int idleStartTime = 0;
		private int hitStartTime = 0;
		private int disapperStartTime = 0;
		
		private Anm appearAnm = null;
		private Anm idleAnm = null;
		private Anm hitAnm = null;
		private Anm disappearAnm = null;
		
		/**
		 * All four animations come from "map.anm3" and are looked up once per instance.
		 */
		public Smile(int size, int rowI, int colI)
		{
			super(size, rowI, colI);
			
			appearAnm = Anm.get("map.anm3", "105");
			idleAnm = Anm.get("map.anm3", "106");
			hitAnm = Anm.get("map.anm3", "108");
			disappearAnm = Anm.get("map.anm3", "107");
		}
		
		public int getAppearStartTime()
		{
			return appearStartTime;
		}
		
		public void setAppearStartTime(int time)
		{
			appearStartTime = time;
		}
		
		public int getIdleStartTime()
		{
			return idleStartTime;
		}
		
		public void setIdleStartTime(int time)
		{
			idleStartTime = time;
		}
		
		public int getHitStartTime()
		{
			return hitStartTime;
		}
		
		public void setHitStartTime(int time)
		{
			hitStartTime = time;
		}
		
		public int getDisapperStartTime()
		{
			return disapperStartTime;
		}
		
		public void setDisapperStartTime(int time)
		{
			disapperStartTime = time;
		}
		
		public Anm getAppearAnm()
		{
			return appearAnm;
		}
		
		public Anm getIdleAnm()
		{
			return idleAnm;
		}
		
		public Anm getHitAnm()
		{
			return hitAnm;
		}
		
		public Anm getDisappearAnm()
		{
			return disappearAnm;
		}
	}
	
	public static int getElemX()
	{
		return elemX;
	}
	
	public static int getElemY()
	{
		return elemY;
	}
}
