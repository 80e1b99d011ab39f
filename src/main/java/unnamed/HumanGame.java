package unnamed;

import java.io.IOException;

import javax.microedition.rms.RecordStoreException;

/**
 * A Game implementation where the human user plays a Board, a class that 
 * implements Opponent.
 */
public class HumanGame extends Game{
	// boolean flags
	private boolean drawOffered = false;
	private boolean replaying = false;
	
	// history for replaying games
	private SaveGameStore history;
	
    /**
     * Uses the superclass constructor, and initializes SaveGameStore instance
     * for keeping track of the board history.
     * @see unnamed.GameController#GameController(SessionManager, Opponent)
     * @see unnamed.Game#Game(SessionManager, int, Opponent, int)
     * @see SaveGameStore
     * 
     */
	public HumanGame (SessionManager host, int color, Board opponent, int time){
		// The superclass constructor runs first, so the opponent is in place before its starting
		// grid becomes the first history entry.
		super(host, color, opponent, time);
		try {
			// Replay can only reach the starting position because it is saved here. A store
			// failure only prints a stack trace.
			history = new SaveGameStore((byte)8,(byte)8);
			history.save(opponent.getGrid());
		} catch (RecordStoreException e) {e.printStackTrace();
		} catch (IOException e) {e.printStackTrace();}
	}
	
	/**
	 * After the countdown or search is set up, the cursor is placed: row 6, col 4 for color 1,
	 * otherwise row 1, col 4. The last argument is false, so the whole board is repainted rather
	 * than a move region.
	 */
	public void startGame() {
		super.startGame();
		if(getPlayerColor()==1)
			moveCursor((byte)6,(byte)4, (byte)6,(byte)4, false);
		else 
			moveCursor((byte)1,(byte)4, (byte)1,(byte)4, false);
	}
	
	/**
	 * Sends current cursor position to the Board instance for processing
	 */
	public void requestMove(){
		// When a move was completed, FIRE picks the current frame value from the captured bar. The
		// destination column -9 marks this as that special request to play().
		if(((ChessGame)getOpponent()).wasMoveCompleted()){
			byte[] curPos = getSelectedSquare();
			tryMove(curPos[0],curPos[1],
					((ChessGame)getOpponent()).getFrameValue(getPlayerColor()),(byte)-9);
		}else{
			// The target stays 0 if reading the pending square throws, and a 0 target sends the
			// request on to tryMove.
			byte target=0;
			byte[] cursor = getCursor();
			try {
				target = ((Board)getOpponent()).getPiece(cursor[0],cursor[1]);
			} catch (IllegalMoveException e) {}
			byte[] selected = getSelectedSquare();
			// If the cursor square is empty or holds a piece isOwnPiece rejects, the selected
			// square moves to the cursor. Otherwise the cursor square becomes the new selection.
			if(selected!=null&&(target==0||!isOwnPiece(target)))
				tryMove(selected[0],selected[1],cursor[0],cursor[1]);
			else
				confirmSelection();
		}
	}
	
	/**
	 * If following the correct game turn, calls play on the opponent and 
	 * handles the response code.
	 * @param srcRow
	 * @param srcCol
	 * @param destRow
	 * @param destCol
	 */
	private void tryMove(byte srcRow, byte srcCol, byte destRow, byte destCol){
		// play() is called only when the opponent's turn equals the player color, the same test
		// isMyTurn uses.
		if(getOpponent().getTurn()==getPlayerColor())
			try {
				byte result = getOpponent().play(srcRow, srcCol, destRow, destCol);
				// The selection follows the destination even when play() reports result 2.
				selectSquare(destRow, destCol);
				// Results 1, 3, 4 and 5 end the turn. Result 2 only shows a status. Result 101
				// shows a status and then ends the turn. Any other result leaves the turn open.
				switch(result){
					case 1: case 3: case 4: case 5:
						finishTurn(); break;
					case 2:
						canvas.setStatus(result,true); break;
					case 101:
						canvas.setStatus(result,true);
						finishTurn(); break;
				}
			} catch (IllegalMoveException e) {}
	}
	
	/**
	 * History is saved before super hands the turn over, so the stored board includes the player's
	 * move.
	 */
	public void finishTurn() {
		saveHistory();
		super.finishTurn();
	}
	
