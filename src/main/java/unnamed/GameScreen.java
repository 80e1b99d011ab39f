package unnamed;

import com.nokia.mid.ui.FullCanvas;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * Abstract game canvas: the right-hand 6 pixels hold a vertical bar and the rest is the board. The
 * field state selects how commandAction treats the next command.
 */
public abstract class GameScreen extends FullCanvas implements CommandListener {

    public Display display;		/* mobile display */
    public GameController controller; /* controller of the game */
    public GameBoard board;	/* board to paint on */

    /* Canvas props */
    private int rows = 10;
    private int canvasWidth, canvasHeight;
    private int barX, barY, barWidth, barHeight;
    private int cellHeight;

    public String message;

    public boolean highlighted = false;
    public boolean waiting = false;

    public byte state; // represents what we are showing on display
    public Command okCommand;
    public Command cancelCommand;

    public boolean answered = false;

    /**
     * Example: a 128x160 screen gives a 122-pixel-wide board, a bar at x=122 that is 6 wide and
     * 160 high, and cellHeight 160/10 = 16.
     */
    public GameScreen(Display display, boolean highlighted) {
	this.okCommand = new Command("OK", Command.OK, 1);
	this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	this.display = display;
	this.highlighted = highlighted;

	/* set canvas dims */
	canvasWidth = getWidth() - 6;
	canvasHeight = getHeight();

	/* set bar dims */
	barX = canvasWidth;
	barY = 0;
	barWidth = 6;
	barHeight = canvasHeight;
	// cellHeight is fixed here from the initial rows value of 10; showBar changes rows later but
	// does not recompute it.
	cellHeight = barHeight / rows;
    }

    public void setController(GameController controller) {
	this.controller = controller;
	repaint();
    }

    // releases resources used on this inactive canvas
    public void release() {
	// The board is cleared before the reference is dropped, so setBoard must have been called
	// before release.
	controller = null;
	board.clear();
	board = null;
	message = null;
	okCommand = null;
	cancelCommand = null;
	System.gc();
    }

    public void setBoard(GameBoard board) {
	this.board = board;
    }

    public void drawBarBackground(Graphics g) {
	g.setColor(0xffffff);
	g.fillRect(barX, barY, barWidth, barHeight);
	repaint(0, 0, getWidth(), 15);
    }

    public void drawBar(Graphics g) {
	g.setColor(0x000000);
	// Fill height is cellHeight * rows, so it follows the value last passed to showBar.
	g.fillRect(barX + 1, barY, barWidth - 2, cellHeight * rows);
	repaint(0, 0, getWidth(), 15);
    }

    // gives up game for required player
    public void giveUp() {
	controller.endGame(false);
	// Type 8 selects the loss image in showPoints.
	showPoints((byte) 8, 0); // show loss
    }

    // sets the bar fill and repaints the bar area
    public void showBar(byte value) {
	this.rows = value;
	highlighted = true;
	repaint(barX, barY, barWidth, barHeight);
    }

    // short highlight, then a full repaint
    public void flash() {
	highlighted = true;
	try {
	    Thread.sleep(150);
	}
	catch (InterruptedException ie) {

	}
	repaint();
    }

    public void hideBar() {
	highlighted = false;

	repaint(barX, barY, barWidth, barHeight);
    }

    /**
     * A new status clears answered and repaints only the board area, not the bar.
     */
    public void setStatus(byte value, boolean waiting) {
	this.waiting = waiting;
	message = statusText(value);
	answered = false;
	repaintBoard();
    }

    /* below to define for each game and call from there */
    public void repaintMove(byte uf, byte uc, byte df, byte dc) {
	// A player color of 127 selects the unflipped layout for the region the subclass computes.
	int[] s = barRegion(uf, uc, df, dc, ((Game) controller).getPlayerColor() == 127);
	repaint(s[0], s[1], s[2], s[3]);

	// The top 15-pixel strip is repainted as well as the move region.
	repaint(0, 0, getWidth(), 15);
    }

    // used by repaintMove, game specific, called by game specific screen
    public abstract int[] barRegion(byte uf, byte uc, byte df, byte dc, boolean unflipped);

    // repaint just board area without statusText
    public void repaintBoard() {
	repaint(0, 0, canvasWidth + 1, canvasHeight);
    }

    /**
     * Types 7, 8 and 9 pick the /cv.png, /cl.png and /cd.png images; any other type leaves the
     * image source null.
     */
    public void showPoints(byte type, int points) {
	// State 105 makes the next command open the result menu.
	state = 105; // points screen
	String imageSrc = null;
	if (type == 7) {
	    imageSrc = "/cv.png";
	} else if (type == 8) {
	    imageSrc = "/cl.png";
	} else if (type == 9) {
	    imageSrc = "/cd.png";
	}

	Command[] commands = {new Command("OK", Command.OK, 1)};
	ImageCanvas glcs = new ImageCanvas(this, imageSrc, "Points: " + points, commands);

	display.setCurrent(glcs);
    }

    /**
     * Nothing is drawn when there is no message, or when a Game controller says it is not this
     * player's turn.
     */
    public void drawMessage(Graphics g, int border, int bg, int fg, int w, int h, int size) {
	if (message == null) {
	    return;
	}

	if (controller instanceof Game)
	    if (!((Game)controller).isMyTurn())
		return;

	int mw = 0, mh = 0;
	Font f = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, size);

	Vector v = new Vector(1, 1);
	mw = f.stringWidth(this.message);
	String this_message = this.message;

