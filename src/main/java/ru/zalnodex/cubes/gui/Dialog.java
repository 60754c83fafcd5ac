/*
 * Builds and runs the game's full-screen menu dialogs. The static factory createDialog stacks
 * components for a numeric dialog id, and the host then calls paint, update and the touch methods
 * on the instance it returns. Components keep their content coordinates and scrolling never moves
 * them; paint and hit testing offset by mScrollY instead, and touch drags, flings and the Scroller
 * keep that offset inside the range the content allows. Taps become Game.onClick calls with the
 * dialog id and the control id, with button clicks held back until their animation ends. A static
 * lastDialog tracks the current instance so its resources can be released when the next one is
 * built.
 */
package ru.zalnodex.cubes.gui;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.widget.Scroller;

import java.util.ArrayList;

import ru.zalnodex.cubes.Cubes;
import ru.zalnodex.cubes.Font;
import ru.zalnodex.cubes.G;
import ru.zalnodex.cubes.Game;
import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Map;
import ru.zalnodex.cubes.Menu;
import ru.zalnodex.cubes.Midlet;
import ru.zalnodex.cubes.Rect;
import ru.zalnodex.cubes.Res;
import ru.zalnodex.cubes.Settings;
import ru.zalnodex.cubes.SoundManager;
import ru.zalnodex.cubes.Tools;

/**
 * Each instance is one screen; createDialog is the only code here that builds one, and it also
 * decides which instance is current through lastDialog.
 */
public class Dialog {
	/**
	 * Solid background color used instead of the tiled image; most text dialogs in createDialog
	 * assign it to dialogBgColor.
	 */
	final static int DIALOG_BG_COLOR = 0xa438ac;
	/**
	 * Milliseconds. smoothScrollBy animates a scroll only when more than this has passed since the
	 * previous request, so rapid repeated requests jump instead of restarting animations.
	 */
	final static int ANIMATED_SCROLL_GAP = 250;
	
	/**
	 * Dialog id: it selects the layout in createDialog, triggers the special painting for 2 and
	 * 20, and is the first argument of every Game.onClick and processDialogRequests call.
	 */
	private int titleId;
	private String title;
	private TextLabel titleLabel,
			innerTitleLabel;	
	private String innerDialogTitle;
	private int titleFlowingOffset = 0;
	private int titleX, titleY;
	private int innerDialogX, innerDialogY;
	/**
	 * Component under the finger since ACTION_DOWN. It is cleared once the finger moves past touch
	 * slop, so a drag is not taken as a tap, and it is painted before the others.
	 */
	private Comp selected = null;	
	private boolean innerDialog = false;	
	/**
	 * Screen rectangle that accepts touches; y is also the top of the component stack, and
	 * compsHeight is the summed height of all added components.
	 */
	private int x, y,
	width, height,
	mPaddingTop = 10,
	mPaddingBottom = 10,
	mPaddingLeft = 0,
	mPaddingRight = 0,
	compsHeight;
	/**
	 * -1 selects the tiled menu background; any other value is filled as a solid color.
	 */
	private int dialogBgColor = -1;
	ArrayList<Comp> comps;	
	private int focused;// <= index of the focused component
	private Scroller mScroller;
	/**
	 * Time of the last smoothScrollBy call, taken from AnimationUtils.currentAnimationTimeMillis.
	 */
	private long mLastScroll;
	private boolean mSmoothScrollingEnabled = true;	
	private VelocityTracker mVelocityTracker;
	/**
	 * mScrollY is the content offset in pixels, with 0 showing the top. Through scrollTo the
	 * horizontal offset clamps to 0, because the padded width equals width while both side
	 * paddings are 0.
	 */
	private int mTouchSlop,
	mMinimumVelocity,
	mMaximumVelocity,
	mScrollX, mScrollY;
	private boolean mIsBeingDragged;
	int pressedKey, releasedKey;
	private float my, mx, mLastMotionY, mLastMotionX;
	private int mActivePointerId;
	private final static int INVALID_POINTER = -1;	
	/**
	 * Y of the first component in content coordinates, kept in step by add and vertCenter;
	 * drawInnerDialog anchors its frame to it.
	 */
	private int firstCompY;	
	/**
	 * Must be set through setContext before any Dialog is constructed, because the constructor
	 * passes it to Scroller and ViewConfiguration.
	 */
	private static Context mContext;
	/**
	 * True while createDialog runs; other code reads it through isCreating.
	 */
	private static boolean creating = false;
	
	/**
	 * Button released by a tap. It is held until update sees its animation finished, and only then
	 * is its click sent.
	 */
	private Button waitingButton = null;
	/**
	 * Most recent result of createDialog. The next call frees this dialog's bitmaps before
	 * building and frees it fully afterwards, and refresh regenerates its textures.
	 */
	private static Dialog lastDialog;
	
	public static void setContext(Context context) {
		mContext = context;
	}
	/**
	 * When setTitle is false, title stays null, the label gets no text, and titleX and titleY stay
	 * 0 until setTitle(int) runs. The title is centered horizontally on screen and vertically in
	 * the rects[4] top piece, then raised one pixel: with rects[4].h 60 and a label 30 high,
	 * titleY is ((60 - 30) >> 1) - 1 = 14.
	 */
	public Dialog(int titleId, boolean setTitle, int x, int y, int width, int height) {
		comps =  new ArrayList<Comp>(3);
		this.titleId = titleId;
		
		if (setTitle)
			title = Res.str(titleId);
		titleLabel = new TextLabel(width, height, Midlet.width / 16, 0xffffff, 0xff, true);
		titleLabel.setTypeface(Typeface.create(Typeface.SERIF.toString(), Typeface.BOLD));
		titleLabel.setShadow(0x691969);
		if (setTitle)
			titleLabel.setText(title.toUpperCase());
		
		// Depends on mContext having been set beforehand.
		mScroller = new Scroller(mContext);
		
		final ViewConfiguration configuration = ViewConfiguration.get(mContext);
		mTouchSlop = configuration.getScaledTouchSlop();
		mMinimumVelocity = configuration.getScaledMinimumFlingVelocity();
	    // Fling speed is capped at half the platform maximum; onTouchEvent passes this cap to
	    // computeCurrentVelocity.
	    mMaximumVelocity = configuration.getScaledMaximumFlingVelocity() / 2;
	    mIsBeingDragged = false;
	    
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		compsHeight = 0;
		focused = 0;
		my = -1;
		mx = -1;
		if (title != null) {
			titleY = Menu.gameInterfaceGp.rects[4].h - titleLabel.getHeight();
			titleY = titleY >> 1;
			--titleY;
			titleX = (Midlet.getWidth() - titleLabel.getWidth());
			titleX = titleX >> 1;
		}
		// innerDialogX centers the rects[17] piece within the dialog width. While menuInterfaceGp
		// is still null this is skipped and the value stays 0.
		if (Menu.menuInterfaceGp != null)
			innerDialogX = x + ((width - Menu.menuInterfaceGp.rects[17].w) / 2);
		
		titleLabel.generate(false);
	}
	
