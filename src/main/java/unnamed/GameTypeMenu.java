/*
 * Decides who the opponent is before the game state is sent. On a move with no opponent name it
 * shows a two-entry type list; otherwise it sends the state at once. Choosing the second entry
 * names the opponent "robot", and any other choice leaves the name as it was.
 */
package unnamed;

import com.belralia.games.midp.Games;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.List;

public class GameTypeMenu implements MoveListener, CommandListener {

	private Games games;
        private Display display;
	private SessionState s;
	private List typeList;

	public GameTypeMenu(Games games) {
		this.games = games;
			this.display = games.getDisplay();
	}

	public void onMove(SessionState s) {
		this.s = s;

	    if (this.s.opponent == null || this.s.opponent.equals("")) {
                showTypeMenu();
	    } else {
                games.sendGameState();
            }
	}

        private void showTypeMenu() {
		typeList = new List("Select game type:", List.IMPLICIT, new String[]{"MultiPlayer", "Computer AI"}, null);
		typeList.setCommandListener(this);
		display.setCurrent(typeList);
	}

	public void commandAction(Command c, Displayable d) {
	    // Relies on s from the preceding onMove call.
	    if (typeList.getSelectedIndex() == 1)
                s.opponent = "robot";

            games.sendGameState();
	}
}
