package ru.zalnodex.cubes;

/**
 * Набор вспомогательных методов для работы с массивами, прямоугольниками,
 * числами и строками
 *
 */
public class Tools implements ITools {
	/**
	 * Возвращает индекс первого найденного значения val в массиве целых
	 * 
	 * @param arr Массив целых значений
	 * @param val Искомое значение
	 * 
	 * @return Найденный индекс или
	 * -1 если значение val не найдено в массиве
	 */
	static final int arrIntIdx(int[] arr, int val){
		// Returns the first match when values repeat.
		for (int i = 0; i < arr.length; i++){
			if (arr[i] == val) return i;
		}
		return -1;
	}

	/**
	 * Проверяет наличие значения val в массиве целых arr
	 * @param arr Массив целых значений
	 * @param val Искомое значение
	 * 
	 * @return true если значение найдено, false если нет
	 */
	static final boolean arrIntContains(int[] arr, int val){
		return arrIntIdx(arr, val) > -1;
	}

	/**
	 * Добавляет значение val первое найденное вхождение значения empty.
	 * Если вхождение не найдено, значение не будет добавлено в массив.
	 *  
	 * @param arr Массив целых значений, куда производится добавление
	 * @param val Добавляемое значение
	 * @param emptyVal Значение, являющееся признаком "пустоты"
	 * 
	 * @return Индекс элемента добавляемого значения или
	 * -1 если значение не будет добавлено
	 */
	static final int arrIntAdd(int[] arr, int val, int emptyVal){
		// Fills the first slot holding emptyVal and leaves the array untouched when there is none.
		int idx = arrIntIdx(arr, emptyVal);
		if (idx > -1){
			arr[idx] = val;
		}
		return idx;
		
	}

	/**
	 * Удаляет первое найденное вхождение значения val.
	 * Освобожденные значения заменяются на значение emptyVal
	 * 
	 * @param arr Массив целых значений, откуда происходит удаление
	 * @param val Удаляемое значение
	 * @param emptyVal Значение, являющееся признаком "пустоты"
	 * 
	 * @return true если значение было найдено и удалено, false если не было
	 * данного значение в массиве
	 */
	static final boolean arrIntRemove(int[] arr, int val, int emptyVal){
		int idx = arrIntIdx(arr, val);
		if (idx > -1){
			arrIntRemoveByIdx(arr, idx, emptyVal);
			return true;
		}
		return false;
	}

	/**
	 * Удаляет значение по указанному индексу. Все значения после указанного в массиве сдвигаются на одну
	 * позицию влево. Освобожденные значения справа заменяются указанным пустым значением
	 * 
	 * @param arr Массив целых значений, откуда происходит удаление
	 * @param idx Индекс удаляемого элемента
	 * @param emptyVal Значение, являющееся признаком "пустоты"
	 */
	static final void arrIntRemoveByIdx(int[] arr, int idx, int emptyVal){
		// Assumes used values are packed at the front, with the first emptyVal marking their end.
		// Example: {5,7,9,-1} with idx 0 and empty -1 shifts to {7,9,9,-1}, then the tail fill
		// gives {7,9,-1,-1}.
		if (idx < arr.length - 1){
			int len = arrIntIdx(arr, emptyVal);
			if (len < 0) len = arr.length;
			
			
			// idx must not lie past the first empty slot, or len becomes negative and arraycopy
			// throws. At exactly that slot len is 0 and nothing moves.
			len = len - (idx + 1);
			
			System.arraycopy(arr, idx + 1, arr, idx, len);
			
			// len now marks the first stale slot after the shifted block.
			len = idx + len;
			
			int lastValIdx = arrIntIdx(arr, emptyVal);
			if (lastValIdx < 0){
				lastValIdx = arr.length;
			}
			
			// очистка неиспользуемых значений в хвосте массива
			arrIntInit(arr, emptyVal, len, lastValIdx);
			
		}else{
			// The last element has nothing to its right, so it is simply cleared.
			arr[idx] = emptyVal;
		}
	}

	
	/**
	 * Инициализация элементов массива сквозным значением. То есть все элементы массива от fromIdx до toIdx
	 * будут содержать val
	 * 
	 * @param arr Инициализируемый массив
	 * @param val Инициализируемое значение
	 * @param fromIncluding Индекс первого инициализируемого элемента
	 * @param toExcluding Индекс первого элемента, который уже не будет участвовать в инициализации
	 */
	static final void arrIntInit(int[] arr, int val, int fromIncluding, int toExcluding){
		// Does nothing when fromIncluding >= toExcluding.
		for (int i = fromIncluding; i < toExcluding; i ++){
			arr[i] = val;
		}
	}