	v.addElement(this_message);

	// wrap into lines if necessary
	try {
	    // Each pass moves the last word of line 0 to the start of line 1. Example: for "A B C" in
	    // a width that fits only "A B", line 0 becomes "A B" and line 1 becomes "C". A single word
	    // wider than w stays unwrapped.
	    while (mw > w) {
		int l = this_message.lastIndexOf(' ');
		if (l == -1) {
		    break;
		}
		String o = this_message.substring(l, this_message.length());
		this_message = this_message.substring(0, l);

		// The moved word is merged into the existing line 1 only if the result still fits;
		// otherwise it becomes a new line 1 and pushes the old lines down.
		if (v.size() > 1) {
		    if (f.stringWidth(v.elementAt(1) + " " + o) < w) {
			o = o + " " + v.elementAt(1);
			v.removeElementAt(1);
		    }
		}

		mw = f.stringWidth(this_message);

		if (f.stringWidth(o) > mw) {
		    mw = f.stringWidth(o);
		}

		v.setElementAt(this_message.trim(), 0);
		v.insertElementAt(o.trim(), 1);
	    }
	}
	catch (Exception e) {
	    e.printStackTrace();
	}
	// eof wrap

	mh = f.getHeight() * v.size();

	mw = mw + 4;
	// Each line gets one extra pixel of height plus a 3-pixel margin, and the width gets a 2-pixel
	// pad on each side.
	mh = mh + 3 + v.size();

	// The box is centred in w by h; if it is wider than w, x becomes negative.
	int x = (w - mw) / 2;
	int y = (h - mh) / 2;

	// box
	g.setColor(bg);
	g.setStrokeStyle(Graphics.SOLID);
	g.fillRect(x, y, mw, mh);

	// border
	g.setColor(border);
	g.drawRect(x - 1, y - 1, mw + 1, mh + 1);
	g.drawRect(x, y, mw - 1, mh - 1);

	// box text
	g.setColor(fg);
	g.setFont(f);
	for (int i = 0; i < v.size(); i++) {
	    g.drawString((String) v.elementAt(i), x + 2, y + (f.getHeight() * i) + 2, Graphics.TOP | Graphics.LEFT);
	}
    }

    public void openMessageBox() {
	state = 103; // message box

	// The TextBox holds up to 100 characters of any input.
	TextBox textBox = new TextBox("Send message", null, 100, TextField.ANY);
	// New command objects are made here because commandAction compares against okCommand by
	// identity, and release may have nulled them.
	this.okCommand = new Command("OK", Command.OK, 1);
	this.cancelCommand = new Command("Cancel", Command.CANCEL, 1);
	textBox.addCommand(okCommand);
	textBox.addCommand(cancelCommand);
	textBox.setCommandListener(this);
	display.setCurrent(textBox);
    }

    public void showMessage(SavedGame savedGame) {
	state = 104; // incoming message

	Form form = new Form("");
	form.setCommandListener(this);
	form.addCommand(new Command("OK", Command.OK, 1));

	form.setTitle("New message");
	// The label shows the sender and the item text is the message.
	form.append(new StringItem("[" + savedGame.sender + "] : ", savedGame.text));

	display.setCurrent(form);
    }

    public void showGameMenu() {
	state = 101; // in-game menu
	String[] opt = controller.getMenuOptions();
	// With no options the state is still set to 101 but the current screen does not change.
	if (opt == null || opt.length == 0) {
	    return;
	}
	List menu = new List("Choose option:", List.IMPLICIT, opt, (Image[]) controller.getMenuData());
	menu.setCommandListener(this);
	display.setCurrent(menu);
    }

    public void showResultMenu() {
	state = 102; // result menu

	String[] opt = controller.getResultOptions();
	if (opt == null || opt.length == 0) {
	    return;
	}
	List menu = new List("Choose option:", List.IMPLICIT, opt, (Image[]) controller.getResultData());
	menu.setCommandListener(this);
	display.setCurrent(menu);
    }

    // command listener method
    public void commandAction(Command c, Displayable d) {
	// in case we called ingame game menu...
	if (this.state == 101) {
	    int index = ((List) d).getSelectedIndex();
	    controller.handleMenuChoice(index);

	} // in case we called resultMenu or message box etc..
	else if (this.state == 102) {
	    int index = ((List) d).getSelectedIndex();
	    controller.handleResultChoice(index);

	} else if (this.state == 105) {
	    showResultMenu();

	} else if (this.state == 103) {
	    // Cancel goes back to the game without sending.
	    if (c == okCommand) {
		controller.sendMessage(((TextBox) d).getString());
	    }
	    showGame();
	} else if (this.state == 104) {
	    showGame();
	}

	// free any waste memory
	System.gc();
    }

    // ------ / ------------------ getters and setters ----/-----
    public int getCanvasHeight() {
	return canvasHeight;
    }

    public int getCanvasWidth() {
	return canvasWidth;
    }

    public GameBoard getBoard() {
	return board;
    }

    public GameController getController() {
	return controller;
    }

    // custom text for status update
    public String statusText(byte command) {
	// Only codes 2 and 0 have text; for other codes message becomes null and drawMessage draws
	// nothing.
	switch (command) {
	    case 2:
		return "INVALID";
	    case 0:
		return "UNFINISHED";
	    default:
		return null;
	}
    }

    public void showGame() {
	state = 100; // game screen
	display.setCurrent(this);
    }
}
