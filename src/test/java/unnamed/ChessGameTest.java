/*
 * Checks ChessGame's rules in one of two ways: by playing moves written as squares, which the
 * helpers turn into row and column bytes, or by placing pieces on an empty board. Each test then
 * asserts on a move's result code, the grid or the logged move list. The results seen here are 1
 * for an accepted move, 2 for a refused one, 101 for a check and 0 for a promotion that still
 * awaits its piece.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

/** The chess rules the game rests on. Squares are written e2, moves e2e4. */
public class ChessGameTest {
    /**
     * JUnit makes a new instance for each test, so every test starts from a fresh game.
     */
    private final ChessGame g = new ChessGame(false);

    private static byte row(String s, int i) {
        // The rank digit less '1' gives the row, so row 0 holds white's back rank: for "e2e4" with
        // i = 2, the '4' gives row 3.
        return (byte) (s.charAt(i + 1) - '1');
    }

    private static byte col(String s, int i) {
        return (byte) (s.charAt(i) - 'a');
    }

    /** Plays the moves in turn and returns the result of the last. */
    private static byte play(ChessGame game, String... moves) throws Exception {
        byte result = 0;
        // Only the last result comes back, so a refused earlier move would go unnoticed.
        for (String m : moves) result = game.play(row(m, 0), col(m, 0), row(m, 2), col(m, 2));
        return result;
    }

    private byte play(String... moves) throws Exception {
        return play(g, moves);
    }

    /** An empty board but for the given pieces, e.g. "e1", 6 (white king), "e8", 14 (black king). */
    private void setUp(Object... pieces) {
        byte[][] grid = new byte[8][8];
        for (int i = 0; i < pieces.length; i += 2) {
            // Pieces alternate between a square and an Integer code; the Integer is unboxed and
            // then narrowed to a byte.
            grid[row((String) pieces[i], 0)][col((String) pieces[i], 0)] = (byte) (int) (Integer) pieces[i + 1];
        }
        g.setBoard(grid);
    }

    private byte at(String square) {
        return g.getGrid()[row(square, 0)][col(square, 0)];
    }

    @Test
    public void legalAndIllegalMovesAndSelfCheck() throws Exception {
        ChessGame opening = new ChessGame(false);
        assertEquals(2, play(opening, "e7e5")); // not white's piece
        assertEquals(2, play(opening, "e2e5")); // too far
        assertEquals(2, play(opening, "b1b3")); // not a knight move
        assertEquals(1, play(opening, "e2e4"));
        assertEquals(2, play(opening, "e4e5")); // black to move
        setUp("e1", 6, "e2", 2, "e8", 14, "e6", 13);
        assertEquals(2, play("e2d2")); // the pinned rook may not leave the file
        assertEquals(101, play("e2e6")); // takes the queen, checks the king
    }

    @Test
    public void checkMateAndStalemate() throws Exception {
        assertEquals(101, play(new ChessGame(false), "e2e4", "f7f6", "d1h5"));
        assertEquals(3, play(new ChessGame(false), "f2f3", "e7e5", "g2g4", "d8h4"));
        setUp("f6", 6, "g5", 5, "h8", 14);
        assertEquals(5, play("g5g6")); // black has no move and is not in check
    }

    @Test
    public void onlyARookLeavingOrLosingItsCornerClearsThatCastlingRight() throws Exception {
        // The a1 rook leaves its corner while the king and the h1 rook stay put and f1 and g1 are
        // cleared; black's moves only pass the turn.
        play("a2a4", "h7h6", "a1a3", "h6h5", "a3d3", "g7g6", "d3d4", "g6g5",
                "g1f3", "b7b6", "e2e3", "b6b5", "f1e2", "a7a6");
        assertFalse(g.m_whiteCastleQueensideAllowed);
        assertEquals(1, play("e1g1"));
        // Castling also brings the h1 rook across to f1.
        assertEquals(2, at("f1"));
        assertEquals(6, at("g1"));
        ChessGame h = new ChessGame(false);
        play(h, "g2g3", "b7b6", "g1h3", "c8b7", "e2e3", "b7h1", "f1g2", "b8c6");
        assertEquals(2, play(h, "e1g1")); // the h1 rook was captured
        // h1 still holds the black bishop (11), so the refused castling left the board as it was.
        assertEquals(11, h.getGrid()[0][7]);
    }

    @Test
    public void enPassantOnlyOnTheNextMove() throws Exception {
        assertEquals(1, play("e2e4", "a7a6", "e4e5", "d7d5", "e5d6"));
        // The captured pawn on d5 is removed, though the capturing pawn lands on d6.
        assertEquals(0, at("d5"));
        assertEquals(1, at("d6"));
        assertEquals(2, play(new ChessGame(false), "e2e4", "a7a6", "e4e5", "d7d5", "h2h3", "a6a5", "e5d6"));
    }

    @Test
    public void promotionIsCompletedByTheMinusNineCall() throws Exception {
        setUp("e1", 6, "a7", 1, "e8", 14);
        assertEquals(0, play("a7a8"));
        assertTrue(g.wasMoveCompleted());
        assertEquals(5, g.getFrameValue(127));
        assertEquals(4, g.nextValue(127));
        assertEquals(5, g.previousValue(127));
        // The arguments are a8 as row 7 and column 0, then the queen's piece code (5) where a
        // column would go, then -9.
        assertEquals(101, g.play((byte) 7, (byte) 0, (byte) 5, (byte) -9)); // queen on a8 checks e8
        assertFalse(g.wasMoveCompleted());
        assertEquals(5, at("a8"));
        assertEquals(8, g.m_ToMove);
    }

    @Test
    public void drawIsOfferedWithAMoveAndAccepted() throws Exception {
        g.setDrawOffered(true);
        play("e2e4");
        Vector log = g.getMoves().getMoveList();
        // The offer is logged as its own entry after e2e4.
        assertArrayEquals(new byte[] {0, 0, 0, -10}, (byte[]) log.lastElement());
        assertEquals(-10, g.play((byte) 0, (byte) 0, (byte) 0, (byte) -10));
        // Accepting with -11 returns 5, the same code the stalemate above gives.
        assertEquals(5, g.play((byte) 0, (byte) 0, (byte) 0, (byte) -11));
        assertArrayEquals(new byte[] {0, 0, 0, -11}, (byte[]) log.lastElement());
    }

    @Test
    public void replayingTheLoggedMovesGivesTheSameBoard() throws Exception {
        play("e2e4", "d7d5", "e4d5", "g8f6", "f1b5", "c7c6", "d5c6", "d8d2", "b1d2", "a7a6", "c6b7", "a6b5",
                "b7a8");
        // Completes b7a8 with the knight code 4.
        g.play((byte) 7, (byte) 0, (byte) 4, (byte) -9); // a knight
        ChessGame other = new ChessGame(false);
        // Every logged entry is replayed on a fresh game, the -9 completion included.
        for (Object o : g.getMoves().getMoveList()) {
            byte[] m = (byte[]) o;
            other.play(m[0], m[1], m[2], m[3]);
        }
        for (int i = 0; i < 8; i++) assertArrayEquals(g.getGrid()[i], other.getGrid()[i]);
        assertEquals(4, at("a8"));
    }
}
