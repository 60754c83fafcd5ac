package ru.zalnodex.cubes;

/**
 * The shape index maps overlap by type. Circle radius and rect width both use slot 3, and rect
 * height and poly-line path both use slot 4, because one shape array holds a single type.
 */
interface IRes {

	byte CURRENT_EXPORTER_VERSION = 2;

	String LANG_RES_EXT = ".str";

	String[] LANGUAGES
	 = {
		"ru",
		"zh",
		"en",
		"de",
		"es",
		"fr",
		"it",
		"cz",
		"cn",
		"jp"
	};

	/**
	* Size of the particle system array.
	*/
	byte PS_ARR_SZ      = 5;
	/**
	* Indexes in particle system array
	*/
	/**
	* dx
	*/
	byte PS_DX          = 0;
	/**
	* dy
	*/
	byte PS_DY          = 1;
	/**
	* Bits.
	*/
	byte PS_BITS        = 2;
	/**
	* Cell size.
	*/
	byte PS_CELLSIZE    = 3;
	/**
	* Particle data.
	*/
	byte PS_DATA        = 4;
	/**
	* Minimum length of shape's array, actual array lengths can differ.
	*/
	byte SH_SHAPE_ARR_MIN_LEN = 3;
	//{ Index maps:
	//{ Shape indexes.
	int SH_SHAPE_TYPE       = 0,
	SH_CENTER_X         = 1,
	SH_CENTER_Y         = 2,
	SH_CIRCLE_RAD       = 3,
	//Rect sides dimension.
	SH_RECT_DX      = 3,
	SH_RECT_DY      = 4,
	SH_PLINE_FULL_PATH   = 4,//< Full form of PolyLine path.
	SH_PLINE_BASE_POINTS_CNT = 5,//< Verts count in base points.
	SH_PLINE_BRANHM_CNT  = 6,
	SH_PLINE_BRANHM_OFFSET = 7,
	SH_PLINE_HEAD_SIZE   = 8,
	SH_PLINE_BASE_POINTS = 8;//< First base point offset.
	/**
	* Shape types
	*/
	/**
	* Point
	*/
	byte SH_POINT  = 1;
	/**
	* Circle
	*/
	byte SH_CIRCLE = 2;
	/**
	* Rect
	*/
	byte SH_RECT   = 3;
	/**
	* P-Line
	*/
	byte SH_PLINE  = 4;
	/**
	* Spline
	*/
	byte SH_SPLINE  = 5;
	/**
	 * Spline slots reuse indices from 4 up, as the poly-line ones do. Slot 11 has no name, and
	 * base points start at the header size, 12.
	 */
	int SH_SPLINE_FULL_PATH = 4,
	SH_SPLINE_SPLINE_PATH = 5,
	SH_SPLINE_STEP = 6,//< SplineStep
	SH_SPLINE_BASE_POINTS_CNT = 7,//< base points count
	SH_SPLINE_BRANHM_CNT = 8,
	SH_SPLINE_BUILT_CNT =
	9,
	SH_SPLINE_BRANHM_OFFSET = 10,
	SH_SPLINE_BASE_POINTS =
	12,//< First base point offset.
	SH_SPLINE_HEAD_SIZE =
	12;
	//}
	//}

}
