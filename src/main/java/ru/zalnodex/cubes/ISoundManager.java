package ru.zalnodex.cubes;

/**
 * Format codes for sound data, typed as bytes and numbered 0 to 10 without gaps, one per format
 * named by the constants.
 */
public interface ISoundManager {

	public static final byte SOUND_TYPE_MIDI_0 = 0;
	public static final byte SOUND_TYPE_MIDI_1 = 1;
	public static final byte SOUND_TYPE_MIDI_SP = 2;
	public static final byte SOUND_TYPE_WAVE = 3;
	public static final byte SOUND_TYPE_AMR = 4;
	public static final byte SOUND_TYPE_OTT = 5;
	public static final byte SOUND_TYPE_MMF1 = 6;
	public static final byte SOUND_TYPE_MMF2 = 7;
	public static final byte SOUND_TYPE_MMF3 = 8;
	public static final byte SOUND_TYPE_SPF = 9;
	public static final byte SOUND_TYPE_MP3 = 10;	

}
