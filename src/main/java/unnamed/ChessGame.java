package unnamed;

import java.util.Vector;

/**
 * ChessGame
 *  Handles the logic of playing chess, which includes testing for checkmate/
 *  stalemate. Works with MoveList to keep track of all of the moves made.
 */
public class ChessGame implements Board
{
    /** Log of the moves played. */
    private MoveList m_Log = new MoveList();

    /**
     * Destination of the last move accepted by play(); a single row holding {row, column}.
     */
    private byte m_LastMove[][] = new byte[1][2];

    /**
     * Side to move for the caller: 127 is white and 1 is black (see setTurn). updateGameStatus
     * flips it after every completed move.
     */
    private int m_Color = 127;

    private boolean m_keepPositionHistory = true;

    /**
     * Set when play() stops at a pawn promotion; the promotion piece is then supplied by a second
     * play() call with destCol -9.
     */
    private boolean m_moveCompleted = false;

    public boolean m_DrawOffered = false;

    /**
     * Promotion choices as piece types in display order: queen 5, knight 4, rook 2, bishop 3.
     * frameAdjustment adds the colour bit.
     */
    private byte[] m_dialMoves =
    {
    	5, 4, 2, 3
    };

    /**
     * Index into m_dialMoves. advanceFrame and rewindFrame keep it within 0..3, wrapping at both
     * ends.
     */
    private int m_DialMove = 0;

    /**
     * Board as [row][column]. Row 0 is white's back rank and row 7 is black's. A square holds 0
     * when empty, otherwise the piece type in the low three bits (1 pawn, 2 rook, 3 bishop, 4
     * knight, 5 queen, 6 king) plus 8 for black. For example, a black knight is 4|8 = 12.
     */
    public byte m_Grid[][] = new byte[8][];

    /**
     * Copy of m_Grid taken by applyMove so that restoreState can undo one trial move. There is
     * only one level: a second applyMove overwrites it.
     */
    public byte m_savedGrid[][] = new byte[8][];

    /** Board positions after each move, used to detect draw by repetition.
     */
    private Vector m_PositionList;

    /**
     * Column of a black pawn that has just advanced two squares, or -1. Only white's very next
     * move may capture it en passant, because applyMove resets it on every move.
     */
    public int m_enPassantTurn_black = -1;
    /**
     * Column of a white pawn that has just advanced two squares, or -1. Only black's immediate
     * reply may use it.
     */
    public int m_enPassantTurn_white = -1;

    public boolean m_whiteCastleQueensideAllowed = true;
    public boolean m_whiteCastleKingsideAllowed = true;
    public boolean m_blackCastleQueensideAllowed = true;
    public boolean m_blackCastleKingsideAllowed = true;

    public byte m_position = 0;
    /**
     * Colour bit of the side to move: 0 for white, 8 for black. It is compared directly with
     * (piece & 8).
     */
    public byte m_ToMove = 0;
    public byte m_notTURN = 8;
    /**
     * Game status code: 100 normal, 101 check, 102 checkmate, 103 stalemate, 104 maps to result 4,
     * 105 draw by repetition.
     */
    public int m_Checking = 100;

    /**
     * Snapshot of the move state written by applyMove and read back by restoreState. Each field
     * pairs with the live field of the same name.
     */
    public int m_undo_enPassantTurn_black = -1;
    public int m_undo_enPassantTurn_white = -1;
    public boolean m_undo_whiteCastleQueensideAllowed = true;
    public boolean m_undo_whiteCastleKingsideAllowed = true;
    public boolean m_undo_blackCastleQueensideAllowed = true;
    public boolean m_undo_blackCastleKingsideAllowed = true;
    public byte undo_position = 0;
    public byte undo_ToMove = 0;
    public int m_undo_Checking = 100;

    /** Creates a ChessGame object that keeps its position history.
     */
    public ChessGame()
    {
        // Position history defaults to on, so draw by repetition is detected.
        this(true); // keep position history
    }

    /** Creates a ChessGame object with the board in its initial state.
     * @param keepHistory If true, positions are recorded for the drawing by repetition rule.
     */
    public ChessGame(boolean keepHistory)
    {
        // This must run before the history list is allocated below; otherwise m_PositionList stays
        // null and nothing is recorded.
        setKeepPositionHistory(keepHistory); // parameter used to control if the drawing by repetition rule is active

        // Allocate 8x8 grid of pieces
        for (int i = 0; i < 8; i++)
        {
            m_Grid[i] = new byte[8];
        }

        // Init Grid and Board
        resetBoard();

        // Backup Grid
        for (int i = 0; i < 8; i++)
        {
            // The backup rows are allocated up front so that applyMove can copy into them without
            // allocating.
            m_savedGrid[i] = new byte[8];

            for (int j = 0; j < 8; j++)
            {
                m_savedGrid[i][j] = m_Grid[i][j];
            }
        }

        // Position History
        if (isKeepPositionHistory())
        {
            // This list exists only when history is kept. isThreefoldRepetition and
            // updateGameStatus check the same flag before touching it.
            m_PositionList = new Vector();
        }
    }

