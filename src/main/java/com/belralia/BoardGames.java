/*
 * Sets up a chess-only entry for the Games framework. The constructor registers one game type with
 * the superclass: name, code 2 and help text. dispatchGame builds a ChessGame, wraps it in a
 * HumanGame using the session's player color and timeout, and creates a BoardCanvas plus piece
 * images sized to the canvas squares. It then links these objects, stores the controller in the
 * session, starts the game and shows the canvas.
 */
package com.belralia;

import com.belralia.games.midp.Games;

import unnamed.BoardCanvas;
import unnamed.ChessGame;
import unnamed.GameController;
import unnamed.GameTypeMenu;
import unnamed.HumanGame;
import unnamed.MoveListener;
import unnamed.PieceImages;
import unnamed.SessionManager;
import unnamed.SessionState;

public class BoardGames extends Games {
    public BoardGames() {
        // The three arrays are parallel: index 0 pairs "Chess" with type code 2, the same code
        // handled by dispatchGame and findGameHandler.
        super(new String[]{"Chess"},new byte[]{2},
                new String[]{"The current player will see a time-bar on the right" +
                            " side and must execute a move before the time-bar disappears." +
                            " To move a piece first position the cursor over the piece you" +
                            " wish to move and press FIRE, this will select the piece. " +
                            "Then move the cursor to the destination position and press FIRE " +
                            "again. If the move is legal and it is your turn the" +
                            "piece will change position."});
    }


    public void dispatchGame(SessionState session) {
        BoardCanvas canvas=null;
        GameController game=null;

        System.gc();

        // Only game type 2 builds a game and canvas; any other value leaves both null.
        switch (session.gameType){
            case 2:
                ChessGame cg = new ChessGame(false);
                HumanGame hg = new HumanGame(SessionManager.getInstance(),session.playerColor,cg,session.timeout);
                canvas = new BoardCanvas(getDisplay(),false,hg);
                // The canvas must exist before this line because the images take their size from
                // its square dimensions.
                PieceImages pi = new PieceImages(canvas.getSquareWidth(),canvas.getSquareHeight());
                cg.setKeepPositionHistory(false);
                // The controller and canvas are linked in both directions so each can reach the
                // other.
                hg.setCanvas(canvas);
                canvas.setController(hg);
                // Storing the controller in the session lets other code holding the session reach
                // the running game.
                session.game=hg;
                game=hg;
                canvas.setBoard(pi);
                break;
            default:
                break;
        }
        // A session whose game type is not 2 leaves game null, and this call throws.
        game.startGame();
        showDisplayable(canvas);
    }

    /**
     * Each call with code 2 returns a new GameTypeMenu; any other code gives null, which callers
     * must handle.
     */
    public MoveListener findGameHandler(int game) {
        switch (game){
            case 2:
                return new GameTypeMenu(this);
            default:
                return null;
        }
    }


    public short getLevel() {return 61;}
    public String getVersion() {return "2.2enCf"; }
    public String getReleaseDate() {return "3 2004"; }
    public String getDownloadUrl() {return "wap.games.example"; }

    public short getSlowPeriod() {
        return 4;
    }

    public short getFastPeriod() {
        return 8;
    }

    // the trial runs 30 days from the first start
    public int getTrialDays() {
        return 30;
    }
}
