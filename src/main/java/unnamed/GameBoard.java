package unnamed;

/**
 *	Each game need common board for repainting and all that 
 */
public interface GameBoard {
    
    /**
     * Returns the content of the cell at x, y.
     */
    public abstract Object getCell(int x, int y);
    
    // clears the board
    public void clear();
    
}
