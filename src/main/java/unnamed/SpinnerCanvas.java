/*
 * Full-screen waiting indicator: a circle split into alternating black and orange quarters that
 * turns clockwise, with an optional label at the bottom. run is meant for its own thread; it
 * advances a frame and repaints after every delay until stop clears running. stop also clears
 * Games.spinner if it still points here. The Stop command finishes the associated TurnThread,
 * stops the animation and returns to the main menu, and hiding the canvas stops it too.
 */
package unnamed;

import com.belralia.games.midp.Games;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SpinnerCanvas extends Canvas implements Runnable, CommandListener {

	private boolean running;
	private int frame;
	private int frameCount;
	private int delay;
	private int width, height;
	private int left, top, diameter;
	private String label;
	private Image buffer = null;
        private TurnThread request;
        private Games games;

	public SpinnerCanvas(String l, TurnThread tt, boolean canStop, Games games) {
            running = true;
            request = tt;
            this.games = games;

            if (canStop) {
                addCommand(new Command("Stop", Command.STOP, 1));
                setCommandListener(this);
            }
            
            label = l;
            frame = 0;
            frameCount = 36;	// frames per full rotation
            delay = 200;		// desired delay between frames
            width = getWidth();
            height = getHeight();
            if (!isDoubleBuffered()) {
                // paint draws into this off-screen image when the platform does not double-buffer,
                // then copies it to the screen in one step.
                buffer = Image.createImage(width, height);
            }
            // diameter is still 0 here, so these are the centre coordinates
            left = (width - diameter) / 2;
            top = (height - diameter) / 2;
            // Example: on a 176 by 208 canvas, left 88 and top 104 give diameter 88, then left 44
            // and top 60, which centres the circle at 88,104.
            diameter = Math.min(left, top);
            left -= diameter / 2;
            top -= diameter / 2;
	}

	public void stop() {
		running = false;
                // The Games spinner is cleared only if it still points to this canvas, so a newer
                // spinner is kept.
                if (games.spinner == this) {
                    games.spinner = null;
                }
        }

	public void run() {
        while (running) {
				// The frame cycles 1 to 35 and then 0; with 36 frames at 200 ms, one rotation
				// takes about 7.2 seconds.
				frame = ++frame % frameCount;
				try {
					Thread.sleep(delay);
				} catch (InterruptedException ex) {
					// nothing to do
				}
				repaint();
			}
	}

	public void paint(Graphics g2) {
            Graphics g = g2;

            if (buffer != null) {
                g = buffer.getGraphics();
            }

            // clockwise offset
            int offset = -(frame * 360 / frameCount);

	      // paint white background
            g.setColor(255, 255, 255);
	      g.fillRect(0, 0, width, height);

	      // paint black section
            g.setColor(0);
            // Each frame turns 10 degrees, and negative start angles rotate clockwise; for
            // example, frame 9 starts at -90.
            g.fillArc(left, top, diameter, diameter, offset, 90);
            g.fillArc(left, top, diameter, diameter, offset + 180, 90);

	      // paint orange section
            g.setColor(16763904);
            g.fillArc(left, top, diameter, diameter, offset + 90, 90);
            g.fillArc(left, top, diameter, diameter, offset + 270, 90);

	      // paint message
            g.setColor(0);
            if(label != null)
                g.drawString(label, width / 2, height - 1, Graphics.HCENTER | Graphics.BOTTOM);

            if (g != g2) {
                g2.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            }

		}

        public void commandAction(Command c, Displayable d) {
            // finish(true) lets the thread switch to a pending request if one is set, rather than
            // only stopping.
            request.finish(true);
            stop();
            games.showMainMenu(null);
        }

        public void hideNotify() {
            stop();
        }

}
