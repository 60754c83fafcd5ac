package ru.zalnodex.cubes;

import android.view.animation.AlphaAnimation;
import android.view.animation.AnimationSet;
import android.view.animation.AnimationUtils;
import android.view.animation.Transformation;

/**
 * Система частиц.
 */
public class ParticleSystem implements IPassiveGamePart, IParticleSystem {

  /**
   * Время, которое отсчитывает система частиц. Может совпадать с игровым,
   * хотя не обязательно. Использование позволяет не устанавливать время при
   * активации, запрашивая через метод update().
   */
  private int time;

  /**
   * Базовое время обновления частиц - изменение скорости и положения каждой
   * частицы рассчитывается на основе данных текущего момента времени и
   * предыдущего. Время в МИЛЛИСЕКУНДАХ.
   */
  private int lastUpdateTime = 0;

  /**
   * Массив частиц. ПРИМЕЧАНИЕ: предусмотрен резерв для перемещения половины
   * элементов (система частиц сдвигает половину массива для очередного добавления
   * в конец массива).
   */
  private Particle[] particles = null;

  /**
   * Центр отсчета всех частиц.
   */
  private int worldX = 0, worldY = 0;

  

  /** Количество частиц. */
  private int particlesCount = 0;

  /**
   * Общая начальная позиция для всех частиц.
   */
  private int particlesOriginX = 0, particlesOriginY = 0;

  /**
   * Общая скорость для всех частиц.
   */
  private int particlesCommonSpeed = 0;

  /**
   * Общее ускорение для всех частиц.
   */
  private int particlesCommonAccel = 0;

  /**
   * A fade shared by every particle. It is set only by createCircleParticles and cleared in paint
   * once it has ended.
   */
  private AnimationSet alphaAnim;

  // ///////////////////////////////////////////////////////////////////////////////
  /**
   * Конструктор.
   */
  public ParticleSystem() {
    // по умолчанию основание около 200 частиц
    particles = new Particle[MAX_PARTICLES];

    particlesCount = 0;
  }

  /**
   * Задать смещение мира для систем частиц.
   * 
   * @param newWorldX -
   *          по X
   * @param newWorldY -
   *          по Y
   */
  public void setWorldPos(int newWorldX, int newWorldY) {
    worldX = newWorldX;
    worldY = newWorldY;
  }

  /**
   * Добавить частицу. Важно: если массив, в который добавляется частица, заполнен,
   * его половина будет отброшена. Это сделано как таковое решение проблемы нехватки
   * емкости массива.
   * 
   * @param p -
   *          частица
   */
  private void addParticle(Particle p) {
    // если массив полностью заполнился, освобождаем его половину
    if (particlesCount == particles.length - 1) {
      // With 200 slots, this runs when 199 are taken. The last slot is never filled.
      removeHalfOfParticles();
    }

    // добавляем инфу о ней в массив
    particles[particlesCount++] = p;
  }

  /**
   * Удаляет половину частиц.
   */
  private void removeHalfOfParticles() {
    // сдвиг частиц влево на половину массива
    final int halfLastIndex = particles.length / 2 - 1;
    // With length 200, halfLastIndex is 99. Entries 99..198 move to 0..99 and the count becomes
    // 100, so the oldest particles are the ones dropped.
    for (int i = 0; i <= halfLastIndex; ++i) {
      particles[i] = particles[i + halfLastIndex];
    }

    particlesCount = halfLastIndex + 1;
  }

  /**
   * Удалить все частицы.
   */
  public void clearAllParticles() {
    // The array is left as it is. Only the count matters for update and paint.
    particlesCount = 0;
  }

  // /////////////////////// МЕТОДЫ ГЕНЕРАЦИИ ЧАСТИЦ /////////////////////////////////