	/**
	 * Инициализирует все значения массива одним значением val
	 * 
	 * @param arr Инициализируемый массив
	 * @param val Инициализируемое значение
	 */
	static final void arrInit(int[] arr, int val){
		arrIntInit(arr, val, 0, arr.length);
	}

	/**
	 *  Сортировка массива чисел. Использует метод "пузырьков"
	 * 
	 * @param arr Сортируемый массив
	 * @param incremental Признак порядка сортировки
	 */
	static final void arrIntSort(int[] arr, boolean incremental){
		// Works like insertion sort: after a swap the moved element keeps stepping left, and
		// startNum records where to resume once it settles. Equal values are never swapped, so
		// their order is kept. Example: {3,1,2} ascending becomes {1,3,2}, then {1,2,3}, then the
		// scan resumes at index 2 and stops.
		int i = 0;
		int startNum = -1;
		while (i < arr.length - 1) {
			if (((incremental) && (arr[i] > arr[i + 1])) || ((!incremental) && (arr[i] < arr[i + 1]))){
				int temp = arr[i + 1];
				arr[i + 1] = arr[i];
				arr[i] = temp;
				if (i - 1 >= 0){
					if (startNum < 0) startNum = i;
					i--;
				}else{
					i++;
				}
			}else{
				if (startNum >= 0){
					i = startNum + 1;
					startNum = -1;
				}else{
					i++;
				}
			}
		}
	}

	/**
	 * Возвращает копию массива целых и расширяет его на одно значение
	 * @return Новый массив целых
	 */
	public static final int[] arrIntExtend(int[] srcArr) {
		// The added last slot is 0.
		int[] tmparr = new int[srcArr.length + 1];
		System.arraycopy(srcArr, 0, tmparr, 0, srcArr.length);
		return tmparr;
	}

	/**
	 * Проверяет пересечение двух прямоугольников, описанных координатами и размерами.
	 * 
	 * @param x1 x - координата первого прямоугольника
	 * @param y1 y - координата первого прямоугольника
	 * @param w1 Ширина первого прямоугольника
	 * @param h1 Высота первого прямоугольника
	 * 
	 * @param x2 x - координата второго прямоугольника
	 * @param y2 y - координата второго прямоугольника
	 * @param w2 Ширина второго прямоугольника
	 * @param h2 Высота второго прямоугольника
	 * @return Признак пересечения
	 * <b>true</b> если прямоугольники пересекаются или касаются
	 */
	static final boolean rectIntersects(
		int x1, int y1, int w1, int h1,
		int x2, int y2, int w2, int h2)
	{
		// Compares the distance between centres with the half-sum of sizes. Example: x1 0, w1 10
		// and x2 10, w2 4 give sumX 7 and delX |12 - 5| = 7, so touching edges count. Halving
		// truncates odd sizes.
		int sumX = (w1 + w2) >> 1;
		int sumY = (h1 + h2) >> 1;
		int delX = Math.abs((x2 + (w2 >> 1)) - (x1 + (w1 >> 1)));
		int delY = Math.abs((y2 + (h2 >> 1)) - (y1 + (h1 >> 1)));
		return ((delX <= sumX) && (delY <= sumY));
	}

	/**
	 * Проверяет пересечение двух прямоугольников
	 * @param r1 Первый прямоугольник
	 * @param r2 Второй прямоугольник
	 * 
	 * @return Признак пересечения
	 * <b>true</b> если прямоугольники пересекаются или касаются
	 */
	static final boolean rectIntersects(Rect r1, Rect r2){
		return rectIntersects(r1.x, r1.y, r1.w, r1.h, r2.x, r2.y, r2.w, r2.h);
	}

