package ru.zalnodex.cubes;

/**
 * Draws the level's devourers, smiles, buttons, lasers and cranes. Each element is placed at
 * elemX/elemY plus its own level coordinates. A phase start time of 0 means that phase is not
 * running.
 */
public class BubikGame implements IActiveGamePart, IBubikGame {
	// Статические графические ресурсы
	public static GraphPair mapGp = null;

	// Смещение элементов уровня на экране
	private static int elemX = 0;
	private static int elemY = 0;
	
	private int time = 0;
	private int blockSize = 0;

	private Button buttons[] = null;
	private int buttonsCount = 0;

	private Laser lasers[] = null; 
	private int lasersCount = 0; 

	private Crane cranes[] = null; 
	private int cranesCount = 0; 

	private Devourer devourers[] = null; 
	private int devourersCount = 0; 

	private Smile smiles[] = null;
	private int smilesCount = 0;

	/**
	 * One field shared by all devourers. It is drawn only inside a devourer's consume phase.
	 */
	private Bubik devouredBubik = null;

	private int smilePointsTime = 0;

	/**
	 * Phases are checked in the order appear, idle, consume, disappear. The first nonzero start
	 * time wins, so only one phase is drawn per devourer per frame.
	 */
	private void drawDevourers(Graphics g) {
		for(int i = 0; i < devourersCount; i++) {
			Devourer d = devourers[i];

			if (d.getAppearStartTime() != 0) {
				Anm.play(g, d.getAppearAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getAppearStartTime(), false, false);

			} else if (d.getIdleStartTime() != 0) {
				Anm.play(g, d.getIdleAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getIdleStartTime(), true, false);

			} else if (d.getConsumeStartTime() != 0) {
				Anm.play(g, d.getConsumeAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getConsumeStartTime(), false, false);
				if (devouredBubik != null) {
					// Uses the devourer's consume start time so the eaten bubik's animation stays
					// in step with the devourer's.
					Anm.play(g, devouredBubik.getDevouredAnm(), false, elemX + devouredBubik.getX(), elemY + devouredBubik.getY(), time, d.getConsumeStartTime(), false, false);
				}

			} else if (d.getDisapperStartTime() != 0) {
				Anm.play(g, d.getDisappearAnm(), false, elemX + d.getX(), elemY + d.getY(), time, d.getDisapperStartTime(), false, false);
			}
		}
	}

	/**
	 * Same phase priority as devourers: appear, idle, hit, disappear.
	 */
	private void drawSmiles(Graphics g) {
		for(int i = 0; i < smilesCount; i++) {
			Smile s = smiles[i];

			if (s.getAppearStartTime() != 0) {
				Anm.play(g, s.getAppearAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getAppearStartTime(), false, false);

			} else if (s.getIdleStartTime() != 0) {
				Anm.play(g, s.getIdleAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getIdleStartTime(), true, false);

			} else if (s.getHitStartTime() != 0) {
				Anm.play(g, s.getHitAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getHitStartTime(), false, false);

			} else if (s.getDisapperStartTime() != 0) {
				Anm.play(g, s.getDisappearAnm(), false, elemX + s.getX(), elemY + s.getY(), time, s.getDisapperStartTime(), false, false);
			}
		} 

		if (smilePointsTime != 0) {
		}
	}

	/**
	 * Pressed with no release time shows the steady on state, and pressed with a release time
	 * plays the switch-off animation. The unpressed branch mirrors this.
	 */
	private void drawButtons(Graphics g) {
		for(int i = 0; i < buttonsCount; i++) {
			Button b = buttons[i];

			if (b.isPressed()) {
				if (b.getReleaseStartTime() == 0) {
					Anm.play(g, b.getOnAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);
				} else {
					Anm.play(g, b.getSwitchOffAnm(), false, elemX + b.getX(), elemY + b.getY(), time, b.getReleaseStartTime(), false, false);
				}
			} else {
				if (b.getPressStartTime() == 0) {
					Anm.play(g, b.getOffAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);	
				} else {
					Anm.play(g, b.getSwitchOnAnm(), false, elemX + b.getX(), elemY + b.getY(), time, b.getPressStartTime(), false, false);
				}
			}
		} 
	}