  /**
   * Генерация "взрыва" - частицы, выходящие из точки и вылетающие в широкой
   * полосе.
   * 
   * @param centerX -
   *          центральные координаты
   * @param centerY -
   *          центральные координаты
   * @param avrCount -
   *          среднее количество частиц
   * @param StdDevCount -
   *          стандартное отклонение
   * @param maxSpeedX -
   *          максимальная скорость по X
   * @param maxSpeedY -
   *          максимальная скорость по Y
   * @param smoothing -
   *          ускорение частиц по Y
   * @param genTime -
   *          время жизни частицы
   * @param dir -
   *          направление разлета (0, 1 или 2)
   * @param particleAnim -
   *          анимация частицы
   * @param animCycled -
   *          зациклена ли анимация частицы
   */
  public void createSaluteParticles(int centerX, int centerY, int avrCount, int StdDevCount,
      int maxSpeedX, int maxSpeedY, int smoothing, int genTime, int dir, Anm particleAnim,
      boolean animCycled) {
    // The count is avrCount minus StdDevCount plus M.random(2 * StdDevCount + 1). The step below
    // divides by it, so a zero count throws ArithmeticException.
    int particlesCount = M.random(2 * StdDevCount + 1) + avrCount - StdDevCount;

    int accelX, accelY;
    // Speeds are scaled by 100 so the step and the jitter keep two extra digits before dividing
    // back. Example: maxSpeedX 3 and 10 particles give 300, a step of 60, and 11 particles from
    // -300 to 300.
    int maxSpeedToUseX = maxSpeedX * 100, maxSpeedToUseY = maxSpeedY * 100;
  
    if (dir == DIR_UP) {
      // The step must come out positive, which needs 2 * maxSpeedX * 100 to be at least the
      // particle count. Otherwise i never advances.
      int speedStepX = 2 * maxSpeedToUseX / particlesCount;
      for (int i = -maxSpeedToUseX; i <= maxSpeedToUseX; i += speedStepX) {
        accelX = 0;
        accelY = smoothing;
        int newSpeedX = (i + M.random(2 * speedStepX + 1) - speedStepX) / 100;
        // The vertical speed is jittered around -maxSpeedToUseY, so every particle starts with the
        // same upward bias.
        int newSpeedY = (-maxSpeedToUseY + M.random(maxSpeedToUseY / 2 + 1) - maxSpeedToUseY / 4) / 100;
   
        Particle p = new Particle(centerX, centerY, newSpeedX, newSpeedY, accelX, accelY, FUNC_CONST_ACCEL,
            time, genTime, particleAnim, animCycled);
        addParticle(p);
      }
    } else if (dir == DIR_LEFT) {
      // Same as dir 0 with the axes swapped: the speed spread runs along Y and X gets the jittered
      // constant.
      int speedStepY = 2 * maxSpeedToUseY / particlesCount;          
      for (int i = -maxSpeedToUseY; i <= maxSpeedToUseY; i += speedStepY) {
	        accelX = 0;
	        accelY = smoothing;
	        int newSpeedY = (i + M.random(2 * speedStepY + 1) - speedStepY) / 100;
	        int newSpeedX = (-maxSpeedToUseX + M.random(maxSpeedToUseX / 2 + 1) - maxSpeedToUseX / 4) / 100;
	  
	        Particle p = new Particle(centerX, centerY, newSpeedX, newSpeedY, accelX, accelY, FUNC_CONST_ACCEL,
	            time, genTime, particleAnim, animCycled);
	        addParticle(p);
	      }
    }
    else if (dir == DIR_RIGHT) {
        int speedStepY = 2 * maxSpeedToUseY / particlesCount;
        for (int i = -maxSpeedToUseY; i <= maxSpeedToUseY; i += speedStepY) {         
          accelX = 0;
          accelY = smoothing;
          int newSpeedY = (i + M.random(2 * speedStepY + 1) - speedStepY) / 100;
          // Unlike dir 1, the X speed here is positive around maxSpeedToUseX, so the spread goes
          // to one side only.
          int newSpeedX = (M.random(maxSpeedToUseX / 2 + 1) + maxSpeedToUseX - maxSpeedToUseX / 4) / 100;
    
          Particle p = new Particle(centerX, centerY, newSpeedX, newSpeedY, accelX, accelY, FUNC_CONST_ACCEL,
              time, genTime, particleAnim, animCycled);
          addParticle(p);
        }
      }

    // Lets update wait its 20 ms from the moment of generation, not from the previous update.
    lastUpdateTime = time;
  }

