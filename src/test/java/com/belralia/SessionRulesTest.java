/*
 * Checks the rules that the jobs outside a game rest on, calling SessionManager, TurnThread and
 * the wire classes directly while the MIDlet runs with no server. Preferences must be one record
 * of counted string pairs read back with defaults; stored messages load newest first with unread
 * and total counts. A TurnThread must send its request once and take only a reply of a kind it
 * lists, leaving other replies queued. Message, ServerReply and MoveList must keep a fixed field
 * order on the wire, checked byte by byte against hand-built streams.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Message;
import unnamed.MoveList;
import unnamed.SavedGame;
import unnamed.ServerReply;
import unnamed.SessionManager;
import unnamed.TurnThread;

/** The rules the jobs outside a game rest on: stored prefs and messages, reply routing, wire format. */
public class SessionRulesTest {
    /**
     * The MIDlet's own SessionManager, so what the tests store is what the running MIDlet sees.
     */
    private final SessionManager s = SessionManager.getInstance();

    @BeforeClass
    public static void startPhone() throws Exception {
        start(false, 9);
    }

    @Before
    public void newPhone() throws Exception {
        fresh();
    }

    @Test
    public void prefsAreOneRecordOfPairsWithFallbacks() throws Exception {
        s.loadPrefs();
        s.putIntPref("A", 5);
        s.putStringPref("B", "x");
        s.savePrefs();
        // clearPrefs here still leaves record 1 in "Prefs" to be read below, and loadPrefs then
        // gets A back.
        s.clearPrefs();
        RecordStore r = RecordStore.openRecordStore("Prefs", false);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(r.getRecord(1)));
        r.closeRecordStore();
        Hashtable<String, String> pairs = new Hashtable<String, String>();
        // The record starts with the pair count as an int, followed by key and value as UTF
        // strings, with numbers stored as text such as "5".
        for (int n = d.readInt(); n > 0; n--) pairs.put(d.readUTF(), d.readUTF());
        assertEquals("5", pairs.get("A"));
        assertEquals("x", pairs.get("B"));
        assertTrue(pairs.containsKey(midlet.getVersion() + "_VF"));
        s.loadPrefs();
        assertEquals(5, s.getIntPref("A", 0));
        // B holds "x", which is no number, so the int and long getters return their defaults 7 and
        // 8; C was never stored, so its default "d" comes back.
        assertEquals(7, s.getIntPref("B", 7));
        assertEquals(8L, s.getLongPref("B", 8));
        assertEquals("d", s.getStringPref("C", "d"));
        s.clearPrefs();
    }

    /**
     * Each record is a read flag followed by a SavedGame whose sender is the given title and whose
     * date is the given time in milliseconds.
     */
    private static void store(boolean read, String title, long time) throws Exception {
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(b);
        d.writeBoolean(read);
        new SavedGame(title, "me", "body", new Date(time)).write(d);
        RecordStore r = RecordStore.openRecordStore("MSG", true);
        r.addRecord(b.toByteArray(), 0, b.size());
        r.closeRecordStore();
    }

    @Test
    public void messagesLoadNewestFirstAndCountUnreadUntilReadOrDeleted() throws Exception {
        store(false, "old", 1000);
        store(true, "mid", 2000);
        store(false, "new", 3000);
        // Loading sorts by date, newest first, whatever order the records were added in; "old" and
        // "new" are unread, so the counts are 2 of 3.
        SavedGame[] m = s.loadMessages();
        assertEquals("new", m[0].sender);
        assertEquals("mid", m[1].sender);
        assertEquals("old", m[2].sender);
        assertEquals(2, s.unreadCount);
        assertEquals(3, s.totalCount);
        // Saving "new" back lowers the unread count to 1.
        s.saveMessage(m[0]);
        s.loadMessages();
        assertEquals(1, s.unreadCount);
        // clearMessages(true) removes the read ones, "new" and "mid", leaving only the unread
        // "old"; clearMessages(false) then empties the store.
        s.clearMessages(true);
        m = s.loadMessages();
        assertEquals(1, m.length);
        assertEquals("old", m[0].sender);
        s.clearMessages(false);
        assertEquals(0, s.loadMessages().length);
    }

    @Test
    public void turnThreadTakesOnlyItsOwnOrListedRepliesAndAResetWithNoGameClearsNothing() throws Exception {
        Message m = new Message((byte) 1, "v", (byte) 8);
        Vector out = new Vector(), in = new Vector();
        ServerReply other = new ServerReply((byte) 1);
        other.kind = 3;
        in.addElement(other);
        // The thread gets the request, zero times, an out vector for what it sends, an in vector
        // of replies and the one reply kind, 9, it accepts.
        TurnThread t = new TurnThread(m, 0, 0, 0, out, in, new int[] {9});
        t.start();
        // The pause lets the thread send and start waiting while only the kind-3 reply is queued,
        // which it must pass over.
        Thread.sleep(300);
        ServerReply listed = new ServerReply((byte) 1);
        listed.kind = 9;
        listed.errorFlag = 1;
        // Java's notifyAll may only be called while holding the vector's lock, so the reply is
        // added and announced inside that block.
        synchronized (in) {
            in.addElement(listed);
            in.notifyAll();
        }
        t.join(5000);
        assertFalse(t.isAlive());
        assertEquals(1, out.size()); // sent once: another request's reply is passed over
        assertEquals(1, in.size());
        assertSame(other, in.firstElement());

        ServerReply reset = new ServerReply((byte) 2);
        reset.kind = 3;
        reset.gameId = 5;
        // With no game state set, a kind-3 reply for game 5 must leave the state null.
        s.setGameState(null);
        s.handleReply(reset, null, false);
        assertEquals(null, s.getGameState());
    }

    @Test
    public void messagesAndRepliesKeepTheirFieldOrder() throws Exception {
        Message m = new Message((byte) 3, "v1", (byte) 2);
        m.playerId = "P1";
        m.gameMessage = new SavedGame("a", "b", "c", new Date(5));
        m.gameId = 7;
        m.count = 9;
        m.moves.addMove((byte) 1, (byte) 4, (byte) 3, (byte) 4);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        m.write(b);
        DataInputStream d = new DataInputStream(new ByteArrayInputStream(b.toByteArray()));
        // The order is type, version, sub, player id, a presence flag and the SavedGame, game id,
        // count and the move list; read() returning -1 shows nothing follows.
        assertEquals(3, d.readByte());
        assertEquals("v1", d.readUTF());
        assertEquals(2, d.readByte());
        assertEquals("P1", d.readUTF());
        assertTrue(d.readBoolean());
        SavedGame chat = new SavedGame();
        chat.read(d);
        assertEquals("c", chat.text);
        assertEquals(7, d.readInt());
        assertEquals(9, d.readInt());
        MoveList moves = new MoveList();
        moves.read(d);
        // The move {1, 4, 3, 4} keeps its bytes in order, so index 2 holds the 3.
        assertEquals(3, ((byte[]) moves.getMoveList().elementAt(0))[2]);
        assertEquals(-1, d.read());

        b = new ByteArrayOutputStream();
        DataOutputStream o = new DataOutputStream(b);
        // In the type 2 reply two leading bytes come before the game fields: game id, time, first
        // move, opponent, rating, level, timeout, game type and host.
        o.writeByte(5);
        o.writeByte(0);
        o.writeInt(11);
        o.writeInt(12);
        o.writeByte(1);
        o.writeUTF("bob");
        o.writeInt(4);
        o.writeByte(101);
        o.writeInt(45);
        o.writeByte(2);
        o.writeUTF("host");
        ServerReply r = new ServerReply((byte) 2);
        r.readFrom(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertEquals(11, r.gameId);
        assertEquals(12, r.time);
        assertEquals(1, r.firstMove);
        assertEquals("bob", r.opponent);
        assertEquals(4, r.opponentRating);
        assertEquals(101, r.level);
        assertEquals(45, r.timeout);
        assertEquals(2, r.gameType);
        assertEquals("host", r.host);

        b = new ByteArrayOutputStream();
        o = new DataOutputStream(b);
        o.writeByte(4);
        o.writeByte(0);
        // In the type 3 reply false marks that no chat follows, so message stays null; then come
        // the move list, one count byte and four move bytes, and the option byte.
        o.writeBoolean(false);
        o.writeByte(1);
        o.write(new byte[] {6, 4, 4, 4});
        o.writeByte(0);
        r = new ServerReply((byte) 3);
        r.readFrom(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertEquals(null, r.message);
        assertEquals(1, r.moves.getMoveList().size());
        assertEquals(0, r.option);

        MoveList many = new MoveList();
        // 130 passes 127, the top of a signed byte, so this checks that a list longer than that
        // reads back with all 130 moves.
        for (int i = 0; i < 130; i++) many.addMove((byte) 1, (byte) 4, (byte) 3, (byte) 4);
        b = new ByteArrayOutputStream();
        many.write(new DataOutputStream(b));
        moves = new MoveList();
        moves.read(new DataInputStream(new ByteArrayInputStream(b.toByteArray())));
        assertEquals(130, moves.getMoveList().size());
    }
}
