/*
 * Shows a name and text pair as one GridLabel sized to the screen width, white with a shadow,
 * drawn at the component's x and y, with regenerate and paint handed straight to that label.
 */
package ru.zalnodex.cubes.gui;

import ru.zalnodex.cubes.Graphics;
import ru.zalnodex.cubes.Menu;
import ru.zalnodex.cubes.Midlet;

public class TextGrid extends Comp {
	public TextGrid(int x, int y, int width, int height) {
		super(x,y,width,height);
	}
	public TextGrid(String name, 
			String text, int x, int y, int scrWidth, int height) {
		super(x,y,scrWidth,height);		
		label = new GridLabel(scrWidth, height,
				Midlet.width/18 , 0x00ffffff, 255);
		label.setFakeBold(true);
		// Must follow setFakeBold, because the shadow paint copies the bold flag only once, when
		// it is made.
		label.setShadow(0x691969);
		label.setTexts(name, text);
		this.text = text;
		
		font = Menu.getSmallFont();
		
		// The component is one and a half label heights tall, e.g. 40 gives 60.
		this.height = label.getHeight()*3/2;
	}

	private GridLabel label;
	
	@Override
	public void regenerate() {
		
		label.regenerate();
	}
	@Override
	public void paint(Graphics g) {
		
		label.paint(g, x, y);
	}
	
	
}
