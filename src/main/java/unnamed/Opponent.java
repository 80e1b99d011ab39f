package unnamed;

/**
 *	Each game need opponent class, with method play of opponent activity
 */
public interface Opponent {
    
    /**
     * @return status of the played move
     */
    public byte play(byte uf, byte uc, byte df, byte dc) throws IllegalMoveException;
    
    /**
     * @return play history if any...
     */
    public MoveList getMoves();
    
    /**
     * Whose turn it is, as a player colour: 127 or 1.
     */
    public void setTurn(int color);
    public int getTurn();

    /**
     * Reset any cached stuff
     */
    public void reset();
}