	public Dialog(int titleId, int x, int y, int width, int height) {
		this(titleId, true, x, y, width, height);		
	}
	
	/**
	 * Null entries are skipped, so callers can leave optional slots empty; the array order becomes
	 * the top-to-bottom order.
	 */
	public Dialog(int titleId, Comp[] components, int x, int y, int width, int height) {
		this(titleId, x, y, width, height);		
		for (int i = 0; i < components.length; i++)
			if (components[i] != null)
				add(components[i]);			
	}
	
	/**
	 * Places comp directly below the previous one: its y becomes the dialog top plus the heights
	 * already added, so after components 40 and 60 high a third one lands at y + 100. The height
	 * must be final when the component is added, because a later change does not shift the
	 * components below it.
	 */
	public void add(Comp comp) {
		comp.y = y + compsHeight;
		compsHeight += comp.height;
		comps.add(comp);
		comp.parent = this;
		if (comps.size() == 1)
			firstCompY = comp.y;
	}
	
	/**
	 * Moves every component down by half the unused height; for example, height 400 with 250 of
	 * content shifts each one by 75. When the content fills or overflows the height, nothing
	 * moves. compsHeight is unchanged, so the scroll limits stay the same, and a second call
	 * shifts everything again.
	 */
	public void vertCenter() {				
		int dy = (height - compsHeight) >> 1;
		if (dy > 0)
			for (int i = 0; i < comps.size(); i++) {
				Comp c = comps.get(i);		
				c.y += dy;
				if (i == 0)
					firstCompY = c.y;
			}
	}
	
	/**
	 * True when the content is taller than the dialog.
	 */
	private boolean canScroll() {
		return getHeight() < compsHeight;
	}
	
	public int getHeight() {
		return height;
	}
	
	/**
	 * The order matters: background first, then the component layer clipped to the dialog's band,
	 * then frame and title on top so they cover components scrolled under the edges, then the
	 * scroll arrows. Component y values are offset by mScrollY only for the length of their paint
	 * call and restored right after, so stored positions stay in content coordinates.
	 */
	public void paint(Graphics g) {
		try {
		int scrollY = mScrollY;
		g.pushClip();
		
		drawBackground(g);
		
		// The clip spans the whole screen width but only the rows from y to y + height.
		g.setClip(0, y, Midlet.width, height);
				
		// The loading dialog (id 20) has no components; its title label is centered inside the
		// rects[55] piece placed at x, y, which createDialog set for this id.
		if (titleId == 20) {
			G.drawSprite(g, Menu.gameInterfaceGp, 55, false, x, y);
			Rect oldClip = G.getGlobClip();
			G.setGlobClip(x, 0, width, Midlet.height);
			int textXoffset, textYoffset;
			textXoffset = (Menu.gameInterfaceGp.rects[55].w - titleLabel.getWidth()) / 2; 
			textYoffset = (Menu.gameInterfaceGp.rects[55].h - titleLabel.getHeight()) / 2;
			titleLabel.paint(g, x + textXoffset, y + textYoffset);
			G.setGlobClip(oldClip);
		} else {
			if (innerDialog)
				drawInnerDialog(g, innerDialogTitle != null);
			// Components are skipped entirely while TextLabel reports that generation is in
			// progress.
			if (!TextLabel.generating()) {
				// The selected component is painted first and skipped in the loop, so every
				// component is painted once per frame and the rest are drawn over it.
				Comp sel = selected;				
				if (sel != null) {
					sel.y -= scrollY;
					sel.paint(g);
					sel.y += scrollY;
				}
				for (int i = 0; i < comps.size(); i++) {
					Comp c = comps.get(i);
					if (sel != c) {
						c.y -= scrollY;
						c.paint(g);
						c.y += scrollY;
					}
				}
			}

			drawDialogFrame(g);
			drawDialogTitle(g);			
						
			if (comps.size() > 0) {
				// Arrows appear only when content exceeds the dialog height. Both are centered
				// vertically in a bottom band whose height is rects[98].h minus rects[115].h;
				// index 24 ends at the screen center and index 25 starts there.
				if (this.compsHeight > height) {
					Rect r = Menu.gameInterfaceGp.rects[25]; 
					int arrWidth = r.w;
					int bottomHeight = 
							Menu.gameInterfaceGp.rects[98].h - Menu.gameInterfaceGp.rects[115].h;
					int arrowY = (Midlet.height - bottomHeight) + ((bottomHeight - r.h) / 2);
					Comp c = comps.get(comps.size() - 1);
					// Index 24 shows while content remains below: the last component's scrolled
					// bottom, less a 10 pixel allowance, is past the screen bottom minus
					// mPaddingBottom.
					if (c.y + c.height - scrollY - 10 > Midlet.height - mPaddingBottom)
						G.drawSprite(g, Menu.gameInterfaceGp, 24, false, 
								(Midlet.width / 2) - arrWidth, arrowY);
					Comp c1 = comps.get(0);
					// Index 25 shows while the first component's scrolled top is above
					// mPaddingTop.
					if (c1.y - scrollY < mPaddingTop)
						G.drawSprite(g, Menu.gameInterfaceGp, 25, false, (Midlet.width / 2), arrowY);
				}
			}
		}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// Every paint pops the clip it pushed, the loading dialog's too and after a failure.
			g.popClip();
		}
	}
	
