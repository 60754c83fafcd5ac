/*
 * Loads, caches and plays frame-based sprite animations and the movies built from them, keeping
 * all loaded data in static tables keyed by file name, with a load count per file. Each animation
 * packs its tracks into bytes: for each track a type, a 16-bit value, a name and X/Y key series,
 * plus a visibility bitmap. play turns elapsed time into a frame and gets positions from
 * getPosValue. It then draws sprite tracks, reference tracks that borrow motion from a sibling
 * animation, and movie tracks that play another animation recursively. Movies need loadMovFile,
 * then prepareMovie (which loads the files and background they use), then play, then clearMovie or
 * removeMovFileData; plain animation files need paired loadAnmFile/removeAnmFileData calls.
 */
package ru.zalnodex.cubes;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;

// ---------------------------------------------------------------------------------
public final class Anm implements IAnm
{
	// Static data
	private static Hashtable ms_nameMap;		// Anm fileName-								
												// (Anm name - Anm)HashMap
	private static Hashtable ms_arrMap;			// Anm fileName - Anm[]HashMap
	/**
	 * A file is read only when its count goes from 0 to 1 in loadAnmFile, and its data is dropped
	 * only when removeAnmFileData brings the count back to 0.
	 */
	private static Hashtable ms_loaded;			// Anm fileName - LoadCount
	/**
	 * Indexed by the 16-bit value of a movie track; loadMovFile fills it with the names read from
	 * the movie file, each with "3" appended.
	 */
	private static String[] ms_movAnmFiles;		// Array of Anm file names used in movie
	/**
	 * prepareMovie sizes this to match ms_movAnmFiles. Each true entry is one load reference that
	 * clearMovie gives back, so a file named by several tracks is loaded and released only once.
	 */
	private static boolean[] ms_movUsedAnm;		// Array of vars showing whether Anm file is used in movie (loaded)
	/**
	 * A value whose last four characters equal MAP_EXT is loaded as a tile map; any other value
	 * longer than four characters is loaded as an image.
	 */
	private static Hashtable ms_moviesBack;		// Movie name - background picName NameMap
	private static Image ms_curMovBack;		// Image of current movie background
	private static String ms_curMovFile;		// Name of file with current movie
	private static String ms_curMov;		// Name of current movie
	/**
	 * Viewport size given to prepareMovie for a map background; play clamps the locator by half of
	 * each size so the view stays inside the map.
	 */
	private static int ms_movViewDx;
	private static int ms_movViewDy;
	/**
	 * True only while the current movie's background is a tile map, in which case play draws the
	 * map instead of an image.
	 */
	private static boolean ms_isMoviesMap;

	/**
	 * Shared by all animations read from one file; removeAnmFileData frees its images through the
	 * first of them.
	 */
	private GraphPair m_gp;		// GraphPair
	/**
	 * Counted in frames, with frames running 0..m_duration inclusive; multiply by DT to get time
	 * units, as getDur does.
	 */
	private short m_duration;		// Animation duration
	
	/**
	 * All animations read from the same file, in file order; a reference track picks its target by
	 * index in this array.
	 */
	private Anm[] m_arr;

	// Object-data
	private int m_startTime;	// Start time (-1 if not set)
	/**
	 * Each track starts at its m_trOffsets entry. It holds a type byte, a big-endian 16-bit value
	 * at SHORT_VAL, and a length-prefixed name at NAME_OFFSET. One byte each at SER_X_KEY_OFFSET
	 * and SER_Y_KEY_OFFSET caches the last key found by getPosValue. The key series are stored
	 * elsewhere in the same array.
	 */
	private byte[] m_tracks;		// tracks data
	private short[] m_trOffsets;//	tracks offsets
	/**
	 * One bit per frame per track, most significant bit first; each track owns ((m_duration + 1)
	 * >> 3) + 1 bytes.
	 */
	private byte[] m_visible;	// visibility data
	/**
	 * Entry 2*t is track t's X series and 2*t+1 its Y series, each pointing at a key-count byte in
	 * m_tracks. For a reference track the two entries point at single bytes holding the target
	 * index and track number. For the action track the X entry points at the action keys.
	 */
	private short[] m_serOffset;	// serials offsets
	/**
	 * One bit per track, most significant first, used by play for movie tracks; stays null for
	 * files of version 41 or older.
	 */
	private byte[] m_invTracks;	// invert information for movie animation tracks

	/**
	 * play shifts the whole animation by this track's position, so its motion acts as a camera
	 * offset.
	 */
	private short m_locatorNum;	// Locator number (-1 if no locator)		
	/**
	 * When true, key times and values are two bytes big-endian; otherwise each is one signed byte.
	 * This also applies to action key times.
	 */
	private boolean m_shortKeys;

	// Rotation around Z
	private float angleZ;
	
	// ---------------------------------------------------------------------------------
	public Anm()
	{
		// m_startTime starts at zero here; loadAnmFile sets it to -1 through resetAllAnmInFile
		// after reading, and -1 for the locator means play applies no origin shift.
		m_invTracks = null;
		m_locatorNum = -1;
		angleZ = 0;
	}

	// ---------------------------------------------------------------------------------
	static {
		ms_nameMap = new Hashtable(10);
		ms_arrMap = new Hashtable(10);
		ms_loaded = new Hashtable(10);
		// Empty arrays rather than null, so loops over them run zero times before any movie file
		// is read.
		ms_movAnmFiles = new String[0];
		ms_movUsedAnm = new boolean[0];
		ms_moviesBack = new Hashtable(5);
		ms_curMov = "";
	}
	