	private void drawLasers(Graphics g) {
		for(int i = 0; i < lasersCount; i++) {
			Laser l = lasers[i];

			if (l.isActive()) {
				if (l.getOpenStartTime() != 0) {
					Anm.play(g, l.getOpenAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, l.getOpenStartTime(), false, false);

				} else if (l.getFireStartTime() != 0) { 
					// Рисуем луч и пушку
					drawLaserRay(g, l);
					Anm.play(g, l.getFireAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, l.getFireStartTime(), true, false);

				} else if (l.getCloseStartTime() != 0) {
					Anm.play(g, l.getCloseAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, l.getCloseStartTime(), true, false);
				}
			} else {
				Anm.play(g, l.getIdleAnm(), l.isInvert(), elemX + l.getX(), elemY + l.getY(), time, -1, true, false);
			}
			
			// Рисуем шкалу лазера
			if (l.isPersistent()) {
				// The clip is limited to the scale rectangle so the fill animation is cropped to
				// the gauge. It is restored right after.
				Rect oldClip = G.getGlobClip();
    			G.setGlobClip(elemX + (l.getScaleX()), elemY + l.getScaleY(), l.getScaleWidth(), l.getScaleHeight());
    			
    			// Рисуем чёрный фон 
    			g.setColor(0);
    			g.fillRect(elemX + l.getScaleX(), elemY + l.getScaleY(), l.getScaleWidth(), l.getScaleHeight());
    			
    			// Рисуем заполнитель шкалы
    			Anm.play(g, l.getScaleFillAnm(), false, elemX + l.getScaleFillX(), elemY + l.getScaleFillY(), time, -1, false, false);

    			G.setGlobClip(oldClip);
    			
			}
			
			// Показ уничтожения Бубика, в которого упёрся луч
			if ((l.getRayEndBubik() != null) && (l.getBubikDestroyStartTime() != 0)) {
				Bubik b = l.getRayEndBubik();
				Anm.play(g, b.getDestroyAnm(), l.isInvert(), elemX + b.getX(), elemY + b.getY(), time, l.getBubikDestroyStartTime(), false, false);
			}
		}
	}

