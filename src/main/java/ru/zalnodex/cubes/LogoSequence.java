/*
 * Shows a fixed series of splash logos, each for its own time. update uses wall-clock time to free
 * the current image and load the next, paint draws the current one, isSequenceFinished turns true
 * after the last logo's time passes, and free releases the image still held.
 */
package ru.zalnodex.cubes;

public class LogoSequence implements IActiveGamePart, ILogoSequence {

	private int currentLogo = 0;
	private long lastLogoTime = 0;
	private Image currentLogoImage = null;
	private String lastImageFileName = null;
	private boolean sequenceFinished = false;
	
	public LogoSequence() {
		loadLogo();
	}

	public int getState() {
		return 0;
	}

	public void setState(int state) {
		
	}

	public void setKeys(int pressedKey, int releasedKey) {
		
	}

	public void setSoftkeys(int left, int right) {

	}
	
	public boolean isSequenceFinished() {
		return sequenceFinished;
	}

	private void loadLogo() {
		// Tries each extension until an image loads, with ".jpg" as fallback each time: for
		// "cover", first "cover.png", then "cover.jpg".
		for (int i = 0; i < LOGO_FILE_TYPES.length && currentLogoImage == null; i++) {
			lastImageFileName = LOGO_IMAGES[currentLogo];
			currentLogoImage = Res.getImage(lastImageFileName + LOGO_FILE_TYPES[i]);
			if (currentLogoImage == null) {
				currentLogoImage = Res.getImage(lastImageFileName + ".jpg");
			}
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}		
	}
	
	public void free() {		
		Res.clearImage(lastImageFileName);
		currentLogoImage = null;
	}
	
	public void update(int time) {
		// The first update starts the timer, so logo 0 is timed from then, not from construction.
		if (lastLogoTime == 0) {
			lastLogoTime = System.currentTimeMillis();
		}
		
		if ((System.currentTimeMillis() - lastLogoTime) > LOGO_SHOW_TIMES[currentLogo]) {
			if (currentLogo < LOGO_IMAGES.length - 1) {
				Res.clearImage(lastImageFileName);
				currentLogoImage = null;
				currentLogo++;
				loadLogo();
				lastLogoTime = System.currentTimeMillis();
			} else {
				sequenceFinished = true;
			}
		} 
	}

	public void paint(Graphics g) {
		g.setColor(LOGO_BG_FILL_COLORS[currentLogo]);
		g.fillRect(0, 0, Midlet.width, Midlet.height);

		// Logo 0 is drawn as a black screen; its image is loaded but not painted.
		if (currentLogo == 0) {
			g.setColor(0x000000);
			g.fillRect(0, 0, Midlet.width, Midlet.height);			
		} else {
			// centered horizontally and vertically
			g.drawImage(currentLogoImage, Midlet.width >> 1, Midlet.height >> 1, Graphics.HCENTER | Graphics.VCENTER);	
		}
	}
}
