package ru.zalnodex.cubes;

/**
 * Character codes in ASCII: 0x2c is comma, 0x0d is carriage return, 0x22 is double quote.
 */
public interface ICsvReader
{
	/** Разделитель полей, разделитель строк и определитель строк, подлежащих разбору */
	static final char SEPARATOR_CHAR = 0x2c ;
	static final char LINEBREAK_CHAR = 0x0d ;
	static final char QUOTES_CHAR = 0x22        ;

	void read(String filename);

	int getRowsCount();

	int getColsCount();

	String getValue(int row, int col);
}
