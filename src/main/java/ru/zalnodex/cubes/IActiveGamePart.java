/*
 * Extends the passive part and key interfaces with an int state, next/previous keys and left/right
 * softkeys coded by the SOFT_ values.
 */
package ru.zalnodex.cubes;

public interface IActiveGamePart extends IPassiveGamePart, IKeys {
	static final public int	SOFT_EMPTY		= 0;
	static final public int	SOFT_OK			= 1;
	static final public int	SOFT_CANCEL		= 2;
	static final public int SOFT_NEXT		= 3;
	static final public int SOFT_BACK		= 4;

	int getState();
	void setState(int state);
	void setKeys(int next, int previous);
	void setSoftkeys(int left, int right);
}