	// ---------------------------------------------------------------------------------
	public static final String[] getActionStrings(Anm _anm) {
		
		// Keys are read in order after a key-count byte. Each key is a time of one or two bytes, a
		// length byte, then that many string bytes, decoded with the platform default charset.
		// Returns an empty array when there is no action track.
		int     i, atNum, keyCnt, len, offset;
		String  res[] = new String[0];
		atNum = getActionTrackNum(_anm);
		
		if(atNum != -1) {
			// Series offsets come in X/Y pairs, so the action data sits at entry 2*atNum; offset
			// then moves past the count byte to the first key.
			offset = (atNum + atNum);
			offset = _anm.m_serOffset[offset];
			offset++;
			keyCnt = _anm.m_tracks[offset-1];
			
			res = new String[keyCnt];
			
			for(i = 0; i < keyCnt; i++) {
				// Steps over the key time, which is two bytes when keys are short.
				if(_anm.m_shortKeys) offset += 2;
				else offset ++;
				
				len = _anm.m_tracks[offset];
				offset ++;
				res[i] = new String(_anm.m_tracks, offset, len);

				offset = offset + len;
			}
		}
		return(res);
	}
	
	// ---------------------------------------------------------------------------------
	public static final int[] getActionTimes(Anm _anm) {
	
		// Walks the same layout as getActionStrings but keeps each key time, scaled from frames to
		// time units; for example, stored frame 12 becomes 12*DT. Each string is skipped by its
		// length byte so the next time is read at the right place.
		int     i, atNum, keyCnt, len, offset;
		int     val[] = new int[0];
		atNum = getActionTrackNum(_anm);
		
		if(atNum != -1) {
			offset = (atNum + atNum);
			offset  = _anm.m_serOffset[offset];
			offset++;
			keyCnt = _anm.m_tracks[offset - 1];
			
			val = new int[keyCnt];
			for(i = 0; i < keyCnt; i++) {
				if(_anm.m_shortKeys) {
					val[i] = Tools.byteArrToShort(_anm.m_tracks, offset);
					offset += 2;
				}
				else {
					val[i] = _anm.m_tracks[offset];
					offset ++;
				}
				val[i] *= DT;
				
				// Skip the action string
				len = _anm.m_tracks[offset];
				offset ++;
				offset += len;
			}
		}
		return(val);
	}
	
	// ---------------------------------------------------------------------------------
	private static final int getActionTrackNum(Anm _anm) {
		// Returns the index of the first track whose type byte is TRACK_TYPE_ACTION, or -1; any
		// later action track is ignored.
		int     i, len, offset, res;
		short   offs[];
		byte    tracks[];
	
		res = -1;
		offs = _anm.m_trOffsets;
		tracks = _anm.m_tracks;
		
		len = offs.length;
		for(i = 0; i < len; i++) {
		
			offset = offs[i];
			
			// Track type 4 is the actions track
			if(tracks[offset] == TRACK_TYPE_ACTION) {
				res = i;
				break;
			}
		}
	
		return(res);
	}

	// ---------------------------------------------------------------------------------
	public static final int getTrackPos(Anm _anm, boolean _isX, int _time, String _tName, boolean _checkLocatorType)
	{
		// Get track position at time _time of param track with name _tName. 
		int     ret = 0, trackNum;
		// When no track matches, the result is 0.
		trackNum = getTrackNum(_anm, _tName, _checkLocatorType);
		if (trackNum >= 0)
			ret = getTrackPos(_anm, _isX, _time, trackNum);
		return ret;
	}
	
	// ---------------------------------------------------------------------------------
	public static final int getTrackNum(Anm _anm, String _tName, boolean _checkLocatorType)
	{
		// Scans tracks in order and returns the first whose name matches, or -1. With
		// _checkLocatorType only locator tracks are compared. The name is the length byte at
		// NAME_OFFSET followed by that many bytes.
		int     i, offset, len, result;
		short   offs[];
		
		byte  tracks[];
		result = -1;
		offs = _anm.m_trOffsets;
		tracks = _anm.m_tracks;
		
		len = offs.length;
		for(i = 0; i < len; i++) 
		{
			offset = offs[i];
			// Track type 2 is a locator track
			if (_checkLocatorType && tracks[offset] != TRACK_TYPE_LOCATOR)
				continue;
			offset += NAME_OFFSET;
			String _name = new String(tracks, offset + 1, tracks[offset]);
			if (_name.equals(_tName))
			{
				result = i;
				break;
			}
		}

		return result;
	}

	// ---------------------------------------------------------------------------------
	public static final int getTrackPos(Anm _anm, boolean _isX, int _time, int _trackNum)
	{
		// Get track position at time _time of param track with num _trackNum. 
		int     offset, serOffset;
		int     ret, timeRest;

		offset = _anm.m_trOffsets[_trackNum];
		
		// X series sit at 2*track and Y series at 2*track+1.
		serOffset = _trackNum;
		serOffset += serOffset;
		if(!_isX) serOffset++;
		
		serOffset = _anm.m_serOffset[serOffset];
		
		// The cache byte for the chosen axis lets getPosValue resume its key search; this lookup
		// also updates that cache.
		offset += (_isX ? SER_X_KEY_OFFSET : SER_Y_KEY_OFFSET);
		// Splits the time into a whole frame and the remainder inside it; for example, _time =
		// 2*DT + 3 with DT above 3 gives frame 2 and remainder 3 for sub-frame interpolation.
		timeRest = (_time % DT);
		ret = _time / DT;
		ret = getPosValue(_anm.m_tracks, offset, serOffset, ret, timeRest, _anm.m_shortKeys);
		
		return (ret);
	}