	/**
	 * Covers the whole screen, not just the dialog rectangle.
	 */
	private void drawBackground(Graphics g) {
		if (dialogBgColor != -1) {
			g.setColor(dialogBgColor);
			g.fillRect(0, 0, Midlet.width, Midlet.height);
		} else
			G.drawTiledImage(g, Menu.bgTileImage, 0, 0, Midlet.width, Midlet.height,
				Menu.bgTileImage.getWidth(), Menu.bgTileImage.getHeight());
	}
	
	/**
	 * In the offset branch the percentage works out to (75*100)/75 = 100, so the text starts
	 * exactly titleFlowingOffset left of the clip's edge, which sits at a fifth of
	 * Menu.titleCornerWidth.
	 */
	private void drawDialogTitle(Graphics g) {
		if (titleFlowingOffset == 0)
			titleLabel.paint(g, titleX, titleY);
		else {			
			Rect oldClip = G.getGlobClip();
			int titleClipX = Menu.titleCornerWidth / 5;
			G.setGlobClip(titleClipX, 0, Midlet.width - (Menu.titleCornerWidth / 5), Midlet.height);
			int titleFlowingPercent = (75 * 100) / 75;
			int offset = (titleFlowingOffset * titleFlowingPercent) / 100;
			G.drawString(g, titleClipX - offset, titleY, title, Menu.bigFont);
			G.setGlobClip(oldClip);
		}
	}
	
	/**
	 * Builds the frame from Menu.gameInterfaceGp rect indices: a top row with 4 at each end (the
	 * right one with the boolean argument true) and 125 repeated between them; a second row of 112
	 * corners with 126 between; side columns of 97; and a bottom row of 98 corners with 127
	 * between. The full-screen clip is set again before the last corner is drawn.
	 */
	private void drawDialogFrame(Graphics g) {
		int dialogY = Menu.gameInterfaceGp.rects[4].h;
		int cornerWidth = Menu.gameInterfaceGp.rects[4].w;		
		G.drawSprite(g, Menu.gameInterfaceGp, 4, false, Menu.leftTitleCornerX,	0);
		for (int x = cornerWidth; x < Midlet.width - cornerWidth; x += Menu.gameInterfaceGp.rects[125].w)
			G.drawSprite(g, Menu.gameInterfaceGp, 125, false, x, 0);			 		
		G.drawSprite(g, Menu.gameInterfaceGp, 4, true, Midlet.width - cornerWidth, 0);
					
		cornerWidth = Menu.gameInterfaceGp.rects[112].w;		 	
		G.drawSprite(g, Menu.gameInterfaceGp, 112, false, 0, Menu.gameInterfaceGp.rects[4].h);
		
		// The clip stops cornerWidth short of the right edge and above the bottom band, so the
		// repeated pieces cannot run under the right corner.
		G.setGlobClip(0, dialogY,
				Midlet.width - cornerWidth, Midlet.height - Menu.bottomEmbossTileHeight - dialogY);
		for (int x = cornerWidth; x < Midlet.width - cornerWidth; x += Menu.gameInterfaceGp.rects[126].w)
			G.drawSprite(g, Menu.gameInterfaceGp, 126, false, x,
					Menu.gameInterfaceGp.rects[4].h);
	    
		G.setGlobClip(0, 0, Midlet.width, Midlet.height);
	   
		G.drawSprite(g, Menu.gameInterfaceGp, 112, true,
				Midlet.width - cornerWidth, Menu.gameInterfaceGp.rects[4].h);
 		
 		G.setGlobClip(0, dialogY, Midlet.width, Midlet.height - Menu.bottomEmbossTileHeight - dialogY);			
 		// Columns start below the second-row corners and step by Menu.frameBorderTileHeight; the
 		// clip cuts off the last one at the bottom band.
 		for (int y = dialogY + Menu.topEmbossCornersY + Menu.gameInterfaceGp.rects[112].h;
 				y < Midlet.height; y += Menu.frameBorderTileHeight) { 			
 			G.drawSprite(g, Menu.gameInterfaceGp, 97, false, 0, y);
 			G.drawSprite(g, Menu.gameInterfaceGp, 97, true, Midlet.width - cornerWidth, y);
 		}	 	
		
 		G.setGlobClip(0, 0, Midlet.width, Midlet.height);	 		
 		G.drawSprite(g, Menu.gameInterfaceGp, 98, false, Menu.leftBottomEmbossCornerX,
		 		Midlet.height - Menu.bottomEmbossTileHeight);
 		G.setGlobClip(0, 0, Midlet.width - cornerWidth, Midlet.height);
 		for (int x = cornerWidth; x < Midlet.width - cornerWidth;
 				x += Menu.gameInterfaceGp.rects[127].w)
	 		G.drawSprite(g, Menu.gameInterfaceGp, 127, false, x, Midlet.height - Menu.bottomEmbossTileHeight);
	 	
 		G.setGlobClip(0, 0, Midlet.width, Midlet.height);
 		G.drawSprite(g, Menu.gameInterfaceGp, 98, true, Midlet.width - cornerWidth,
 				Midlet.height - Menu.bottomEmbossTileHeight);
	}
	