    /** Plays a move, first checks if the square is valid, moving pieces,
     * queening a piece, and checking if game as ended in loss, win, or draw.
     * @param sourceRow The selected row of the piece that is being moved by the player.
     * @param sourceCol The selected col of the piece that is being moved by the player.
     * @param destRow The row of the space that the piece is being moved to by the player.
     * @param destCol The col of the space that the piece is being moved to by the player.
     * @return the result code of the move
     * @throws unnamed.IllegalMoveException If the col and row is invalid.
     */
    public byte play(byte sourceRow, byte sourceCol, byte destRow, byte destCol) throws IllegalMoveException
    {
        // Place the chosen promotion piece
        if (destCol == -9)
        {
            // Promotion completion: destRow carries the chosen piece code. The source square is
            // "moved" onto itself and replaced by that piece. Because newPiece is non-zero,
            // m_ToMove is not flipped again; it was already flipped when the pawn moved.
            resetFrame(sourceRow, sourceCol, destRow);

            applyMove(sourceRow, sourceCol, sourceRow, sourceCol, destRow, false);
            m_Log.addMove(sourceRow, sourceCol, destRow, destCol);
            updateGameStatus();

            return computeResult();
        }

        // Passes the draw-offer code back unchanged. Nothing is logged or played.
        if (destCol == -10)
        {
            return -10;
        }

        // This is logged as a move and reported as result 5, the same code used for draw or
        // stalemate.
        if (destCol == -11)
        {
            m_Log.addMove(sourceRow, sourceCol, destRow, destCol);

            return 5;
        }

        /**
         * Check to see if the row and col is valid and are not less than 0 or more than 7.
         */
        if (isLegalSquare(destRow, destCol))
        {
            /**
             * If the selected row and col is an owned piece and if it is legal.
             */
            if (isOwnPiece(sourceRow, sourceCol) && isLegalMove(sourceRow, sourceCol, destRow, destCol))
            {
                /** Move is allowed ... */
                int pieceNotation = 0;

                // Save computed move
                m_LastMove[0][0] = destRow;
                // The move is logged before it is applied, so a promotion appears in the log once
                // as the pawn move and again, from the -9 call, with the piece.
                m_LastMove[0][1] = destCol;

                m_Log.addMove(sourceRow, sourceCol, destRow, destCol);

                // On a promotion the pawn is moved but the status is not updated and the result is
                // 0. The caller must follow up with a -9 call carrying the piece.
                if (isPromotion(sourceRow, sourceCol, destRow, destCol))
                {
                    m_moveCompleted = true;
                    applyMove(sourceRow, sourceCol, destRow, destCol, (byte) pieceNotation, false);

                    return 0;
                }
                else
                {
                    applyMove(sourceRow, sourceCol, destRow, destCol, (byte) pieceNotation, true);
                    updateGameStatus();

                    return computeResult();
                }
            }
            else
            {
                // Result 2 means the move was rejected: either the source is not the mover's piece
                // or the move is illegal. The board is unchanged.
                return 2;
            }
        }
        else
        {
            throw new IllegalMoveException("Position row: " + destRow + " col: " + destCol + " is not valid.");
        }
    }

    /**
     * Maps m_Checking to a play() result: 5 draw or stalemate, 3 or 4 checkmate, 101 check, 1
     * ordinary move. Status 100 falls through to 1.
     */
    private byte computeResult()
    {
        // draw by repetition or stalemate
        if
        (
            m_Checking == 105
            ||
            m_Checking == 103
        )
        {
            {
                System.out.println("Returning draw or stalemate");

                return 5;
            }
        }
        else
        {
            // checkmate
            if (m_Checking == 102)
            {
                // After updateGameStatus, m_ToMove is the mated side. With m_Color 127 and black
                // (8) to move, this gives 4; every other checkmate gives 3.
                if ((m_Color == 127) && (m_ToMove == 8))
                {
                    return 4;
                }

                System.out.println("Returning checkmate/win currentPlayerColor: " + m_Color + " m_ToMove: " + m_ToMove);

                return 3;
            }
            else
            {
                if (m_Checking == 104)
                {
                    return 4;
                }
                else
                {
                    // check
                    if (m_Checking == 101)
                    {
                        System.out.println("returning check");

                        return 101;
                    }
                }
            }
        }

        return 1;
    }

    /**
     * A piece belongs to the mover when its colour bit equals m_ToMove. An empty square counts as
     * white's, so emptiness is rejected later by isLegalMove (type 0 falls to the default case).
     */
    private boolean isOwnPiece(byte source_position, byte source_col)
    {
        if ((m_Grid[source_position][source_col] & 8) == m_ToMove)
        {
            return true;
        }

        return false;
    }

    public byte[][] getLastMove()
    {
        // Returns the live array, not a copy.
        return m_LastMove;
    }

    public MoveList getMoves()
    {
        return m_Log;
    }

    /**
     * Off-board squares read as 0, which is the same as empty. This lets callers probe neighbours
     * without a range check.
     */
    public byte getPiece(byte position, byte col) throws IllegalMoveException
    {
        if (col < 0 || col > 7 || position < 0 || position > 7 )
           return 0;
        return m_Grid[position][col];
    }

    /**
     * Square shade from the parity of row plus column: an even sum gives 1 and an odd sum gives
     * 127. For example, (0,0) gives 1 and (0,1) gives 127.
     */
    public byte getSquareColor(byte position, byte col) throws IllegalMoveException
    {
        if (col < 0 || col > 7 || position < 0 || position > 7 )
            throw new IllegalMoveException("Position: " + position + " col: " + col + " does not exist");
        if (position % 2 == 1)
        { // odd numbers: 1, 3, 5, 7
            if (col % 2 == 1) // 1,3,5,7 (position odd)
            {
                return 1;
            }

            return 127; // 0,2,4,6
        }
        else
        { // even numbers: 0, 2, 4, 6
             if (col % 2 == 1) // 1,3,5,7 (position even)
             {
                return 127;
             }

             return 1; // 0,2,4,6
        }
    }

    public boolean isLegalSquare(byte destPosition, byte destCol)
    {
        if (destCol < 0 || destCol > 7 || destPosition < 0 || destPosition > 7 )
        {
            return false;
        }
        return true;
    }

    public byte[][] getGrid()
    {
        // Returns the live board; writes through it change the game directly.
        return m_Grid;
    }

    public void setDrawOffered(boolean offered)
    {
        m_DrawOffered = offered;
    }

    /**
     * Sets both the display colour and the side to move: 127 makes white (0) move, and any other
     * value makes black (8) move.
     */
    public void setTurn(int color)
    { /** White or Black */
         m_Color = color;
         if (m_Color == 127)
         {
             m_ToMove = 0;
             m_notTURN = 8;
         }
         else
         {
             m_ToMove = 8;
             m_notTURN = 0;
         }
    }

    public int getTurn()
    {
        return m_Color;
    }

    public void setKeepPositionHistory(boolean param)
    {
        m_keepPositionHistory = param;
    }

    public boolean isKeepPositionHistory()
    {
        return m_keepPositionHistory;
    }

