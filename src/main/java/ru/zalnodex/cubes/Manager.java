package ru.zalnodex.cubes;

/**
 * The type string is passed through as is; the Player constructor never reads it.
 */
public class Manager {

	/**
	 * Создает проигрываетель по его ресурсу.
	 * 
	 */
	public static Player createPlayer(int musicRes, String string) {
		return new Player(musicRes, string);
	}
	

}
