/*
 * Reads the game's binary resources through Android resources and keeps them in static caches:
 * shape geometry per suit, passability grids, the localized string table, sprite-sheet
 * descriptions and loaded images. Every reader opens its file through getDataInputStream, which
 * maps a file name to a drawable or raw resource id, and then decodes numbers with readCInt and
 * readCShort, which treat the stored bytes as little-endian. SH_loadShapes fills m_shapes for
 * SH_getShape, PS_loadPass fills m_psMaps and m_psVersion for PS_getPosition, and binLoadStrings
 * fills m_strings for str. The matching load must run before any query, because the maps stay null
 * until then. Images and sprite sheets are shared through reference counts: getImage(name, true)
 * pairs with clearImage, and loadGPImg pairs with clearGPImg.
 */
package ru.zalnodex.cubes;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Vector;

/**
 * Every member is static. The unqualified constants PS_ARR_SZ, PS_DX, PS_DY, PS_BITS, PS_CELLSIZE,
 * PS_DATA and CURRENT_EXPORTER_VERSION are not declared here, so they come from IRes.
 */
public final class Res implements IRes
{
  //string resources and their additional data
  public static byte[] m_id1;
  /**
   * m_id1 and m_id2 run parallel to m_strings by string index, but binLoadStrings allocates them
   * only when the file's special-data flag is 1; otherwise they keep whatever an earlier load
   * left, or null.
   */
  public static short[] m_id2;
  /**
   * Indexed by string id through str; replaced as a whole by each successful binLoadStrings.
   */
  public static String[] m_strings;

  /********************************************************************************/
  /*                    SHAPES related functions definition                                           */
  /********************************************************************************/
  //map that contains shapes
  //!!!!para first element is suit name
  //!!!!para second element is shape name
  //shapes key is suit name
  private static Hashtable m_shapes;
  //////////////////////////////////////////////////////////////////////////

  /********************************************************************************/
  /*                    POSSIBILITY MAPS related functions definition              */
  /********************************************************************************/
  //version of possibility pass file
  private static int m_psVersion = -1;
  //possibility pass map. Key is pass map name
  private static Hashtable m_psMaps;

  //graphics count of sprites
  private static final Hashtable m_graphCount = new Hashtable(20);
  //all pre-loaded graphics. Key is gfx name
  private static final Hashtable m_allGraphics = new Hashtable(10);
  /**
   * Keyed by the image path with its leading '/' and without its extension, so "a.png" and "a.jpg"
   * share one slot; only getImage(name, true) fills it.
   */
  private static final Hashtable m_images = new Hashtable(10);
  /**
   * Reference count per key of m_images: getImage(name, true) adds one, clearImage takes one and
   * drops the cached image at zero.
   */
  private static final Hashtable m_imagesCnt = new Hashtable(10);
  /*******************************************************************************
  *                         INFRASTRUCTURE FUNCTIONS                             *
  *******************************************************************************/
  static final Hashtable readStringMap( DataInputStream is, Object keyType ) throws IOException
  {
    // The stream holds a count followed by that many key/value pairs, each value being a
    // length-prefixed string.
    int i, sz = readCInt( is );
    Hashtable
      map = new Hashtable( sz );
    Object
      o, k;
    String
      val;
    for( i = 0 ; i < sz ; i++ )
    {
      o = null;
      // Only the runtime type of keyType matters. Any other type leaves the key null, and
      // Hashtable.put then throws NullPointerException.
      if( keyType instanceof Integer )
        o = new Integer( readCInt( is ) );
      else if( keyType instanceof String )
        o = readCAsciiString( is );
      val = readCAsciiString( is );
      map.put( o, val );
    }
    return map;
  }

  static final String readCAsciiString( DataInputStream r ) throws IOException
  {
    // The string is stored as a four-byte little-endian length followed by one byte per character.
    // A negative length makes the array allocation throw NegativeArraySizeException.
    int symbCount = readCInt( r );
    char[] retVal = new char[symbCount];
    for( int i = 0; i != symbCount; ++i )
    {
      retVal[i] = Tools.asciiToUTF( r.read() );
    }
    return new String( retVal );
  }

  static final int readCInt( DataInputStream r ) throws IOException
  {
    // readInt assembles the four bytes big-endian, and the masks and shifts reverse them. For file
    // bytes 01 00 00 00, readInt gives 0x01000000, a1 to a3 are 0 and a4 is 1, so the result is 1.
    int x = r.readInt();
    int a1 = (x & 0xff); x >>= 8;
    int a2 = (x & 0xff); x >>= 8;
    int a3 = ( x & 0xff ); x >>= 8;
    int a4 = ( x & 0xff );
    return ( a1 << 24 ) | ( a2 << 16 ) | ( a3 << 8 ) | a4;
  }

