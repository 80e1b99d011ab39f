/*
 * Plays chess through the phone's screens and keys against either the server's robot or a second
 * player that the test itself speaks for over the protocol. That player's state is the id from
 * account(), the seat (game id) from his seek, and hisBoard, which mirrors every move either side
 * makes. ask() stamps id and seat on each request, so a test sets id before any other call and
 * seeks before any game request. The phone side goes through playGame, openGame and robotGame,
 * then waits for its turn with board() and moves with move(). The last test checks the replay
 * store on its own, without the phone.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.BoardCanvas;
import unnamed.ChessGame;
import unnamed.Message;
import unnamed.MoveList;
import unnamed.SaveGameStore;
import unnamed.SavedGame;
import unnamed.ServerReply;
import unnamed.SessionManager;

/**
 * The game jobs through the phone's screens and keys. The opponent is the stand-in's robot, or
 * the test itself speaking the protocol to the stand-in as another player's client.
 */
public class GameTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start(true, 0);
    }

    @Before
    public void newPhone() throws Exception {
        fresh();
        // Each test saves its poll settings before playing, so polling speed does not depend on
        // what an earlier test chose in Preferences.
        SessionManager.getInstance().saveSettings(0, 1); // poll each second
        SessionManager.getInstance().loadSettings();
    }

    // ---- the other player, by protocol
    private String id;
    /**
     * Game id the server returns to his seek; ask() sends it on every later request, so it must be
     * set before any request about a game.
     */
    private int seat;
    /**
     * His copy of the board, moved by both sides' moves in play order; the tests compare its grid
     * with the phone's.
     */
    private final ChessGame hisBoard = new ChessGame(false);

    /**
     * With m null, a bare request of the given type and sub is built; either way his id and seat
     * are stamped on, overwriting any set by the caller.
     */
    private ServerReply ask(int type, int sub, Message m) throws Exception {
        if (m == null) m = new Message((byte) type, "test", (byte) sub);
        m.playerId = id;
        m.gameId = seat;
        return request(m);
    }

    /**
     * A type 2, sub 1 request with gameType 2 and level 101; an empty opponent seeks anyone, and
     * time is the move limit in seconds (30 shows as "Time limit for move: 30 sec").
     */
    private void seek(String opponent, int time) throws Exception {
        Message m = new Message((byte) 2, "test", (byte) 1);
        m.opponent = opponent;
        m.gameType = 2;
        m.level = 101;
        m.time = time;
        seat = ask(2, 1, m).gameId;
    }

    /** Waits for the phone player's moves, plays them on his board and returns the reply. */
    private ServerReply hisTurn() throws Exception {
        // Polls with type 3, sub 4 up to 300 times, 100 ms apart (about 30 s); every move in each
        // reply is played on hisBoard first, and only a reply whose option is not 1 ends the wait.
        for (int i = 0; i < 300; i++) {
            ServerReply r = ask(3, 4, null);
            for (Object o : r.moves.getMoveList()) {
                byte[] m = (byte[]) o;
                hisBoard.play(m[0], m[1], m[2], m[3]);
            }
            if (r.option != 1) return r;
            Thread.sleep(100);
        }
        throw new AssertionError("the phone did not move");
    }

    private ServerReply report(SavedGame chat, String... moves) throws Exception {
        Message m = new Message((byte) 3, "test", (byte) 2);
        m.gameMessage = chat;
        for (String s : moves) {
            // Squares become {from row, from column, to row, to column} counting from rank 1 and
            // file a: "e7e5" gives {6, 4, 4, 4}.
            byte[] b = {(byte) (s.charAt(1) - '1'), (byte) (s.charAt(0) - 'a'), (byte) (s.charAt(3) - '1'), (byte) (s.charAt(2) - 'a')};
            // A longer string such as "0000-10" becomes {0, 0, 0, -10}: parseInt of the text after
            // index 4 fills the last byte, as with the draw offer the phone sends.
            if (s.length() > 4) b = new byte[] {0, 0, 0, (byte) Integer.parseInt(s.substring(4))};
            m.moves.addMove(b[0], b[1], b[2], b[3]);
            hisBoard.play(b[0], b[1], b[2], b[3]);
        }
        return ask(3, 2, m);
    }

    // ---- the phone player
    private void playGame(String opponent, String type) throws Exception {
        // An empty opponent asks for any player; type, when given, picks the game kind from the
        // list that follows, and null skips that pick, as when a name was entered.
        select("Play Game");
        type(opponent);
        press("OK");
        if (type != null) select(type);
    }

    /** The phone seeks an open game first, the other player joins: the phone plays white. */
    private void openGame(String me, String him) throws Exception {
        // The phone seeks first and shows Stop while waiting; his seek then matches it, the phone
        // confirms with OK, his type 2, sub 2 request confirms his side, and board() returns once
        // the phone may move.
        id = account(him);
        register(me, "pw");
        playGame("", "MultiPlayer");
        waitFor("Stop");
        seek("", 30);
        waitFor("New game info");
        press("OK");
        ask(2, 2, null);
        board();
    }

    private static void shown() throws Exception {
        // Waits up to about 10 s for the board; the failure message is the screen's text.
        for (int i = 0; i < 100 && !(current() instanceof BoardCanvas); i++) Thread.sleep(100);
        assertTrue(text(current()), current() instanceof BoardCanvas);
    }

    /** Gives up from the game menu and leaves the game for the main menu. */
    private static void giveUp() throws Exception {
        // GAME_A opens the game menu on the board.
        key(Canvas.GAME_A);
        select("Give up");
        select("Main menu");
        waitFor("Welcome");
    }

    private void robotGame() throws Exception {
        // Choosing Computer AI with no name matches the server's robot, whose info screen is
        // confirmed with OK.
        playGame("", "Computer AI");
        waitFor("Opponent's name: robot");
        press("OK");
        board();
    }

    @Test
    public void playGameSeeksOpenNamedAndStops() throws Exception {
        id = account("seek2");
        register("seek1", "pw");
        playGame("", "MultiPlayer");
        waitFor("Stop");
        seek("", 30);
        // His open seek matches the phone's open one; Cancel declines it.
        waitFor("Opponent's name: seek2");
        press("Cancel");
        ServerReply r = ask(2, 4, null);
        // He polls with type 2, sub 4 for up to about 5 s while the reply's kind is 5, then
        // expects mode 4 after the phone's decline.
        for (int i = 0; i < 50 && r.kind == 5; i++, Thread.sleep(100)) r = ask(2, 4, null);
        assertEquals(4, r.mode);
        // This time the phone names seek2 and he names seek1, and the two seeks still match.
        playGame("seek2", null);
        waitFor("Stop");
        seek("seek1", 30);
        waitFor("Opponent's name: seek2");
        press("Cancel");
        playGame("", "MultiPlayer");
        press("Stop");
        waitFor("Welcome seek1");
        // After Stop and a 1.5 s pause his open seek finds no partner, so his poll reads mode 1;
        // the closing 2/3 request is the one the next test uses to decline.
        Thread.sleep(1500);
        seek("", 30);
        assertEquals(1, ask(2, 4, null).mode);
        ask(2, 3, null);
    }

    @Test
    public void matchedGameIsDeclinedOrConfirmed() throws Exception {
        id = account("conf2");
        register("conf1", "pw");
        // He seeks before the phone, so the phone's search finds him at once.
        seek("", 30);
        playGame("", "MultiPlayer");
        String info = text(waitFor("New game info"));
        assertTrue(info, info.contains("Opponent's name: conf2|Opponent's rating: 0|First move: Opponent |"));
        assertTrue(info, info.contains("Time limit for move: 30 sec"));
        // He declines before the phone confirms, so the phone's OK ends in the declined alert and
        // the offer to keep searching.
        ask(2, 3, null);
        press("OK");
        waitFor("Opponent declined the game.");
        waitFor("Continue searching?");
        press("Cancel");
        seek("", 30);
        playGame("", "MultiPlayer");
        waitFor("New game info");
        assertEquals(1, ask(2, 2, null).side); // he confirmed, the phone not yet
        press("OK");
        shown();
        // Once the phone has pressed OK the same request reads side 2.
        assertEquals(2, ask(2, 2, null).side);
        giveUp();
    }

    @Test
    public void movesCheckCastlingEnPassantAndPromotionReachTheOtherBoard() throws Exception {
        openGame("move1", "move2");
        // e2 to e5 is no legal pawn move: the board shows INVALID and board() still finds the
        // phone to move.
        move("e2", "e5");
        assertEquals("INVALID", board().message);
        move("e2", "e4");
        hisTurn();
        report(null, "a7a6");
        move("e4", "e5");
        hisTurn();
        report(null, "d7d5");
        // After d7d5 beside the pawn on e5, e5 to d6 takes en passant; c7 to b8 then captures and
        // promotes.
        move("e5", "d6");
        hisTurn();
        report(null, "h7h6");
        move("d6", "c7");
        hisTurn();
        report(null, "h6h5");
        move("c7", "b8");
        key(Canvas.FIRE); // the queen, first on the bar
        hisTurn();
        report(null, "a8b8");
        // The d7 pawn left for d5 and c6 is empty, so the bishop on b5 checks the king on e8; c8d7
        // blocks.
        move("f1", "b5");
        assertEquals("Check", ((BoardCanvas) current()).message);
        hisTurn();
        report(null, "c8d7");
        move("g1", "f3");
        hisTurn();
        report(null, "g7g6");
        // King e1 to g1 castles; hisTurn() plays it on hisBoard as the phone reported it.
        move("e1", "g1");
        hisTurn();
        for (int i = 0; i < 8; i++) assertArrayEquals(hisBoard.getGrid()[i], chess().getGrid()[i]);
        // Grid indexes are [row][column] from rank 1 and file a: [0][6] is g1, [0][5] is f1, and
        // [4][3] is d5, which en passant emptied.
        assertEquals(6, hisBoard.getGrid()[0][6]);
        assertEquals(2, hisBoard.getGrid()[0][5]);
        assertEquals(0, hisBoard.getGrid()[4][3]);
        report(null, "g6g5");
        board();
        // board() waits until his g6g5 has reached the phone, after which both grids agree again.
        for (int i = 0; i < 8; i++) assertArrayEquals(hisBoard.getGrid()[i], chess().getGrid()[i]);
        giveUp();
    }

    @Test
    public void mateEndsTheGameForBoth() throws Exception {
        openGame("mate1", "mate2");
        // f3, e5, g4 leave the diagonal to e1 open, so his queen on h4 mates; the reply to that
        // report reads side 7.
        move("f2", "f3");
        hisTurn();
        report(null, "e7e5");
        move("g2", "g4");
        hisTurn();
        assertEquals(7, report(null, "d8h4").side);
        waitFor("Check mate");
        waitFor("/cl.png|Points: 0|");
    }

    @Test
    public void countdownRunsOutAndTheGameIsLost() throws Exception {
        id = account("time2");
        register("time1", "pw");
        // He seeks with a 1-second move limit before the phone, so he moves first.
        seek("", 1);
        playGame("", "MultiPlayer");
        waitFor("Time limit for move: 1 sec");
        press("OK");
        ask(2, 2, null);
        shown();
        report(null, "e2e4");
        // After his e2e4 the phone's one-second countdown runs out with no move made, and its
        // result screen shows cl.png and 0 points.
        waitFor("/cl.png|Points: 0|");
        // His next poll returns option 2, and the type 3, sub 8 request reads side 7, the same
        // value he got after mating at 492.
        assertEquals(2, hisTurn().option);
        assertEquals(7, ask(3, 8, null).side);
    }

    @Test
    public void gameMenuSendsMessagesOffersAndAcceptsDrawsAndGivesUp() throws Exception {
        openGame("menu1", "menu2");
        key(Canvas.GAME_A);
        select("Back");
        // Back on the game menu returns to the board, with the phone still to move.
        board();
        key(Canvas.GAME_A);
        select("Send message");
        type("hello");
        press("OK");
        key(Canvas.GAME_A);
        select("Offer Draw");
        // Offering a draw keeps the turn: the board asks for a move that will carry the offer.
        assertEquals("Draw offered: Make move", board().message);
        move("e2", "e4");
        ServerReply r = hisTurn();
        assertEquals("hello", r.message.text);
        // The chat text arrives with his poll, and the draw offer arrives as the last entry of the
        // move list, with -10 in its fourth byte after e2e4.
        assertEquals(-10, ((byte[]) r.moves.getMoveList().lastElement())[3]);
        // His reply carries a chat, his move and his own offer encoded the same way.
        report(new SavedGame("menu2", "menu1", "hi back", new Date()), "e7e5", "0000-10");
        waitFor("[menu2] : hi back");
        press("OK");
        waitFor("Draw offered: Use menu to accept");
        key(Canvas.GAME_A);
        select("Accept Draw");
        // Accepting shows cd.png with 1 point; his poll then gets option 2 and the type 3, sub 8
        // request side 9.
        waitFor("/cd.png|Points: 1|");
        assertEquals(2, hisTurn().option);
        assertEquals(9, ask(3, 8, null).side);

        press("OK");
        select("Main menu");
        seek("", 2); // he waits: he plays white, a move may take 2 s
        playGame("", "MultiPlayer");
        waitFor("New game info");
        press("OK");
        ask(2, 2, null);
        shown();
        ask(2, 7, null); // he gives up while the phone waits for his move
        waitFor("/cv.png|Points: 3|");
        Thread.sleep(4000); // longer than a move may take: no turn starts after the game
        // After that wait the win screen with cv.png and 3 points is still the current screen.
        assertTrue(text(current()).contains("/cv.png|Points: 3|"));
    }

    @Test
    public void resultMenuReplaysPlaysAgainMessagesAndLeaves() throws Exception {
        register("res1", "pw");
        robotGame();
        // board() after each move waits until the robot has answered and the phone may move again.
        move("e2", "e4");
        board();
        move("d2", "d4");
        board();
        key(Canvas.GAME_A);
        select("Give up");
        select("Watch game replay");
        // In replay UP goes to the first position, whose second rank matches a new game's.
        key(Canvas.UP);
        assertArrayEquals(new ChessGame(false).getGrid()[1], chess().getGrid()[1]);
        // RIGHT steps one position forward: the pawn is on e4 and d2 is still occupied.
        key(Canvas.RIGHT);
        assertEquals(1, chess().getGrid()[3][4]);
        assertEquals(1, chess().getGrid()[1][3]);
        // DOWN jumps to the last position: the d-pawn is on d4 and the robot's a-pawn has left a7.
        key(Canvas.DOWN);
        assertEquals(1, chess().getGrid()[3][3]);
        assertEquals(0, chess().getGrid()[6][0]);
        assertEquals(9, chess().getGrid()[3][0]); // a4
        key(Canvas.LEFT);
        assertEquals(9, chess().getGrid()[4][0]); // a5
        key(Canvas.GAME_A);
        // Play again starts another robot game from the result menu.
        select("Play again");
        waitFor("Opponent's name: robot");
        press("OK");
        board();
        key(Canvas.GAME_A);
        select("Give up");
        // Message opponent opens the send screen already addressed to robot; Cancel and Back lead
        // to the list from which robotGame starts the third game.
        select("Message opponent");
        waitFor("To:robot");
        press("Cancel");
        press("Back");
        robotGame();
        giveUp();
        select("See Stats");
        // Three robot games, each given up, leave 0 points and level 3 in the stats.
        waitFor("Points: 0|Level: 3|");
    }

    @Test
    public void computerAiGameIsPlayedToMate() throws Exception {
        register("robo1", "pw");
        robotGame();
        // Whatever the robot answers, e4, Bc4, Qh5 and Qxf7 are expected to mate it, and the win
        // screen shows cv.png and 2 points; each move() waits for the phone's turn through
        // board().
        move("e2", "e4");
        move("f1", "c4");
        move("d1", "h5");
        move("h5", "f7");
        waitFor("/cv.png|Points: 2|");
    }

    /**
     * Each value becomes an empty 8 by 8 grid holding that value at [0][0], saved as one snapshot
     * in order.
     */
    private static void save(SaveGameStore store, int... values) throws Exception {
        for (int i : values) {
            byte[][] grid = new byte[8][8];
            grid[0][0] = (byte) i;
            store.save(grid);
        }
    }

    @Test
    public void replayStoreStaysWithinItsPositions() throws Exception {
        SaveGameStore store = new SaveGameStore((byte) 8, (byte) 8);
        store.first(); // before any snapshot: the blank position
        save(store, 1, 2);
        // With snapshots 1 and 2 saved, last() returns 2.
        assertEquals(2, store.last()[0][0]);
        store = new SaveGameStore((byte) 8, (byte) 8);
        save(store, 1, 2, 3);
        assertEquals(2, store.previous()[0][0]); // one back from the newest
        assertEquals(1, store.first()[0][0]);
        // previous() at the first snapshot stays on it, and next() at the newest stays on it as
        // well.
        assertEquals(1, store.previous()[0][0]);
        assertEquals(2, store.next()[0][0]);
        assertEquals(3, store.next()[0][0]);
        assertEquals(3, store.next()[0][0]);
        assertEquals(3, store.last()[0][0]);
        assertEquals(2, store.previous()[0][0]);
        // deleteStore() removes the record store behind the replay, so later stores start empty.
        store.deleteStore();
    }
}
