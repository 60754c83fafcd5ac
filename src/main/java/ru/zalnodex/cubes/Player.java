/*
 * Wraps an Android MediaPlayer for one raw resource and tracks two flags: needPrepare, set on
 * creation, stop, error and completion, and prepared, set once a prepare succeeds. start stops any
 * playback, revalidates, then plays only if prepared. revalidate resets and prepares again when
 * needed, and on failure reload replaces the MediaPlayer with a new one on the same resource.
 */
package ru.zalnodex.cubes;

import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.IOException;

public class Player implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener,
        MediaPlayer.OnCompletionListener {
        public static final String STARTED = "STARTED";
        private int mpState = STATE_IDLE;
        private int resId = 0;
        private boolean needPrepare = false;
        private boolean prepared = false;
        public static final int STATE_IDLE = -1;
        public static final int STATE_PREPARED = 0;
        public static final int STATE_ERROR = -2;
        public static final int STATE_COMPLETED = 1;
        MediaPlayer mp;
       
    public Player(int resource, String type) {
                this.resId = resource;
               
                mp = new MediaPlayer();
                mp.setOnPreparedListener(this);
                mp.setOnErrorListener(this);
                mp.setOnCompletionListener(this);
                needPrepare = true;
        }

    /**
     * Points the player at the resource's offset and length inside the package and prepares it
     * synchronously; the descriptor is closed once the data source is set.
     */
    public void realize() throws Exception, IOException {
                mp.reset();
                Resources res = Midlet.getResources();
                AssetFileDescriptor afd = res.openRawResourceFd(resId);
                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
                mp.prepare();
                needPrepare = false;
                prepared = true;
    }

    /**
     * Only a count above 1 turns looping on; 0 or 1 plays once.
     */
    public void setLoopCount(int count) {
                mp.setLooping(count > 1);
    }
    public void prefetch() throws Exception, IOException {
        }
    public String getState() {
                return isPlaying() ? STARTED : null;
    }

    public void start() {
       	Log.d(this.getClass().getSimpleName(), "start("+resId+")");
               
		// Stopping first makes a start during playback restart the sound rather than continue it.
		stop();
                this.revalidate();
                if(prepared) {
                	mp.start();
                }
    }
       
    public void stop() {
    	Log.d(this.getClass().getSimpleName(), "stop("+resId+")");
               
                if(isPlaying()) {
                        mp.stop();
                        // A stopped player must be prepared again before the next start.
                        needPrepare = true;
                }
    }

        /**
         * MediaPlayer.isPlaying throws IllegalStateException when the player is in an invalid
         * state; that case is reported as not playing.
         */
        public boolean isPlaying() {
                boolean playing = false;
                try {
                	playing = mp.isPlaying();
                } catch(IllegalStateException ex) {
                	ex.printStackTrace();
                }
                return playing;
        }

	public void revalidate() {
		// Set after an error, a completion or a stop, so the next start prepares the player again.
		if(needPrepare) {
        		try {
        			Log.d(this.getClass().getSimpleName(), "REVALIDATING "+resId);
                	
                	// Cleared before the reset so that a failed prepare keeps start from playing
                	// unless reload succeeds.
                	prepared = false;
                	mp.reset();
                	
            		mp.prepare();
            		needPrepare = false;	
        		} catch (IllegalStateException ex) {
        			ex.printStackTrace();
                	reload();
        		} catch (IOException ex) {
        			ex.printStackTrace();
                	reload();        			
        		}        		
		}
	}
	
	/**
	 * Releases the old player and builds a new one with the same listeners and data source; if a
	 * step fails, the flags keep their values, so prepared stays false after a failed revalidate.
	 */
	private void reload() {
        mp.release();
        mp = new MediaPlayer();
        mp.setOnPreparedListener(this);
        mp.setOnErrorListener(this);
        mp.setOnCompletionListener(this);
        
        Resources res = Midlet.getResources();
        AssetFileDescriptor afd = res.openRawResourceFd(resId);
        try {
            mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        	afd.close();
			mp.prepare();
			needPrepare = false;
            prepared = true;
		} catch (IllegalArgumentException ex) {
			ex.printStackTrace();
		} catch (IllegalStateException ex) {
			ex.printStackTrace();
		} catch (IOException ex) {
			ex.printStackTrace();
		}	
	}
	
    /* Implement listeners */
    @Override
    public void onPrepared(MediaPlayer player) {
            // Events from a player other than the current mp, such as one replaced by reload, are
            // ignored.
            if(player == mp) {
                    mpState = STATE_PREPARED;
                    needPrepare = false;
                    prepared = true;
            }
    }
    
    @Override
    public boolean onError(MediaPlayer player, int what, int extra) {
            Log.e(this.getClass().getSimpleName(), "Error: "+what+" "+extra+" state: "+mpState+" resId: "+resId);
            mpState = STATE_ERROR;
            needPrepare = true;
            // Returning true marks the error as handled, so MediaPlayer does not also call
            // onCompletion.
            return true;
    }
       
    @Override
    public void onCompletion(MediaPlayer player) {
           	Log.d(this.getClass().getSimpleName(), "COMPLITED "+resId);
            if(player == mp) {
                    mpState = STATE_COMPLETED;
                    needPrepare = true;
            }
    }

}