	/**
	 * Draws a frame that scrolls with the component stack. Its top is firstCompY minus mScrollY
	 * minus the header height (rects[45].h with a title, else Menu.frameTopCornerHeight), and its
	 * body ends at top + header + compsHeight. Index 17 repeats every rects[7].h pixels under a
	 * clip covering that span, then 56 goes at the body end and 45 or 7 at the top. paint calls
	 * this before the components so they cover it.
	 */
	private void drawInnerDialog(Graphics g, boolean withTitle) {
		int heightGain;
		if (withTitle)
			heightGain = Menu.menuInterfaceGp.rects[45].h;
		else
			heightGain = Menu.frameTopCornerHeight;		
		int frameY = firstCompY - mScrollY - heightGain;
		int tileEndY = frameY + heightGain + compsHeight;
		Rect oldClip = G.getGlobClip();
		G.setGlobClip(0, frameY, Midlet.width, tileEndY - frameY);
		for (int y = frameY + Menu.menuInterfaceGp.rects[7].h; y < tileEndY;
			y += Menu.menuInterfaceGp.rects[7].h)
			G.drawSprite(g, Menu.menuInterfaceGp, 17, false,
			innerDialogX, y);
		G.setGlobClip(oldClip);
		
		G.drawSprite(g, Menu.menuInterfaceGp, 56, false, innerDialogX, tileEndY);
		
		if (withTitle) {
			G.drawSprite(g, Menu.menuInterfaceGp, 45, false, innerDialogX, frameY);
			
			innerTitleLabel.paint(g, x,
					frameY + (Menu.menuInterfaceGp.rects[45].h / 4));
			
			// For dialog 2, when the selected game part is above 0, its active icon goes at both
			// ends of the header: the right copy uses the boolean argument true and is aligned to
			// the header's right edge.
			if (titleId == 2) {
				int part = Settings.getSelectedGamePart();
				if (part > 0) {
					int yOffset = 
							(Menu.menuInterfaceGp.rects[45].h - Menu.gamePartsIconsSizes[part][1]) / 2;
					G.drawSprite(g, Menu.menuInterfaceGp,
						Menu.ID_GAME_PARTS_ACTIVE_ICONS[part], false, innerDialogX, frameY + yOffset);
					G.drawSprite(g, Menu.menuInterfaceGp,
						Menu.ID_GAME_PARTS_ACTIVE_ICONS[part], true, innerDialogX +
						Menu.menuInterfaceGp.rects[45].w -
						Menu.menuInterfaceGp.rects[Menu.ID_GAME_PARTS_ACTIVE_ICONS[part]].w, frameY + yOffset);
				}
			}
		} else
			G.drawSprite(g, Menu.menuInterfaceGp, 7, false, innerDialogX, frameY);
	}
	
	/**
	 * Forwards a control id together with this dialog's id, the same pair that onTouchEvent and
	 * update send.
	 */
	public void onClick(int controlId) {		
			Game.onClick(titleId, controlId);
	}
	
	/**
	 * Returns false and changes nothing when comp is not in this dialog. Otherwise it calls
	 * setFocus(false) on the component at the old focused index and records the new index;
	 * setFocus(true) is not called here.
	 */
	public boolean requestFocus(Comp comp) {
		int i = comps.indexOf(comp);
		boolean success = false;
		if (i >= 0) {
			comps.get(focused).setFocus(false);
			focused = i;
			success = true;			
		}		
		return success;
	}
	
	public int getChildCount() {
		return comps.size();
	}
	
	/**
	 * Bounds are inclusive on all four edges, so a touch exactly at x + width still counts.
	 */
	private boolean inDialog(int x, int y) {		
		return (x >= this.x && x <= this.x + width &&
				y >= this.y && y <= this.y + height);
	}
	
	/**
	 * Expects content coordinates, so callers add mScrollY to the screen y. When components
	 * overlap, the earliest added one wins.
	 */
	private Comp getChild(int x, int y) {				
		Comp c = null;
		if (getChildCount() > 0)
			for (int i = 0; i < comps.size(); i++) {
				Comp cc = comps.get(i);
				if (cc.hit(x, y)) {
					c = cc;					
					break;
				}
			}
		return c;
	}
	