  static final short readCShort( DataInputStream r ) throws IOException
  {
    // The same byte swap on two bytes: file bytes 34 12 give readShort 0x3412, so a1 is 0x12 and
    // a2 is 0x34, and the result is 0x1234.
    int x = r.readShort();
    int a1 = (x & 0xff); x >>= 8;
    int a2 = (x & 0xff); x >>= 8;
    return( (short)( ( a1 << 8 ) | a2 ) );
  }

//запрос шейпов для конкретной масти по ее имени
  static final Hashtable SH_getShapes( String suiteName )
  {
    // m_shapes is null before SH_loadShapes has read a file, and again after SH_clearGeo, so a
    // call then throws NullPointerException.
    return (Hashtable)m_shapes.get( suiteName );
  }

  static final int[] SH_getShape( String suiteName, String shapeName )
  {
    Hashtable
      shapes = SH_getShapes( suiteName );
    // Returns null for an unknown shape name, but an unknown suit makes shapes null and throws
    // NullPointerException.
    return (int[])shapes.get( shapeName );
  }
  
//возвращает первую часть точки - абсциссу
  static final int SH_extractXFromPoint( int wholePoint )
  {
    // The arithmetic shift keeps the sign that SH_packToInt stored in the high half: 0xFFFE0000
    // gives -2, and 0x00038005 gives 3.
    return( ( wholePoint >> 16 ) );
  }

//возвращает вторую часть точки - ординату
  static final int SH_extractYFromPoint( int wholePoint )
  {
    // The low half holds y as sign and magnitude, with bit 0x8000 as the sign. For 0x8005, XOR
    // with 0xffff7fff clears the sign bit, inverts every other bit and gives 0xfffffffa (-6);
    // adding 1 gives -5.
    int y = wholePoint & 0xffff;
    if( ( y & 0x8000 ) != 0 )
      y = ( ( y ^ 0xffff7fff ) + 1 );
    return( y );
  }

//загрузка шейпов с указанием DX и DY (смещения координат на входе)
  static final void SH_loadShapes( String fileName, int geoDx, int geoDy )
  {
    int
      collectionsCnt;
    int
      shapesCnt;
    int
      shapeType;
    String
      collectionName;
    String
      shapeName;
    int
      i, p, c;
    int
      centerX, centerY;
    //
    int[]
      shapeArr;
    //
    int
      writeFullPath;
    int
      writeSplinePath;
    int
      step;
    int
      endPoint;

    //
    DataInputStream
      dsc;
    // Existing shapes are dropped first, so a missing file leaves m_shapes null and a failed read
    // leaves only the suits read so far.
    SH_clearGeo();
    try
    {
      // The file layout is: suit count; then, for each suit, its name and shape count; then, for
      // each shape, its type, name, centre x and y, and any data specific to that type.
      dsc = getDataInputStream( fileName );
      if( dsc != null )
      {
        collectionsCnt = readCInt( dsc );
        m_shapes = new Hashtable( collectionsCnt );
        for( c = 0 ; c < collectionsCnt ; c++ )
        {
          collectionName = readCAsciiString( dsc );
          shapesCnt = readCInt( dsc );
          Hashtable shapes = new Hashtable( shapesCnt );
          for( i = 0 ; i < shapesCnt ; i++ )
          {
            shapeType = readCInt( dsc );
            shapeName = readCAsciiString( dsc );
            shapeArr = null;
            // Only the centre is shifted by geoDx and geoDy; polygon and spline points stay as
            // stored.
            centerX = readCInt( dsc ) + geoDx;
            centerY = readCInt( dsc ) + geoDy;
            switch( shapeType )
            {
              //point
              case 1:
              {
                // Every shape array begins with type, centreX and centreY at indexes 0 to 2,
                // filled after the switch. A point has nothing more.
                shapeArr = new int[3];
                break;
              }
              //circle
              case 2:
              {
                shapeArr = new int[4];
                // A circle adds one stored int at index 3, and an ellipse adds two at indexes 3
                // and 4.
                shapeArr[3] = readCInt( dsc );
                break;
              }
              //ellipse
              case 3:
              {
                shapeArr = new int[5];
                shapeArr[3] = readCInt( dsc );
                shapeArr[4] = readCInt( dsc );
                break;
              }
              //polygon
              case 4:
              {
                short
                  x;
                short
                  y;
                writeFullPath = readCInt( dsc );
                //clear
                int
                  basePointsCnt = 0,
                  branhPointsCnt = 0;
                int[]
                  bPoints;
                int[]
                  fPoints = null;
                //
                basePointsCnt = readCInt( dsc );
                bPoints = new int[basePointsCnt];
                for( p = 0 ; p < basePointsCnt ; p++ )
                {
                  x = Res.readCShort( dsc );
                  y = Res.readCShort( dsc );
                  bPoints[p] = SH_packToInt( x, y );
                }
                //
                if( writeFullPath != 0 )
                {
                  branhPointsCnt = readCInt( dsc );
                  fPoints = new int[branhPointsCnt];
                  for( p = 0 ; p < branhPointsCnt ; p++ )
                  {
                    x = Res.readCShort( dsc );
                    y = Res.readCShort( dsc );
                    fPoints[p] = SH_packToInt( x, y );
                  }
                }
                //формируем массив
                shapeArr = new int[8 + basePointsCnt + ( ( writeFullPath != 0 )?branhPointsCnt:0 )];
                shapeArr[7] = -1;
                shapeArr[6] = branhPointsCnt;
                shapeArr[5] = basePointsCnt;
                shapeArr[4] = writeFullPath;
                //копируем базовый путь
                endPoint = 8;
                System.arraycopy( bPoints, 0, shapeArr, endPoint, basePointsCnt );
                endPoint += basePointsCnt;
                //копируем complete path
                if( writeFullPath != 0 )
                {
                  shapeArr[7] = endPoint;
                  System.arraycopy( fPoints, 0, shapeArr, endPoint, branhPointsCnt );
                  endPoint += branhPointsCnt;
                }
                break;
              }
              //spline polygon
              case 5:
              {
                short
                  x;
                short
                  y;
                //
                writeFullPath = readCInt( dsc );
                writeSplinePath = readCInt( dsc );
                step = readCInt( dsc );
                //clear
                int
                  basePointsCnt = 0,
                  branhPointsCnt = 0,
                  spPointsCnt = 0;
                int[]
                  bPoints,
                  fPoints = null,
                  sPoints = null;
                //
                basePointsCnt = readCInt( dsc );
                bPoints = new int[basePointsCnt];
                for( p = 0 ; p < basePointsCnt; p++ )
                {
                  x = Res.readCShort( dsc );
                  y = Res.readCShort( dsc );
                  bPoints[p] = SH_packToInt( x, y );
                }
                //
                if( writeFullPath != 0 )
                {
                  branhPointsCnt = readCInt( dsc );
                  fPoints = new int[branhPointsCnt];
                  for( p = 0 ; p < branhPointsCnt ; p++ )
                  {
                    x = Res.readCShort( dsc );
                    y = Res.readCShort( dsc );
                    fPoints[p] = SH_packToInt( x, y );
                  }
                }
                //spline points
                if( writeSplinePath != 0 )
                {
                  spPointsCnt = readCInt( dsc );
                  sPoints = new int[spPointsCnt];
                  for( p = 0 ; p < spPointsCnt ; p++ )
                  {
                    x = Res.readCShort( dsc );
                    y = Res.readCShort( dsc );
                    sPoints[p] = SH_packToInt( x, y );
                  }
                }
                //
                shapeArr = new int[12 + basePointsCnt + ( ( writeFullPath != 0 )?branhPointsCnt:0 ) + ( ( writeSplinePath != 0 )?spPointsCnt:0 )];
                shapeArr[11] = shapeArr[10] = -1;
                shapeArr[4] = writeFullPath;
                shapeArr[5] = writeSplinePath;
                shapeArr[6] = step;
                shapeArr[7] = basePointsCnt;
                shapeArr[8] = branhPointsCnt;
                shapeArr[9] = spPointsCnt;
                //копируем базовый путь
                endPoint = 12;
                System.arraycopy( bPoints, 0, shapeArr, endPoint, basePointsCnt );
                endPoint += basePointsCnt;
                //копируем complete path
                if( writeFullPath != 0 )
                {
                  shapeArr[10] = endPoint;
                  System.arraycopy( fPoints, 0, shapeArr, endPoint, branhPointsCnt );
                  endPoint += branhPointsCnt;
                }
                //копируем спайн
                if( writeSplinePath != 0 )
                {
                  shapeArr[11] = endPoint;
                  System.arraycopy( sPoints, 0, shapeArr, endPoint, spPointsCnt );
                }
                //
                break;
              }
            }
            // Any type other than 1 to 5 leaves shapeArr null, so these stores throw
            // NullPointerException, which the IOException handler below does not catch.
            shapeArr[0] = shapeType;
            shapeArr[1] = centerX;
            shapeArr[2] = centerY;
            shapes.put( shapeName, shapeArr );
          }
          m_shapes.put( collectionName, shapes );
        }
        // An IOException is swallowed, so the suits finished before the error stay in m_shapes and
        // the current suit is lost.
        dsc.close();
      }
    }
    catch( IOException ignored )
    {
    }
  }

