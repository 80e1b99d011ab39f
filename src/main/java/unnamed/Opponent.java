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
     * Search depth, used by the opponent when it plays.
     */
    public void setDepth(int depth);
    public int getDepth();

    /**
     * Reset any cached stuff
     */
    public void reset();
}
