/*
 * Base controller for one game: it holds the session host, the opponent that applies moves and the
 * screen that draws them, with the screen attached later through setCanvas. playMoves replays a
 * received move list through the opponent and updates the screen's status after each move. The
 * menu handlers turn list indices into host calls. dispose releases the screen and the opponent
 * and nulls both, so it has to be the last call on a controller.
 */
package unnamed;

import com.nokia.mid.ui.DeviceControl;

import java.util.Vector;

/**
 *	Controller for respective game
 */
public abstract class GameController implements GameListener {

    public Opponent opponent; // opponent class
    public GameScreen canvas; // gui element for drawing respective game class's canvas with possible user action override
    public SessionManager host;

    /**
     * Each controller have to override isFinished for handling game winner result
     */
    public abstract boolean isFinished();

    public GameController(SessionManager host, Opponent s) {
	this.host = host;
	opponent = s;
    }

    /**
     * Starts a new search unless the game is finished
     */
    public void startGame() {
        if (!isFinished()) {
            host.startPolling(false);
        }
    }

    /**
     * Played moves on opponent
     */
    public byte playMoves(MoveList moves) {
        // Stays -1 when the list is empty; otherwise it holds the status of the last move the
        // opponent accepted.
        byte result = -1;
	int delay = 1000; // ms between showing moves
	
        Vector v = moves.getMoveList();
        byte[] m;
        try {
            // Sets light 0 to level 80 through the Nokia device API; an IllegalArgumentException
            // is ignored so the replay still runs.
            DeviceControl.setLights(0, 80);
        } catch (IllegalArgumentException i) {}

        try {
            int s = v.size();
            for (int i = 0; i < s; i++) {

		// Each entry is {uf, uc, df, dc}, as MoveList.addMove stores it.
		m = (byte[]) v.elementAt(i);

                result = opponent.play(m[0], m[1], m[2], m[3]);
                canvas.setStatus(result, true);

		// Pauses only between moves, so a single move shows with no delay.
		if(i != s-1)	try { Thread.sleep(delay); } catch(InterruptedException e){}
            }

            // Skipped when an IllegalMoveException ends the loop early, so in that case the
            // opponent's history is kept.
            if (opponent.getMoves() != null) {
                opponent.getMoves().clearMoves();
            }
        } catch (IllegalMoveException e) {
        }

        return result;
    }

    public void showScore(int points) {
        canvas.showPoints(host.getGameState().phase, points);
    }

    public Opponent getOpponent() {
        return this.opponent;
    }

    public void showIncomingMessage(SavedGame sg) {
        if (sg != null) {
            canvas.showMessage(sg);
        }
    }

    public void sendMessage(String text) {
        host.appendMessage(text);
    }

    public void endGame(boolean canExit) {
        host.sendQuit();
	if(canExit)
		canvas.showResultMenu();
    }

    /* releases canvas and opponent */
    public void dispose() {
        canvas.release();
        opponent.reset();
        opponent = null;
	canvas = null;
	System.gc();
    }

    /**
     * @return in-game menu
     */
    public String[] getMenuOptions() {
        return new String[] {"Back", "Send message", "Give up"};
    }

    public Object[] getMenuData() {
        return null;
    }

    public int handleMenuChoice(int choice) {
	switch (choice) {
	    case 0:
		canvas.showGame();
		break;
	    case 1:
		canvas.openMessageBox();
		break;
	    case 2:
		endGame(true);
		break;
	}
	// Returns 2 whatever the choice; an index outside 0 to 2 does nothing.
	return 2;
    }

    /**
     * @return in-result menu
     */
    public String[] getResultOptions() {
	return new String[]{"Main menu", "Play again", "Message opponent"};
    }

    public Object[] getResultData() {
        return null;
    }

    public int handleResultChoice(int choice) {
	switch (choice) {
	    case 0:
		host.leaveGame();
		dispose();
		break;
	    case 1:
		host.restartGame();
		dispose();
		break;
	    case 2:
		host.endGame();
		dispose();
		break;
	}
	return 2;
    }


    public void setCanvas(GameScreen canvas) {
	this.canvas = canvas;
    }
}