	/**
	 * Orientation 0 fires left, 1 fires right and 3 fires down. Ray tiles are drawn with particle
	 * blending, and normal blending is restored at the end.
	 */
	private void drawLaserRay(Graphics g, Laser l) {
		int startX = (elemX + l.getFireX()); 
		int startY = (elemY + l.getFireY()); 

		int endX = 0; 
		int endY = 0; 
		int inc = 0;
		
		Rect oldClip = G.getGlobClip();
		g.setParticleBlending();
		if (l.getOrientation() == 0) {
			endX = (elemX + l.getFireX() - l.getRayLength());
			inc = l.getRayTileSize();
			int endingSize = mapGp.rects[95].w/2;
			// The clip spans from half the ending's width past endX up to startX. For example,
			// startX=200, ray length 100 and endingSize 8 give endX=100 and a clip of x 92, width
			// 108.
			G.setGlobClip(endX - endingSize, 0, startX - endX + endingSize, Midlet.height);
		} else if (l.getOrientation() == 1) {
			endX = (elemX + l.getFireX() + l.getRayLength());
			inc = l.getRayTileSize();
			int endingSize = mapGp.rects[95].w/2;
			G.setGlobClip(startX, 0, endX - startX + endingSize, Midlet.height);
		} else if (l.getOrientation() == 3) {
			endY = (elemY + l.getFireY() + l.getRayLength());
			inc = l.getRayTileSize();
			int endingSize = mapGp.rects[209].h/2;
			G.setGlobClip(0, startY, Midlet.width, endY - startY + endingSize);
		}
		
		if (l.getRayStartTime() != 0) {
			if (l.getOrientation() == 0) {
				// Runs one tile past endX to leave no gap at the far end. The clip trims the
				// overflow.
				for(int x = startX; x >= endX - inc; x-=inc) {
					Anm.play(g, l.getRayStartAnm(), false, x, startY, time, l.getRayStartTime(), false, false);
				}
			} else if (l.getOrientation() == 1) {
				// The last tile may start at endX and spill past it. The clip, extended by
				// endingSize, crops it.
				for(int x = startX; x <= endX; x+=inc) {
					Anm.play(g, l.getRayStartAnm(), false, x, startY, time, l.getRayStartTime(), false, false);
				}
			} else if (l.getOrientation() == 3) {
				for(int y = startY; y <= endY; y+=inc) {
					Anm.play(g, l.getRayStartAnm(), false, startX, y, time, l.getRayStartTime(), false, false);
				}
			}
		} else if (l.getRayFullStartTime() != 0) {
			if (l.getOrientation() == 0) {
				for(int x = startX; x >= endX - inc; x-=inc) {
					Anm.play(g, l.getRayFullAnm(), false, x, startY, time, l.getRayFullStartTime(), true, false);
				}
				// The ending is mirrored for leftward rays.
				Anm.play(g, l.getRayEndingAnm(), true, endX, startY, time, l.getRayFullStartTime(), true, false);
			} else if (l.getOrientation() == 1) {
				for(int x = startX; x <= endX; x+=inc) {
					Anm.play(g, l.getRayFullAnm(), false, x, startY, time, l.getRayFullStartTime(), true, false);
				}
				Anm.play(g, l.getRayEndingAnm(), false, endX, startY, time, l.getRayFullStartTime(), true, false);
			} else if (l.getOrientation() == 3) {
				for(int y = startY; y <= endY; y+=inc) {
					Anm.play(g, l.getRayFullAnm(), false, startX, y, time, l.getRayFullStartTime(), true, false);
				}
				Anm.play(g, l.getRayEndingAnm(), false, startX, endY, time, l.getRayFullStartTime(), true, false);
			}
			
			// The clip is restored before the wave animations so they are not cut to the ray's
			// band.
			G.setGlobClip(oldClip);

			if (l.getRayEndBubik() != null) {
				Bubik b = l.getRayEndBubik();
				Anm.play(g, l.getRayWaveAnm(), false, b.getX() + elemX, b.getY() + elemY, time, l.getRayFullStartTime(), false, false);
			}
			Door d = l.getRayEndDoor();
			if ((d != null) && (d.getBlocksDisappearStartTime() != 0)) {
				Anm.play(g, l.getRayWaveAnm(), false, d.getX() + elemX, d.getY() + elemY, time, d.getBlocksDisappearStartTime(), false, false);
			}

		} else if (l.getRayFinishTime() != 0) {
			if (l.getOrientation() == 0) {
				for(int x = startX; x >= endX - inc; x-=inc) {
					Anm.play(g, l.getRayFinishAnm(), false, x, startY, time, l.getRayFinishTime(), false, false);
				}
			} else if (l.getOrientation() == 1) {
				for(int x = startX; x <= endX; x+=inc) {
					Anm.play(g, l.getRayFinishAnm(), false, x, startY, time, l.getRayFinishTime(), false, false);
				}
			} else if (l.getOrientation() == 3) {
				for(int y = startY; y <= endY; y+=inc) {
					Anm.play(g, l.getRayFinishAnm(), false, startX, y, time, l.getRayFinishTime(), false, false);
				}
			}
		}
		
		g.setNormalBlending();
		G.setGlobClip(oldClip);
	}

