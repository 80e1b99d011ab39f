package com.belralia;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Vector;
import java.util.function.Predicate;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import server.GameServer;

import unnamed.BoardCanvas;
import unnamed.ChessGame;
import unnamed.GameScreen;
import unnamed.HumanGame;
import unnamed.ImageCanvas;
import unnamed.Message;
import unnamed.ServerReply;

/**
 * Test helper: the real MIDlet started headless in this JVM, pointed at the server stand-in, and
 * driven through its screens the way a person with the phone does.
 */
public class Phone {
    public static BoardGames midlet;
    public static HttpServer server;

    /** Starts the stand-in on a free port (or none on proxyPort) and the MIDlet behind the proxy. */
    public static BoardGames start(boolean withServer, int proxyPort) throws Exception {
        if (withServer) {
            // Port 0 lets the system pick a free port, which the MIDlet then uses as its HTTP
            // proxy.
            server = GameServer.start(0);
            proxyPort = server.getAddress().getPort();
        }
        // These are set before the MIDlet starts, so its connections go through this address.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxyPort));
        // The system class loader makes the MIDlet's classes the ones the tests load, so statics
        // such as the SessionManager instance are shared with the tests.
        Headless.main(new String[] {"--usesystemclassloader", "com.belralia.BoardGames"});
        midlet = (BoardGames) MIDletBridge.getCurrentMIDlet();
        waitFor("Connect");
        return midlet;
    }