  /**
   * Радиальная генерация - в поле разлетаются в разные стороны. То есть из
   * центра частицы стартуют во всех направлениях. Параметры, падеж - см. функции
   * выше.
   * 
   * @param centerX
   * @param centerY
   * @param avrCount
   * @param StdDevCount
   * @param maxSpeed
   * @param randSpeed -
   *          рандавость скорости по всем направлениям
   * @param smoothing
   * @param genTime
   * @param particleAnim
   * @param animCycled
   */
  public void createRadialParticles(int centerX, int centerY, int avrCount,
      int StdDevCount, int maxSpeed, boolean randSpeed, int smoothing,
      int genTime, Anm particleAnim, boolean animCycled) {
    int particlesCount = M.random(2 * StdDevCount + 1) + avrCount
        - StdDevCount;

    int accelX, accelY;
    int speedX, speedY;
    int newSpeedX, newSpeedY;

    // вылетание проиходит полукругом, верхним
    int maxSpeedToUse = maxSpeed * 100;
    // Each iteration adds two particles, so the step uses half the count. A count of 0 or 1 makes
    // the divisor zero. Example: maxSpeed 2 and 10 particles give 200 / 5 * 2 = 80, so six
    // iterations and twelve particles.
    int speedStep = (maxSpeedToUse / (particlesCount / 2)) * 2;
    for (int i = -maxSpeedToUse; i <= maxSpeedToUse; i += speedStep) {
      speedX = i;
      // Gives the vertical component on the circle of radius maxSpeedToUse for this horizontal
      // one, so all particles start with about the same speed.
      speedY = M.sqrtFast(maxSpeedToUse * maxSpeedToUse - speedX * speedX);
      if (randSpeed) {
        newSpeedX = (M.random(speedX / 2 + 1) + speedX - speedX / 4)
            / 100;
        newSpeedY = (M.random(speedY / 2 + 1) + speedY - speedY / 4)
            / 100;
      } else {
        newSpeedX = speedX / 100;
        newSpeedY = speedY / 100;
      }

      // Acceleration is proportional to the particle's own speed. A positive smoothing speeds
      // particles up along their direction, a negative one slows them. maxSpeed must not be zero.
      accelX = newSpeedX * smoothing / maxSpeed;
      accelY = newSpeedY * smoothing / maxSpeed;

      Particle p = new Particle(centerX, centerY, newSpeedX, newSpeedY, accelX,
          accelY, FUNC_CONST_ACCEL, time, genTime, particleAnim, animCycled);
      addParticle(p);

      // вылетание происходит полуокружностью, нижней
      if (randSpeed) {
        newSpeedY = -(M.random(speedY / 2 + 1) + speedY - speedY / 4) / 100;
      } else {
        newSpeedY = -(speedY / 100);
      }
      // newSpeedX carries over from the upper half, so the lower particle mirrors the upper one
      // across the horizontal axis.
      accelX = newSpeedX * smoothing / maxSpeed;
      accelY = newSpeedY * smoothing / maxSpeed;

      p = new Particle(centerX, centerY, newSpeedX, newSpeedY, accelX, accelY, FUNC_CONST_ACCEL,
          time, genTime, particleAnim, animCycled);
      addParticle(p);
    }

    lastUpdateTime = time;
  }

  /**
   * Создать одну частицу в указанной области.
   * 
   * @param x
   * @param y
   * @param width
   * @param height
   * @param speedX
   * @param speedY
   * @param accelX
   * @param accelY
   * @param genTime
   * @param particleAnim
   * @param animCycled
   */
  public void createRandomParticleInArea(int x, int y, int width, int height,
      int speedX, int speedY, int accelX, int accelY, int genTime,
      Anm particleAnim, boolean animCycled) {
    // The area runs from x, y by width, height. The particle appears at an offset drawn by
    // M.random within it.
    x = x + M.random(width);
    y = y + M.random(height);

    Particle p = new Particle(x, y, speedX, speedY, accelX, accelY, FUNC_CONST_ACCEL, time,
        genTime, particleAnim, animCycled);
    addParticle(p);

    lastUpdateTime = time;
  }

