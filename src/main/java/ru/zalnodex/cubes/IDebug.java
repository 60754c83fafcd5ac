package ru.zalnodex.cubes;

/**
 * Constants only; implementing classes use MAX_VALUES and RMSLOG unqualified.
 */
public interface IDebug
{
	/** Максимальное число записей в лог */
	final static int MAX_VALUES = 10;

	/** Имя базы данных */
	final static String RMSLOG = "rmslog";
}