    /** Starts over as a new phone would: no record stores, the MIDlet's startApp again. */
    public static void fresh() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        // listRecordStores gives null, not an empty array, when there are no stores.
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        midlet.startApp();
        waitFor("Connect");
    }

    public static Displayable current() {
        return midlet.getDisplay().getCurrent();
    }

    private static Object call(Object o, String name) throws Exception {
        // Looked up on Displayable so that one method serves every screen type, because these
        // members are not public.
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Everything the screen shows: title, alert text, items, list rows, commands. */
    public static String text(Displayable d) {
        // A null screen gives the empty string, so a wait before any screen is shown keeps
        // polling.
        StringBuffer b = new StringBuffer(d == null ? "" : d.getTitle() + "|");
        if (d instanceof Alert) {
            b.append(((Alert) d).getString()).append("|");
            try {
                // The screen the alert leads to is appended, so a wait can match what follows the
                // alert. Any reflection failure is ignored.
                Field next = Alert.class.getDeclaredField("nextDisplayable");
                next.setAccessible(true);
                b.append(text((Displayable) next.get(null)));
            } catch (Exception e) {
            }
        }
        if (d instanceof TextBox) b.append(((TextBox) d).getString()).append("|");
        if (d instanceof List) for (int i = 0; i < ((List) d).size(); i++) b.append(((List) d).getString(i)).append("|");
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                b.append(it.getLabel()).append(it instanceof StringItem ? ((StringItem) it).getText() : "");
                b.append(it instanceof TextField ? ((TextField) it).getString() : "").append("|");
            }
        }
        if (d instanceof GameScreen) b.append(((GameScreen) d).message).append("|");
        try {
            // Both fields are looked up for any screen but appended only for an ImageCanvas.
            for (String name : new String[] {"imagePath", "caption"}) {
                Field f = ImageCanvas.class.getDeclaredField(name);
                f.setAccessible(true);
                if (d instanceof ImageCanvas) b.append(f.get(d)).append("|");
            }
            // A failure here drops only the command labels, and the text so far is still returned.
            Vector cs = (Vector) call(d, "getCommands");
            for (int i = 0; cs != null && i < cs.size(); i++) b.append(((Command) cs.elementAt(i)).getLabel()).append("|");
        } catch (Exception e) {
        }
        return b.toString();
    }

    /** Waits until the current screen shows the given text and returns that screen. */
    public static Displayable waitFor(String what) throws Exception {
        return waitFor(what, 60);
    }

    public static Displayable waitFor(String what, int seconds) throws Exception {
        // Milliseconds, with the multiplication done in long so large second counts cannot
        // overflow int.
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            // A plain substring match over the joined text, so a pattern like "bob1|bob1|" matches
            // adjacent rows.
            if (text(d).contains(what)) return d;
            Thread.sleep(100);
        }
        // fail throws, so the null below is never returned.
        fail("no screen with '" + what + "'; showing: " + text(current()));
        return null;
    }

    /** Closes an alert the way its Done key does. */
    public static void dismiss() throws Exception {
        Displayable d = current();
        // Nothing happens unless an alert is showing.
        if (d instanceof Alert) ((CommandListener) call(d, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, d);
    }

    /** Waits, closing alerts, until the current screen passes the check, and returns it. */
    private static Displayable until(String what, Predicate<Displayable> check) throws Exception {
        long end = System.currentTimeMillis() + 60000L;
        while (System.currentTimeMillis() < end) {
            // Alerts are closed on every pass, so press, select and type act on the screen behind
            // them. waitFor does not close them, so alert text can be waited for.
            dismiss();
            Displayable d = current();
            if (check.test(d)) return d;
            Thread.sleep(100);
        }
        fail("no " + what + " on " + text(current()));
        return null;
    }

    private static Command command(Displayable d, String label) throws Exception {
        Vector cs = (Vector) call(d, "getCommands");
        for (int i = 0; cs != null && i < cs.size(); i++) {
            // Labels must match exactly, and the first match wins.
            if (((Command) cs.elementAt(i)).getLabel().equals(label)) return (Command) cs.elementAt(i);
        }
        return null;
    }

    private static int row(Displayable d, String row) {
        // Matches by prefix, so "Inbox" finds "Inbox (0/1)". Gives -1 when the row is absent or
        // the screen is not a list.
        for (int i = 0; d instanceof List && i < ((List) d).size(); i++) if (((List) d).getString(i).startsWith(row)) return i;
        return -1;
    }

    /** Presses the soft key with the given label on the current screen. */
    public static void press(String label) throws Exception {
        Displayable d = until("command " + label, x -> {
            try {
                return command(x, label) != null;
            } catch (Exception e) {
                return false;
            }
        });
        ((CommandListener) call(d, "getCommandListener")).commandAction(command(d, label), d);
    }

    /** Picks the row of the current list that starts with the given text. */
    public static void select(String row) throws Exception {
        List l = (List) until("row " + row, x -> row(x, row) >= 0);
        // Selecting the row and then sending SELECT_COMMAND is what an implicit list does on a key
        // press.
        l.setSelectedIndex(row(l, row), true);
        ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
    }

    /** Types into the text fields of the current form, in order, or into the text box. */
    public static void type(String... values) throws Exception {
        // A TextBox takes only the first value.
        Displayable d = until("text input", x -> x instanceof Form || x instanceof TextBox);
        if (d instanceof TextBox) {
            ((TextBox) d).setString(values[0]);
            return;
        }
        int v = 0;
        // Values fill the text fields in form order. Other items are skipped, extra values are
        // ignored, and fields left over keep their text.
        for (int i = 0; i < ((Form) d).size() && v < values.length; i++) {
            if (((Form) d).get(i) instanceof TextField) ((TextField) ((Form) d).get(i)).setString(values[v++]);
        }
    }

    /** Sets the first choice group of the current form. */
    public static void choose(int index) throws Exception {
        // Does not wait, so the form must already be current. With no choice group nothing
        // changes.
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(index, true);
                return;
            }
        }
    }

    /** The chess board, once it is this player's turn on it and its countdown runs. */
    public static BoardCanvas board() throws Exception {
        BoardCanvas c = (BoardCanvas) until("the board on this player's turn",
                x -> x instanceof BoardCanvas && ((HumanGame) ((BoardCanvas) x).controller).isMyTurn());
        Thread.sleep(300); // the turn starts with a flash of the bar, before the countdown
        return c;
    }

    public static ChessGame chess() throws Exception {
        return (ChessGame) ((BoardCanvas) until("the board", x -> x instanceof BoardCanvas)).controller.getOpponent();
    }

    /** Presses a key of the phone, given as its game action, on the board. */
    public static void key(int action) throws Exception {
        BoardCanvas c = (BoardCanvas) until("the board", x -> x instanceof BoardCanvas);
        // getKeyCode maps the game action to this device's key code.
        c.keyPressed(c.getKeyCode(action));
    }

    /** Moves the cursor with the arrow keys to a square such as e2. */
    public static void cursor(String square) throws Exception {
        HumanGame g = (HumanGame) board().controller;
        // The arrow keys flip with the player's colour: for colour 127 UP raises the row,
        // otherwise it lowers it. The row is the rank minus one, and the column is the file
        // counted from a.
        int dir = g.getPlayerColor() == 127 ? 1 : -1, row = square.charAt(1) - '1', col = square.charAt(0) - 'a';
        // The loops below rely on this array following the cursor as the keys are pressed.
        byte[] at = g.getCursor();
        while (at[0] != row) key((row - at[0]) * dir > 0 ? Canvas.UP : Canvas.DOWN);
        while (at[1] != col) key((col - at[1]) * dir > 0 ? Canvas.RIGHT : Canvas.LEFT);
    }

    /** Plays a move with the keys: the cursor to the piece, FIRE, to the target, FIRE. */
    public static void move(String from, String to) throws Exception {
        cursor(from);
        key(Canvas.FIRE);
        cursor(to);
        key(Canvas.FIRE);
    }

    /** Speaks the protocol to the stand-in, as another player's client would. */
    public static ServerReply request(Message m) throws Exception {
        // Opens a new connection for each request. It needs start(true, …) so that server is set.
        URL url = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        HttpURLConnection c = (HttpURLConnection) url.openConnection();
        c.setDoOutput(true);
        m.write(c.getOutputStream());
        DataInputStream in = new DataInputStream(c.getInputStream());
        // The first byte is the reply type, read before the rest.
        ServerReply r = new ServerReply(in.readByte());
        r.readFrom(in);
        return r;
    }

    /** Registers a player by protocol and returns its id. */
    public static String account(String name) throws Exception {
        Message m = new Message((byte) 1, "test", (byte) 1);
        m.playerName = name;
        m.password = "pw";
        // The player is registered only on the server, and the phone stays as it was.
        return request(m).playerId;
    }

    /** Connect, then register a new player: the main menu welcomes them. */
    public static void register(String name, String password) throws Exception {
        press("Connect");
        waitFor("Register new");
        select("Register new");
        type(name, password, password);
        press("OK");
        waitFor("Welcome " + name);
    }
}