  // Упаковка координат x и y точки (взяты из соответсвенно), в int (старший short - x, младший - y) и возврат int
  //
  private static final int SH_packToInt( short x, short y )
  {
    int
      res = 0;
    // x is sign-extended to int and shifted into the high half; y goes into the low half as sign
    // and magnitude. For x=3 and y=-5: 0x30000, then the sign bit gives 0x38000, then OR 5 gives
    // 0x38005.
    res = res | x;
    res <<= 16;
    if( y < 0 )
    {
      res = res | 0x00008000;
      y *= -1;
    }
    res = ( res | y );
    return res;
  }

  static final void SH_clearGeo()
  {
    if( m_shapes != null )
    {
      m_shapes.clear();
      m_shapes = null;
    }
  }


  /*******************************************************************************
  *                         POSSIBILITY PASS related functions                   *
  *******************************************************************************/
  //загружаем карты проходимости
  static final void PS_loadPass( String fileName )
  {
    //
    DataInputStream
      dis = null;
    //
    String
      passMapName;
    int
      mapsCnt;
    int
      i;
    int
      j;
    //bitsPerCell, cellSize, map width, map height
    int
      bpc;
    int
      cs;
    int
      mw;
    int
      mh;
    //map size
    int
      mSize;
    //
    Object[]
      passMap;
    //map itself
    byte[]
      bytes;

    //
    PS_clearPass();
    //
    try
    {
      // The file layout is: version, map count, then for each map its name, width and height in
      // cells, bits per cell, cell size, byte count and packed cell bytes. Any exception stops the
      // load, and the maps read so far stay in m_psMaps.
      dis = Res.getDataInputStream( fileName );
      if( dis != null )
      {
        //read version
        m_psVersion = Res.readCInt( dis );
        //read quantity of pass maps
        mapsCnt = Res.readCInt( dis );
        //
        m_psMaps = new Hashtable( mapsCnt );
        //
        for( i = 0 ; i < mapsCnt ; i++ )
        {
          //
          passMap = new Object[PS_ARR_SZ];
          //name of passability map
          passMapName = Res.readCAsciiString( dis );
          //width
          mw = Res.readCInt( dis );
          //height
          mh = Res.readCInt( dis );
          //bits per cell
          bpc = Res.readCInt( dis );
          //cell size
          cs = Res.readCInt( dis );
          //map body
          mSize = Res.readCInt( dis );
          //
          bytes = new byte[mSize];
          //
          for( j = 0 ; j < bytes.length ; j++ )
            bytes[j] = dis.readByte();
          //
          passMap[PS_DX] = mw;
          // The ints are boxed to Integer in the array, and PS_getPosition unboxes them by casting
          // to Integer.
          passMap[PS_DY] = mh;
          passMap[PS_BITS] = bpc;
          passMap[PS_CELLSIZE] = cs;
          passMap[PS_DATA] = bytes;
          //
          m_psMaps.put( passMapName, passMap );
        }
      }
    }
    catch( Exception ignored )
    {
    }
    finally
    {
      try
      {
        if( dis != null )
          dis.close();
      }
      catch( Exception ignored ){ }
    }
  }