    /**
     * Legal means the piece can reach the square by its movement rule and, after the move is
     * tried, its own king is not attacked. The trial move is applied and then undone with
     * restoreState.
     */
    private boolean isLegalMove(byte source_position, byte source_col, byte dest_position, byte dest_col)
    {
        /**
         * Default flag, checks if destination position is legal.
         * It is false at first but then gets set to true if it is legal.
         */
        boolean destination_position_is_legal_position = false;
        // find out what piece is at source position
        switch (m_Grid[source_position][source_col] & 7 )
        {
                // this is taking the selected square and determining the type of piece
                /**
                 * Pawn.
                 */
                case 1 :
                // if move to dest position is legal then make note as valid move by setting flag to true
                    if (canPawnReach(source_position, source_col, dest_position, dest_col) )
                        destination_position_is_legal_position = true;
                break;
                /**
                 * Rook.
                 */
                case 2 :
                    // A maximum offset of 7 lets the line run the whole board. The king below uses
                    // 1 for single steps.
                    if (isAttackedAlongLine( source_position, source_col, dest_position, dest_col, 7 ) ) // long move rook
                        destination_position_is_legal_position = true;
                break;
                /**
                 * Bishop.
                 */
                case 3 :
                    if (isAttackedDiagonally(source_position, source_col, dest_position, dest_col, 7 ) ) // long move bishop
                        destination_position_is_legal_position = true;
                    break;
               /**
                * Knight.
                */
                case 4 :
                    if (isAttackedByKnight(source_position, source_col, dest_position, dest_col) )
                        destination_position_is_legal_position = true;
                    break;
               /**
                * Queen.
                */
                case 5 :
                    if (isAttackedAlongLine(source_position, source_col, dest_position, dest_col, 7 ) ) // long move queen
                        destination_position_is_legal_position = true;
                    else if (isAttackedDiagonally(source_position, source_col, dest_position, dest_col, 7 ) ) // long move queen
                        destination_position_is_legal_position = true;
                    break;
               /**
                * King.
                */
                case 6 :
                    if (isAttackedAlongLine(source_position, source_col, dest_position, dest_col, 1 ) ) // short move king
                    {
                        destination_position_is_legal_position = true;
                    }
                    else
                    {
                        if (isAttackedDiagonally(source_position, source_col, dest_position, dest_col, 1 ) ) // short move king
                        {
                            destination_position_is_legal_position = true;
                        }
                        else
                        {
                            if (canCastle(source_position, source_col, dest_position, dest_col) )
                            {
                                destination_position_is_legal_position = true;
                            }
                        }
                    }
                break;
                default:
                    destination_position_is_legal_position = false;
                break;
        }
        // check if king is in check
         if (destination_position_is_legal_position)
         {
              int attackedPiece = m_Grid[dest_position][dest_col];
              // When the target square holds a king, the move is reported as reachable without a
              // trial move. isInCheck relies on this: it asks whether pieces can reach the king,
              // and skipping the trial here keeps that query from recursing back through
              // isInCheck.
              if ((attackedPiece & 7) != 6)
              {
                      // remember which player is moving
                      int playerToMove = (m_Grid[source_position][source_col] & 8);
                      // newPiece 0 makes applyMove flip m_ToMove. restoreState puts it back.
                      applyMove(source_position, source_col, dest_position, dest_col, (byte) 0, false);
                      // test if now checked
                      if (isInCheck(playerToMove))
                      {
                               destination_position_is_legal_position = false;
                      }
                      restoreState();
              }
         }

        return destination_position_is_legal_position;
    }

    /**
     * Returns true only if no piece of the given colour has any legal destination among all 64
     * squares. The search stops at the first legal move found.
     */
    private boolean hasNoLegalMoves(int color)
    {
        // check if any move by player is legal
        for (byte row = 0; row <= 7; row++)
        { // row -> row
          for (byte column = 0; column <= 7; column++)
          {
                if ((m_Grid[row][column]) != 0)
                {
                     if ((m_Grid[row][column] & 8) == color)
                     { // no move for empty positions
                           // check for legality
                           for (byte k = 0; k <= 7; k++)
                           {
                                for (byte l = 0; l <= 7; l++)
                                {
                                     boolean move = isLegalMove(row, column, k, l);
                                     if (move)
                                     {
                                          return false;
                                     }
                                }
                           }
                      }
                 }
             }
          }
        return true;
    }

    /**
     * Check if position is under attack by bishop/queen (test for diagonal movement).
     * @param source_position
     * @param source_col
     * @param destPosition
     * @param destCol
     * @param max_offset maximum offset of piece
     * @return true if the destination can be reached
     */
    private boolean isAttackedDiagonally(int source_position, int source_col, int destPosition, int destCol, int max_offset)
    { // diagonal moves
          // kl is the column step and kr is the row step, each -1 or +1, which gives the four
          // diagonals.
          int kl, kr;
          // four iterations
          for (kl = -1; kl <= 1; kl = kl + 2)
          {
               for (kr = -1; kr <= 1; kr = kr + 2)
               {
                    // 1 - 8 squares
                    for (int k = 1; k <= max_offset; k++)
                    {
                         if (!(source_position + kr * k < 0) && !(source_col + kl * k < 0))
                         { // check index bounds
                             // Squares that leave the board are skipped but do not stop the ray;
                             // every later step on that ray is also off the board.
                             if (!(source_position + kr * k > 7) && !(source_col + kl * k > 7) )
                             { // check index bounds
                                   // empty?
                                   if (m_Grid[source_position + kr * k][source_col + kl * k] == 0)
                                   {
                                        // test for destination position
                                        if (source_position + kr * k == destPosition && source_col + kl * k == destCol)
                                             return true;
                                   }
                                   else
                                   {
                                        // check contestation
                                        if ((m_Grid[source_position][source_col] & 8) != (m_Grid[source_position + kr * k][source_col + kl * k] & 8) )
                                        {
                                             if (source_position + kr * k == destPosition && source_col + kl * k == destCol)
                                             { // test for destination position
                                                 return true;
                                             }
                                             else
                                             {
                                                 // An enemy piece that is not the destination blocks
                                                 // the ray. Squares beyond it cannot be reached.
                                                 break;
                                             }
                                        }
                                        else
                                        {
                                             // A piece of the mover's own colour blocks the ray,
                                             // and its square is not reachable.
                                             break; // no
                                        }
                                   }
                              }
                         }
                    }
               }
          }
          return false;
    }