  /**
   * Создание частиц по кругу, радиус круга растет.
   * 
   * @param centerX
   *          центр
   * @param centerY
   *          центр
   * @param avrCount
   *          среднее количество частиц
   * @param StdDevCount
   *          и стандартное отклонение
   * @param radius
   *          стартовый раудис
   * @param angleSpeed
   *          общая скорость частиц
   * @param angleAccel
   *          общее ускорение, передается частицам как ускорение изменения угла
   * @param genTime
   *          время жизни частиц
   * @param particleAnim
   *          анимация частицы
   * @param animCycled
   *          зациклена ли она
   */
  public void createCircleParticles(int centerX, int centerY, int avrCount,
      int StdDevCount, int radius, int angleSpeed, int angleAccel, int genTime,
      Anm particleAnim, boolean animCycled) {

    // These shared fields are set here only and read nowhere in this class.
    particlesOriginX = centerX;
    particlesOriginY = centerY;
    particlesCommonSpeed = angleSpeed;
    particlesCommonAccel = angleAccel;

    int particlesCount = M.random(2 * StdDevCount + 1) + avrCount
        - StdDevCount;
    // The particle count must stay between 1 and 360. Zero throws, and over 360 gives a zero step,
    // so the loop never ends.
    int betweenAngle = 360 / particlesCount;
    int i = 0;

    // The limit is inclusive and each angle makes two particles, at +angle and -angle. The start
    // radius grows by 3 for every step.
    for (int angle = 0; angle <= 360; angle += betweenAngle) {
      Particle p = new Particle(centerX, centerY, radius + i * 3, angle, 8, (float) angleAccel, FUNC_CENTER_ACCEL, time, genTime,
          particleAnim, animCycled);
      addParticle(p);
      p = new Particle(centerX, centerY, radius + i * 3, -angle, 8, (float) angleAccel, FUNC_CENTER_ACCEL, time, genTime,
          particleAnim, animCycled);
      addParticle(p);
      ++i;
    }
    // плавное появление и затухание частиц
    alphaAnim = new AnimationSet(false);
    // Fade-in and fade-out each take half of genTime, the fade-out starting when the fade-in ends.
    // The set replaces any previous fade and is applied to all particles in paint.
    AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
    anim.setFillAfter(true);
    anim.setDuration(genTime / 2);
    alphaAnim.addAnimation(anim);
    anim = new AlphaAnimation(1.0f, 0.0f);
    anim.setFillAfter(true);
    anim.setDuration(genTime / 2);
    anim.setStartOffset(genTime / 2);
    alphaAnim.addAnimation(anim);
    alphaAnim.setDuration(genTime);
    alphaAnim.startNow();

    lastUpdateTime = time;
  }

  // ///////////////////////////////////////////////////////////////////////////////
  /**
   * Движение частиц в зависимости от времени. Обновление происходит не чаще
   * одного раза в 20 мс.
   * 
   * @param timeMillisecond
   *          - миллисекунды игрового времени
   */
  @Override
  public void update(int timeMillisecond) {

    // The time is stored before the early return, so particles created between updates are stamped
    // with the latest time.
    time = timeMillisecond;

    // если нет частиц или не прошло достаточно времени
    if (particlesCount == 0 || timeMillisecond - lastUpdateTime < PARTICLES_UPDATE_INTERVAL) {
      return;
    }

    boolean particlesExist = false;

    // обновляем
    for (int i = 0; i < particlesCount; ++i) {
      Particle p = particles[i];

      // прошедшее время с момента создания частицы, в миллисекундах
      long elapsed = timeMillisecond - p.getStartTime();

      switch (p.getAccelFuncType()) {
      case FUNC_CONST_ACCEL: // движение с постоянным ускорением
        // расстояние = скорость * t + ускорение * t^2/2
        int distance = (int) (p.getSpeedX() * elapsed + p.getAccelX()
            * elapsed * elapsed / 2);
        p.setX(p.getStartX() + distance / 100);

        distance = (int) (p.getSpeedY() * elapsed + p.getAccelY() * elapsed
            * elapsed / 2);
        p.setY(p.getStartY() + distance / 100);
        break;

      case FUNC_CENTER_ACCEL: // движение по окружности
        // изменение угла: время / (скорость угла * 100)
        long changeAngle = (timeMillisecond - p.startTime)
            / (p.angleSpeed * 100);
        int dist = p.startDistance;
        
        // радиус растет со временем
        dist = (int) (dist + ((timeMillisecond - p.startTime) / (p.angleSpeed) / 100));
        p.setDistance(dist);
        
        int pointX = (int) (p.distance * Math.cos(Math.toRadians(p.startAngle + changeAngle)))
            + p.startX;
        int pointY = (int) (p.distance * Math.sin(Math.toRadians(p.startAngle + changeAngle)))
            + p.startY;

        p.setX(pointX);
        p.setY(pointY);
        break;

      default:
        break;
      }

      // considering particle existance
      if (timeMillisecond - p.getStartTime() <= p.getDuration()) {
        particlesExist = true;
      }
    }

    // Only when every particle has expired is the whole array freed at once.
    if (!particlesExist) {
      particlesCount = 0;
    }

    lastUpdateTime = timeMillisecond;
  }

