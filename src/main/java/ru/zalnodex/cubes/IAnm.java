/*
 * Constants for animation data: DT and visibility values, five track type codes, sizes and offsets
 * for reading serialized key records, a locator name, a map file extension and VERSION.
 */
package ru.zalnodex.cubes;

public interface IAnm {
	static final int	DT				= 50;
	static final int	FIRST_VIS_TIME	= 5;
	static final int    KEYS_CNT_TO_SEARCH	= 15;	
	
	static final byte 	TRACK_TYPE_SIMPLE	= 1;
	static final byte 	TRACK_TYPE_LOCATOR	= 2;
	static final byte 	TRACK_TYPE_MOV	= 3;
	static final byte 	TRACK_TYPE_ACTION	= 4;
	static final byte 	TRACK_TYPE_REF	= 5;
	
	static final int 	SHORT_VAL	= 1;
	static final int 	NAME_OFFSET	= 7;
	static final int 	KEY_REC_SZ	= 2;
	static final String	LOCATOR		= "LOCATOR";	//$NON-NLS-1$
	static final String	MAP_EXT		= ".dmp";		//$NON-NLS-1$

	// serialization info
	static final int	SER_KEY_CNT		= 0;			// key count
	static final int	SER_HEAD_SZ		= 1;			// header size	
	/**
	 * With SHORT_VAL at 1, these offsets come to 3 for X and 4 for Y.
	 */
	static final int	SER_X_KEY_OFFSET= SHORT_VAL + 2;// x data offset
	static final int	SER_Y_KEY_OFFSET= SHORT_VAL + 3;// y data offset

	static final byte 	VERSION			= 42;
}