    /**
     * Check if position can be reached by a knight.
     * @param source_position
     * @param source_col
     * @param destPosition
     * @param destCol
     * @return true if the destination can be reached
     */
    private boolean isAttackedByKnight(int source_position, int source_col, int destPosition, int destCol)
    { // knight
          // Each loop level doubles the candidates: 2 column signs × 2 row signs × 2 shapes = 8
          // knight jumps.
          int kl, kr, k1;
          for (kl = -1; kl <= 1; kl = kl + 2)
          {
               for (kr = -1; kr <= 1; kr = kr + 2)
               {
                    for (k1 = 0; k1 <= 1; k1++)
                    {
                         // a2 -> c1 and a2 -> b4
                          int destPiece = (k1 == 0 ? 1 : 0);
                          // For k1=0 the jump is 2 rows and 1 column; for k1=1 it is 1 row and 2
                          // columns. From (0,1), for example, this gives (2,2), (2,0), (1,3) and
                          // so on, with off-board squares dropped.
                          if
                          (
                              !(source_position + (kr * (k1 + 2 * destPiece)) < 0)
                              && !(source_col + (kl * (k1 * 2 + destPiece)) < 0) // check index bounds
                              && !(source_position + (kr * (k1 + 2 * destPiece)) > 7) // check index bounds
                              && !(source_col + (kl * (k1 * 2 + destPiece)) > 7)
                          )
                          {
                               if
                               (
                                   m_Grid[source_position + (kr * (k1 + 2 * destPiece) )][source_col + (kl * (k1 * 2 + destPiece) )]
                                   == 0
                               )
                               {
                                    // no attacker at dest position
                                    // test for destination position
                                    if
                                    (
                                        source_position + (kr * (k1 + 2 * destPiece) ) == destPosition
                                        && source_col + (kl * (k1 * 2 + destPiece)) == destCol
                                    )
                                    {
                                         // A knight jumps, so an occupied square never blocks the
                                         // others; only the target's own colour matters.
                                         return true;
                                    }
                               }
                               else
                               {
                                    // check contestation
                                    if
                                    (
                                        (m_Grid[source_position][source_col] & 8)
                                        != (m_Grid[source_position + (kr * (k1 + 2 * destPiece) )][source_col + (kl * (k1 * 2 + destPiece) )] & 8)
                                    )
                                    {
                                         // test for destination position
                                         if
                                         (
                                             ((source_position + (kr * (k1 + 2 * destPiece) )) == destPosition)
                                             && ((source_col + (kl * (k1 * 2 + destPiece) )) == destCol)
                                         )
                                         {
                                              return true;
                                         }
                                    }
                               }
                          }
                    }
               }
          }
          return false;
    }

    /**
     * Check if position can be reached along a row or column.
     * @param source_position
     * @param source_col
     * @param destPosition
     * @param destCol
     * @param max_offset maximum offset of piece
     * @return true if the destination can be reached
     */
    private boolean isAttackedAlongLine
    (
      int source_position,
      int source_col,
      int destPosition,
      int destCol,
      int max_offset
    )
    { // straight move
        // kr=0 moves along the row (the column changes by kl*k). kr=1 moves along the column (the
        // row changes by kl*k).
        int kl, kr;
        // four iterations
        for (kl = -1; kl <= 1; kl = kl + 2)
        {
             for (kr = 0; kr <= 1; kr++)
             {
                  // 1 - 8 squares
                  for (int k = 1; k <= max_offset; k++)
                  {
                     if
                     (
                       !(source_position + kl * kr * k < 0)
                       && !(source_col + kl * (kr == 0 ? 1 : 0) * k < 0) // check index bounds
                       && !(source_position + kl * kr * k > 7)
                       && !(source_col + kl * (kr == 0 ? 1 : 0) * k > 7)
                     )
                     {
                          // empty?
                          if (m_Grid[source_position + kl * kr * k][source_col + kl * (kr == 0 ? 1 : 0) * k] == 0)
                          {
                             // test for destination position
                             if
                             (
                               source_position + kl * kr * k == destPosition
                               && source_col + kl * (kr == 0 ? 1 : 0) * k == destCol
                             )
                             {
                               return true;
                             }
                          }
                          else
                          {
                                // check contestation
                                if ((m_Grid[source_position][source_col] & 8) != (m_Grid[source_position + kl * kr * k][source_col + kl * (kr == 0 ? 1 : 0) * k] & 8))
                                {
                                  // test for destination position
                                  if ((source_position + kl * kr * k) == destPosition && (source_col + kl * (kr == 0 ? 1 : 0) * k) == destCol)
                                      return true;
                                else
                                      break;
                                }
                                else
                                     break; // no
                         }
                     }
                  }
            }
        }
        return false;
    }

