package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** ImageCanvas is responsible for
  * displaying image along with its caption */
public class ImageCanvas extends Canvas {

	private CommandListener commandListener;
	private int width;
	private int height;
	private String caption;
	private String imagePath;

	public ImageCanvas(CommandListener commandListener, String path, String name, Command[] commands) {

		this.commandListener = commandListener;
		height = getHeight();
		width = getWidth();
		imagePath = path;
		caption = name;

		for (int i=0; i<commands.length ; i++) {
			addCommand(commands[i]);
		}
		setCommandListener(commandListener);
	}


	public void paint(Graphics g){
		// The size may have changed since construction, once commands were added or it was shown.
		height = getHeight();
		width = getWidth();
		g.setColor(255, 255, 255);
		g.fillRect(0, 0, getWidth(), getHeight());

		Image image = null;
		int titleSize=0;
		if(caption != null) {
			g.setColor(5, 5, 5);
			Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
			titleSize = font.getHeight();

			g.setFont(font);
			// Anchored at bottom centre, so the caption sits on the last pixel row.
			g.drawString(caption, width/2, height-1, Graphics.BOTTOM | Graphics.HCENTER);
		}

		try {
			// area left for the image above the caption
			int imageAreaHeight = height - titleSize;
			// The image is reloaded from the resource path on every paint.
			image = Image.createImage(imagePath);
			int w = image.getWidth();
			int h = image.getHeight();
			// Centred in the area above the caption: width 240 and image 100 gives x 70; a larger
			// image gets a negative offset and is clipped.
			g.drawImage(image, (width-w)/2, (imageAreaHeight-h)/2, Graphics.TOP | Graphics.LEFT);

		} catch (Exception e) {
			// resource not found, or the path was dropped by release while still shown
		}
	}

	/**
	 * After this a paint draws only the white background, since both caption and image are
	 * skipped.
	 */
	public void release(){
		imagePath = null;
		caption = null;
		commandListener = null;
	}
}