  static final void PS_clearPass()
  {
    if( m_psMaps != null )
    {
      m_psMaps.clear();
      m_psMaps = null;
    }
  }

  //get passability position by point
  static final int PS_getPosition( int x, int y, Object[] passMapArr, int dx, int dy )
  {
    int
      wCells;
    int
      hCells;
    int
      bitsPerCell;
    int
      cellSize;
    byte[]
      states;

    //
    int
      col;
    int
      row;
    int
      nPos;
    int
      offset;
    int
      result;

    //get data
    wCells = ((Integer)passMapArr[PS_DX]).intValue();
    hCells = ((Integer)passMapArr[PS_DY]).intValue();
    bitsPerCell = ((Integer)passMapArr[PS_BITS]).intValue();
    cellSize = ((Integer)passMapArr[PS_CELLSIZE]).intValue();
    states = (byte[])passMapArr[PS_DATA];
    //
    col = ( x + dx ) / cellSize;
    row = ( y + dy ) / cellSize;
    //
    if( col < 0 || col >= wCells || row < 0 || row >= hCells )
      return -1;
    //
    if( 1 == m_psVersion )
    {
      nPos = ( row * wCells + col );
      // Cells are numbered row by row and packed from the most significant bit of each byte. For 2
      // bits per cell and nPos=5: the offset is 10>>3=1 and the shift is (3-1)<<1=4, so the result
      // is (states[1]>>4)&3. The masks cancel the sign extension of the byte.
      offset = ( nPos * bitsPerCell ) >> 3;
      //зависимо от числа бит, на которые приходится одна позиция, элемент массива содержит несколько позиций, причем не имеет значения
      //их четность или не четность
      if( 1 == bitsPerCell )
        result = ( states[offset] >> ( 7 - ( nPos & 0x07 ) ) ) & 0x1;
      else if( 2 == bitsPerCell )
      	result = ( states[offset] >> ( ( 3 - ( nPos & 0x03 ) ) << 1 ) ) & 0x3;
      else if( 4 == bitsPerCell )
      	result = ( states[offset] >> ( ( 1 - ( nPos & 0x01 ) ) << 2 ) ) & 0xF;
      else if( 3 == bitsPerCell )
      {
        int
          nbits;
        int
          mask;

        result = 0;
        // A 3-bit cell can span two bytes, so it is read one bit at a time from bit position
        // nbits=3*nPos. For nPos=2, nbits=6: bits 6 and 7 of byte 0 become result bits 2 and 1,
        // then nbits reaches 8, the offset moves to 1, and bit 0 of byte 1 becomes result bit 0.
        nbits = nPos + ( nPos << 1 );
        for( int n = 2 ; n >= 0; n-- )
        {
          mask = ( 128 >> ( nbits & 0x07 ) );
          result = result | ( ( ( states[offset] & mask ) >> ( 7 - ( nbits & 0x07 ) ) ) << n );
          nbits++;
          if( ( nbits & 0x07 ) == 0 )
            offset += 1;
        }
      }
      else
        result = -1;
    }
    else
      result = -1;
    // -1 means outside the grid, an unsupported bits-per-cell value, or a file version other than
    // 1; otherwise the cell's value, from 0 up to 2^bits-1.
    return result;
  }