    /**
     * Check if a pawn can reach the destination.
     * @param source_position
     * @param source_col
     * @param destPosition
     * @param destCol
     * @return true if the destination can be reached
     */
    private boolean canPawnReach(int source_position, int source_col, int destPosition, int destCol )
    {
        // compute the direction of forward movent
        byte piece = m_Grid[source_position][source_col];
        // White pawns move toward row 7 (+1) and black pawns toward row 0 (-1).
        int forward = ((piece & 8)==0) ? 1 : -1;

        // Forward move
        if
        (
            !(source_position + forward < 0) // check index bounds
            && !(source_position + forward > 7)
        )
        {
            // A pawn moves forward only onto an empty square. The double step below also requires
            // this first square to be empty.
            if (m_Grid[source_position + forward][source_col] == 0)
            {
                // Test for destination position
                if (source_position + forward == destPosition && source_col == destCol)
                {
                    return true;
                }
                else if
                (
                    (
                      (source_position==1 && (piece & 8)==0)  // white pawn on its start position ?
                      ||
                      (source_position==6 && (piece & 8)==8)  // black pawn on its start position ?
                    )
                )

                /*
                 If pawn is still in starting position, allow pawn to jump two passable positions.
                 */
                {
                    if
                    (
                        !(source_position + 2 * forward < 0) // check index bounds
                        && !(source_position + 2 * forward > 7)
                    )
                    {
                        // The double step also needs its landing square empty. A forward move
                        // never captures.
                        if (m_Grid[source_position + 2 * forward][source_col] == 0)
                        {
                            // Test for destination position
                            if (source_position + 2 * forward == destPosition && source_col == destCol)
                            {
                                return true;
                            }
                        }
                    }
                }
            }
        }

        // DIAGONAL CAPTURE OF OPPONENT
        int kl = -1;

        // kl takes -1 then +1: the two forward diagonals. These are legal only onto an opposing
        // piece.
        while (kl <= 1)
        {
            if
            (
                !(source_position + forward < 0) // check index bounds
                && !(source_col + kl < 0)
                && !(source_position + forward > 7)
                && !(source_col + kl > 7)
            )
            {
                 if
                 (
                     !(m_Grid[source_position + forward][source_col + kl] == 0) )
                 { // not empty
                      if ((piece & 8) != (m_Grid[source_position + forward][source_col + kl] & 8))
                      { // opponent
                          // Test for destination position
                          if (source_position + forward == destPosition && source_col + kl == destCol)
                          {
                            return true;
                          }
                      }
                 }
            }
            kl = kl + 2;
        }


        // WHITE MIGHT CAPTURE EN PASSANT
        kl = -1;
        while (kl <= 1)
        { // en passant
             if ((piece & 8) == 0)
             {
                 // white pawn from row 4 to row 5
                 if (source_position==4 && destPosition==5 && source_col + kl==destCol)
                 {
                     // target col for en passant
                     if (m_enPassantTurn_black == destCol)
                     {
                         return true;
                     }
                 }
             }
             kl = kl + 2;
        }

        // BLACK MIGHT CAPTURE EN PASSANT
        kl = -1;
        while (kl <= 1)
        { // en passant
             if ((piece & 8) == 8)
             {
                 // black pawn from row 3 to row 2
                 if (source_position==3 && destPosition==2 && source_col + kl==destCol)
                 {
                     // target col for en passant
                     if (m_enPassantTurn_white == destCol)
                     {
                         return true;
                     }
                 }
             }
             kl = kl + 2;
        }

        return false;
    }

    /**
     * Checks whether the king of the given color is attacked.
     * @param color
     * @return true if the king is attacked
     */
    private boolean isInCheck(int color)
    {
        // find king position
        byte king_position = 0;
        byte king_col = 0;
        // Finds the first square holding this colour's king. If none is found, both indices end at
        // 8.
        for (king_position = 0; king_position <= 7; king_position++)
        {
             for (king_col = 0; king_col <= 7; king_col++)
             {
                  if (m_Grid[king_position][king_col] == (6 | color))
                  { // king
                      break;
                  }
             }
             // The inner loop leaves king_col at 8 when the row has no king, so a value of 7 or
             // less means the king was found.
             if (king_col <= 7)
                  break;
        }
        // check if position can be reached
        for (byte source_position = 0; source_position <= 7; source_position++)
        { // row -> row
             for (byte source_col = 0; source_col <= 7; source_col++)
             { // col -> column
                  if ((m_Grid[source_position][source_col]) != 0)
                  { // no move for empty positions
                        // Only the opponent's pieces are tested: colour 8 (black) is attacked by
                        // 0, and anything else is attacked by 8.
                        if ( (m_Grid[source_position][source_col] & 8) == ((color == 8 ? 0 : 8) & 8))
                        { // no move of same color
                             boolean move = isLegalMove(source_position, source_col, king_position, king_col);
                             if (move)
                             {
                                  return true;
                             }
                        }
                  }
             }
        }
        return false;
    }

