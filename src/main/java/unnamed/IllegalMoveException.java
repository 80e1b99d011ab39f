package unnamed;

/**
 * Thrown when a move or square lies outside the board.
 */
public class IllegalMoveException extends Exception {
    /**
     * The message is kept unchanged as the exception's detail message.
     */
    public IllegalMoveException(String message) {
        super(message);
    }
}