  static final Object[] PS_getPassMap( String passMapName )
  {
    // Returns null for an unknown name; throws NullPointerException before a successful
    // PS_loadPass or after PS_clearPass.
    return (Object[])m_psMaps.get( passMapName );
  }

  /*********************************************************************************
  *                              GRAPHICS related functions                       *
  ********************************************************************************/

  static final byte[] getResourceAsBytes( String name )
  {
      // Reads the whole resource in 512-byte chunks. It returns null when the resource cannot be
      // opened or a read fails, and the stream is closed either way.
      byte[] response=null;
      final InputStream is =getDataInputStream( name );
      if (is!=null) {
          final ByteArrayOutputStream bos = new ByteArrayOutputStream();
          final byte[] buf = new byte[512];
          int size;
          try {
              do {
                  size = is.read(buf);
                  if (size > -1) {
                      bos.write(buf, 0, size);
                  }
              } while (size > -1);
              response = bos.toByteArray();
          } catch (IOException e) {
          } finally {
              try {
                  is.close();
              } catch (Exception e) {
              }

          }
      }
      return(response);
  }

  // Открывает ресурс (drawable или raw) по имени файла, null если не найден
  static final DataInputStream getDataInputStream( String name )
  {
    DataInputStream dsc = null;
    try
    {
      // The name becomes the resource-entry form "/name": a leading '/' is added, a ".png" suffix
      // is stripped and dots become underscores. For example, "lang.str.en" becomes
      // "/lang_str_en", looked up as "<package>:drawable/lang_str_en" and then as
      // "<package>:raw/lang_str_en".
      if( name.charAt( 0 ) != '/' )
        name = "/" + name;
      if( name.endsWith( ".png" ) )
        name = name.substring( 0, name.length() - 4 );
      name = name.replace( '.', '_' );
      // getIdentifier returns 0 when there is no match. With id 0, openRawResource throws
      // Resources.NotFoundException, which is caught below, so an unknown name yields null after
      // the log line.
      int resId = Midlet.getResources().getIdentifier(Midlet.getMainPackage()+":drawable" + name, null, null);
      if (resId==0){
        resId = Midlet.getResources().getIdentifier(Midlet.getMainPackage()+":raw" + name, null, null);
      }
      if (resId==0){
        Log.e("Res","No resId found for " +name);
      }
      DataInputStream is = null;
      InputStream in = Midlet.getResources().openRawResource(resId);
      if (in != null) {
        is = new DataInputStream(in);
      }
      dsc = is;

    }
    catch( Exception ignored )
    {
    }
    return dsc;
  }
  // Грузит в массив все, что может, и возвращает колличество загруженных байт
  static final int loadByteArray(byte[]arr,final InputStream in) throws IOException{
    // Reads repeatedly until the array is full or the stream ends; a return value below arr.length
    // means the stream ended early.
    int fullyLoaded=0;
    int currentLoaded;
    do{
      currentLoaded=in.read(arr, fullyLoaded, arr.length-fullyLoaded);
      if(currentLoaded>-1)
        fullyLoaded+=currentLoaded;
    }while(currentLoaded>-1 && fullyLoaded<arr.length);

    return(fullyLoaded);
  }

  //загрузка строк из lang.str.<язык>, при отсутствии - из lang.str
  public static void binLoadStrings(){
    InputStream is = null;
    try{
      // Tries the file for the default locale's language first, for example "lang.str.ru", then
      // falls back to "lang.str".
      final String strLang=Locale.getDefault().getLanguage();
      byte[]b=getResourceAsBytes( "lang.str." + strLang );

      if (b==null){
        b=getResourceAsBytes( "lang.str" );
      }
      int indx=0;
      // If neither resource exists, b is null and this read throws NullPointerException. A version
      // byte that does not match CURRENT_EXPORTER_VERSION returns early and leaves the previous
      // strings in place.
      if( b[indx++] != CURRENT_EXPORTER_VERSION )
      {
        System.out.println("Некорректная версия экспортера");
        return;
      }
      final boolean exportSpecialData;
      // A second byte of 1 means each string record also carries the two id values.
      if (b[indx++] == 1){
        exportSpecialData=true;
      }else{
        exportSpecialData=false;
      }
      final int stringsCount = binGet2byteInt( b, indx );
      indx += 2;
      m_strings = new String[ stringsCount ];
      if (exportSpecialData){
        m_id1 = new byte[stringsCount];
        m_id2 = new short[stringsCount];
      }

      for(int strIndx = 0; strIndx<stringsCount; strIndx++){
        if (exportSpecialData){
          // Record order: with the flag set, a 2-byte m_id2 value and then a 1-byte m_id1 value;
          // always a 2-byte length and that many UTF-8 bytes.
          m_id2[strIndx] = (short) binGet2byteInt( b, indx );
          indx+=2;
          m_id1[strIndx] = b[indx++];
        }
        final int strLen = binGet2byteInt( b, indx );
        indx += 2;
        m_strings[strIndx] = binReadUTF( b, indx, strLen );
        indx += strLen;
      }
    }
    finally{
      if( is != null ){
        try{
          is.close();
        }
        catch( Throwable ignored ){
        }
      }
      is = null;
    }
  }

