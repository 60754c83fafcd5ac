/*
 * Loads a UTF-8 resource into a rectangular grid of strings and serves its cells by row and
 * column. read makes two passes over the text: the first sizes the grid and the second fills it,
 * stripping quotes from each cell. The getters must only be called after read.
 */
package ru.zalnodex.cubes;

import java.io.UnsupportedEncodingException;

public class CsvReader implements ICsvReader
{
	private String[][] data;
	public CsvReader() {
		data = null;
	}

	@Override
	public void read(String filename) {
		String contents = null;
		try {
			contents = new String(Res.getResourceAsBytes(filename),"UTF-8");
		} catch (UnsupportedEncodingException ex) {
			Debug.print("Unsupported encoding in file: " + ex.getMessage());
		}
		int rowsCount = 0;
		int columnsCount = 1;
		int maxColumnsCount = 0;
		int rowStart = 0;
		
		// First pass: count rows (CR LF terminated, the last one may lack it) and columns
		for(int i = 0; i < contents.length(); i++) {
			if(contents.charAt(i) == SEPARATOR_CHAR) {
				columnsCount++;
			}
			else if(contents.charAt(i) == LINEBREAK_CHAR) {
				maxColumnsCount = Math.max(columnsCount, maxColumnsCount);
				columnsCount = 1;
				// Skips the character after the line break char, so each terminator counts as two
				// characters; rowStart then points at the first character of the next row.
				i++;
				rowStart = i + 1;
				rowsCount++;
			}
		}
		// Text left after the last terminator is one more row. Example: a, SEP, b, LB, x, c gives
		// 2 rows of 2 columns, and the second pass fills [a, b] and [c, null].
		if(rowStart < contents.length()) {
			maxColumnsCount = Math.max(columnsCount, maxColumnsCount);
			rowsCount++;
		}
		// Every row gets the widest row's column count, so cells that a shorter row lacks stay
		// null.
		data = new String[rowsCount][];
		for(int i = 0; i < data.length; i++) {
			data[i] = new String[maxColumnsCount];
		}
		int row = 0;
		int col = 0;
		int startPos = 0;
		// Second pass: extract the cell values
		for(int i = 0; i < contents.length(); i++) {			
			if(contents.charAt(i) == SEPARATOR_CHAR) {				
				String value = contents.substring(startPos, i);
				data[row][col] = stripQuotes(value);
				startPos = i + 1;
				col++;
			}
			else if(contents.charAt(i) == LINEBREAK_CHAR) {				
				String value = contents.substring(startPos, i);
				data[row][col] = stripQuotes(value);
				i++;
				startPos = i + 1;
				col = 0;
				row++;
			}
			
		}
		// Stores the final cell of an unterminated last row. When the text ends with a terminator,
		// row equals data.length and nothing is stored.
		if(row < data.length) {
			data[row][col] = stripQuotes(contents.substring(startPos));
		}
	}
	
	/**
	 * Removes at most one leading and one trailing double quote; an empty value stays empty.
	 */
	private String stripQuotes(String str) {
		if(str.length() > 0 && str.charAt(0) == QUOTES_CHAR) {
			str = str.substring(1);
		}
		if(str.length() > 0 && str.charAt(str.length()-1) == QUOTES_CHAR) {
			return  str.substring(0, str.length()-1);
		}			
		else return str;
		}

	@Override
	public int getRowsCount() {
		return data.length;
	}

	@Override
	public int getColsCount() {		
		// Row 0's width is the common width; a resource with no rows makes this throw.
		return data[0].length;
	}

	@Override
	public String getValue(int row, int col) {		
		return data[row][col];
	}
}