    /**
     * Checks whether the king can castle to the destination.
     * @param source_position
     * @param source_col
     * @param destPosition
     * @param destCol
     * @return true if castling is allowed
     */
    private boolean canCastle(int source_position, int source_col, int destPosition, int destCol)
    {
        // Each of the four branches needs the king on its home square (column 4), the matching
        // right still set, and the squares between king and rook empty. The king must not be in
        // check now or on either square it passes.
        boolean castle = false;
        byte piece = m_Grid[source_position][source_col];
        // castle short  white

        if
        (
             (piece & 8)==0  // white?
             &&
             source_position==0 && source_col==4
             &&
             destPosition==0 && destCol==6
             &&
             (m_whiteCastleKingsideAllowed==true) // right to castle kingside?
        )
        {
            if (m_Grid[0][5]==0) // fields between king and rook are free?
            {
               if (m_Grid[0][6]==0) // fields between king and rook are free?
               {
                   castle = true;

                   // not allowed when check
                   if (isInCheck(piece & 8))
                   {
                        castle = false;
                   }
                   else
                   {
                        // test check along path
                        for (int i = 1; ((castle) && (i<=2)); i++)
                        {
                            // The king is placed temporarily on column 5, then column 6, to test
                            // for check there. The board is restored after each step, so the grid
                            // is unchanged on return.
                            m_Grid[source_position][source_col + i] = piece;
                            m_Grid[source_position][source_col] = 0;
                            if (isInCheck(piece & 8))
                            {
                                castle = false;
                            }
                            // restore position
                            m_Grid[source_position][source_col + i] = 0;
                            m_Grid[source_position][source_col] = piece;
                        }
                   }
               }
            }
        }
        // castle long white
        if
        (
            (piece & 8)==0 // white?
            && source_position==0 && source_col==4
            && destPosition==0 && destCol==2
            && (m_whiteCastleQueensideAllowed==true) // right to castle queenside?
        )
        {
            if (m_Grid[0][3]==0) // fields between king and rook are free?
            {
               if (m_Grid[0][2]==0) // fields between king and rook are free?
               {
                  // Long castling also needs column 1 empty so the rook can pass, but the king is
                  // tested only on columns 3 and 2.
                  if (m_Grid[0][1]==0) // fields between king and rook are free?
                  {
                     castle = true;
                     if (isInCheck(piece & 8)) // can't castle in check
                     {
                         castle = false;
                     }
                     else
                     {
                         // test check along path
                         for (int i=1; ((castle) && (i<=2)); i++)
                         {
                                  m_Grid[source_position][source_col-i] = piece;
                                  m_Grid[source_position][source_col] = 0;
                                  if (isInCheck(piece & 8))
                                  {
                                     castle = false;
                                  }
                                  // restore position
                                  m_Grid[source_position][source_col - i] = 0;
                                  m_Grid[source_position][source_col] = piece;
                         }
                     }
                  }
               }
            }
        }

        // black castle short
        if
        (
            (piece & 8)==8  // black
            && source_position==7 && source_col==4
            && destPosition==7 && destCol==6
            && (m_blackCastleKingsideAllowed==true) // right to castle kingside?
        )
        {
            if (m_Grid[7][5]==0) // fields between king and rook are free?
            {
               if (m_Grid[7][6]==0) // fields between king and rook are free?
               {
                  castle = true;
                  if (isInCheck(piece & 8)) // can't castle in check
                  {
                     castle = false;
                  }
                  else
                  {
                     // test check along path
                     for (int i=1; ((castle) && (i<=2)); i++)
                     {
                         m_Grid[source_position][source_col + i] = piece;
                         m_Grid[source_position][source_col] = 0;
                         if (isInCheck(piece & 8))
                         {
                            castle = false;
                         }
                         // restore position
                         m_Grid[source_position][source_col + i] = 0;
                         m_Grid[source_position][source_col] = piece;
                     }
                  }
               }
            }
        }

        // black castle long
        if
        (
             (piece & 8)==8
             && source_position==7 && source_col==4
             && destPosition==7 && destCol==2
             && (m_blackCastleQueensideAllowed==true) // right to castle queenside?
        )
        {
            if (m_Grid[7][3]==0) // fields between king and rook are free?
            {
               if (m_Grid[7][2]==0) // fields between king and rook are free?
               {
                  if (m_Grid[7][1]==0) // fields between king and rook are free?
                  {
                      castle = true;
                      if (isInCheck(piece & 8)) // can't castle in check
                      {
                          castle = false;
                      }
                      else
                      {
                          // test check along path
                          for (int i=1; ((castle) && (i<=2)); i++)
                          {
                                m_Grid[source_position][source_col - i] = piece;
                                m_Grid[source_position][source_col] = 0;
                                if (isInCheck(piece & 8))
                                {
                                     castle = false;
                                }
                                // restore position
                                m_Grid[source_position][source_col - i] = 0;
                                m_Grid[source_position][source_col] = piece;
                           }
                      }
                  }
              }
         }
     }

     return castle;
     }

     /**
      * An empty square (0) counts as white here.
      */
     public static boolean isWhite(int piece)
     {
          if ((piece & 8)==0)
          {
              return true;
          }

          return false;
     }

     public static boolean isBlack(int piece)
     {
          if ((piece & 8)==8)
          {
             return true;
          }

          return false;
     }

     /**
      * Checks whether a pawn reaches the last row.
      * @param source_position
      * @param source_col
      * @param destPosition
      * @param destCol
      * @return true if the move promotes a pawn
      */
    private boolean isPromotion(int source_position, int source_col, int destPosition, int destCol)
    {

    	// A move is a promotion when a pawn reaches the far row: row 7 for white, row 0 for black.
    	if ((destPosition == ((((m_Grid[source_position][source_col]&8)==0)) ? 7 : 0)) && ((m_Grid[source_position][source_col]&7)==1))
            return true;
        return false;
    }