  public static int binGet2byteInt( byte arr[], int pos )
  {
    // Unsigned 16-bit big-endian, unlike readCInt: bytes 0x01 0x02 give 258.
    return ( ( arr[pos + 1] ) & 0xff ) + ( ( ( ( arr[pos] ) & 0xff ) ) << 8 );
  }
  private final static String binReadUTF( byte[] buff, int offset, int len )
  {
    final StringBuffer sb = new StringBuffer();
    int i;
    int ch;
    for( i = 0; i < len; i++ )
    {
      // Bytes are signed, but the masks test the UTF-8 lead-byte patterns correctly. For 0xD0
      // 0x9F: (0x10<<6)|0x1F gives U+041F. A lead byte whose continuation bytes fall past len is
      // appended on its own as a char, and bytes below 0x80 pass through unchanged.
      ch = buff[offset + i];
      if( ( ch & 0xE0 ) == 0xC0 )
      {
        if( i < len - 1 )
        {
          i++;
          ch = ( ch & 0x1F ) << 6;
          ch |= buff[offset + i] & 0x3F;
        }
      }
      else if( ( ch & 0xF0 ) == 0xE0 )
      {
        if( i < len - 2 )
        {
          i++;
          ch = ( ch & 0x0F ) << 12;
          ch |= ( buff[offset + i] & 0x3F ) << 6;
          i++;
          ch |= buff[offset + i] & 0x3F;
        }
      }
      else if( ( ch & 0xF8 ) == 0xF0 )
      {
        if( i < len - 3 )
        {
          i++;
          ch = ( ch & 0x07 ) << 18;
          ch |= ( buff[offset + i] & 0x3F ) << 12;
          i++;
          ch |= ( buff[offset + i] & 0x3F ) << 6;
          i++;
          ch |= buff[offset + i] & 0x3F;
        }
      }
      sb.append( (char)ch );
    }
    return sb.toString();
  }

  /********************************************************************************
  *                         STRING RESOURCE related functions                   *
  ********************************************************************************/
  public static final String str(int id){

    // Throws NullPointerException before a successful binLoadStrings, and
    // ArrayIndexOutOfBoundsException for an id outside the loaded count.
    return m_strings[ id ];
  }

  final static String readUTF( byte[]buff, int offset, int len )
  {
    StringBuffer sb = new StringBuffer();
    int i;
    int ch, ch2;
    for( i = 0; i < len; i++ )
    {
      // Any byte with the high bit set is joined with the next byte, keeping only the low six bits
      // of each. For 0xD0 0x9F: (0xD0<<6)&0xFC0 is 0x400, OR 0x1F gives U+041F.
      ch = buff[offset + i];
      if(  ( ch & 0x80 ) != 0 )
      {
        if( ++i < len )
        {
          ch2 = buff[offset + i];
          ch = ( ( ch << 6 ) & 0x00000FC0 ) | ( ch2 & 0x3F );
        }
      }
      sb.append( (char)ch );
    }
    return sb.toString();
  }

  static final Image getImage( int w, int h )
  {
    Image
      res = null;
    // Repeats until Image.createImage gives an image of nonzero size, running the garbage
    // collector and pausing 100 ms between tries. It never returns null, and it blocks as long as
    // creation keeps failing.
    while( res == null )
    {
      if( res == null )
        res = Image.createImage( w, h );
      if( ( res == null ) || ( res.getWidth() == 0 ) || ( res.getHeight() == 0 ) )
      {
        res = null;
        System.gc();
        try
        {
          Thread.sleep( 100 );
        }
        catch( Exception ignored ){ }
      }
    }
    return res;
  }
  public static final void clearImage( String imageName )
  {
    // The name is split into its base and its lowercased extension, as in getImage, so the same
    // key is used for counting. For example, "pic.PNG" gives "/pic" and ".png".
    imageName = prepareImageName( imageName );
    String ext = extractImageExt( imageName );
    imageName = imageName.substring( 0, imageName.length() - ext.length() );
    Integer cnt = (Integer)m_imagesCnt.get( imageName );
    // An image that was never loaded with save, or whose count is already used up, is released at
    // once through Image.clear without touching the cache.
    if( ( cnt == null ) || ( cnt.intValue() < 1 ) )
    {
      Image.clear( imageName + ext );
      return;
    }
    cnt = new Integer( cnt.intValue() - 1 );
    if( cnt.intValue() == 0 )
    {
      m_imagesCnt.remove( imageName );
      m_images.remove( imageName );
      Image.clear( imageName + ext );
    }
    else
      m_imagesCnt.put( imageName, cnt );
  }
  