	// ---------------------------------------------------------------------------------
	public static final void resetAnimation(Anm _anm)
	{
		// -1 marks the start as unset, so the next play call starts the animation at that call's
		// game time.
		resetAnimation(_anm, -1);
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetAnimation(Anm _anm, long _time){
	
		int     trOffset;
		int     trCnt;
		
		// Zeroes every track's cached key index so the next position search begins at each series'
		// first key.
		trCnt = _anm.m_trOffsets.length;
		for (int i=0; i<trCnt; i++)
		{
			trOffset = _anm.m_trOffsets[i];
			
			// Reset the remembered X/Y key positions
			_anm.m_tracks[trOffset + SER_X_KEY_OFFSET] = 0;
			_anm.m_tracks[trOffset + SER_Y_KEY_OFFSET] = 0;
		}
		
		// The long is narrowed to int; -1 leaves the animation waiting for play to set its start.
		_anm.m_startTime = (int)_time;
		// Also clears any rotation set by rotateZ.
		_anm.angleZ = 0.0f;
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetAnimation(String _file, String _anmName, long _time){
	
		Hashtable animsMap;
		Anm anm;
		
		// The file must be loaded and must contain the name, because neither lookup result is
		// checked.
		animsMap = (Hashtable)(ms_nameMap.get(_file));
		
		anm = (Anm)animsMap.get(_anmName);

		resetAnimation(anm, _time);
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetAnimation(String _file, String _anmName){
	
		Hashtable animsMap;
		
		animsMap = (Hashtable)(ms_nameMap.get(_file));
		resetAnimation((Anm)animsMap.get(_anmName), -1);
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetAllAnmInFile(String _file, long _time){
	
		Anm anms[], anm;
		
        // Resets through the file-order array, so this includes any animation whose name a later
        // duplicate replaced in the name map.
        anms = (Anm[]) (ms_arrMap.get(_file));
		for (int i = 0; i < anms.length; i++) 
		{
			anm = anms[i];
			resetAnimation(anm, _time);
		}
	}
	
	// ---------------------------------------------------------------------------------
	public static final boolean play(Graphics _g, Anm _anm, boolean _invert, int _screenX, int _screenY, long _gameCurrentTime, long _currentStartTime, boolean _cycle, boolean _isMovie) {
	
		// Draws one frame and returns true only when a non-cycling animation has run past its last
		// frame. Time becomes a frame index and the locator track gives an origin shift. Each
		// sprite, movie or reference track is then drawn if its visibility bit is set at that
		// frame.
		Anm refAnm;
		boolean finished = false;
		boolean isShort, visible;
		int sTime, timeRest, trackType, tmp, tmp2, bTime = 0;
		int i, k, x, y, x1, y1;
		int xOffset, yOffset, trOffset, duration, locIdx2, trackNum;
		int lDx, lDy;
        long curTime;

        int trackCnt;
		
		// Top-level mirroring is ignored for movies; their movie tracks take mirroring from
		// m_invTracks instead.
		if (_invert && _isMovie)
			_invert = false;
		
		// A non-negative _currentStartTime overrides the animation's own start; nested movie
		// tracks use this to pass their start offset.
		if (_currentStartTime < 0) 
			sTime = (_anm.m_startTime);
		else 
			sTime = (int)_currentStartTime;

		// If start time not set, setting it
		if (_anm.m_startTime < 0)
		{
			// The first play after a reset pins the start to the current game time, so frame 0 is
			// shown at that moment.
			_anm.m_startTime = ((int)_gameCurrentTime);
			if (_currentStartTime < 0) 
			sTime = (_anm.m_startTime);
		}
		
        curTime = _gameCurrentTime;

		// Only movies keep the remainder, so plain animations snap to whole frames while movie
		// tracks move smoothly between keys.
		tmp = (int)(curTime - sTime);
		bTime = tmp;
		bTime /= DT;
		if(_isMovie)
			timeRest = (tmp % DT);
		else 
			timeRest = 0;
		
		duration = (_anm.m_duration);
		
		tmp2 = duration;
		tmp2 *= DT;
		// Past the end, a cycling animation wraps into 0..duration; for example, duration 9 at
		// frame 23 gives 23 % 10 = 3. A non-cycling one holds its last frame and reports finished.
		if (tmp > tmp2) 
		{
			if(_cycle) {
				tmp = duration; tmp++;
				bTime = bTime % tmp; 
			}
			else {
				bTime = duration;
				finished = true;
			}
		}
		
		lDx = 0;
		lDy = 0;
		// With a locator, everything is drawn at the screen point minus the locator's position, so
		// the locator point itself lands on (_screenX, _screenY).
		tmp2 = _anm.m_locatorNum;
		if (tmp2 >= 0) {
		
			tmp = _anm.m_trOffsets[tmp2];
			
			locIdx2 = tmp2 + tmp2;
			xOffset = _anm.m_serOffset[locIdx2];
			yOffset = _anm.m_serOffset[locIdx2 + 1];
			
			lDx = getPosValue(_anm.m_tracks, tmp + SER_X_KEY_OFFSET, xOffset, bTime, timeRest, _anm.m_shortKeys);
			lDy = getPosValue(_anm.m_tracks, tmp + SER_Y_KEY_OFFSET, yOffset, bTime, timeRest, _anm.m_shortKeys);
		}
		
		if (_isMovie) {
			if (ms_curMovBack != null) {
				_g.drawImage(ms_curMovBack, _screenX - lDx, _screenY - lDy, 0);
			}
			else if (ms_isMoviesMap) {
			
				// The locator is clamped between half the viewport and the map size minus half the
				// viewport; a 100-wide view on a 500-wide map keeps lDx in 50..450. The clamped
				// value also shifts the tracks below.
				int halfViewDx = (ms_movViewDx >> 1);
				int halfViewDy = (ms_movViewDy >> 1);
				lDx = Tools.clampInt(lDx, halfViewDx, Map.getWidth() - halfViewDx);
				lDy = Tools.clampInt(lDy, halfViewDy, Map.getHeight() - halfViewDy);
				Map.setWorldPos(lDx - halfViewDx, lDy - halfViewDy);
				Map.draw(_g, _screenX - halfViewDx, _screenY - halfViewDy, _gameCurrentTime);
			}
		}
		
		// Mirroring flips the locator offset around the screen point.
		if(_invert) x = _screenX + lDx;
		else x = _screenX - lDx;
		
		y = _screenY - lDy;
		
		trackCnt = _anm.m_trOffsets.length;
		for (k=0; k<trackCnt; k++)
		{
			// trackNum, the data arrays and duration may be swapped for a reference target below,
			// while k still indexes this animation.
			trackNum = k;
			refAnm = null;
			duration = (_anm.m_duration);
			
			trOffset = _anm.m_trOffsets[trackNum];
			isShort = _anm.m_shortKeys;
			visible = false;
			byte tr[] = _anm.m_tracks;
			short offs[] = _anm.m_serOffset;
			byte vis[] = _anm.m_visible;
			
			trackType = _anm.m_tracks[trOffset];
			
			switch(trackType) {
			
				// Sprite and movie tracks
				case TRACK_TYPE_SIMPLE:
				case TRACK_TYPE_MOV:
				break;
				
				// Если трек - ссылка на другой аним, меняем воспроизводящиеся данные
				case TRACK_TYPE_REF:
				
					// The target's index in m_arr and its track number are read from the bytes at
					// this track's X and Y series offsets. All later reads use the target's data,
					// except the frame number, which stays on this track.
					i = trackNum;
					i += i;
					xOffset = (offs[i]);
					i++;
					yOffset = (offs[i]);
					trackNum = tr[yOffset];
					i = tr[xOffset];
					refAnm = _anm.m_arr[i];
					
					isShort = refAnm.m_shortKeys;
					trOffset = refAnm.m_trOffsets[trackNum];
					tr = refAnm.m_tracks;
					offs = refAnm.m_serOffset;
					vis = refAnm.m_visible;
					duration = refAnm.m_duration;
					break;
					
				// Track types other than the three handled above are not drawn.
				default:
					continue;
			}
			
			/* Проверка на видимость не на остновном траке, а на том, на который переключились*/
			visible = false;
			// Visibility is read from the track actually played; a frame past that track's own
			// duration counts as hidden, since a referenced animation may be shorter.
			if(bTime <= duration) {
				if(getVisByte(vis, bTime, trackNum, duration) != 0) visible = true;
			}
			else visible = false;
			
			if(visible){
				
				i = trackNum;
				i += i;
				xOffset = (offs[i]);
				yOffset = (offs[i + 1]);
				
				x1 = getPosValue(tr, trOffset + SER_X_KEY_OFFSET, xOffset, bTime, timeRest, isShort);
				y1 = getPosValue(tr, trOffset + SER_Y_KEY_OFFSET, yOffset, bTime, timeRest, isShort);
				y1 += y;
				
				
				// Only sprite tracks are mirrored. The type is read from the played data, so a
				// reference is mirrored when its target is a sprite track.
				if(_invert && tr[trOffset] == TRACK_TYPE_SIMPLE) {
					x1 = x - x1;
				}
				else {
					x1 = x + x1;
				}
				
				// The 16-bit value is the sprite frame, or for a movie track the index into
				// ms_movAnmFiles; a reference track keeps its own value, read here through k.
				if(refAnm == null)
				{
					i = tr[trOffset + SHORT_VAL];
					i &= 0xff;
					i <<= 8;
					i |= (tr[trOffset + SHORT_VAL + 1] & 0xff);
				}
				else {
					tmp = _anm.m_trOffsets[k];
					i = (_anm.m_tracks[tmp + SHORT_VAL]);
					i &= 0xff;
					i <<= 8;
					i |= (_anm.m_tracks[tmp + SHORT_VAL + 1] & 0xff);
				}
				int offset;

		
				switch(trackType) {
					case TRACK_TYPE_SIMPLE: {

						// A mirrored sprite moves left by its frame width so it covers the
						// reflected span rather than extending right of it.
						if(_invert){
							x1 -= _anm.m_gp.rects[i].w;
						}
						G.drawSprite(_g, _anm.m_gp, i, _invert, x1, y1,_anm.angleZ);
					}
					break;
					
					case TRACK_TYPE_MOV: {	
					
						String nextMov;
						
						// Bytes 5 and 6 hold a big-endian start offset in frames, scaled to time
						// units for the nested call.
						tmp = tr[trOffset + 5];
						tmp &= 0xff;
						tmp <<= 8;
						tmp |= (tr[trOffset + 5 + 1] & 0xff);
						
						tmp *= DT;
						
						//movie
						nextMov = ms_movAnmFiles[i];
						
						//name
						offset = trOffset + NAME_OFFSET;
						// The animation name follows the track name: step over that name's length
						// byte and its bytes.
						offset += (tr[offset] + 1);
						
						
						String name = new String(tr, offset + 1, tr[offset]);
						
						// One bit per track, most significant first; for example, track 10 reads
						// byte 1 with mask 32.
						if (_anm.m_invTracks != null)
							_invert = (_anm.m_invTracks[(trackNum >> 3)] & getBitMask(trackNum % 8)) != 0;
						
						// The nested animation runs on the movie's local elapsed time with the
						// track offset as its start, so it begins when the movie reaches that
						// offset. It cycles and snaps to whole frames because it is not played as
						// a movie.
						play(_g, name, nextMov, _invert, x1, y1, ((bTime * DT) + timeRest), tmp, true, false);
					}
					break;
					
					case TRACK_TYPE_REF: {
	
						if(_invert){
							x1 -= refAnm.m_gp.rects[i].w;
						}
						G.drawSprite(_g, refAnm.m_gp, i, _invert, x1, y1,refAnm.angleZ);
					}
					break;
			
				}
			}
		
		}
		
		return (finished);
	}
	
	// ---------------------------------------------------------------------------------
	private static final int getVisByte(byte[] _vis, int _time, int _track, int _duration)
	{
		// Each track owns ((duration + 1) >> 3) + 1 bytes. With duration 20 that is 3 bytes, so
		// track 2 at frame 10 reads byte 3*2 + 1 = 7 with mask 32. A non-zero result means
		// visible.
		int bitNum = (_time % 8);
		int res;
		int bMask = getBitMask(bitNum);

		res = (_duration + 1)>>3;
		res++;
		res *= _track;
		res += (_time>>3);
		res = _vis[res];
		res = (res & bMask);
		return(res);
	}
	
	// ---------------------------------------------------------------------------------
	private static final int getPosValue(byte[] _arr, int _keyCntOffset, int _dataOffset, int _time, int _timeRest, boolean _isShort) {
	
		// Keys are (time, value) pairs after a count byte at _dataOffset, and the scan expects
		// ascending times. Before the first key the first value is returned, after the last the
		// last value, and between keys a rounded linear blend. An empty series returns 0.
		int i, len, xOffset, lastOffset, startOffset, timeX, timeBigger, timeLess, valBigger, valLess, tmp, factor, res = 0;

		int xBiggerOffset = -1, xLessOffset = -1, keysCntOffset, keysCnt;
		
		int shortLen = 1;
		
		if(_isShort) shortLen = 2;
		timeLess = timeBigger = 0;
		// Points at the first key, just past the count byte; lastOffset is one past the last key,
		// e.g. 5 short keys span 5*4 bytes.
		keysCntOffset = _dataOffset + 1;
		len = _arr[_dataOffset];
		
		lastOffset = len * 2;
		if(_isShort) lastOffset *= shortLen;
		lastOffset += keysCntOffset;
		
		// Optimisaciya- if big tracks (more than 15 keys)
		if(len > KEYS_CNT_TO_SEARCH)
		{
			// Long series start from the key index cached at _keyCntOffset; if that key already
			// lies after _time, as after a rewind, the search restarts at the first key.
			keysCnt = _arr[_keyCntOffset];

			keysCnt *= 2;
			if(_isShort) keysCnt *= shortLen;
		
			startOffset = keysCnt; startOffset += keysCntOffset;
			
			if(_isShort){ 
				timeX = _arr[startOffset]; timeX &= 0xff; timeX <<= 8;
				timeX |= _arr[startOffset + 1] & 0xff;
			}
			else {
				timeX = _arr[startOffset];
			}
			
			if(timeX > _time) startOffset = keysCntOffset;
		}
		else {
			startOffset = keysCntOffset;
		}
		
		if(_isShort) {
			for(i = startOffset; i < lastOffset; i += 2 * shortLen) {
				timeX = _arr[i]; timeX &= 0xff; timeX <<= 8;
				timeX |= _arr[i + 1] & 0xff;
				
				if(timeX > _time) {
					xBiggerOffset = i;
					timeBigger = timeX;
					break;
				}
				else {
					xLessOffset = i;
					timeLess = timeX;
				}
			}
		}
		else {
			// Byte keys compare the signed time byte, so stored times must fit in -128..127.
			for(i = startOffset; i < lastOffset; i += 2 * shortLen) {
				timeX = _arr[i];
				if(_arr[i] > _time) {
					xBiggerOffset = i;
					timeBigger = timeX;
					break;
				}
				else {
					xLessOffset = i;
				}
			}
		}

		if(xLessOffset != -1 || xBiggerOffset != -1) {
			
			// Only an earlier-or-equal key was found, so its value is held; this covers times at
			// or past the last key.
			if(xLessOffset != -1 && xBiggerOffset == -1) {
			
				if(_isShort) {
					xOffset = xLessOffset + 2;
					res = Tools.byteArrToShort(_arr, xOffset);
				}
				else {
					res = (_arr[xLessOffset + 1]);
				}
				xOffset = xLessOffset;
			}
			else {
			
				// Only a later key was found, meaning _time precedes the first key, so that key's
				// value is used.
				if(xLessOffset == -1 && xBiggerOffset != -1) {
				
					if(_isShort) {
						xOffset = xBiggerOffset + 2;
						res = Tools.byteArrToShort(_arr, xOffset);
					}
					else {
						res = (_arr[xBiggerOffset + 1]);
					}
					xOffset = xBiggerOffset;
				}
				else {
				
					if(_isShort) {
						xOffset = xLessOffset + 2;
						valLess = Tools.byteArrToShort(_arr, xOffset);
						xOffset = xBiggerOffset + 2;
						valBigger = Tools.byteArrToShort(_arr, xOffset);
					}
					else {
						// The byte-key loop does not record timeLess, so it is read here.
						timeLess = (_arr[xLessOffset]);
						valLess = (_arr[xLessOffset + 1]);
						valBigger = (_arr[xBiggerOffset + 1]);
					}
					
					timeLess *= DT;
					timeBigger *= DT;
					timeX = (_time * DT) + _timeRest;

					// Linear interpolation between keys with rounding
					tmp = timeX - timeLess;
					tmp *= 1000;
					factor = (timeBigger - timeLess);
					tmp /= factor;
					res = valBigger - valLess;
					res *= tmp;
					tmp = valLess;
					tmp *= 1000;
					res += tmp;
					if(res >= 0) res += 500;
					else res -= 500;
					res /= 1000;
					
					xOffset = xLessOffset;
				}
			}
			
			// Remember the found key for big tracks
			if(len > KEYS_CNT_TO_SEARCH) {
				xOffset -= (keysCntOffset);
				xOffset /= shortLen * 2;
				_arr[_keyCntOffset] = (byte)xOffset;
			}
		}
		return(res);
	}
	
	// ---------------------------------------------------------------------------------	
	public static final Anm get(String _file, String _name) {

		// Returns null when the file is not loaded or has no animation of that name.
		Anm res = null;
		Hashtable animsMap;
		animsMap = (Hashtable)(ms_nameMap.get(_file));
		if (animsMap != null)
			res = (Anm)animsMap.get(_name);
		return res;
	}
	
	// ---------------------------------------------------------------------------------
	public static final boolean play(Graphics _g, String _name, String _file, boolean _invert, int _screenX, int _screenY, long _gameTime, long _currentStartTime, boolean _cycle, boolean _isMovie) {
		
		Hashtable animsMap;
		Anm anm;
		
		// Unlike get, the lookups are not null-checked, so the file must be loaded.
		animsMap = (Hashtable)(ms_nameMap.get(_file));
		
		anm = (Anm)animsMap.get(_name);
		
		return(play(_g, anm, _invert, _screenX, _screenY, _gameTime, _currentStartTime, _cycle, _isMovie));
	}


	
	// ---------------------------------------------------------------------------------
	public static final void loadAnmFile(String _file) {

		int count;
		DataInputStream dis;
		
		// Only the call that takes the count from 0 to 1 reads the file; later calls just raise
		// the count, and removeAnmFileData must undo each one.
		count = getLoadCnt(_file);
		
		count++;

		if(count == 1) {
			dis = Res.getDataInputStream(_file);
			int version;
			try {
				version = Res.readCInt(dis);
				
				// A newer version throws IllegalArgumentException, which the catch below handles
				// like a read failure.
				checkVersion(version);
				loadAnmRecords(dis, _file, version);
				// Marks every animation unstarted and clears its key caches.
				resetAllAnmInFile(_file, -1);
			}
			catch(Exception e) {
				// A file that could not be read is not counted as loaded.
				count = 0;
			}
			finally {
				if (dis != null)
				{
					try
					{
						dis.close();
					}
					catch (IOException e) {}
				}
			}
		}
		
		// The count is stored as a byte and read back unsigned.
		ms_loaded.put(_file, new Byte((byte)count));
	}
	
	// ---------------------------------------------------------------------------------
	private static final void checkVersion(int _version) {
	
		// Analizim versiya faila
		if (_version > VERSION) throw new IllegalArgumentException();
	}
	
	// ---------------------------------------------------------------------------------
	private static final void loadAnmRecords(DataInputStream _dis, String _file, int _version) throws IOException {
	
		// Reads the graphics names and an unsigned animation count. Each animation then supplies
		// its name, duration, locator index, short-key flag, track bytes, track offsets,
		// visibility bits, series offsets and, above version 41, mirroring bits.
		Hashtable records;
		String name;
		Anm anm;
		int tmp;
		int i;
		
		// An existing name map for the file is reused, so names read again replace earlier entries
		// and others remain, while the array is replaced.
		records = (Hashtable)(ms_nameMap.get(_file));
		if (records == null) 
			records = new Hashtable(30);

		{
			String gfx = Res.readCAsciiString(_dis);
			String png = Res.readCAsciiString(_dis);
			GraphPair gp = new GraphPair(new Rect[0], gfx, png);
			// With both names present the graphics come from Res, loading their description first
			// if unknown; otherwise all animations share an empty GraphPair.
			if(gfx.length() != 0 && png.length() != 0)
			{
				gp = Res.getGraphPair(gfx, png);
				
				if ( gp == null )
				{
					Res.loadGFX( gfx );
					gp = Res.getGraphPair( gfx, png );
				}
		
				Res.loadGPImg( gfx, png );
			}
			int anmCnt = _dis.readByte();
			// The count byte is read unsigned, allowing up to 255 animations.
			if (anmCnt < 0) anmCnt += 256;
			Anm[] anmArr = new Anm[anmCnt];
			for(int aIdx = 0; aIdx < anmCnt; aIdx++)
			{
				anmArr[aIdx] = new Anm();
				anm = anmArr[aIdx];
				// Every animation keeps the same array so reference tracks can reach their
				// siblings.
				anm.m_arr = anmArr;
				anm.m_gp = gp;
	
				{
					name = Res.readCAsciiString(_dis);
					records.put(name, anm);
				}
				
				anm.m_duration = Res.readCShort(_dis);

				{
					// Read as a signed byte, so a stored -1 gives no locator.
					anm.m_locatorNum = _dis.readByte();
					anm.m_shortKeys = _dis.readByte() != 0;
					tmp = Res.readCInt(_dis);
					anm.m_tracks = new byte[tmp];
					Res.loadByteArray(anm.m_tracks, _dis);
					tmp = Res.readCInt(_dis);
					anm.m_trOffsets =  new short[tmp];
					for (i=0; i<tmp; i++)
						anm.m_trOffsets[i] = Res.readCShort(_dis);
					anm.m_visible = new byte[Res.readCInt(_dis)];
					Res.loadByteArray(anm.m_visible, _dis);
					tmp = Res.readCInt(_dis);
					anm.m_serOffset = new short[tmp];
					for (i=0; i<tmp; i++)
						anm.m_serOffset[i] = Res.readCShort(_dis);
				}
				
				if(_version > 41) {
					anm.m_invTracks = new byte[Res.readCInt(_dis)];
					Res.loadByteArray(anm.m_invTracks, _dis);
				}
			}
			ms_arrMap.put(_file, anmArr);
		}
		
		ms_nameMap.put(_file, records);
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetAllMoviesInFile(String _movFile, long _time){
		
		Anm mov;
		Anm movies[];
		
        // Each movie is reset together with the animations its movie tracks name; those animation
        // files must already be loaded.
        movies =(Anm[]) (ms_arrMap.get(_movFile));
		for (int i = 0; i < movies.length; i++) 
		{
			mov = movies[i];
			
			resetMovie(mov, _time);
		}
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetMovie(String _file, String _movName, long _time){
		
		Hashtable animsMap;
		Anm movie;
		
		animsMap = (Hashtable)(ms_nameMap.get(_file));
		
		movie = (Anm)animsMap.get(_movName);
		resetMovie(movie, _time);
	}
	
	// ---------------------------------------------------------------------------------
	public static final void resetMovie(Anm _mov, long _time){
	
		int offset, len, i;
		String anmFileName, anmName;
		int val;
		int shortVal;

		// The movie is reset first, then each movie track's animation, found by file index and
		// name, gets the same start so they stay in step.
		resetAnimation(_mov, _time);
		
		len = _mov.m_trOffsets.length;
		for (i = 0; i < len; i++) 
		{
			offset = _mov.m_trOffsets[i];

			val = _mov.m_tracks[offset];
			
			switch(val) {
			case TRACK_TYPE_MOV:

				shortVal = Tools.byteArrToShort(_mov.m_tracks, offset + SHORT_VAL);
				anmFileName = ms_movAnmFiles[shortVal];
				
				// Skip the track name
				offset += NAME_OFFSET;
				
				// Steps over the length byte and name bytes to reach the animation name's length
				// byte.
				offset += _mov.m_tracks[offset] + 1;
				
				anmName = new String(_mov.m_tracks, offset + 1, _mov.m_tracks[offset]);
				resetAnimation(anmFileName, anmName, _time);
				break;
			}
		}
	}

	// ---------------------------------------------------------------------------------
	public static final void prepareMovie(String _movName, int _viewDx, int _viewDy)
	{
		// loadMovFile must have set ms_curMovFile, where the movie is looked up. This method loads
		// every animation file the movie tracks use, resets the whole movie to unstarted, and sets
		// up the background.
		Anm mov;
		int offset, val, t;
		
		// Чистимся от предыдущего фильма, если таковой имелся
		clearMovie();
		
		// Загружаемся в новый фильм
		mov = get(ms_curMovFile, _movName);
		// Each file is loaded at most once per movie however many tracks name it, and clearMovie
		// later releases exactly those.
		ms_movUsedAnm = new boolean[ms_movAnmFiles.length];

		for (t = 0; t < mov.m_trOffsets.length; t++) 
		{
			offset = mov.m_trOffsets[t];
			
			switch(mov.m_tracks[offset]) {
			
				case TRACK_TYPE_MOV:
					
					val = (mov.m_tracks[offset + SHORT_VAL]);
					val &= 0xff;
					val <<= 8;
					val |= (mov.m_tracks[offset + SHORT_VAL + 1] & 0xff);
					
					
					if (!ms_movUsedAnm[val]) 
					{
						ms_movUsedAnm[val] = true;
						loadAnmFile(ms_movAnmFiles[val]);
					}
				break;
			}
		}
		
		resetMovie(ms_curMovFile, _movName, -1);

		// Backgrounds of four characters or fewer are ignored; the last four characters choose
		// between map and image.
		String back = (String)ms_moviesBack.get(_movName);
		if (back != null && back.length() > 4)
		{
			if (back.substring(back.length() - 4, back.length()).equals(MAP_EXT))
			{
				int lx, ly;
				try
				{
					// A load failure is printed and becomes IllegalArgumentException, leaving the
					// view size and map flag unchanged.
					Map.load("/" + back + "2");
					Map.resetTime(-1);
					Map.setViewport(_viewDx, _viewDy);
					lx = getTrackPos(mov, true, 0, LOCATOR, true) - _viewDx / 2;
					ly = getTrackPos(mov, true, 0, LOCATOR, true) - _viewDy / 2;
					
					if (lx >= 0 && lx + _viewDx > Map.getWidth())
						lx = Map.getWidth() - _viewDx;
					if (ly >= 0 && ly + _viewDy > Map.getHeight())
						ly = Map.getHeight() - _viewDy;
				}
				catch (IOException exc)
				{
					System.out.println("prepareMovie - unable to load map: /" + back + "2");
					throw new IllegalArgumentException();
				}
				ms_movViewDx = _viewDx;
				ms_movViewDy = _viewDy;
				ms_isMoviesMap = true;
			}
			else
			{
				// ms_isMoviesMap stays false after clearMovie, so play draws this image.
				ms_curMovBack = null;
				ms_curMovBack = Res.getImage(back);
			}
		}

		ms_curMov = _movName;
	}
	
	// ---------------------------------------------------------------------------------
	public static final void removeAnmFileData(String _file) {
	
		int count;
		Anm[] arr;
		Anm anm;
		
		// At zero, the file's images are released once through the first animation's shared
		// GraphPair and both maps drop the file. A count already at zero stays zero.
		count = getLoadCnt(_file);
			
		if(count > 0){
			
			count--;

			if(count == 0){
			
				arr = (Anm[])(ms_arrMap.get(_file));
				if (arr.length != 0)
				{
					anm = arr[0];
					Res.clearGPImg(anm.m_gp.gfx, anm.m_gp.png);
				}

				ms_nameMap.remove(_file);
				ms_arrMap.remove(_file);
			}
		}
		ms_loaded.put(_file, new Byte((byte)count));
	}

	// ---------------------------------------------------------------------------------
	private static final int getLoadCnt(String _file) {
	
		// Unknown files count as zero.
		int res = 0;
		Byte bCnt;
		
		bCnt = (Byte)(ms_loaded.get(_file));
		
		if(bCnt != null) res = Tools.unsignedByte(bCnt);
		
		return(res);
	}
	
	// ---------------------------------------------------------------------------------
	public static final void loadMovFile(String _file) {
	
		DataInputStream dis;
		
		// Any previous movie, its animation files and its background are released before the new
		// file is read.
		removeMovFileData();
		dis = Res.getDataInputStream(_file);
		try {
			int version;
			version = Res.readCInt(dis);
			
			checkVersion(version);
			
			// Animations use the same format as plain animation files; the background map and the
			// file list follow them.
			loadAnmRecords(dis, _file, version);
			{
				ms_moviesBack = null;
				ms_moviesBack = Res.readStringMap(dis, new String());
			}
            {
				int animsize;
				animsize = Tools.unsignedByte(dis.readByte());

                ms_movAnmFiles = new String[animsize];
                
				for(int i = 0; i < animsize; i++)
				{
					ms_movAnmFiles[i] = new String(Res.readCAsciiString(dis) + "3");
				}
			}
			// Set only after the whole file is read. An IOException leaves ms_curMovFile null, so
			// isMovLoaded reports false. A version failure throws IllegalArgumentException out of
			// this method after the stream closes.
			ms_curMovFile = _file;
		}
		catch(IOException e) {
			// void
		}
		finally{
			if (dis != null){
				try {
					dis.close();
				}
				catch(IOException e) {
				}
			}
		}
	}

	// ---------------------------------------------------------------------------------	
	public static final void clearMovie(){
	
		int i;
		String back;
		
		// Does nothing until a movie file is set; then returns the one reference prepareMovie took
		// for each used animation file.
		if(ms_curMovFile != null && ms_curMovFile.length() != 0){
		
			for(i = 0; i < ms_movUsedAnm.length; i++){
				if(ms_movUsedAnm[i]){
					removeAnmFileData(ms_movAnmFiles[i]);
				}
			}
			
			ms_movUsedAnm = new boolean[0];

			// The background name must be read before ms_curMov is cleared.
			back = (String)ms_moviesBack.get(ms_curMov);
			ms_curMov = "";
			// Same length threshold as prepareMovie. A tile-map background is released with its
			// flag, so the next movie neither draws it nor finds the map still loaded.
			if (back != null && back.length() >= 5) {
				ms_curMovBack = null;
				if (ms_isMoviesMap)
					Map.clear();
				ms_isMoviesMap = false;
			}
		}
	}

	// ---------------------------------------------------------------------------------		
	public static final void removeMovFileData() {
	
		// After clearing the current movie, drops the movie file's own animations and file list so
		// another movie file can be loaded.
		if(ms_curMovFile != null) {

			clearMovie();
			
			ms_nameMap.remove(ms_curMovFile);
			ms_arrMap.remove(ms_curMovFile);
			ms_curMovFile = null;
            ms_movAnmFiles = new String[0];
            ms_movUsedAnm = new boolean[0];
		}
	}
	
	// ---------------------------------------------------------------------------------
	public final int getStartTime(){
		return(m_startTime);
	}
	
	// ---------------------------------------------------------------------------------
	public final int getDur(){
		// Converts the frame count to time units.
		return(m_duration * DT);
	}
	
	// ---------------------------------------------------------------------------------
	public static final Image getMovBack(){
		// Null when the current movie has no image background, including when it uses a tile map.
		return(ms_curMovBack);
	}
	
	// ---------------------------------------------------------------------------------
	public static final boolean isMovLoaded(){
		// True from a successful loadMovFile until removeMovFileData.
		return(ms_curMovFile != null);
	}
	
	// ---------------------------------------------------------------------------------
	public static final String getMovFileName(){
		return(ms_curMovFile != null ? ms_curMovFile : "");
	}
	
	// ---------------------------------------------------------------------------------
	public static final String getCurMovName(){
		return(ms_curMov);
	}
	
	// ---------------------------------------------------------------------------------
	private static final int getBitMask(int _bitNum) {
	
		int res;
		
		// Most significant bit first: 0 gives 128 and 7 gives 1; any other value gives 0, so an
		// out-of-range bit reads as clear.
		switch(_bitNum) {
			case 0:
				res = 128;
			break;
			case 1:
				res = 64;
			break;
			case 2:
				res = 32;
			break;
			case 3:
				res = 16;
			break;
			case 4:
				res = 8;
			break;
			case 5:
				res = 4;
			break;
			case 6:
				res = 2;
			break;
			case 7:
				res = 1;
			break;
			default:
				res = 0;
		}
		
		return(res);
	}
	
	// ---------------------------------------------------------------------------------
	public static final boolean isFileLoaded(String _fileName){
		// A file whose load count has fallen to zero reports false, because removeAnmFileData
		// drops it from the name map.
		return(ms_nameMap.get(_fileName) != null);
	}
	
	// ---------------------------------------------------------------------------------
	public final GraphPair getGP(){
		return(m_gp);
	}

	// ---------------------------------------------------------------------------------
	public static final String[] getTrackNames(Anm _anm){
	
		String res[];
		int i, offset;
		
		// One name per track, in track order, read from the length-prefixed name at NAME_OFFSET.
		res = new String[_anm.m_trOffsets.length];
		
		for(i = 0; i < _anm.m_trOffsets.length; i++){
			offset = _anm.m_trOffsets[i];
			res[i] = new String(_anm.m_tracks, offset + NAME_OFFSET + 1, _anm.m_tracks[offset + NAME_OFFSET]);
		}
		
		return(res);
	}
	
	// ---------------------------------------------------------------------------------
	public static final int getLocatorX(Anm _anm, String _locName){
	
		int locX;
		
		// Returns the named locator's offset from the track named LOCATOR at frame 0, where a
		// missing track counts as 0. These lookups also update the tracks' key caches.
		locX = getTrackPos(_anm, true, 0, LOCATOR, true);
		
		return(getTrackPos(_anm, true, 0, _locName, true) - locX);
	}

	// ---------------------------------------------------------------------------------
	public static final int getLocatorY(Anm _anm, String _locName){
	
		int locY;
		
		// Same as getLocatorX, using the Y series.
		locY = getTrackPos(_anm, false, 0, LOCATOR, true);
		
		return(getTrackPos(_anm, false, 0, _locName, true) - locY);
	}
	
	// ---------------------------------------------------------------------------------
	public static final int getLocatorX(String _fileName, String _animName, String _locName){
	
		Anm anm;
		anm = get(_fileName, _animName);
		return getLocatorX(anm, _locName);
	}

	// ---------------------------------------------------------------------------------
	public static final int getLocatorY(String _fileName, String _animName, String _locName){
		
		Anm anm;
		anm = get(_fileName, _animName);
		return getLocatorY(anm, _locName);
	}
	
	// ---------------------------------------------------------------------------------
	public static final float getAngle(Anm _anm){
		return _anm.angleZ;
	}
	
	// ---------------------------------------------------------------------------------
	public static void rotateZ(Anm _anm, int _angle) {
		
		// The angle is stored as a float; play uses it for this animation's sprite tracks and for
		// any reference track that targets this animation, until resetAnimation sets it back to 0.
		_anm.angleZ = _angle;
	}
}