    /**
     * Applies a move in place, after first saving the board and all move state so that
     * restoreState can undo exactly one call. A non-zero newPiece replaces the moved piece and
     * leaves the side to move unchanged.
     */
    private void applyMove
    (
        int source_position,
        int source_col,
        int destPosition,
        int destCol,
        byte newPiece,
        boolean changeCurrentPlayer
    )
    {
        // Backup Grid
        for (int i = 0; i <= 7; i++)
        {
            for (int j = 0; j <= 7; j++)
            {
               m_savedGrid[i][j] = m_Grid[i][j];
            }
        }

        undo_ToMove = m_ToMove;
        m_undo_Checking = m_Checking;
        m_undo_whiteCastleQueensideAllowed = m_whiteCastleQueensideAllowed;
        m_undo_whiteCastleKingsideAllowed = m_whiteCastleKingsideAllowed;
        m_undo_blackCastleQueensideAllowed = m_blackCastleQueensideAllowed;
        m_undo_blackCastleKingsideAllowed = m_blackCastleKingsideAllowed;
        m_undo_enPassantTurn_white = m_enPassantTurn_white;
        m_undo_enPassantTurn_black = m_enPassantTurn_black;

        String prefix = "";

        // Only a plain move passes the turn. The promotion completion (newPiece set) keeps the
        // turn that was already flipped.
        if (newPiece==0) // no promotion piece given
        {
            // change current player
            m_ToMove = (m_ToMove==0) ? (byte)8 : (byte)0;
        }

        byte piece  = m_Grid[source_position][source_col];

        m_Grid[source_position][source_col] = 0;
        m_Grid[destPosition][destCol] = piece;

        // Promotion?
        if (newPiece!=0)
        {
            m_Grid[destPosition][destCol] = newPiece;
            piece = newPiece;
        }

        // king: castling moves the rook too
        if ((piece & 7) == 6)
        {
           for (int kl = 0; kl <= 1; kl++)
           { // castle long , castle short
             // kl=1 is the king going to column 2, with the rook moving from 0 to 3. kl=0 is the
             // king going to column 6, with the rook moving from 7 to 5. Any king move from column
             // 4 to either column counts as castling.
             if (source_col==4 && destCol==(kl!=0 ? 2 : 6))
             {
                // move the rook next to the king
                m_Grid[source_position][kl!=0 ? 3 : 5] = m_Grid[source_position][kl!=0 ? 0 : 7];
                m_Grid[source_position][kl!=0 ? 0 : 7] = 0;
                prefix = kl != 0 ? "O-O" : "O-O-O";
             }
           }
        }

        if ((piece & 7) == 4)
        { // knight "N"
          prefix = "N";
        }
        else
        {
            if ((piece & 7) == 3)
            { // bishop "B"
              prefix = "B";
            }
            else
            {
                if ((piece & 7) == 5)
                { // queen "Q"
                  prefix = "Q";
                }
            }
        }

        // remove a pawn captured en passant
        if ((piece & 7)==1)
        {
           if ((piece & 8)==0)
           {
               if (source_position==4 && destPosition==5 && Math.abs(source_col - destCol)==1)
               {
                   if (m_enPassantTurn_black == destCol)
                   {
                       // The captured pawn sits beside the mover's start, one row behind the
                       // destination: row 4 for white's capture and row 3 for black's.
                       m_Grid[destPosition - 1][destCol] = 0;
                   }
               }
           }

           if ((piece & 8)==8)
           {
               if (source_position==3 && destPosition==2 && Math.abs(source_col - destCol)==1)
               {
                   if (m_enPassantTurn_white == destCol)
                   {
                       m_Grid[destPosition + 1][destCol] = 0;
                   }
               }
           }
        }

        // Update rights to castle
        if ((piece & 7)==2)
        { // Rook
              prefix = "R";
              // lost - right to make standard castle
              if ((piece & 8)==0)
              {
                  // Only a rook leaving its own corner removes that corner's right: column 0 the
                  // queenside, column 7 the kingside.
                  if (source_position==0 && source_col==0)
                  {
                      m_whiteCastleQueensideAllowed = false;
                  }
                  else if (source_position==0 && source_col==7)
                  {
                      m_whiteCastleKingsideAllowed = false;
                  }
              }
              else
              {
                  if (source_position==7 && source_col==0)
                  {
                      m_blackCastleQueensideAllowed = false;
                  }
                  else if (source_position==7 && source_col==7)
                  {
                      m_blackCastleKingsideAllowed = false;
                  }
              }
        }
        // A move landing on a corner captures the rook there, and with it that corner's right.
        if (destPosition==0 && destCol==0) m_whiteCastleQueensideAllowed = false;
        if (destPosition==0 && destCol==7) m_whiteCastleKingsideAllowed = false;
        if (destPosition==7 && destCol==0) m_blackCastleQueensideAllowed = false;
        if (destPosition==7 && destCol==7) m_blackCastleKingsideAllowed = false;
        // king
        if ((piece & 7)==6)
        {
              if (prefix.equals(""))
              {
                  prefix = "K";
              }
              // lost - right to make standard castle either way
              if ((piece & 8)==0)
              {
                  m_whiteCastleQueensideAllowed = false;
                  m_whiteCastleKingsideAllowed = false;
              }
              else
              {
                  m_blackCastleQueensideAllowed = false;
                  m_blackCastleKingsideAllowed = false;
              }
        }

        // En passant lasts one move. Both columns are cleared here, and only a fresh double step
        // below sets one again.
        m_enPassantTurn_black = -1;
        m_enPassantTurn_white = -1;

        // pawn double move: remember the column for en passant
        if ((piece & 7)==1)
        {
               // White double step: row 1 to row 3. Black double step: row 6 to row 4.
               if ((piece & 8)==0 && source_position==1 && destPosition==3)
               { // white pawn double move
                   m_enPassantTurn_white = destCol; // black can capture en passant next move
               }
               else
               {
                   if ((piece & 8)==8 && source_position==6 && destPosition==4)
                   { // black pawn double move
                       m_enPassantTurn_black = destCol; // white can capture en passant next move
                   }
               }
        }
    }

    private void restoreState()
    {
       for (int i = 0; i <= 7; i++)
       {
          for (int j = 0; j <= 7; j++)
          {
              m_Grid[i][j] = m_savedGrid[i][j];
          }
       }
       m_ToMove = undo_ToMove;
       m_Checking = m_undo_Checking;
       m_whiteCastleQueensideAllowed = m_undo_whiteCastleQueensideAllowed;
       m_whiteCastleKingsideAllowed = m_undo_whiteCastleKingsideAllowed;
       m_blackCastleQueensideAllowed = m_undo_blackCastleQueensideAllowed;
       m_blackCastleKingsideAllowed = m_undo_blackCastleKingsideAllowed;
       m_enPassantTurn_white = m_undo_enPassantTurn_white;
       m_enPassantTurn_black = m_undo_enPassantTurn_black;
    }

    private void rewindFrame()
    {
        m_DialMove--;
        if (m_DialMove < 0)
            m_DialMove = m_dialMoves.length - 1;
    }

    public int getFrameIndex()
    {
        return m_DialMove;
    }

    /**
     * Promotion choices coloured for the given side. For colour 1 this gives 13, 12, 10, 11; for
     * 127 it gives 5, 4, 2, 3.
     */
    public byte[] getSequence(int color)
    {
        byte[] result = new byte[m_dialMoves.length];
        byte offset = frameAdjustment(color);
        for (int i = 0; i < m_dialMoves.length; i++)
        {
            result[i] = (byte) (m_dialMoves[i] + offset);
        }

        return result;
    }

    public byte getFrameValue(int color)
    {
        byte offset = frameAdjustment(color);

        // With the index at 0 and colour 1, this gives 5+8 = 13, a black queen.
        return (byte)(m_dialMoves[m_DialMove]+ offset);
    }

    public byte nextValue(int color)
    {
        advanceFrame();

        return getFrameValue(color);
    }

    public byte previousValue(int color)
    {
        rewindFrame();
        return getFrameValue(color);
    }

    private byte frameAdjustment(int turn)
    {

        // 1 means black (add the colour bit 8) and 127 means white (add nothing). Any other value
        // subtracts 1.
        if (turn == 1)
            return 8;

        if (turn == 127)
            return 0;

        return (byte)-1;
    }