  public static final Image getImage( String imageName )
  {
    return getImage( imageName, false );
  }

  public static final Image getImage( String imageName, boolean save )
  {
    // With save set, a cached image is returned and counted again. Without it, the image is always
    // created anew and the cache is left alone.
    imageName = prepareImageName( imageName );
    String ext = extractImageExt( imageName );
    imageName = imageName.substring( 0, imageName.length() - ext.length() );
    Image res;
    if( save )
      res = (Image)m_images.get( imageName );
    else
      res = null;
    while( res == null )
    {
      if( res == null )
      {
        res = null;
        try
        {
          // When loading throws, the other format is tried once: ".png" falls back to ".jpg" and
          // ".jpg" falls back to ".png". Any other extension gets no fallback.
          res = Image.createImage( imageName + ext );
        }
        catch( Exception ex )
        {//try for other type
          try
          {
            boolean jpgOk=false;
            if (ext.equals(".png")){
              res = Image.createImage(imageName + ".jpg");
              jpgOk=true;
            }
            if ((!jpgOk||res==null||res.getWidth()==0||res.getHeight()==0)&&ext.equals(".jpg")){
              res = Image.createImage(imageName + ".png");
            }

          }
          catch (Exception iox)
          {//not found at all
          }
        }
      }
      // Only a null result triggers a retry, every 200 ms with no limit, so the method never
      // returns null and blocks while the image cannot be loaded.
      if( res == null )
      {
        //повторяем попытку загрузки
        res = null;
        try
        {
          Thread.sleep( 200 );
        }
        catch( Exception ignored ){ }
      }
    }
    // Each saved load adds one to the count under the base name; clearImage must be called as many
    // times before the cached image is dropped.
    if( save )
    {
      Integer cnt = (Integer)m_imagesCnt.get( imageName );
      if( cnt == null )
        cnt = new Integer( 0 );
      m_imagesCnt.put( imageName, new Integer( cnt.intValue() + 1 ) );
      m_images.put( imageName, res );
    }
    return res;
  }

  //вытаскивает расширение(если не найдено, то  ok)
  private static final String extractImageExt( String name )
  {
    StringBuffer
      strBuf = new StringBuffer( 10 );
    int
      i;
    char
      ch;

    // Collects characters from the end back to and including the last '.', then reverses and
    // lowercases them: "/a/b.PNG" gives ".png". A name with no dot is returned whole, lowercased,
    // and the callers are then left with an empty base name.
    for( i = name.length() - 1 ; i >= 0 ; i-- )
    {
      ch = name.charAt( i );
      strBuf.append( ch );
      if( ch == '.' )
        break;
    }
    return strBuf.reverse().toString().toLowerCase();
  }

  //добавляет ведущий '/' к имени
  private static final String prepareImageName( String name )
  {
    // An empty name throws StringIndexOutOfBoundsException at charAt(0).
    if( name.charAt( 0 ) != '/' )
      name = '/' + name;
    return name;
  }


  /*******************************************************************************
  *                         GRAPHPAIR related functions                          *
  *******************************************************************************/
  //clear image for graph pair
  static final void clearGPImg( GraphPair graphPair )
  {
    clearGPImg( graphPair.gfx, graphPair.png );
  }

  static final void clearGPImg( String gfx, String png )
  {
    GraphPair res = null;
    // Images whose names start with these prefixes are never released here, whatever their count.
    if( png.startsWith( "map.png" ) || png.startsWith( "animanion" ) )
      return;
    Hashtable gfx_table = (Hashtable)m_allGraphics.get( gfx );
    if( gfx_table != null )
    {
      res = (GraphPair)gfx_table.get( png );
      if( res != null )
      {
        Integer count = (Integer)m_graphCount.get( png );
        // A count of null or 1 releases the image and stores 0; a larger count drops by one; 0
        // stays 0. With two loadGPImg calls, the count goes 2, then 1, then 0 and the image is
        // released.
        if( ( count == null ) || ( count.intValue() == 1 ) )
        {
          res.img = null;
          Image.clear( png );
          count = new Integer( 0 );
        }
        else if( count.intValue() != 0 )
          count = new Integer( count.intValue() - 1 );
        m_graphCount.put( png, count );
      }
    }
  }

  //load image for graph pair
  static final void loadGPImg( GraphPair graphPair )
  {
    loadGPImg( graphPair.gfx, graphPair.png );
  }

  static void loadGPImg( String gfx, String png )
  {
    GraphPair
      gp = getGraphPair( gfx, png );
    Integer
      count;
    if( gp != null )
    {
      count = (Integer)m_graphCount.get( png );
      // The image is loaded only on the first reference, through getImage without save, so it
      // bypasses m_images; each later call only adds one to the count. The count is kept by png
      // name alone, so it is shared by the same png under different gfx names.
      if( ( count == null ) || ( count.intValue() == 0 ) )
      {
        count = new Integer( 0 );
        gp.img = getImage( png );
      }
      m_graphCount.put( png, new Integer( count.intValue() + 1 ) );
    }
  }

