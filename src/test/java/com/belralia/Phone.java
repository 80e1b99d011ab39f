package com.belralia;

import static org.junit.Assert.fail;

import com.sun.net.httpserver.HttpServer;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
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
            server = GameServer.start(0);
            proxyPort = server.getAddress().getPort();
        }
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(proxyPort));
        Headless.main(new String[] {"--usesystemclassloader", "com.belralia.BoardGames"});
        midlet = (BoardGames) MIDletBridge.getCurrentMIDlet();
        waitFor("Connect");
        return midlet;
    }

    /** Starts over as a new phone would: no record stores, the MIDlet's startApp again. */
    public static void fresh() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) RecordStore.deleteRecordStore(stores[i]);
        midlet.startApp();
        waitFor("Connect");
    }

    public static Displayable current() {
        return midlet.getDisplay().getCurrent();
    }

    private static Object call(Object o, String name) throws Exception {
        Method m = Displayable.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(o);
    }

    /** Everything the screen shows: title, alert text, items, list rows, commands. */
    public static String text(Displayable d) {
        StringBuffer b = new StringBuffer(d == null ? "" : d.getTitle() + "|");
        if (d instanceof Alert) b.append(((Alert) d).getString()).append("|");
        if (d instanceof TextBox) b.append(((TextBox) d).getString()).append("|");
        if (d instanceof List) for (int i = 0; i < ((List) d).size(); i++) b.append(((List) d).getString(i)).append("|");
        if (d instanceof Form) {
            for (int i = 0; i < ((Form) d).size(); i++) {
                Item it = ((Form) d).get(i);
                b.append(it.getLabel()).append(it instanceof StringItem ? ((StringItem) it).getText() : "");
                b.append(it instanceof TextField ? ((TextField) it).getString() : "").append("|");
            }
        }
        try {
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
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < end) {
            Displayable d = current();
            if (text(d).contains(what)) return d;
            Thread.sleep(100);
        }
        fail("no screen with '" + what + "'; showing: " + text(current()));
        return null;
    }

    /** Closes an alert the way its Done key does. */
    public static void dismiss() throws Exception {
        Displayable d = current();
        if (d instanceof Alert) ((CommandListener) call(d, "getCommandListener")).commandAction(Alert.DISMISS_COMMAND, d);
    }

    /** Presses the soft key with the given label on the current screen. */
    public static void press(String label) throws Exception {
        dismiss();
        Displayable d = current();
        Vector cs = (Vector) call(d, "getCommands");
        for (int i = 0; i < cs.size(); i++) {
            Command c = (Command) cs.elementAt(i);
            if (c.getLabel().equals(label)) {
                ((CommandListener) call(d, "getCommandListener")).commandAction(c, d);
                return;
            }
        }
        fail("no command '" + label + "' on " + text(d));
    }

    /** Picks the row of the current list that starts with the given text. */
    public static void select(String row) throws Exception {
        dismiss();
        List l = (List) current();
        for (int i = 0; i < l.size(); i++) {
            if (l.getString(i).startsWith(row)) {
                l.setSelectedIndex(i, true);
                ((CommandListener) call(l, "getCommandListener")).commandAction(List.SELECT_COMMAND, l);
                return;
            }
        }
        fail("no row '" + row + "' on " + text(l));
    }

    /** Types into the text fields of the current form, in order, or into the text box. */
    public static void type(String... values) throws Exception {
        dismiss();
        Displayable d = current();
        if (d instanceof TextBox) {
            ((TextBox) d).setString(values[0]);
            return;
        }
        int v = 0;
        for (int i = 0; i < ((Form) d).size() && v < values.length; i++) {
            if (((Form) d).get(i) instanceof TextField) ((TextField) ((Form) d).get(i)).setString(values[v++]);
        }
    }

    /** Sets the first choice group of the current form. */
    public static void choose(int index) throws Exception {
        Form f = (Form) current();
        for (int i = 0; i < f.size(); i++) {
            if (f.get(i) instanceof ChoiceGroup) {
                ((ChoiceGroup) f.get(i)).setSelectedIndex(index, true);
                return;
            }
        }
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