	/**
	 * Проверяет нахожделние точки внутри прямоугольника
	 * @param r Прямоугольник, в котором производится проверка
	 * @param x x-координата проверяемой точки
	 * @param y y-координата проверяемой точки
	 * 
	 * @return <b>true</b> если поинт попал в рект
	 */
	static final boolean rectContains(Rect r, int x, int y){
		return rectContains(r.x, r.y, r.w, r.h, x, y);
	}

	/**
	 * Проверяет нахождение точки внутри прямоугольника, который описывается координатами и размерами
	 * 
	 * @param left x-координата левой границы прямоугольника
	 * @param top y-координата верхней границы прямоугольника
	 * @param w ширина прямоугольника
	 * @param h высота прямоугольника
	 * 
	 * @param x x - координата проверяемой точки
	 * @param y y - координата проверяемой точки
	 * 
	 * @return Признак нахождения
	 * <b>true</b> точка внутри прямоугольника
	 */
	static final boolean rectContains(
		int left, int top, int w, int h,
		int x, int y)
	{
		// Right and bottom edges are inclusive, so x = left + w still counts as inside.
		return ((x >= left) && (x <= (left + w)) && (y >= top) && (y <= (top + h)));
	}

	/**
	 * Перемещает значение val в диапазоне (minValue - maxValue). То есть, если
	 * val меньше minValue, то возвращается minValue. Если val > maxValue => возвращается maxValue.
	 * Иначе возвращается val
	 */
	static final int clampInt(int value, int minValue, int maxValue){
		// If minValue > maxValue, minValue wins because it is applied last.
		int retVal = value;
		if (retVal > maxValue) retVal = maxValue;
		if (retVal < minValue) retVal = minValue;
		return retVal;
	}

	/**
	 * Конвертирует символ представленный у нас в AScii представлении в
	 * unicode
	 * @param asciiNum - код для convert
	 * @return char
	 */
	static final char asciiToUTF(int asciiNum){
		// 0xC0..0xFF map linearly onto 0x410..0x44F, so 0xC5 becomes 0x415. Codes not listed here
		// pass through unchanged.
		if ((asciiNum >= 0xC0) && (asciiNum <= 0xFF)){
			asciiNum = 0x410 + (asciiNum - 0xC0);
		}else{
			switch (asciiNum){
				case 0xA8:	// Ё
					asciiNum = 0x0415;
					break;
				case 0xB8:	// ё
					asciiNum = 0x0435;
					break;
				case 0xB9:	// Номер
					asciiNum = 0x2116;
					break;
			}
		}
		return (char)asciiNum;
	}

	/**
	 * Возвращает положительное число от 0 до 255 для доступа к глобальным массивам
	 * @param b код
	 * @return int
	 */
	static final int unsignedByte(byte b){
		int res = b;
		// Example: (byte)0xF0 is -16 and becomes 240.
		if (res < 0) res += 0x100;
		return res;
	}

	/**
	 * Преобразует число типа Int в массив байтов. Старший байт расположен нулевым 
	 * @param iVal число
	 * @return массив байтов
	 */
	static final byte[] intToByteArr(int iVal){
		byte[] b = new byte[4];
		for (int i = 0; i < 4; i++){
			// Big-endian: 0x12345678 gives {0x12, 0x34, 0x56, 0x78}.
			int offset = (3 - i) * 8;
			b[i] = (byte)((iVal >>> offset) & 0xFF);
		}
		return b;
	}

	/**
	 * Преобразует число типа Int в массив байтов. Старший байт расположен нулевым 
	 * @param iVal число
	 * @param b массив назначения
	 * @param offset смещение в массиве
	 */
	static final void intToByteArr(int iVal, byte[] b, int offset){
		for (int i = 0; i < 4; i++){
			int byteOffset = (3 - i) * 8;
			b[offset + i] = (byte)((iVal >>> byteOffset) & 0xFF);
		}
	}
	
	/**
	 * Преобразует число типа Short в массив байтов. Старший байт расположен нулевым 
	 * @param iVal число
	 * @return массив байтов
	 */
	static final byte[] shortToByteArr(short iVal){
		byte[] b = new byte[2];
		for (int i = 0; i < 2; i++){
			int offset = (1 - i) * 8;
			// The short is sign-extended to int, but the mask keeps only the wanted byte, so
			// (short)-2 gives {0xFF, 0xFE}.
			b[i] = (byte)((iVal >>> offset) & 0xFF);
		}
		return b;
	}