	/**
	 * Calls super, saves the board history and pauses for a moment.
	 * @param moves
	 * @return
	 */
	public byte playMoves(MoveList moves) {
		// super may already have started the player's turn. The opponent's board is saved after
		// that, and the sleep blocks the calling thread for 2000 ms.
		byte result = super.playMoves(moves);
		saveHistory();
		try {	// pause for a moment
			Thread.sleep(2000);
		} catch (InterruptedException e) {}
		return result;
	}		
	
	/**
	 * Adds current board to SaveGameStore save history.
	 */
	private void saveHistory() {
		// Every exception is swallowed, so a failed snapshot is simply absent from the replay.
		try {history.save(((Board)opponent).getGrid());
		} catch (IOException e) {} 
			catch (RecordStoreException e) {} 
			catch (Exception e) {} 
	}
	
	/**
	 * Returns whether or not the given piece belongs to the player
	 * of Opponent instance this GameController controls.
	 */
	private boolean isOwnPiece(int piece) {
		if(getPlayerColor()==1)
			return ChessGame.isBlack(piece);
		else
			return ChessGame.isWhite(piece);
	}
	
	/**
	 * Sets whether or not a OfferDraw notice has been received from the Board
	 * @param b
	 */
	public void setDrawOffered(boolean b) {drawOffered=b;}	
	
	public String[] getMenuOptions() {
		if(isReplaying()) return getResultOptions();
		String[] myOptions = super.getMenuOptions();
		String[] options;
		// An extra slot is allocated only when an item is appended. An offered draw takes
		// precedence over offering one.
		if(drawOffered || isMyTurn()) options = new String[myOptions.length+1];
		else options = new String[myOptions.length];
		int i =0;
		for(;i<myOptions.length;i++)
			options[i] = myOptions[i];
		if(drawOffered) options[i++] = "Accept Draw";
		else if(isMyTurn()) options[i++] = "Offer Draw";
		return options;
	}
	
	public Object[] getMenuData() {
		if(isReplaying()) return getResultData();
		return super.getMenuData();
	}
	
	public int handleMenuChoice(int choice) {
		if(isReplaying()) return handleResultChoice(choice);
		int i = super.handleMenuChoice(choice);
		// super returns the last index it handled, so ++i is the index of the appended draw item.
		// For example, if super returns 3, choice 4 is the draw entry.
		if(choice==++i){
			if(drawOffered){
				canvas.showGame();
				// Destination column -11 tells play() that the draw is accepted.
				tryMove((byte)0,(byte)0,(byte)0,(byte)-11);
			}else{
				((ChessGame)opponent).setDrawOffered(true);
				canvas.showGame();
				// BoardCanvas.statusText shows status 107 as "Draw offered: Make move".
				canvas.setStatus((byte)107, false);
			}
		}
		return i;
	}
	
	public String[] getResultOptions() {
		String[] myOptions = super.getResultOptions();
		String[] options = new String[myOptions.length+1];
		int i=0;
		for(;i<myOptions.length;i++) options[i]=myOptions[i];
		options[i++] = "Watch game replay";
		return options;
	}
	
	public int handleResultChoice(int i) {
		int result = super.handleResultChoice(i);
		// This uses the same index scheme as handleMenuChoice, so the appended replay entry is
		// super's last index plus one.
		if(i==++result){
			setReplaying(true);
			canvas.showGame();
		}
		return result;
	}
	/**
	 * These methods use a SaveGameStore object to allow navigation through
	 * recorded game history.
	 * @see SaveGameStore
	 * 
	 * @return flag
	 */

	public boolean isReplaying() {return replaying;}
	public void setReplaying(boolean b) {replaying=b;}	
	/**
	 * stepForward uses next() and stepBack uses previous(). BoardCanvas binds them to RIGHT and
	 * LEFT, so keep that pairing.
	 */
	public void stepForward(){ 	try {
		((ChessGame)opponent).setBoard(history.next());
	} catch (RecordStoreException e) {}}
	public void stepBack(){ 	try {
		((ChessGame)opponent).setBoard(history.previous());
	} catch (RecordStoreException e) {}}
	public void jumpToStart(){ 	try {
		((ChessGame)opponent).setBoard(history.first());
	} catch (RecordStoreException e) {}}
	public void jumpToEnd(){ 	try {
		((ChessGame)opponent).setBoard(history.last());
	} catch (RecordStoreException e) {}}
	/**
	 * This deletes the record store and drops the reference, so no replay method may be called
	 * afterwards.
	 */
	public void dispose(){ super.dispose();history.deleteStore();history=null;}
}
