package ru.zalnodex.cubes;

/**
 * Tool constants: a time buffer size and a default text placeholder.
 */
public interface ITools {

	static final int TIME_BUFFER_SIZE = 5;
	
	static final String DEFAULT_PLACEHOLDER = "%";
	
}