  // ///////////////////////////////////////////////////////////////////////////////
  @Override
  public void paint(Graphics g) {
    g.setParticleBlending();
    Transformation t = null;
    // The alpha and blending are restored at the end, so other drawing is not affected by the
    // particle fade.
    float oldAlpha = g.getAlpha();
    if (alphaAnim != null) {
      t = new Transformation();
      alphaAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), t);
      g.setAlpha(t.getAlpha());
    }

    for (int i = 0; i < particlesCount; ++i) {
      Particle p = particles[i];
      // рисуем, если время рисования не превышает фиксированное время
      if (time - p.getStartTime() <= p.getDuration()) {
        // рисование в соответствии с установленной анимацией
        Anm.play(g, p.getAnm(), false, worldX
            + p.getX(), worldY
            + p.getY(), time, p.getStartTime(), p.isCycleAnm(),
            false);
      }
    }

    g.setAlpha(oldAlpha);
    // Once the fade has ended it is dropped, and later paints use the plain alpha.
    if (alphaAnim != null && alphaAnim.hasEnded()) {
      alphaAnim = null;
    }
    g.setNormalBlending();
  }

  // ///////////////////////////////////////////////////////////////////////////////
  /**
   * Частица.
   * 
   */
  private class Particle {
    /** Начальные координаты. */
    private int startX = 0, startY = 0;

    /** Текущие координаты. */
    private int curX = 0, curY = 0;

    /**
     * Текущая скорость в сотых долях пикселя за миллисекунду. Отодвигание
     * запятой на два разряда.
     */
    private int speedX = 0, speedY = 0;

    /**
     * Ускорение в сотых долях пикселя за миллисекунду в квадрате.
     */
    private int accelX = 0, accelY = 0;

    /** Функция ускорения. */
    private int accelFuncType = 0;

    /** Время генерации частицы. */
    private long startTime = 0;

    /** Время, сколько будет существовать частица. */
    private long duration = 0;

    /** Анимация частицы. */
    private Anm anm = null;

    /** Зациклена ли анимация. */
    private boolean cycleAnm = false;

    /** радиус вектор*/
    private int distance=0;
    /** стартовый радиус*/
    private int startDistance=0;
    
    /** скорость изменения угла*/
    private int angleSpeed=1;
    /** ускорение изменения угла*/
    private float angleAccel=1;
    /** стартовый угол*/
    private int startAngle=0;

    /**
     * Конструктор для движения частицы по окружности.
     * 
     * @param particleDuration -
     *          время существования
     */
    public Particle(int startX, int startY, int distance, int startAngle, int angleSpeed, float angleAccel,
        int accelFuncType, long particleBirthTime, int particleDuration,
        Anm particleAnim, boolean animCycled) {
      this.startX = startX;
      this.startY = startY;
      this.accelFuncType = accelFuncType;
      startTime = particleBirthTime;
      duration = particleDuration;
      anm = particleAnim;
      cycleAnm = animCycled;
      this.distance = distance;
      this.startDistance = distance;
      this.startAngle = startAngle;
      this.angleSpeed = angleSpeed;
      this.angleAccel = angleAccel;
    }

    public Particle(int startX, int startY, int startSpeedX, int startSpeedY,
        int accelX, int accelY, int accelFuncType, long particleBirthTime,
        int particleDuration, Anm particleAnim, boolean animCycled) {
      curX = startX;
      curY = startY;

      this.startX = startX;
      this.startY = startY;

      speedX = startSpeedX;
      speedY = startSpeedY;

      this.accelX = accelX;
      this.accelY = accelY;

      this.accelFuncType = accelFuncType;

      startTime = particleBirthTime;
      duration = particleDuration;

      anm = particleAnim;
      cycleAnm = animCycled;

    }

    public int getX() {
      return curX;
    }

    public void setX(int x) {
      this.curX = x;
    }

    public int getY() {
      return curY;
    }

    public void setY(int y) {
      this.curY = y;
    }

    public int getStartX() {
      return startX;
    }

    public int getStartY() {
      return startY;
    }

    public int getSpeedX() {
      return speedX;
    }

    public void setSpeedX(int speedX) {
      this.speedX = speedX;
    }

    public int getSpeedY() {
      return speedY;
    }

    public void setSpeedY(int speedY) {
      this.speedY = speedY;
    }

    public int getAccelX() {
      return accelX;
    }

    public void setAccelX(int accelX) {
      this.accelX = accelX;
    }

    public int getAccelY() {
      return accelY;
    }

    public void setAccelY(int accelY) {
      this.accelY = accelY;
    }

    public int getAccelFuncType() {
      return accelFuncType;
    }

    public long getStartTime() {
      return startTime;
    }

    public long getDuration() {
      return duration;
    }

    public Anm getAnm() {
      return anm;
    }

    public boolean isCycleAnm() {
      return cycleAnm;
    }

	public void setDistance(int r) {
		this.distance = r;
	}


  } // end of 'class Particle'
}
