package ru.zalnodex.cubes;

import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import ru.zalnodex.graph.TexRes;

// Класс - менеджер звуков
public class SoundManager implements ISoundManager {
	/**
	 * Gates play() and the no-argument stop(); stop(true) ignores it.
	 */
	static private boolean m_sound = true; // Признак разрешения/запрета звука

	static private SoundPool pool;
	static private MediaPlayer music;
	static private Player m_player;

	static private int[] m_indexes;
	static private String[] m_namesArr;
	static private int[] m_soundTypeArr;
	static private int[] m_loopArr;
	static private int[] m_soundData;
	// Stream id of each slot's last pool play, which SoundPool.stop takes.
	static private int[] m_streamArr;

	// Текущий звук
	static private int m_index = 0;
	static private int m_currentIndex = 0;

	// Создает менеджер звуков
	static public final void createSoundManager(int total_sound) {
		m_currentIndex = 0;

		m_indexes = new int[total_sound];
		m_namesArr = new String[total_sound];
		m_soundTypeArr = new int[total_sound];
		m_loopArr = new int[total_sound];
		m_soundData = new int[total_sound];
		m_streamArr = new int[total_sound];
		
		if (pool != null) {
			clearPlayer();
		}
        // The pool allows as many simultaneous streams as there are sound slots.
        pool = new SoundPool(total_sound, AudioManager.STREAM_MUSIC, 0);
	}

	// Инициализирует звуковой файл
	static public final void initSound(String name, int soundType,
			int Loop) {
		// Type 0 gets ".mid" and type 10 gets ".mp3"; any other type keeps the name as given.
		if (soundType == SOUND_TYPE_MIDI_0) {
			name = name + ".mid";
		} else if (soundType == SOUND_TYPE_MP3) {
			name = name + ".mp3";
		}
		m_namesArr[m_currentIndex] = name;
		m_soundTypeArr[m_currentIndex] = soundType;
		// A positive count is stored minus one because SoundPool takes extra repeats: Loop 3 plays
		// three times, Loop 1 plays once. 0 and negatives pass through unchanged, and -1 loops
		// forever.
		m_loopArr[m_currentIndex] = Loop > 0 ? Loop - 1 : Loop;

		m_soundData[m_currentIndex] =  TexRes.getResId(Midlet.getResources(), name);
		
		// Names starting with "/menu" go to the single MediaPlayer, marked by slot -1. A later
		// such name releases and replaces the earlier player.
		if (!name.startsWith("/menu")) {
			m_indexes[m_currentIndex] = openSounds(m_soundData[m_currentIndex],
					soundType, m_loopArr[m_currentIndex]);
		} else {
			initMusic(m_soundData[m_currentIndex], soundType, Loop);
			m_indexes[m_currentIndex] = -1;
		}

		m_currentIndex++;
	}

	static public void initMusic(int res, int SoundType, int Loop) {
		if (music != null) {
			music.release();
		}
		music = MediaPlayer.create(Midlet.getActivity(), res);
		music.setLooping(Loop != 0);
	}

	// Создание звукового потока по индексу
	// в соответствии с типом звука и в случае
	// необходимости параметр зацикленности
	static public final int openSounds(int res, int SoundType, int Loop) {
		int soundId = -1;
		try {
			// Returns -1 if loading throws, and play() sends any negative id to the MediaPlayer.
			soundId = pool.load(Midlet.getActivity(), res, 1);
		}catch (Exception e) {
		}
		return soundId;
	}

	// Воспроизведение преднастроенного звука
	static public final void play() {
		play(m_index);
	}

	// Воспроизведение звука по индексу
	static public final void play(int index) {
		if (m_sound) {
			if(m_indexes[index] >= 0){
				m_streamArr[index] = pool.play(m_indexes[index], 1, 1, 1, m_loopArr[index], 1f);
			}else{
				music.start();
			}
		}
	}

	// Активизация звучания
	static public final void prepareSound(int index) {
	}

	// Очистка звуковых ресурсов
	private static final void clearPlayer() {
		pool.release();
		pool = null;
	}

	// Остановка воспроизведения звука
	static public final void stop() {
		if (m_sound) {
			if (m_indexes != null && m_indexes.length > 0) {
				// Acts on the preset current sound m_index, not on an index argument.
				if (m_index >= 0 && m_indexes[m_index] >= 0) {
					try {
						pool.stop(m_streamArr[m_index]);
					} catch (Exception e) {
					}
				} else {
					if (m_indexes[m_index] < 0) {
						music.pause();
						music.seekTo(0);
					}
				}
			}
		}
	}

	// Остановка воспроизведения звука
	static public final void stop(boolean forced) {
		// Same as stop(), but runs whenever forced is true, even with sound disabled.
		if (forced) {
			if (m_indexes != null && m_indexes.length > 0) {
				if (m_index >= 0 && m_indexes[m_index] >= 0) {
					try {
						pool.stop(m_streamArr[m_index]);
					} catch (Exception e) {
					}
				} else {
					if (m_indexes[m_index] < 0) {
						music.pause();
						music.seekTo(0);
					}
				}
			}
		}
	}

	// Устанавливает признак разрешения воспроизведения звука
	static public final void setSoundFlag(boolean flag) {
		m_sound = flag;
	}

	// Возвращает признак разрешения воспроизведения звука
	static public final boolean getSoundFlag() {
		return m_sound;
	}
}