    /**
     * Order matters: the check and mate status is computed first, and repetition then overrides it
     * with 105. The current position is added to history last, so the repetition count sees only
     * earlier positions.
     */
    private void updateGameStatus()
    {
        if (isInCheck(m_ToMove))
        {
            // Checkmate is check with no legal move; stalemate is no check and no legal move.
            if (hasNoLegalMoves(m_ToMove))
            {
                m_Checking = 102; // checkmate
            }
            else
            {
                m_Checking = 101; // check
            }
        }
        else
        {
            if (hasNoLegalMoves(m_ToMove))
            {
                m_Checking = 103; // stalemate
            }
            else
            {
                m_Checking = 100;
            }
        }

        if (isThreefoldRepetition())
        {
            m_Checking = 105;
        }

        if (m_Color == 127)
        {
            m_Color = 1;
        }
        else
        {
            m_Color = 127;
        }

        // record a pending draw offer in the move list
        if (m_DrawOffered)
        {
            getMoves().addMove((byte) 0, (byte) 0, (byte)0, (byte)-10);
            m_DrawOffered = false;
        }

        // Remember the board position
        if (isKeepPositionHistory())
        {
              // A deep copy is stored so that later moves on m_Grid do not change the recorded
              // positions.
              m_PositionList.addElement(copyBoard(m_Grid));
        }
    }

    /**
     * Copies row by row, so rows of any length are duplicated exactly and none is shared with the
     * source.
     */
    private byte[][] copyBoard(byte[][] grid)
    {
         int i, j;
         byte[][] boardcopy = new byte[grid.length][];
         for (i = 0; i<grid.length; i++)
         {
            boardcopy[i] = new byte[grid[i].length];
            for (j=0; j<grid[i].length; j++)
            {
                 boardcopy[i][j] = grid[i][j];
            }
         }
         return boardcopy;
    }

     /**
      * Copies into the existing rows, so board must be no larger than 8x8. Castling rights, en
      * passant and the side to move are left as they were.
      */
     public void setBoard(byte[][] board)
     {
        int i, j;
        for (i=0; i<board.length; i++)
        {
             for (j=0; j<board[i].length; j++)
             {
                  m_Grid[i][j] = board[i][j];
             }
        }
    }

     public boolean wasMoveCompleted()
     {
         return m_moveCompleted;
     }

     /**
      * Drops all board state. After this, any method that touches the grid, log or dial throws
      * NullPointerException.
      */
     public void reset()
     {
            m_Log = null;

            m_LastMove = null;

            m_dialMoves = null;
            m_Grid = null;
            m_savedGrid = null;

            m_PositionList = null;
    }

    /**
     * The parameters are not used. The call clears the promotion-pending flag and returns the dial
     * to its first choice.
     */
    public void resetFrame(int source_position, int source_col, byte destPosition)
    {
           m_moveCompleted = false;

           // Reset dial
           clearFrameIndex();
    }

    private void clearFrameIndex()
    {
        m_DialMove = 0;
    }

    private void advanceFrame()
    {
         m_DialMove++;

         if (m_DialMove >= m_dialMoves.length)
         {
            m_DialMove = 0;
         }
    }


         /**
          * Counts how many earlier positions are identical to the current one. If two
          * earlier identical positions occur, the position is draw by repetition.
          * @return true on draw by repetition
          */
         private boolean isThreefoldRepetition()
         {
              if (isKeepPositionHistory())
              {
                      int count = 0;
                      int total_count = 0;
                      // Stops after two matches. Two earlier copies plus the current board make
                      // three occurrences. Only the piece layout is compared, not the side to
                      // move, castling rights or en passant.
                      while (count < 2 && total_count < m_PositionList.size() )
                      {
                           total_count++;
                           boolean foundDiff = false;
                           for (int i = 0; !foundDiff && i <= 7; i++) // find difference
                           {
                                for (int j = 0; !foundDiff && j <= 7; j++) // find difference
                                {
                                     // Elements are byte[8][8] copies from copyBoard.
                                     if ( ((byte[][]) m_PositionList.elementAt(total_count-1))[i][j] != m_Grid[i][j] )
                                              foundDiff = true;
                                }
                           }
                           if (foundDiff == false)
                           {
                                    count++;
                           }
                      }
                      if (count >= 2)
                      { // position occured at least three times => draw by repetition
                          return true;
                      }
                      else
                      {
                          return false;
                      }
              }
              else
              {
                  return false;
              }
    }

    /**
     * Returns chess board to initial state.
     */
    private void resetBoard()
    {
        // Restores castling rights, the back ranks, pawns, empty middle rows, en passant and
        // status. Move history and the dial index are left untouched.
        m_whiteCastleQueensideAllowed = true;
        m_whiteCastleKingsideAllowed = true;
        m_blackCastleQueensideAllowed = true;
        m_blackCastleKingsideAllowed = true;

        // Clear the middle rows.
        for (int k = 2; k <= 5; k++)
        {
             for (int l = 0; l < 8; l++)
             { // empty fields
                  m_Grid[k][l] = 0;
             }
        }

        for (int k = 0; k < 8; k++)
        { // white pawns
                  // 1|0 is a white pawn: type 1 with colour bit 0. White pawns start on row 1 and
                  // advance toward row 7.
                  m_Grid[1][k] = (byte)(1|0);
        }

        // white Rook
        m_Grid[0][7] = (byte)(2|0);
        m_Grid[0][0] = 2;

        // Knight
        m_Grid[0][6] = (byte)(4|0);
        m_Grid[0][1] = 4;

        // Bishop
        m_Grid[0][5] = (byte)(3|0);
        m_Grid[0][2] = 3;

        // The queen goes on column 3 and the king on column 4, which castling expects as the
        // king's home square.
        m_Grid[0][3] = (byte)(5|0); // Q
        m_Grid[0][4] = (byte)(6|0); // k

        for (int k = 0; k < 8; k++)
        {
            m_Grid[6][k] = (byte)(1|8); // black pawns
        }

        // black Rook
        m_Grid[7][7] = (byte)(2|8);
        m_Grid[7][0] = (byte)(2|8);

        // Knight
        m_Grid[7][6] = (byte)(4|8);
        m_Grid[7][1] = (byte)(4|8);

        // Bishop
        m_Grid[7][5] = (byte)(3|8);
        m_Grid[7][2] = (byte)(3|8);

        m_Grid[7][3] = (byte)(5|8); // Q
        m_Grid[7][4] = (byte)(6|8); // k

        m_enPassantTurn_white = -1;
        m_enPassantTurn_black = -1;
        m_ToMove = 0;
        m_Checking = 100;
    }

 }
