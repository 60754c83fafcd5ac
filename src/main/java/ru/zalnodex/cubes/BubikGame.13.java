package ru.zalnodex.cubes;

public class BubikGame implements IActiveGamePart, IBubikGame {

	/** Бабиковская анимация при первом типе взрыва */
	private static Anm destroyEffectAnm1 = null;

	/** Бабиковская анимация при втором типе взрыва */
	private static Anm destroyEffectAnm2 = null;

	/** Бабиковская анимация при третьем типе взрыва */
	private static Anm destroyEffectAnm3 = null;

	/** Бабиковская анимация при четвертом типе взрыва */
	private static Anm destroyEffectAnm4 = null;

	/** Бабиковская анимация пузырей при первом типе взрыва */
	private static Anm bubbleEffectAnm1 = null;

	/** Бабиковская анимация пузырей при втором типе взрыва */
	private static Anm bubbleEffectAnm2 = null;

	private int time = 0;

	/**
	 * Holds up to four connected elements, the press and release times, and the animation set
	 * chosen by addConnectedElement.
	 */
	private class Button extends Element {
		private Element[] connectedElements = null;

		private int connectedCount = 0;

		private boolean pressed = false;

		private int pressStartTime = 0;

		private int releaseStartTime = 0;

		private Bubik upperBubik = null;

		private Anm offAnm = null;

		private Anm onAnm = null;

		private Anm switchOffAnm = null;

		private Anm switchOnAnm = null;

		public Button(int size, int row, int col) {
			super(size, row, col);
			connectedElements = new Element[4];
		}

		public boolean isPressed() {
			return pressed;
		}

		public void setPressed(boolean pressed) {
			this.pressed = pressed;
		}

