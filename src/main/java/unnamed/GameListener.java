package unnamed;

/**
 *	Listener for game events
 */
public interface GameListener {

    /**
     * @return true if finished
     */
    public boolean isFinished();

    /**
     * @param moves moves to play
     */
    public byte playMoves(MoveList moves);

    /**
     * show points
     */ 
    public void showScore(int points);

    /**
     * show message dialog
     */
    public void showIncomingMessage(SavedGame msg);
}