	/**
	 * The rope is drawn first so the slider, claw and grabbed bubik cover it.
	 */
	private void drawCranes(Graphics g) {
		for(int i = 0; i < cranesCount; i++) {
			Crane c = cranes[i];

			// Рисуем трос
			Rect oldClip = G.getGlobClip();
			// Clips the rope to its start..end band so the last tile does not hang below the end.
			// For example, start 10, end 50 and height 16 give tiles at 10, 26 and 42, and the
			// tile at 42 is cut at 50.
			G.setGlobClip(0, elemY + c.getRopeStartY(), Midlet.width, c.getRopeEndY() - c.getRopeStartY());
			for(int y = c.getRopeStartY(); y <= c.getRopeEndY(); y+=c.getRopeHeight()) {
				Anm.play(g, c.getRopeAnm(), false, elemX + c.getMoveX(), y + elemY, time, -1, true, false);
			}
			G.setGlobClip(oldClip);


			if (c.isActive()) {
				// Рисуем рельсы
				if (c.getOrientation() == 0) { // *-(O) 
					// Rails run leftward from one block beside the crane down to railsEndX, drawn
					// mirrored. The end cap goes on top afterwards.
					for(int x = c.getX() - blockSize; x >= c.getRailsEndX(); x-=blockSize) {
						// Rails animate only while the crane moves along them.
						if ((c.getMoveOnRailsForwardStartTime() == 0) && (c.getMoveOnRailsBackwardStartTime() == 0)) {
							Anm.play(g, c.getRailIdleAnm(), true, x + elemX, elemY + c.getY(), time, -1, true, false);
						} else {
							Anm.play(g, c.getRailMoveAnm(), true, x + elemX, elemY + c.getY(), time, -1, true, false);
						}
					}
					Anm.play(g, c.getRailEndAnm(), true, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);

				} else if (c.getOrientation() == 1) { // (O)-* 
					for(int x = c.getX() + blockSize; x <= c.getRailsEndX(); x+=blockSize) {
						if ((c.getMoveOnRailsForwardStartTime() == 0) && (c.getMoveOnRailsBackwardStartTime() == 0)) {
							Anm.play(g, c.getRailIdleAnm(), false, x + elemX, elemY + c.getY(), time, -1, true, false);
						} else {
							Anm.play(g, c.getRailMoveAnm(), false, x + elemX, elemY + c.getY(), time, -1, true, false);
						}	
					}
					Anm.play(g, c.getRailEndAnm(), false, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);
				}

				// Рисуем суппорт
				if ((c.getMoveDownStartTime() == 0) && (c.getMoveUpStartTime() == 0) && 
					(c.getMoveOnRailsForwardStartTime() == 0) && (c.getMoveOnRailsBackwardStartTime() == 0)) {
					Anm.play(g, c.getSliderIdleAnm(), c.isInvert(), elemX + c.getX(), elemY + c.getY(), time, -1, true, false);

				} else {
					Anm.play(g, c.getSliderWorkingAnm(), c.isInvert(), elemX + c.getX(), elemY + c.getY(), time, -1, true, false);	
				}

				// Рисуем крюк
				if (c.getGrabStartTime() != 0) {
					Anm.play(g, c.getClawGrabAnm(), false, elemX + c.getMoveX(), elemY + c.getMoveY(), time, c.getGrabStartTime(), false, false);
				} else if (c.getGrabbedBubik() != null) {
					Anm.play(g, c.getClawHoldAnm(), false, elemX + c.getMoveX(), elemY + c.getMoveY(), time, -1, true, false);
				} else {
					Anm.play(g, c.getClawIdleAnm(), false, elemX + c.getMoveX(), elemY + c.getMoveY(), time, -1, true, false);
				}

				// Рисуем Бубика на крюке
				if (c.getGrabbedBubik() != null) {
					Bubik b = c.getGrabbedBubik();
					if (b.isArmored()) {
						// Armored bubiks have their own drawing routine. Other bubiks are drawn as
						// a body with a face layered on top.
						drawArmoredBubik(g, b);
					} else {
						Anm.play(g, b.getIdleAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);
						Anm.play(g, b.getIdleFaceAnm(), false, elemX + b.getX(), elemY + b.getY(), time, -1, true, false);
					}
				}

			} else {
				// Рисуем рельсы
				if (c.getOrientation() == 0) { // *-(O) 
					for(int x = c.getX() - blockSize; x >= c.getRailsEndX(); x-=blockSize) {
						Anm.play(g, c.getRailIdleAnm(), true, x + elemX, elemY + c.getY(), time, -1, true, false);
					}
					Anm.play(g, c.getRailEndAnm(), true, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);
				}
				if (c.getOrientation() == 1) { // (O)-* 
					for(int x = c.getX() + blockSize; x <= c.getRailsEndX(); x+=blockSize) {
						Anm.play(g, c.getRailIdleAnm(), false, x + elemX, elemY + c.getY(), time, -1, true, false);	
					}
					Anm.play(g, c.getRailEndAnm(), false, elemX + c.getRailsEndX(), elemY + c.getY(), time, -1, true, false);
				}
				// Рисуем суппорт с крюком
				Anm.play(g, c.getSliderIdleAnm(), c.isInvert(), elemX + c.getX(), elemY + c.getY(), time, -1, true, false);
				// An inactive crane's claw is drawn at the slider's x rather than getMoveX.
				Anm.play(g, c.getClawIdleAnm(), false, elemX + c.getX(), elemY + c.getMoveY(), time, -1, true, false);
			}
		}
	}

}
