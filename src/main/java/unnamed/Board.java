package unnamed;

/**
 * Interface for a gaming board with definite state by piece type values
 */
public interface Board extends Opponent{
	
	/**
	 * Returns piece value at specified piece
	 * @param row
	 * @param col
	 * @return
	 */
	public byte getPiece(byte row, byte col) throws IllegalMoveException;
	
	/**
	 * Returns one of color values to represent piece type at specified location
	 * @param row
	 * @param col
	 * @return
	 */
	public byte getSquareColor(byte row, byte col) throws IllegalMoveException;
	
	/**
	 * Returns whether the value provided is legal and could occupy some state
	 * of this board instance.
	 * @param row candidate value to be checked for legality
	 * @param col
	 * @return
	 */
	public boolean isLegalSquare(byte row, byte col);
	
	/**
	 * Provides access to current Board state
	 * @return
	 */
	public byte[][] getGrid();
	
}
