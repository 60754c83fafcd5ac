package ru.zalnodex.cubes;

/**
* Layer logical data.
*/
final class Layer {

	//Different visualization systems
	final static byte SIMPLE   = 1;
	final static byte ADVANCED   = 2;
	byte[] items       = null;//byte-array of items in layer
	byte[] itemOffset  = null;//offsets of the items' byte-sequences
	byte[] zones       = null;
	/**
	 * Every field starts at -1 or null until it is filled in.
	 */
	byte   resNum      = -1;//resource number
	byte   anmResNum   = -1;//animation resource number
	byte   type        = -1;//defines usage
	int    precision         = -1;//< Precision.
	/**
	* Zone`s size.
	*/
	short  zoneSzX     = -1;
	short  zoneSzY     = -1;
}