  //returns GraphPair - image + border
  static final GraphPair getGraphPair( String gfx, String png )
  {
    GraphPair
      res;
    Hashtable
      gfx_table;

    // Returns null when the gfx description has not been loaded or does not list this png.
    gfx_table = (Hashtable)m_allGraphics.get( gfx );
    //search table by graphics name
    res = null;
    if( gfx_table != null )
    {
      //GraphPair is a whole png image with all graphics inside
      res = (GraphPair)gfx_table.get( png );
    }
    return res;
  }

  static final GraphPair loadGraphPair( String gfx, String png )
  {
    GraphPair
      res;
    res = getGraphPair( gfx, png );
    //didn't find graph pair    or    didn't find graph
    if( res == null )
    {
      // The gfx description is loaded on first use, then looked up again. The result is still null
      // if the file has no such png, and loadGFX throws IllegalArgumentException if reading fails.
      loadGFX( gfx );
      res = getGraphPair( gfx, png );
    }
    //
    return res;
  }

  //creates and puts graph pair
  static final void createGraphPair( String gfx, String png, Rect[] rect )
  {
    Hashtable
      gfx_table;
    GraphPair
      gp;
    gfx_table = (Hashtable)m_allGraphics.get( gfx );
    //
    if( gfx_table == null )
    {
      gfx_table = new Hashtable( 20 );
      //put to all graphs
      m_allGraphics.put( gfx, gfx_table );
    }
    //
    gp = getGraphPair( gfx, png );
    // An existing pair is kept unchanged and the given rects are ignored; only a new pair gets its
    // count reset to 0.
    if( gp == null )
    {
      //creation of graph pair for .png, indexes and rects
      GraphPair gp1 = new GraphPair( rect, gfx, png );
      m_graphCount.put( png, new Integer( 0 ) );
      //put to table
      gfx_table.put( png, gp1 );
    }
  }

  static final void loadGFX( String gfx )
  {
    try
    {
      DataInputStream
        dis = getDataInputStream( gfx );
      // The leading string is read and discarded. A missing file gives a null stream, and this
      // call then throws NullPointerException, which the IOException handler does not catch. The
      // layout that follows is: image count; then, for each image, its name and sprite count;
      // then, for each sprite, index, x, y, w, h.
      readCAsciiString( dis );
      int
        size = readCInt( dis );

      int
        num = 500,
        spritesCount;
      Vector
        vec = new Vector( num ),
        idxVec = new Vector( num );
      String
        curImgName;
      int
        i,
        j;
      int
        x, y, w, h;
      int
        curIdx,
        maxIdx = -1;
      for( j = 0; j != size; j++ )
      {
        curImgName = readCAsciiString( dis );
        //number of sprites
        spritesCount = readCInt( dis );
        for( i = 0; i != spritesCount; i++ )
        {
          curIdx = readCInt( dis );
          x = readCInt( dis );
          y = readCInt( dis );
          w = readCInt( dis );
          h = readCInt( dis );
          if( curIdx > maxIdx )
            maxIdx = curIdx;
          vec.addElement( new Rect( x, y, w, h ) );
          idxVec.addElement( new Integer( curIdx ) );
        }
        // place rects by their indexes
        Rect[] rc = new Rect[maxIdx + 1];
        // The rect array is sized by the largest index seen for this image, and maxIdx is reset
        // before the next image. Indexes that never appear leave null slots, and a repeated index
        // keeps the rect read last. For example, indexes 0 and 3 give four slots, with 1 and 2
        // null.
        maxIdx = -1;
        Rect r;
        for( i = 0; i < vec.size(); i++ )
        {
          r = (Rect)vec.elementAt( i );
          rc[ ( (Integer)idxVec.elementAt( i ) ).intValue() ] = r;
        }
        vec.removeAllElements();
        vec.ensureCapacity(num);
        idxVec.removeAllElements();
        idxVec.ensureCapacity(num);
        //
        createGraphPair( gfx, curImgName, rc );
      }
      dis.close();
    }
    catch( IOException ignored )
    {
      // Any read error is rethrown as an IllegalArgumentException without a message, and the pairs
      // created before the error stay registered.
      throw new IllegalArgumentException();
    }
  }

  static final int purgeGFX( String gfxName )
  {
    Hashtable
      pairs = (Hashtable)m_allGraphics.get( gfxName );
    GraphPair
      gp;
    if( pairs != null )
    {
      // Returns 0 and keeps the table while any pair still holds an image, 1 after removing a
      // table whose images are all released, and -1 for an unknown name. The counts in
      // m_graphCount are left as they are.
      for( Enumeration en = pairs.elements(); en.hasMoreElements(); )
      {
        gp = (GraphPair)en.nextElement();
        if( gp.img != null )
          return 0;
      }
      //everything is empty
      m_allGraphics.remove( gfxName );
      return 1;
    }
    //we don't have gfxName at all
    return -1;
  }
}
