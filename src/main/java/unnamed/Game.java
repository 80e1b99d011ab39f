package unnamed;

import java.util.Timer;

/**
 * Framework for driving a strategy game on a timer between a player and an
 * Opponent instance.
 * 
 * @see Opponent
 * @see GameScreen
 * @see GameBoard
 */
public abstract class Game extends GameController{
	
	// time allowed per turn
	private int timeLimit;
	// necessary time-keeping
	private Timer timer;
	// cursor position and selected square
	private byte[] cursor = new byte[2],selectedSquare=null;
	// colors for the player and the opponent
	private int playerColor, opponentColor;

	public boolean isFinished() {return true;}
	
	/**
	 * Creates a game for the given player color and turn time.
	 * @param host
	 * @param clr
	 * @param opponent
	 * @param time
	 */
	public Game(SessionManager host, int clr, Opponent opponent, int time){
		super(host, opponent);
		playerColor = clr;
		// The opponent always gets whichever of 127 and 1 the player does not have.
		opponentColor = (clr==127) ? 1 : 127;
		timeLimit = time;
	}

	public void startGame() {
		timer = new Timer();
		CountdownTask.resetCountdown();
		// On the opponent's turn, the host searches. Otherwise the countdown ticks every
		// timeLimit*100 ms, ten ticks per limit; for example, 30 gives 3000 ms.
		if(opponent.getTurn()!=getPlayerColor())
			host.startPolling(false);
		else
			timer.scheduleAtFixedRate(new CountdownTask(canvas),1000,(timeLimit*1000/10));
		}
	/**	Quits countdown Timer  */
	public void dispose(){ timer.cancel();super.dispose();}
	
	/** Returns the current cursor position */
	public byte[] getCursor() { return cursor;}
	/** Moves the cursor and repaints the move or the board */
	public void moveCursor(byte srcRow, byte srcCol, byte destRow, byte destCol, boolean b) {
		// Only the source square is stored. The destination is used only for the repaint region.
		cursor[0] = srcRow;
		cursor[1] = srcCol;
		if(b) canvas.repaintMove(srcRow, srcCol, destRow, destCol);
		else canvas.repaintBoard();
		
	}
	
	public void selectSquare(byte row, byte col) {
		// The selection is allocated on first use and stays null until then.
		if(selectedSquare==null)  selectedSquare = new byte[2];
		selectedSquare[0] = row;
		selectedSquare[1] = col;
		canvas.repaintBoard();
	}
	
	public void confirmSelection() {
		selectSquare(cursor[0], cursor[1]);
	}

	public byte[] getSelectedSquare() { return selectedSquare; }
	
	public int getTurn(){return opponent.getTurn();}
	
	/**
	 * Passes the turn to the opponent, stops the countdown Timer, hides the
	 * bar and hands the opponent's moves to the host.
	 */
	public void finishTurn(){
		// The turn is switched before the moves go to the host.
		opponent.setTurn(opponentColor);
		timer.cancel();
		canvas.hideBar();
		host.sendReport(opponent.getMoves());
	}

	/**
	 * Resets the countdown, gives the turn to the player, shows flash and
	 * starts the countdown Timer.
	 */
	public void startTurn(){
		CountdownTask.resetCountdown();
		opponent.setTurn(playerColor);
		
		canvas.flash();
		
		timer.cancel();
		timer = new Timer();
		// Here the countdown starts with no delay, unlike the 1000 ms delay in startGame.
		timer.scheduleAtFixedRate(new CountdownTask(canvas),0,(timeLimit*1000/10));
	}
	
	/** getplayerColor - color for player */
	public int getPlayerColor() {return playerColor;}
	
	/** isMyTurn - Returns boolean regarding whether it matches this player */
	public boolean isMyTurn() {
		if(playerColor == opponent.getTurn())
			return true;
		else
			return false;
	}

	/**
	 * Stops the countdown Timer, and calls super.
	 * @param b
	 */
	public void endGame(boolean b) {
		timer.cancel();
		super.endGame(b);
	}
	
	/**
	 * Calls super, and starts the player's turn unless the result is 3, 4, 5 or -1.
	 * @param moves
	 * @return
	 */
	public byte playMoves(MoveList moves) {
		byte result = super.playMoves(moves);

		// Results 3, 4 and 5 do not start a new turn, matching the results HumanGame treats as
		// turn-ending; nor does -1, where no move was played (the game ended on the other side).
		if(result!=3 
			&& result!=4 
			&& result!=5 
			&& result!=-1 )
				startTurn();
		return result;
	}	
}