	/**
	 * Shares mIsBeingDragged, mLastMotionY and mActivePointerId with onTouchEvent, so a drag
	 * started here is continued there.
	 */
	public boolean onInterceptTouchEvent(MotionEvent ev) {
	    /*
	     * This method JUST determines whether we want to intercept the motion.
	     * If we return true, onTouchEvent will be called and we do the actual
	     * scrolling there.
	     */
		
        /*
        * Shortcut the most recurring case: the user is in the dragging
        * state and he is moving his finger.  We want to intercept this
        * motion.
        */
        final int action = ev.getAction();
        if ((action == MotionEvent.ACTION_MOVE) && (mIsBeingDragged)) {
            return true;
        }

        switch (action & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE: {
                /*
                 * mIsBeingDragged == false, otherwise the shortcut would have caught it. Check
                 * whether the user has moved far enough from his original down touch.
                 */
                final int activePointerId = mActivePointerId;
                if (activePointerId != INVALID_POINTER) {
                    final int pointerIndex = ev.findPointerIndex(activePointerId);
                    final float y = ev.getY(pointerIndex);
                    final int yDiff = (int) Math.abs(y - mLastMotionY);
                    if (yDiff > mTouchSlop) {
                        mIsBeingDragged = true;
                        mLastMotionY = y;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_DOWN: {
                /*
                 * Remember location of down touch.
                 * ACTION_DOWN always refers to pointer index 0.
                 */
            	final float y = ev.getY();
            	// A down outside the dialog rectangle leaves the pointer id and last y untouched
            	// and never starts a drag.
            	if (!inDialog((int) ev.getX(), (int) y)) {
                    mIsBeingDragged = false;
            		break;
            	}
            	
                mLastMotionY = y;
                mActivePointerId = ev.getPointerId(0);

                /*
                * If being flinged and user touches the screen, initiate drag;
                * otherwise don't.  mScroller.isFinished should be false when
                * being flinged.
                */
                mIsBeingDragged = !mScroller.isFinished();
                break;
            }

            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                /* Release the drag */
                mIsBeingDragged = false;
                mActivePointerId = INVALID_POINTER;
                break;
            case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
        }

        /*
        * The only time we want to intercept motion events is if we are in the
        * drag mode.
        */
        return mIsBeingDragged;
    }
	
	private void onSecondaryPointerUp(MotionEvent ev) {
		
	}
	
	/**
	 * Returns false only for a down on a screen edge or outside the dialog; every other event is
	 * consumed. A down selects the component under the touch and stops any fling. Moves scroll the
	 * content by the change in y and drop the selection once the finger strays past touch slop on
	 * either axis. An up may fling and, if a component is still selected, delivers its click.
	 */
	public boolean onTouchEvent(MotionEvent ev) {		
		if (ev.getAction() == MotionEvent.ACTION_DOWN && ev.getEdgeFlags() != 0) {
	        return false;
	    }
	
	    if (mVelocityTracker == null) {
	    	mVelocityTracker = VelocityTracker.obtain();
	    }
	    mVelocityTracker.addMovement(ev);
	
	    final int action = ev.getAction();
	
	    switch (action & MotionEvent.ACTION_MASK) {
	        case MotionEvent.ACTION_DOWN: {
	            /*
	             * If being flinged and user touches, stop the fling. isFinished
	             * will be false if being flinged.
	             */
	        	final float y = ev.getY();
	        	// Hit test in content coordinates: the screen y plus mScrollY.
	        	final Comp c = getChild((int) ev.getX(), (int) y + mScrollY);
	        	// Any down inside the dialog counts as dragging, so moves scroll immediately
	        	// without first passing the slop.
	        	mIsBeingDragged = inDialog((int) ev.getX(), (int) y);
	        	if (!mIsBeingDragged)
	        		return false;
	        	selected = c;
	        	if (c != null) {
	        		c.setFocus(true);
	        		// Parent components receive the raw screen position, not the scrolled one.
	        		if (selected instanceof Parent)
	        			((Parent) selected).onDown((int) ev.getX(), (int) y);
	        	}
	            if (!mScroller.isFinished()) {
	                mScroller.abortAnimation();
	            }

	            // Remember where the motion event started
	            my = y;
	            mLastMotionY = y;
	            mx = ev.getX();
	            mLastMotionX = mx;
	            mActivePointerId = ev.getPointerId(0);
	            break;
	        }
	        case MotionEvent.ACTION_MOVE: {
		        if (mIsBeingDragged) {
	                // Scroll to follow the motion event
		        	final int activePointerIndex = ev.findPointerIndex(mActivePointerId);
		        	if (activePointerIndex >= 0) {
		        		final float y = ev.getY(activePointerIndex);
		        		// deltaY is positive when the finger moves up, which raises mScrollY:
		        		// moving from y 300 to 280 scrolls by 20.
		        		int deltaY = (int) (mLastMotionY - y);
		        		
		        		mLastMotionY = y;
		        		
		        		// Slop is measured from the down point (mx, my), not from the last move,
		        		// so slow drift still cancels the tap once it totals more than mTouchSlop.
		        		int xDiff = (int) Math.abs(ev.getX() - mx);
		        		final int yDiff = (int) Math.abs(y - my);
		        		if (selected != null) {
			        		if (yDiff > mTouchSlop || xDiff > mTouchSlop) {
			        			selected.setFocus(false);
			        			selected = null;
			        		}
		        		}
		                scrollBy(0, deltaY);
		        	}
		        }
                break;
	        }
	        case MotionEvent.ACTION_UP:
                if (mIsBeingDragged) {
                    final VelocityTracker velocityTracker = mVelocityTracker;
                    // Velocity is in pixels per second, capped at mMaximumVelocity. The sign is
                    // flipped for fling because a finger moving up (negative velocity) must raise
                    // mScrollY.
                    velocityTracker.computeCurrentVelocity(1000, mMaximumVelocity);
                    int initialVelocity = (int) velocityTracker.getYVelocity();

                    if ((getChildCount() > 0) && (Math.abs(initialVelocity) > mMinimumVelocity)) {
                        fling(-initialVelocity);
                    }

                    mActivePointerId = INVALID_POINTER;
                    mIsBeingDragged = false;
                    if (mVelocityTracker != null) {
                        mVelocityTracker.recycle();
                        mVelocityTracker = null;
                    }
                    
                    // Buttons are handed to update through waitingButton and keep their focus
                    // until then. A Parent reports its inner selected id, and other components
                    // send their own id unless it is -1.
                    if (selected != null) {
                    	if (selected instanceof Button) {
                    		// the click is delivered in update() once the button animation ends
                    		waitingButton = (Button) selected;
                    	} else {
	                    	if (selected instanceof Parent) {
	                    		final int selId = ((Parent) selected).getSelectedId();	                    	
	                    		Game.onClick(titleId, selId);	                    		
	                    	} else {
	                    		if (selected.id != -1)
	                    			Game.onClick(titleId, selected.id);
	                    	}                    	
	                    	selected.setFocus(false);
                    	}
                    }
                }
	            break;
	        // Resets only when dragging with components present; a selected component is left as
	        // it is.
	        case MotionEvent.ACTION_CANCEL:
	            if (mIsBeingDragged && getChildCount() > 0) {
	                mActivePointerId = INVALID_POINTER;
	                mIsBeingDragged = false;
	                if (mVelocityTracker != null) {
	                	mVelocityTracker.recycle();
	                	mVelocityTracker = null;
	                }
	            }
	            break;
	        case MotionEvent.ACTION_POINTER_UP:
                onSecondaryPointerUp(ev);
                break;
	    }
	    return true;
	}
	
	/**
	 * Starts the Scroller from the current offset with y bounded to 0 through compsHeight minus
	 * the padded height: height 300, paddings 10 and 10 and 500 of content give a limit of 220.
	 * Positions then reach the dialog through computeScroll.
	 */
	public void fling(int velocityY) {
        if (getChildCount() > 0) {
            int height = getHeight() - mPaddingBottom - mPaddingTop;
            int bottom = compsHeight;            
            mScroller.fling(mScrollX, mScrollY, 0, velocityY, 0, 0, 0,
                    Math.max(0, bottom - height));
        }
    }
	/**
	 * Sets both offsets without clamping; scrollTo is the clamped entry point.
	 */
	public void scrollToSuper(int x, int y) {
		if (mScrollX != x || mScrollY != y) {
            mScrollX = x;
            mScrollY = y;            
        }
	}
    public void scrollBy(int x, int y) {
        scrollTo(mScrollX + x, mScrollY + y);
    }
    
    /**
     * Chooses animated or immediate scrolling by mSmoothScrollingEnabled; a zero delta does
     * nothing.
     */
    private void doScrollY(int delta) {
        if (delta != 0) {
            if (mSmoothScrollingEnabled) {
                smoothScrollBy(0, delta);
            } else {
                scrollBy(0, delta);
            }
        }
    }
    
    /**
     * The animated branch first clamps the target into 0..maxY: at mScrollY 200 with maxY 220, a
     * request of 50 becomes 20. Calls within 250 ms of the previous one cancel any running
     * animation and scroll directly through scrollBy, which clamps on its own. mLastScroll is
     * updated on both paths.
     */
    public final void smoothScrollBy(int dx, int dy) {
        if (getChildCount() == 0) {
            // Nothing to do.
            return;
        }
        long duration = AnimationUtils.currentAnimationTimeMillis() - mLastScroll;        
		if (duration > ANIMATED_SCROLL_GAP) {
            final int height = getHeight() - mPaddingBottom - mPaddingTop;
            final int bottom = compsHeight;
            final int maxY = Math.max(0, bottom - height);
            final int scrollY = mScrollY;
            dy = Math.max(0, Math.min(scrollY + dy, maxY)) - scrollY;

            mScroller.startScroll(mScrollX, scrollY, 0, dy);            
        } else {
            if (!mScroller.isFinished()) {
                mScroller.abortAnimation();
            }
            scrollBy(dx, dy);
        }
        mLastScroll = AnimationUtils.currentAnimationTimeMillis();
    } 
    
    public final void smoothScrollTo(int x, int y) {
        smoothScrollBy(x - mScrollX, y - mScrollY);
    }
    
    /**
     * Does nothing with no components. y is clamped against the padded height and compsHeight, and
     * x against width with both side paddings, which gives 0 while those paddings are 0. Only an
     * actual change reaches scrollToSuper.
     */
    public void scrollTo(int x, int y) {
        if (getChildCount() > 0) {
            x = clamp(x, width - mPaddingRight - mPaddingLeft, width);
            y = clamp(y, getHeight() - mPaddingBottom - mPaddingTop, compsHeight);
            if (x != mScrollX || y != mScrollY) {
                scrollToSuper(x, y);
            }
        }
    }
    
    /**
     * Returns n limited to 0..child - my, or 0 when my >= child: with my 280 and child 500, 250
     * becomes 220 and -5 becomes 0.
     */
    private int clamp(int n, int my, int child) {
        if (my >= child || n < 0) {
            /* my >= child is this case:
             *                    |--------------- me ---------------|
             *     |------ child ------|
             * or
             *     |--------------- me ---------------|
             *            |------ child ------|
             * or
             *     |--------------- me ---------------|
             *                                  |------ child ------|
             *
             * n < 0 is this case:
             *     |------ me ------|
             *                    |-------- child --------|
             *     |-- mScrollX --|
             */
            return 0;
        }
        if ((my+n) > child) {
            /* this case:
             *                    |------ me ------|
             *     |------ child ------|
             *     |-- mScrollX --|
             */
            return child-my;
        }
        return n;
    }
	
	/**
	 * Returns null for an out-of-range index instead of throwing.
	 */
	public Comp getComp(int index) {
		return index < 0 || index >= comps.size() ? null : comps.get(index);
	}
	
	/**
	 * Sequence: set creating, free the previous dialog's bitmaps, build and fill the new dialog,
	 * center it (except id 8), wait for text generation, then free the previous dialog fully and
	 * make the new one current. The previous dialog's bitmaps go early, but its other resources
	 * are kept until the new dialog is ready.
	 */
	public static Dialog createDialog(int id) {
		creating = true;
		
		// With Settings.RU_UA, a request for 10 builds 107 instead, and 107 becomes the new
		// dialog's titleId.
		if (Settings.RU_UA && id == 10)
			id = 107;
		
		if (lastDialog != null) {			
			lastDialog.freeBitmaps();
				try {
					System.gc();
					Thread.sleep(15);
				} catch (InterruptedException e) {					
					e.printStackTrace();
				}
		}
		
		Log.d("Dialog", "Creating dialog " + id);
		// Dialog rectangle: the top lies below the top frame piece plus two thirds of
		// rects[112].h, the side margin is a third of rects[112].h, and the bottom stops half of
		// rects[98].h above the screen bottom. With rects[4].h 60 and rects[112].h 30, dy is 80
		// and dx is 10, so a 320-wide screen gives a 300-wide dialog.
		final int dy = Menu.gameInterfaceGp.rects[4].h + ((2 * Menu.gameInterfaceGp.rects[112].h / 3));
        final int dx = Menu.gameInterfaceGp.rects[112].h / 3;            
        // These ids start without a title; 42, 43, 100 and 102 set one later through setTitle.
        boolean setTitle = !(id == 42 || id == 43 || 
        		id == 100 || id == 102 || id == 117);            
	    final int dialogWidth = Midlet.width - (dx << 1);
	    final int dialogHeight = Midlet.height - dy - (Menu.gameInterfaceGp.rects[98].h / 2);	                    
	    Dialog dialog = new Dialog(id, setTitle, dx, dy, dialogWidth, dialogHeight);
	    // each dialog id gets its own set of components
		switch (id) {
			case 0:				
				// Optional buttons depend on settings, so the button count varies; each add places
				// the next button under the last because dialog.compsHeight grows.
				if (Settings.getSelectedLevel() != -1 && !Settings.isDemo())
					dialog.add(new Button(3, 
							dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(1, 
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				if (Settings.isDemo())
					dialog.add(new Button(10, 
							dialog.x, dialog.y + dialog.compsHeight,
							Midlet.width, 0));
				if (Settings.amaGMG)
					dialog.add(new Button(4,
							dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(5, 
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(7, 
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(8, 
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(9, 
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
				
			case 2:
				dialog.innerDialog = true;
				dialog.setInnerTitle(Settings.getGamePartName(Settings.getSelectedGamePart()));
				int level = 0;
				// Screens 240 or wider get 4 columns by 3 rows, narrower ones 3 by 4. Either way
				// there are 12 cells, numbered 0 to 11 row by row, each marked locked or unlocked
				// for the selected game part.
				int cols = Midlet.width >= 240 ? 4 : 3;
				int rows = Midlet.width >= 240 ? 3 : 4;				
				for (int y = 0; y < rows; y++) {					
					Grid grid = new Grid(dialog.x, dialog.y + dialog.compsHeight, 
							Midlet.width - (dialog.x << 1), 0);
					for (int x = 0; x < cols; x++) {						
						grid.addCell(level, Settings.isLevelLocked(Settings.getSelectedGamePart(),
								level) ? Menu.ID_LOCKED_LEVEL_CELL : Menu.ID_UNLOCKED_LEVEL_CELL);
						level++;
					}
					dialog.add(grid);
				}
				break;
			
			case 5:
				final String soundState = (SoundManager.getSoundFlag() ?
					Res.str(38) :
					Res.str(39));			
			    dialog.add(new Button(25, Res.str(25) + ": " +
			            soundState, dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    if (!Game.hasGameProcess())
			    	dialog.add(new Button(26, 
			    		dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));		    
			    break;
			    
			case 6:
			    dialog.dialogBgColor = DIALOG_BG_COLOR;
			    // x is recentered on the rects[55] width with a 20 pixel inset, and the score rows
			    // are 40 narrower than that piece, which leaves 20 on each side.
			    dialog.x = (Midlet.width - Menu.gameInterfaceGp.rects[55].w) / 2 + 20;
			    int scoreWidth = Menu.gameInterfaceGp.rects[55].w - 40;
			    dialog.add(new Text(30, Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
			    		Midlet.width - (dialog.x << 1), 0, true, true));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 20));
			    dialog.add(new TextGrid(Res.str(32), String.valueOf(Settings.getLastBubikScore()),
			    		dialog.x, dialog.y + dialog.compsHeight, scoreWidth, 10));
			    dialog.add(new TextGrid(Res.str(33), String.valueOf(Settings.getLastBonusScore()),
			    		dialog.x, dialog.y + dialog.compsHeight, scoreWidth, 10));
			    dialog.add(new TextGrid(Res.str(34),
			    		String.valueOf(Settings.getLastBubikScore() + Settings.getLastBonusScore()),
			    		dialog.x, dialog.y + dialog.compsHeight, scoreWidth, 10));
			    dialog.add(new TextGrid(Res.str(31),
			    		String.valueOf(Tools.formatTime(Settings.getLastTimePlayed())),
			    		dialog.x, dialog.y + dialog.compsHeight, scoreWidth, 10));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 20));
			    dialog.add(new Button(3,
			    		dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    break;
			    
			case 7:
			    dialog.dialogBgColor = DIALOG_BG_COLOR;
			    dialog.add(new Text(Settings.getHelpSectionTitleId(Settings.curHelpSection),
			    	Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0, true));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 10));	
			    dialog.add(new Text(Settings.getHelpSectionTextId(Settings.curHelpSection),
			    	Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 10));
			    
			    // The last help section ends with button 24 instead of 3.
			    if (Settings.curHelpSection < Settings.getHelpSectionsCount() - 1)
			    	dialog.add(new Button(3,
			    			dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    else
			    	dialog.add(new Button(24,
			    			dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));				
			    break;    
            
			case 8:
			    dialog.dialogBgColor = DIALOG_BG_COLOR;
			    // x is doubled and also used as the height of the leading spacer; this dialog is
			    // not vertically centered afterwards.
			    dialog.x *= 2;
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, dialog.x));
			    dialog.add(new Text(Cubes.appName,
				    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0));
			    dialog.add(new Text(46,
					    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0));
			    dialog.add(new Text(Cubes.version,
					    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0));
			    if (Settings.amaGMG) {
			    	dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, dialog.x));
			    	dialog.add(new Text("Support:\n" + "support@publisher.example",
						    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0));
			    }
			    break;   
			 	
			case 9:
			    dialog.dialogBgColor = DIALOG_BG_COLOR;
			    dialog.add(new Text(23,
					    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight,
					    Midlet.width - (dialog.x << 1), 0, true));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
			    dialog.add(new Button(13,
			    	dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    dialog.add(new Button(14,
			    	dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    break;
			    
			case 10:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				String announceText = Res.str(98);
				announceText += "\n" + Res.str(101);
				dialog.add(new Text(announceText, Menu.getBigFont(),
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));					
				dialog.add(new Button(13,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(14,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
			    
			case 12:
			    Map.clear();
				// Button ids are section numbers. Section 0 gets no icon, and the other sections
				// take the inactive icon set while they are locked.
				for (int section = 0; section < Settings.GAME_PARTS_COUNT; section++) {			    	
				    String name = Settings.getGamePartName(section);			    	
				    Button b = new Button(section, name, dialog.x, dialog.y + dialog.compsHeight, 
				    			Midlet.width, 0);
				    if (section > 0) {
				    	int[] icons = Settings.isGamePartLocked(section) ? 
				    				Menu.ID_GAME_PARTS_INACTIVE_ICONS :
				    				Menu.ID_GAME_PARTS_ACTIVE_ICONS;
				    	b.setIcon(Menu.menuInterfaceGp, icons[section]);
				    }
				    dialog.add(b);
				}
			    break;
			    
			case 18:
				if (SoundManager.getSoundFlag())
					SoundManager.stop();
				dialog.add(new Button(3,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(11,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(7,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(24,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
			    
			// No components are added; only x and y move, centering the rects[55] piece that paint
			// draws for this id.
			case 20:
				int loadingFrameWidth = Menu.gameInterfaceGp.rects[55].w;
				int loadingFrameHeight = Menu.gameInterfaceGp.rects[55].h;			    
				dialog.x = (Midlet.width - loadingFrameWidth) / 2;
				dialog.y = (Midlet.height - loadingFrameHeight) / 2;
			    break;
			    
			case 24:
			    dialog.dialogBgColor = DIALOG_BG_COLOR;
			    dialog.add(new Text(22,
					    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight,
					    Midlet.width - (dialog.x << 1), 0, true));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
			    dialog.add(new Button(13,
			    		dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    dialog.add(new Button(14,
			    		dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    break;
            	
			case 25:
				dialog.innerDialog = true;
				dialog.add(new PicButton(38, 
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, dialog.width, 20, true));
				dialog.add(new PicButton(39,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
            	
			case 26:
			    dialog.dialogBgColor = DIALOG_BG_COLOR;
			    dialog.add(new Text(27,
					    Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight,
					    Midlet.width - (dialog.x << 1), 0, true));
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
			    dialog.add(new Button(13,
			    	dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    dialog.add(new Button(14,
			    	dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
			    break;
			    
			case 42:
			case 43:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.setTitle(29);
				dialog.add(new Text(id,
					Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight,
					Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Text(44,
					Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight,
					Midlet.width - (dialog.x << 1), 0, true));					
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				dialog.add(new Button(13,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(14,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
				
			case 59:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
			    dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 10));					
				// Indexes the tutorial tables by the selected level, so a valid level must be
				// selected before id 59 is requested.
				dialog.add(new Text(Settings.TUTORIAL_TITLES_IDS[Settings.getSelectedLevel()],
						Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));					
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 10));					
			    dialog.add(new Text(Settings.TUTORIAL_TEXT_IDS[Settings.getSelectedLevel()],
					Menu.getTextFont(), dialog.x, dialog.y + dialog.compsHeight,
					Midlet.width - (dialog.x << 1), 0, false));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 10));					
				dialog.add(new Button(3,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 10));					
				break;
				
			case 100:
			case 102:
				dialog.setTitle(10);
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.add(new Text(id, Menu.getTextFont(),
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1),
						0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				dialog.add(new Button(17,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
				
			case 103:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.setTitle(28);
				dialog.add(new Text(id, Menu.getTextFont(),
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width - (dialog.x << 1),
						0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				dialog.add(new Button(24,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
				
			case 107:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.add(new Text(Res.str(108),
						Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				dialog.add(new Button(109,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(110,
					dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
				
			case 109:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.add(new Text(Res.str(111), Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				dialog.add(new Text(Res.str(112), Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				dialog.add(new Button(13,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(14,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
				
			case 110:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.add(new Text(Res.str(117), Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				// Adds buttons 118 to 121, the same ids the cases below build as dialogs.
				for (int choice = 0; choice < 4; choice++)
					dialog.add(new Button(choice + 118,
							dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
			    
			case 118:
			case 119:
			case 120:
			case 121:
				dialog.dialogBgColor = DIALOG_BG_COLOR;
				dialog.add(new Text(Res.str(111), Menu.getBigFont(), dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));
				
				// ids 118..121 map to texts 113..116
				dialog.add(new Text(Res.str(id - 118 + 113), Menu.getBigFont(),
						dialog.x, dialog.y + dialog.compsHeight,
						Midlet.width - (dialog.x << 1), 0, true));
				
				dialog.add(new Spacer(dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 25));

				dialog.add(new Button(13,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				dialog.add(new Button(14,
						dialog.x, dialog.y + dialog.compsHeight, Midlet.width, 0));
				break;
			
			default: break;
		}
		
		// Centering shifts the components added above; id 8 keeps its leading spacer at the top
		// instead.
		if (id != 8)
			dialog.vertCenter();

		// give pending text labels some time to finish generating
		int iter = 0;
		while (TextLabel.generating()) {
			try {
				Thread.sleep(5);
				System.gc();
			} catch (InterruptedException e) {				
				e.printStackTrace();
			}
			iter++;
			// Gives up after 101 passes of at least 5 ms each, so at least about half a second,
			// and continues even if generation is unfinished.
			if (iter > 100)
				break;
		}
		
		creating = false;
				
		// Freed only now, after the new dialog is complete; afterwards lastDialog points at the
		// new one.
		if (lastDialog != null)
			lastDialog.free();
		lastDialog = dialog;
		Log.d("Dialog", "Created dialog " + id);
		System.gc();
		return dialog;
	}
	
	
	/**
	 * Uses the same size, colors, serif bold typeface and shadow as the main title label.
	 */
	private void setInnerTitle(String s) {
		innerDialogTitle = s.toUpperCase();
		innerTitleLabel = new TextLabel(width, height, Midlet.width / 16, 0xffffff, 0xff, true);
		innerTitleLabel.setTypeface(Typeface.create(Typeface.SERIF.toString(), Typeface.BOLD));
		innerTitleLabel.setShadow(0x691969);							
		innerTitleLabel.setText(innerDialogTitle);
	}
	
	/**
	 * Full release of every component and of the title label; createDialog calls it on the dialog
	 * being replaced.
	 */
	private void free() {
		for (int i = 0; i < comps.size(); i++) {
			Comp c = comps.get(i);
			c.free();
		}
		titleLabel.free();
	}
	
	/**
	 * Calls freeBitmap on every component and on the title label; createDialog does this to the
	 * outgoing dialog before building the next one.
	 */
	public void freeBitmaps() {
		for (int i = 0; i < comps.size(); i++) {
			Comp c = comps.get(i);
			c.freeBitmap();
		}
		titleLabel.freeBitmap();
	}
	
	/**
	 * Recomputes the title position the same way the constructor does; dialogs built with setTitle
	 * false need this, since their titleX and titleY were left at 0.
	 */
	private void setTitle(int titleId) {
		title = Res.str(titleId);
		if (titleId >= 0)
			titleLabel.setText(Res.str(titleId).toUpperCase());
		if (title != null) {
			titleY = Menu.gameInterfaceGp.rects[4].h - titleLabel.getHeight();
			titleY = titleY >> 1;
			--titleY;
			titleX = (Midlet.getWidth() - titleLabel.getWidth());
			titleX = titleX >> 1;
		}
	}
	
	public void pause() {
		
	}
	/**
	 * Pulls the next offset from a running fling or animated scroll and applies it through the
	 * clamped scrollTo; update calls this on every tick.
	 */
	public void computeScroll() {
		if (mScroller.computeScrollOffset()) {
			int x = mScroller.getCurrX();
			int y = mScroller.getCurrY();
			scrollTo(x, y);
		}
	}
	
	public void setKeys(int pressedKey, int releasedKey) {		
		this.pressedKey = pressedKey;
		this.releasedKey = releasedKey;		
	}
	
	/**
	 * Runs once per tick: advances scrolling, sends the held button click once its animation has
	 * finished, then forwards key codes -6 and -7 as requests -2 and -1 with this dialog's id.
	 * pressedKey keeps the value set by setKeys and is not cleared here.
	 */
	public void update(int time) {
		computeScroll();
		if (waitingButton != null) {
			if (waitingButton.animationFinished()) {
				Game.onClick(titleId, waitingButton.id);
				waitingButton.setFocus(false);
				waitingButton = null;
			}
		}
		
		switch (pressedKey) {
			case -6:
				Midlet.game.processDialogRequests(titleId, -2);
				break;
		    	
			case -7:
				Midlet.game.processDialogRequests(titleId, -1);				
				break;
			    	
			default: break;
		}
	}
	/**
	 * Regenerates the current dialog's label and component textures; does nothing before the first
	 * createDialog.
	 */
	public static void refresh() {
		if (lastDialog != null)
			lastDialog.refreshTextures();
	}
	private void refreshTextures() {
		titleLabel.regenerate();
		if (innerTitleLabel != null)
			innerTitleLabel.regenerate();
		for (int i = 0; i < comps.size(); i++) {
			Comp c = comps.get(i);
			c.regenerate();
		}
		
	}

	/**
	 * True only between the start and the end of createDialog.
	 */
	public static boolean isCreating() {
		return creating;
	}
}