	/**
	 * Преобразует число типа Short в массив байтов. Старший байт расположен нулевым 
	 * @param iVal число
	 * @param b массив назначения
	 * @param offset смещение в массиве
	 */
	static final void shortToByteArr(short iVal, byte[] b, int offset){
		for (int i = 0; i < 2; i++){
			int byteOffset = (1 - i) * 8;
			b[offset + i] = (byte)((iVal >>> byteOffset) & 0xFF);
		}
	}
	
	/**
	 * Преобразует массив байт в число типа Int. Старший байт расположен нулевым 
	 * @param byteArr массив байтов
	 * @param offset смещение в массиве
	 * @return int
	 */
	static final int byteArrToInt(byte[] byteArr, int offset){
		int value = 0;
		for (int i = 0; i < 4; i++){
			int shift = (3 - i) * 8;
			// The mask stops sign extension, and the bytes occupy disjoint bits, so adding equals
			// OR-ing. offset + 4 must not exceed the array length.
			value += (byteArr[i + offset] & 0xFF) << shift;
		}
		return value;
	}
	
	/**
	 * Преобразует массив байт в число типа Short. Старший байт расположен нулевым 
	 * @param byteArr массив байтов
	 * @param offset смещение в массиве
	 * @return short
	 */
	static final short byteArrToShort(byte[] byteArr, int offset){
		short value = 0;
		for (int i = 0; i < 2; i++){
			int shift = (1 - i) * 8;
			// The short cast makes 0xFF00 equal -256, and the sum still wraps correctly: {0xFF,
			// 0xFE} gives -256 + 254 = -2.
			value += (short)((byteArr[i + offset] & 0xFF) << shift);
		}
		return value;
	}

	/**
	 * Заменяет только один вхождение указанного символа на другую строку
	 * @param str Исходная строка
	 * @param ch Заменяемый символ
	 * @param insert Вставляемая строка вместо заменяемого символа
	 * @return string
	 */
	static final String replaceChar(String str, char ch, String insert) {
		// Only the first occurrence is replaced. Without one, the string comes back unchanged.
		int charPos = str.indexOf(ch);
		if (charPos >= 0){
			str = str.substring(0, charPos) + insert +
				str.substring(charPos + 1, (str).length());
		}
		return str;
	}

	/**
	 * Это не совсем полноценный аналог функции IntToChat, реализованный
	 * с упрощениями при установке конечного символа строки. То есть, если
	 * последним элементом, в который будет размещена первая цифра, будет являться
	 * последний символ в массиве, то требуемое количество цифр по модулю числа не
	 * поместится. В этом случае принудительно будет установлено значение конца 
	 * строки.
	 * 
	 * @param number Число, которое требуется вывести
	 * @param chars
	 */
	static final void putNumberIntoChars(int number, char[] chars, boolean finalize){
		// maxlen is unlimited here, so only the array length caps the digit count.
		putNumberIntoChars(number, chars, 0, Integer.MAX_VALUE, finalize);
	}

	/**
	 * Это не совсем полноценный аналог функции IntToChat, реализованный
	 * с упрощениями при установке конечного символа строки. То есть, если
	 * последним элементом, в который будет размещена первая цифра, будет являться
	 * последний символ в массиве, то требуемое количество цифр по модулю числа не
	 * поместится. В этом случае принудительно будет установлено значение конца 
	 * строки.
	 * 
	 * @param number Число, которое требуется вывести
	 * @param chars
	 * @param start
	 * @param maxlen
	 */
	static final void putNumberIntoChars(int number, char[] chars,
			int start, int maxlen, boolean finalize){
		int tmpNumber = number;
		int len = 0;
		// Always counts at least one digit, so 0 prints as "0". The count is capped at
		// chars.length - 1.
		do {
			len++;
			tmpNumber = tmpNumber / 10;
		}while ((tmpNumber != 0) && (len < chars.length - 1));
		
		// When capped, only the lowest digits survive: 123 with maxlen 2 at start 0 writes "23".
		if (len > maxlen) len = maxlen;
		
		int i = start + len - 1;
		
		tmpNumber = number;

		// цифры записываются справа налево, не левее позиции start
		do {
			chars[i--] = (char)('0' + tmpNumber % 10);
			tmpNumber = tmpNumber / 10;
		}while ((tmpNumber != 0) && (i >= start));
		
		// The terminator is placed at index len, counted from 0 rather than from start.
		if (finalize && (len < chars.length)){
			chars[len] = 0;
		}
	}