		public void addConnectedElement(Element elem) {
			// Holds at most four elements, and a fifth call throws ArrayIndexOutOfBoundsException.
			// Each call also replaces the button's animations, so the last Laser, Crane, Magnet or
			// Door added decides how the button is drawn.
			connectedElements[connectedCount++] = elem;
			if (elem instanceof Laser) {
				Laser l = (Laser) elem;
				if (l.getOrientation() == 0
						|| l.getOrientation() == 1) {
					// In each ID_BUTTON_CONTROLS row, column 0 is off, 1 is switching on, 2 is on
					// and 3 is switching off.
					offAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[0][0]);
					onAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[0][2]);
					switchOffAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[0][3]);
					switchOnAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[0][1]);
				} else if (l.getOrientation() == 3) {
					offAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[1][0]);
					onAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[1][2]);
					switchOffAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[1][3]);
					switchOnAnm = Anm.get("map.anm3",
							ID_BUTTON_CONTROLS[1][1]);
				}
			} else if (elem instanceof Crane) {
				offAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[2][0]);
				onAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[2][2]);
				switchOffAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[2][3]);
				switchOnAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[2][1]);
			} else if (elem instanceof Magnet) {
				offAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[3][0]);
				onAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[3][2]);
				switchOffAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[3][3]);
				switchOnAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[3][1]);
			} else if (elem instanceof Door) {
				offAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[4][0]);
				onAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[4][2]);
				switchOffAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[4][3]);
				switchOnAnm = Anm.get("map.anm3",
						ID_BUTTON_CONTROLS[4][1]);
			}
		}

		/**
		 * Valid indices run from 0 to getConnectedCount() - 1. Slots past the count hold null, and
		 * an index of 4 or more throws.
		 */
		public Element getConnectedElement(int index) {
			return connectedElements[index];
		}

		public int getConnectedCount() {
			return connectedCount;
		}

		public int getPressStartTime() {
			return pressStartTime;
		}

		public void setPressStartTime(int time) {
			pressStartTime = time;
		}

		public int getReleaseStartTime() {
			return releaseStartTime;
		}

		public void setReleaseStartTime(int time) {
			releaseStartTime = time;
		}

		public Bubik getUpperBubik() {
			return upperBubik;
		}

		public void setUpperBubik(Bubik bubik) {
			upperBubik = bubik;
		}

		public Anm getOffAnm() {
			return offAnm;
		}

		public Anm getOnAnm() {
			return onAnm;
		}

		public Anm getSwitchOffAnm() {
			return switchOffAnm;
		}

		public Anm getSwitchOnAnm() {
			return switchOnAnm;
		}
	}

	// //////////////////////////////////////////////////////////////////////////////
	// Дочерние классы объектов
	// //////////////////////////////////////////////////////////////////////////////
	private class Bubik extends Element {
		private int type = 0;

		private int moveStartX = 0;

		private int moveStartY = 0;

		private int moveStartTime = 0;

		private int alignX = 0;

		private Anm idleAnm = null;

		/** Бабиковская анимация при взрыве Красный */
		private Anm destroyAnmRed = null;

		/** Бабиковская анимация при взрыве Желтый */
		private Anm destroyAnmYellow = null;

		/** Бабиковская анимация при взрыве Циан */
		private Anm destroyAnmCyan = null;

		/** Бабиковская анимация при взрыве Оранжевый */
		private Anm destroyAnmOrange = null;

		/** Бабиковская анимация при взрыве Фиолетовый */
		private Anm destroyAnmViolet = null;

		/** Бабиковская анимация при взрыве Синий */
		private Anm destroyAnmBlue = null;

		/** Бабиковская анимация при взрыве Зеленый */
		private Anm destroyAnmGreen = null;

		private Anm flyingAnm = null;

		private Anm simpleFallAnm = null;

		private Anm devouredAnm = null;

		private Anm armoredAnm = null;

		private Anm idleFaceAnm = null;

		private Anm idleEmotionAnm = null;

		private Anm destroyFaceAnm = null;

		private Anm movingFaceAnm = null;

		private Anm moveStartFaceAnm = null;

		private Anm movingDustAnm = null;

		private Anm stoppingDustAnm = null;

		private Anm flyingFaceAnm = null;

		private Anm simpleFallFaceAnm = null;

		private Anm fallOnBubikAnm = null;

		private Anm fallOnBubikFaceAnm = null;

		private Anm underFallenAnm = null;

		private Anm underFallenFaceAnm = null;

		/** Анимация движка при близости <b>другого</b> бабика */
		private Anm closeNeighbourAnm = null;

		/** Анимация лица при близости <b>другого</b> бабика */
		private Anm closeNeighbourFaceAnm = null;

		/** Анимация движка при удаленности <b>другого</b> бабика */
		private Anm farNeighbourAnm = null;

		/** Анимация лица при удаленности <b>другого</b> бабика */
		private Anm farNeighbourFaceAnm = null;

		/**
		 * Анимация движка при близости <b>текущего</b> бабика к <b>другому</b>
		 * бабику при вращении платформы
		 */
		private Anm currentFallNeighbourAnm = null;

		/**
		 * Анимация лица при близости <b>текущего</b> бабика к <b>другому</b>
		 * бабику при вращении платформы
		 */
		private Anm currentFallNeighbourFaceAnm = null;

		/**
		 * Флаг упал ли бабик.
		 */
		private boolean fallen = false;

		/**
		 * Координаты начала/конца падения бабика. Используются для
		 * отрисовки анимации <b>простого</b> падения бабика
		 */
		private int fallStartY = 0;

		private int fallStopY = 0;

		private boolean invertAnm = false;

		private int emotionStartTime = 0;

		private boolean eyesWatching = false;

		private int leftEyeXOffset = 0;

		private int rightEyeXOffset = 0;

		private int eyesYOffset = 0;

		private int leftPupilX = 0;

		private int rightPupilX = 0;

		private int leftPupilY = 0;

		private int rightPupilY = 0;

		private int eyeSize = 0;

		private boolean armored = false;

		private boolean markedForDestroy = false;

		private Element holder = null;

		/**
		 * type must be 102 to 108. It selects the minimap colour and every per-type animation. The
		 * explosion and bubble effects are static, so only the first Bubik loads them.
		 */
		public Bubik(int size, int row, int col, int type) {
			super(size, row, col);
			this.type = type;
			switch (type) {
			// Types outside 102 to 108 keep the grey minimap colour that Element's constructor
			// sets before this runs.
			case 102:
				miniMapColor = 0xF70802;
				break;
			case 103:
				miniMapColor = 0xF4F617;
				break;
			case 104:
				miniMapColor = 0x00D7E0;
				break;
			case 105:
				miniMapColor = 0xDF6E00;
				break;
			case 106:
				miniMapColor = 0xE14BFD;
				break;
			case 107:
				miniMapColor = 0x2262F9;
				break;
			case 108:
				miniMapColor = 0x0DB200;
				break;
			}
			// Subtracting 102 turns the type code into a table index, so 102 reads entry 0 and 104
			// reads entry 2. A type below 102 gives a negative index and throws.
			idleAnm = Anm.get("n1.anm3", ID_BUBIK_IDLE_ANM[type
					- 102]);
			destroyAnmRed = Anm.get("n1.anm3", "16");
			destroyAnmYellow = Anm.get("n1.anm3", "26");
			destroyAnmCyan = Anm.get("n1.anm3", "36");
			destroyAnmOrange = Anm.get("n1.anm3", "46");
			destroyAnmViolet = Anm.get("n1.anm3", "56");
			destroyAnmBlue = Anm.get("n1.anm3", "66");
			destroyAnmGreen = Anm.get("n1.anm3", "76");
			// Эффекты взрыва общие для всех бабиков и загружаются один раз
			if (destroyEffectAnm1 == null) {
				destroyEffectAnm1 = Anm.get("map.anm3", "82");
			}
			if (destroyEffectAnm2 == null) {
				destroyEffectAnm2 = Anm.get("map.anm3", "83");
			}
			if (destroyEffectAnm3 == null) {
				destroyEffectAnm3 = Anm.get("map.anm3", "84");
			}
			if (destroyEffectAnm4 == null) {
				destroyEffectAnm4 = Anm.get("map.anm3", "85");
			}
			if (bubbleEffectAnm1 == null) {
				bubbleEffectAnm1 = Anm.get("map.anm3", "86");
			}
			if (bubbleEffectAnm2 == null) {
				bubbleEffectAnm2 = Anm.get("map.anm3", "87");
			}
			flyingAnm = Anm.get("n1.anm3", ID_BUBIK_FLYING_ANM[type
					- 102]);
			simpleFallAnm = Anm.get("n1.anm3", ID_BUBIK_SIMPLE_FALL_ANM[type
					- 102]);
			devouredAnm = Anm.get("n1.anm3", "17");
			armoredAnm = Anm.get("n1.anm3", "600");
			idleFaceAnm = Anm.get("n1.anm3", ID_BUBIK_IDLE_FACES[type
					- 102]);
			idleEmotionAnm = Anm.get("n1.anm3", ID_BUBIK_IDLE_EMOTIONS_ANM[type
					- 102]);
			movingFaceAnm = Anm.get("n1.anm3", "9");
			moveStartFaceAnm = Anm.get("n1.anm3", "91");
			movingDustAnm = Anm.get("n1.anm3", ID_BUBIK_MOVING_ANM[type
					- 102]);
			stoppingDustAnm = Anm.get("n1.anm3", ID_BUBIK_STOPPING_ANM[type
					- 102]);
			destroyFaceAnm = Anm.get("n1.anm3", ID_BUBIK_DESTROY_FACES_ANM[type
					- 102]);
			flyingFaceAnm = Anm.get("n1.anm3", "93");
			fallOnBubikAnm = Anm.get("n1.anm3", ID_BUBIK_FALL_ON_BUBIK_ANM[type
					- 102]);
			fallOnBubikFaceAnm = Anm.get("n1.anm3", "95");
			underFallenAnm = Anm.get("n1.anm3", ID_BUBIK_UNDER_FALLEN_ANM[type
					- 102]);
			underFallenFaceAnm = Anm.get("n1.anm3", "951");
			simpleFallFaceAnm = Anm.get("n1.anm3", "92");
			closeNeighbourAnm = Anm.get("n1.anm3",
					ID_BUBIK_CLOSE_NEIGHBOUR_ANM[type - 102]);
			closeNeighbourFaceAnm = Anm.get("n1.anm3", "94");
			farNeighbourAnm = Anm.get("n1.anm3",
					ID_BUBIK_FAR_NEIGHBOUR_ANM[type - 102]);
			farNeighbourFaceAnm = Anm.get("n1.anm3", "941");
			alignX = -1;
			emotionStartTime = 0;
			eyesWatching = true;
			Anm anm = Anm.get("n1.anm3", "400");
			leftEyeXOffset = Anm.getLocatorX(anm, "T");
			rightEyeXOffset = Anm.getLocatorX(anm, "T_2");
			eyesYOffset = Anm.getLocatorY(anm, "T");
			// Half the distance from LOCATOR to the right eye locator, truncated by integer
			// division. With the right eye at 21 and LOCATOR at 4, this gives 8.
			eyeSize = (rightEyeXOffset - Anm
					.getLocatorX(anm, "LOCATOR")) / 2;
		}

		public int getType() {
			return type;
		}

		/**
		 * Unlike the constructor, this takes a table index rather than a type code, so callers
		 * pass type - 102. The parameter hides the type field.
		 */
		public Anm getPaintingAnm(int type) {
			return Anm.get("n1.anm3", ID_BUBIK_IDLE_ANM[type]);
		}

		/**
		 * Takes a table index, not a type code, in the same way as getPaintingAnm.
		 */
		public Anm getPaintingFaceAnm(int type) {
			return Anm.get("n1.anm3", ID_BUBIK_DESTROY_FACES_ANM[type]);
		}

		public int getMoveStartX() {
			return moveStartX;
		}

		public void setMoveStartX(int x) {
			moveStartX = x;
		}

		public int getMoveStartY() {
			return moveStartY;
		}

		public void setMoveStartY(int y) {
			moveStartY = y;
		}

		public int getMoveStartTime() {
			return moveStartTime;
		}

		public void setMoveStartTime(int time) {
			moveStartTime = time;
		}

		public int getAlignX() {
			return alignX;
		}

		public void setAlignX(int x) {
			alignX = x;
		}

		public Anm getIdleAnm() {
			return idleAnm;
		}

		public Anm getDestroyAnm() {
			// Red is the fallback, so a type outside the switch still gets a destroy animation.
			Anm destroyAnm = destroyAnmRed;
			switch (type) {
			case 102:
				destroyAnm = destroyAnmRed;
				break;
			case 103:
				destroyAnm = destroyAnmYellow;
				break;
			case 104:
				destroyAnm = destroyAnmCyan;
				break;
			case 105:
				destroyAnm = destroyAnmOrange;
				break;
			case 106:
				destroyAnm = destroyAnmViolet;
				break;
			case 107:
				destroyAnm = destroyAnmBlue;
				break;
			case 108:
				destroyAnm = destroyAnmGreen;
				break;
			}
			return destroyAnm;
		}

		public Anm getFlyingAnm() {
			return flyingAnm;
		}

		public Anm getSimpleFallAnm() {
			return simpleFallAnm;
		}

		public Anm getDevouredAnm() {
			return devouredAnm;
		}

		public Anm getArmoredAnm() {
			return armoredAnm;
		}

		public Anm getIdleFaceAnm() {
			return idleFaceAnm;
		}

		public Anm getIdleEmotionAnm() {
			return idleEmotionAnm;
		}

		public Anm getDestroyFaceAnm() {
			return destroyFaceAnm;
		}

		public Anm getMovingFaceAnm() {
			return movingFaceAnm;
		}

		public Anm getMoveStartFaceAnm() {
			return moveStartFaceAnm;
		}

		public Anm getMovingDustAnm() {
			return movingDustAnm;
		}

		public Anm getStoppingDustAnm() {
			return stoppingDustAnm;
		}

		public Anm getFlyingFaceAnm() {
			return flyingFaceAnm;
		}

		public Anm getSimpleFallFaceAnm() {
			return simpleFallFaceAnm;
		}

		public Anm getFallOnBubikAnm() {
			return fallOnBubikAnm;
		}

		public Anm getFallOnBubikFaceAnm() {
			return fallOnBubikFaceAnm;
		}

		public Anm getUnderFallenAnm() {
			return underFallenAnm;
		}

		public Anm getUnderFallenFaceAnm() {
			return underFallenFaceAnm;
		}

		public Anm getCloseNeighbourAnm() {
			return closeNeighbourAnm;
		}

		public Anm getCloseNeighbourFaceAnm() {
			return closeNeighbourFaceAnm;
		}

		public Anm getFarNeighbourAnm() {
			return farNeighbourAnm;
		}

		public Anm getFarNeighbourFaceAnm() {
			return farNeighbourFaceAnm;
		}

		public Anm getFallNeighbourAnm() {
			return currentFallNeighbourAnm;
		}

		public Anm getFallNeighbourFaceAnm() {
			return currentFallNeighbourFaceAnm;
		}

		public void setFallNeighbourAnm(Anm neighbourAnm, Anm neighbourFaceAnm) {
			currentFallNeighbourAnm = neighbourAnm;
			currentFallNeighbourFaceAnm = neighbourFaceAnm;
		}

		public boolean isFallen() {
			return fallen;
		}

		public void setFallen(boolean fallen) {
			this.fallen = fallen;
		}

		public int getFallStartY() {
			return fallStartY;
		}

		public void setFallStartY(int y) {
			fallStartY = y;
		}

		public int getFallStopY() {
			return fallStopY;
		}

		public void setFallStopY(int y) {
			fallStopY = y;
		}

		public boolean isInvertAnm() {
			return invertAnm;
		}

		public void setInvertAnm(boolean value) {
			invertAnm = value;
		}

		public int getEmotionStartTime() {
			return emotionStartTime;
		}

		public void setEmotionStartTime(int time) {
			emotionStartTime = time;
		}

		public boolean isEyesWatching() {
			return eyesWatching;
		}

		public void setEyesWatching(boolean watching) {
			eyesWatching = watching;
		}

		/**
		 * The eye offsets are read once from the locators of animation "400", so the eye centres
		 * follow x and y without being recomputed.
		 */
		public int getLeftEyeCenterX() {
			return x + leftEyeXOffset;
		}

		public int getRightEyeCenterX() {
			return x + rightEyeXOffset;
		}

		public int getEyesCenterY() {
			return y + eyesYOffset;
		}

		public int getLeftPupilX() {
			return leftPupilX;
		}

		public void setLeftPupilX(int x) {
			leftPupilX = x;
		}

		public int getRightPupilX() {
			return rightPupilX;
		}

		public void setRightPupilX(int x) {
			rightPupilX = x;
		}

		public int getLeftPupilY() {
			return leftPupilY;
		}

		public void setLeftPupilY(int y) {
			leftPupilY = y;
		}

		public int getRightPupilY() {
			return rightPupilY;
		}

		public void setRightPupilY(int y) {
			rightPupilY = y;
		}

		public int getEyeSize() {
			return eyeSize;
		}

		public boolean isArmored() {
			return armored;
		}

		public void setArmored(boolean armored) {
			this.armored = armored;
		}

		public boolean isMarkedForDestroy() {
			return markedForDestroy;
		}

		public void setMarkedForDestroy(boolean value) {
			markedForDestroy = value;
		}

		public Element getHolder() {
			return holder;
		}

		public void setHolder(Element holder) {
			this.holder = holder;
		}
	}

	/**
	 * A grid object with a cell (row, col) and a pixel position (x, y) stored separately. size is
	 * the cell edge in pixels, and calcCoords and calcRowAndCol convert between the two.
	 */
	private abstract class Element {
		private int size = 0;

		private int col = 0;

		private int row = 0;

		protected int x = 0;

		protected int y = 0;

		private boolean inCommonDraw = true;

		/** Цвет элемента на миникарте */
		protected int miniMapColor = 0;

		/**
		 * Идентификатор группы, в которую входит элемент.
		 */
		private int groupId = 0;

		public Element(int size, int row, int col) {
			this.size = size;
			this.row = row;
			this.col = col;
			// This runs inside the superclass constructor, before subclass fields are initialised.
			// It only uses size, row and col, which are assigned just above.
			calcCoords();
			// Subclass constructors run after this and may replace the colour, as Bubik does.
			miniMapColor = 0x5D5D5D;
			// Stays -1 until setGroupId is called.
			groupId = -1;
		}

		public int getCol() {
			return col;
		}

		public void setCol(int col) {
			this.col = col;
		}

		public int getRow() {
			return row;
		}

		public void setRow(int row) {
			this.row = row;
		}

		public int getX() {
			return x;
		}

		public void setX(int x) {
			this.x = x;
		}

		public int getY() {
			return y;
		}

		public void setY(int y) {
			this.y = y;
		}

		public boolean inCommonDraw() {
			return inCommonDraw;
		}

		public void setInCommonDraw(boolean value) {
			inCommonDraw = value;
		}

		public int getMiniMapColor() {
			return miniMapColor;
		}

		/**
		 * Places the point at the centre of the cell: with size 32 and col 2, x = 64 + 16 = 80.
		 * setRow and setCol do not call this, so x and y are stale until it runs.
		 */
		public void calcCoords() {
			x = size * col + size / 2;
			y = size * row + size / 2;
		}

		/**
		 * Inverse of calcCoords, so x = 80 with size 32 gives col 2. Division truncates toward
		 * zero, so x from -31 to -1 still maps to col 0. setX and setY do not call this.
		 */
		public void calcRowAndCol() {
			row = y / size;
			col = x / size;
		}

		public int getGroupId() {
			return groupId;
		}

		public void setGroupId(int id) {
			groupId = id;
		}
	}
}