	/**
	 * Inserts string what to string to
	 * @param to
	 * @param what
	 * @return
	 */
	static final String insertString(String to, String what){
		return insertString(to, what, DEFAULT_PLACEHOLDER);
	}

	/**
	 * Inserts string what to string to where placeholder marked by placeholder
	 * like in printf
	 * @param to
	 * @param what
	 * @param placeholder
	 * @return
	 */
	static final String insertString(String to, String what, String placeholder){
		StringBuffer buffer = new StringBuffer(to);
		// Only the first placeholder is replaced. Example: ("Level %", "3") gives "Level 3";
		// without a placeholder the text is returned as is.
		int offset = to.indexOf(placeholder);
		if (offset != -1){
			buffer.delete(offset, placeholder.length() + offset);
			buffer.insert(offset, what);
		}
		return buffer.toString();
	}
	
	public static final String formatTime(int time){
		// Exactly five characters hold "mm:ss", with no terminator.
		char digCharsUTF[] = new char[TIME_BUFFER_SIZE];
		formatTime(time, digCharsUTF);
		return String.valueOf(digCharsUTF);
	}
	/**
	 * Format timer value into "mm:ss" form
	 * @param time - value to format
	 * @param digCharsUTF - destination
	 */
	static final void formatTime(int time, final char digCharsUTF[]){
		// time is in milliseconds: 754000 gives "12:34" and 65000 gives "01:05". Minutes keep only
		// their last two digits, so 100 minutes shows as "00:00".
		int sec =  time % 60000 / 1000;
		int min = time / 60000;
		int start = 0;
		if (min < 10){
			digCharsUTF[start++] = '0';
		}
		putNumberIntoChars(min, digCharsUTF, start, 2, false);
		// The colon is written after the minutes, because it sits at a fixed index 2.
		digCharsUTF[2] = ':';
		start = 3;
		if (sec < 10){
			digCharsUTF[start++] = '0';
		}
		putNumberIntoChars(sec, digCharsUTF, start, 2, false);
	}

	/**
	 * Аналог garbage collector
	 *
	 */
	static void gc(){
		System.gc();
		try{
			// Blocks the calling thread for 200 ms. An interrupt only cuts the pause short.
			Thread.sleep(200);
		}catch (InterruptedException e){
		}
	} 

	/**
	 *  Перемещает один объект одной координаты к другой за время nDuration
	 * 
	 * @param nTime Текущее время
	 * @param nStartTime Время начала операции перемещения
	 * @param nSource Начальная координата
	 * @param nDestination Конечная координата
	 * @param nDuration Время выполнения перемещения
	 * @return Текущая координата на отрезке перемещения. Опредеяется
	 * из расчета, что за время nDuration объект должен переместиться с начальной
	 * на конечную
	 */
	static final int move(long nTime, long nStartTime,
			int nSource, int nDestination,
			int nDuration){
		int nCurrent = nSource;
		// Before nStartTime the source coordinate is returned. nDuration must be non-zero, or the
		// division throws.
		int dTime = (int)(nTime - nStartTime);
		if (dTime >= 0){
			int dx = Math.abs(nDestination - nSource);
			// Integer math: source 0, destination 100, duration 1000 ms and 250 ms elapsed give
			// 25.
			dx = (int) ((long) dTime * dx / nDuration);
			if (dx > 0){
				// Once the full distance is covered, the result stays at the destination.
				if (dx >= Math.abs(nDestination - nSource)){
					nCurrent = nDestination;
				}else{
					nCurrent = nSource + (nDestination > nSource ? 1 : -1) * dx; 
				}
			}
		}
		return nCurrent;
	}
}
