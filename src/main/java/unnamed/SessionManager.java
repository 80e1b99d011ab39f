/*
 * Manages an online two-player game session as a lazily created singleton. It builds request
 * Message objects and hands each to a TurnThread that shares an outgoing and an incoming queue
 * with one long-lived ServerRequestThread. Replies come back as ServerReply objects through
 * handleReply, which routes them by type and kind to handlers that update the shared SessionState
 * and drive the UI object. Settings, the player id, profile fields and the trial start time are
 * kept as string pairs in one record of the "Prefs" record store. Received messages are kept one
 * per record in the "MSG" store, each with a leading read flag. init must run before any request,
 * because it sets the UI object and the game id that every Message carries.
 */
package unnamed;

import com.belralia.games.midp.Games;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class SessionManager {
    private String trialKey;   // prefs key holding the time of the first launch
    /**
     * Number of stored messages whose leading flag is false, recounted from zero by each
     * loadMessages call.
     */
    public byte unreadCount;
    /**
     * Number of message records read by the last loadMessages call.
     */
    public byte totalCount;
    /**
     * Current game, set through setGameState or restartGame. It is read without null checks by
     * most senders and handlers below, so those need a game to be in place.
     */
    private SessionState gameState;
    private String gameId;
    /**
     * Cached copy of the stored player id, refreshed only by getPlayerId. The senders copy it into
     * their messages, so it must be loaded before they run.
     */
    private String playerId;
    private String playerName;
    /**
     * Chat text that appendMessage accumulates, sent once with the next sendReport and then
     * cleared.
     */
    private SavedGame pendingMessage;
    private Games ui;
    /**
     * Both queues are shared by the worker and every TurnThread created here, which is how
     * requests reach the worker and replies come back.
     */
    private Vector outgoingQueue = new Vector();
    private Vector incomingQueue = new Vector();
    private ServerRequestThread worker;
    private static SessionManager instance;
    /**
     * Value sent as the time field by sendGameState, computed in loadSettings as 45 plus the
     * stored move timeout.
     */
    private int pollDelay;
    /**
     * Interval used for repeating search and polling threads, taken from the stored poll
     * frequency.
     */
    private int serverTime;
    /**
     * Set by startSync so that the next message-list reply loads the inbox and shows the main
     * menu, instead of opening the inbox screen.
     */
    private boolean firstLaunch = true;
    /**
     * Holds the decoded preferences only between loadPrefs and clearPrefs; it is null the rest of
     * the time.
     */
    private Hashtable prefs;

    private SessionManager() {
        // The worker thread is started as soon as the singleton exists, before init has supplied
        // the UI or the game id.
        worker = new ServerRequestThread(outgoingQueue, incomingQueue);
        worker.start();
    }

    public void init(Games g) {
        ui =g;
        gameId= ui.getVersion();
        // The trial key depends on the game id, so each game version tracks its own first-launch
        // time.
        trialKey = gameId + "_VF";
    }
    
    public void loadSettings() {
        try {
            // With nothing stored, serverTime falls back to the UI's fast period and pollDelay to
            // 45 plus 0. Any store failure instead sets serverTime to the slow period and
            // pollDelay to 45.
            serverTime = this.getPollFrequency();
            pollDelay = 45 +this.getMoveTimeout();
        } catch (Exception ignored) {
            serverTime = ui.getSlowPeriod();
            pollDelay = 45;
        }
    }

    public synchronized String getPlayerId() throws IOException, RecordStoreException {
        this.loadPrefs();
        // An empty string means no player is registered; sendRegistrationCheck relies on this to
        // show the auth menu.
        this.playerId = this.getStringPref("PLAYER_ID", "");
        this.clearPrefs();
        return this.playerId;
    }

    public synchronized void setPlayerId(String pid) throws IOException, RecordStoreException {
        this.loadPrefs();
        this.putStringPref("PLAYER_ID", pid);
        this.savePrefs();
        this.clearPrefs();
    }

    /**
     * A game id of -1 or 0 acts as a wildcard and clears any current game. Otherwise only the
     * matching game is cleared. Clearing also unsets the worker's host.
     */
    private void clearGameIfMatch(int i) {
        // && binds tighter than ||, so the null check guards only the id comparison. An id of -1
        // or 0 clears even when no game is set.
        if (gameState != null && gameState.gameId == i || i == -1 || i == 0) {
            if (gameState != null) gameState.game= null;
            gameState =null;
            worker.setHost(null);
        }
        // Garbage collection is requested whether or not anything was cleared.
        System.gc();
    }

    public void saveSettings(int moveTimeout, int pollFrequency) throws IOException, RecordStoreException {
        this.loadPrefs();
        this.putIntPref("MIN_MOVE_TIMEOUT", moveTimeout);
        this.putIntPref("MIN_POLL_FREQUENCY", pollFrequency);
        this.savePrefs();
        this.clearPrefs();
    }

    public int getMoveTimeout() throws IOException, RecordStoreException {
        this.loadPrefs();
        int i = this.getIntPref("MIN_MOVE_TIMEOUT", 0);
        this.clearPrefs();
        return i;
    }

    public int getPollFrequency() throws IOException, RecordStoreException {
        this.loadPrefs();
        // Unlike the other getters, this one leaves prefs loaded after returning.
        int i = this.getIntPref("MIN_POLL_FREQUENCY", ui.getFastPeriod());
        return i;
    }

    public long getTrialDaysLeft() throws IOException, RecordStoreException {
        this.loadPrefs();
        long l4 = new Date().getTime();

        // -1 marks a missing or unparsable entry. The first call stores the current time and saves
        // it, so that call reports the full trial length.
        long l5 = this.getLongPref(trialKey, -1);
        if (l5 == -1) {
            this.putLongPref(trialKey, l4);
            this.savePrefs();
            this.clearPrefs();
            l5 = l4;
        }

        // Elapsed milliseconds are reduced by integer division to seconds, minutes, hours and then
        // whole days. For example, 3.5 days is 302,400,000 ms, which gives 302,400 s, 5,040 min,
        // 84 h and then 3 days, so a 30-day trial returns 27.
        l4 = (l4 - l5) / 1000;
        l5 = l4 / 60;
        l4 = l5 / 60;
        l4 = l4 / 24;
        l5 = ui.getTrialDays() - l4;
        // Once the trial has run out the result is floored at 0 rather than going negative.
        return l5 <= 0 ? 0 : l5;
    
    }

    public void clearOpponent() {
        // The opponent name is blanked and the game state is re-sent, so the next search goes out
        // with no named opponent.
        worker.setHost(null);
        gameState.opponent = "";
        this.sendGameState();
    }

    // Routes a server reply to its handler by reply type and kind
    public void handleReply(ServerReply m, TurnThread t, boolean finished) {
        // Kinds not listed in a branch, and types other than 1, 2 and 3, are ignored. Kinds 8 and
        // 9 of type 1 share one handler.
        if (m.type == 2) {
            switch (m.kind) {
                case 1:
                    this.handleGameFound(m, t, finished);
                    break;
                case 2:
                    this.handleGameReady(m, t, finished);
                    break;
                case 3:
                    this.handleReset(m, t, finished);
                    break;
                case 4:
                    this.handleOpponentStatus(m, t, finished);
                    break;
                case 5:
                    this.handleGameStart(m, t, finished);
                    break;
                case 7:
                    this.handleNoop(m, t, finished);
                default:
                    break;
            }
        } else if (m.type == 3) {
            switch (m.kind) {
                case 2:
                    this.handleMessagesSync(m, t, finished);
                    break;
                case 4:
                    this.handleTurn(m, t, finished);
                    break;
                case 8:
                    this.handleUpdate(m, t, finished);
                default:
                    break;
            }
        } else if (m.type == 1) {
            switch (m.kind) {
                case 1:
                    this.handleRegisterResult(m, t, finished);
                    break;
                case 2:
                    this.handleVerify(m, t, finished);
                    break;
                case 3:
                    this.handleLoginResult(m, t, finished);
                    break;
                case 4:
                    this.handleServerStatus(m, t, finished);
                    break;
                case 5:
                    this.handleStats(m, t, finished);
                    break;
                case 8:
                case 9:
                    this.handleMessageReply(m, t, finished);
                    break;
                default:
                    break;
            }
        }

    }

    public void sendMessage(SavedGame message, byte code) {
        // The message object goes in the request's gameMessage field, and the result comes back
        // through handleMessageReply.
        Message m = new Message((byte)1, this.gameId, (byte)8);
        m.playerId = this.playerId;
        m.code = code;
        m.gameMessage = message;

        // The one-element int array is passed through to TurnThread unchanged; only some requests
        // supply one.
        int[] s1 = {9};
        TurnThread t1 = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, s1);
        ui.startSearch("Connecting..", t1, false);
        t1.start();
    }

    public void requestMessages(byte code) {
        // The code selects the reply: 114 leads handleMessageReply to store the items, while any
        // other value shows them on the board.
        Message m = new Message((byte)1, this.gameId, (byte)9);
        m.playerId = this.playerId;
        m.code = code;

        TurnThread t1 = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
        ui.startSearch("Connecting..", t1, false);
        t1.start();
    }

    private void handleMessageReply(ServerReply m, TurnThread t, boolean finished) {
        // On error only the main menu is shown with the server's text; nothing is stored.
        if (m.errorFlag == 1) {
            ui.showMainMenu(m.errorMessage);
        } else {
            Vector v = m.items;
            byte b2 = m.count;

            // A count of 114 stores the items as messages. Any other count is kept as the UI's
            // chatType and the items are shown on the board.
            if (b2 == 114) {
                String s = this.saveMessages(v);

                if (firstLaunch) {
                    // Reloading recounts unreadCount and totalCount from the store, which now
                    // includes the messages just saved.
                    this.loadMessages();
                    ui.showMainMenu(null);
                    firstLaunch = false;
                } else {
                    // s is null on success or holds the storage error text for the inbox screen to
                    // show.
                    ui.showInbox(s);
                }
            } else {
                ui.chatType = b2;
                ui.showBoard(v);
            }
        }
    }

    /**
     * Appends each SavedGame in v as a new record, prefixed with a false flag so it loads as
     * unread. Returns null on success or an error text; records added before a failure stay in the
     * store.
     */
    private String saveMessages(Vector v) {
        String s = null,s1 = "MSG";
        RecordStore r = null;
        ByteArrayOutputStream bb = null;
        DataOutputStream dos = null;
        SavedGame sm;
        Enumeration e1 = v.elements();

        try {
            r = RecordStore.openRecordStore(s1, true);


            while (e1.hasMoreElements()) {
                sm = (SavedGame)e1.nextElement();
                bb = new ByteArrayOutputStream();
                dos = new DataOutputStream(bb);
                // The flag must come first, because loadMessages and clearMessages read it before
                // the message body.
                dos.writeBoolean(false);
                sm.write(dos);
                dos.flush();
                r.addRecord(bb.toByteArray(), 0, bb.size());
                dos.close();
            }
                
        } catch (Exception e3) {
            s = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                dos.close();
            } catch (Exception e4) {
            }

            try {
                r.closeRecordStore();
            } catch (Exception e5) {
            }
        }

        return s;
    }

    /**
     * Each record is a boolean flag followed by the message. The record id is kept in recordId so
     * that saveMessage and deleteMessage can address the same record later.
     */
    public SavedGame[] loadMessages() {

        // Counters are reset first so that a failed open still leaves them at zero rather than at
        // stale values.
        unreadCount =0;
        totalCount =0;
        RecordStore r = null;
        String s1 = "MSG";
        byte[] b2;
        RecordEnumeration e = null;
        DataInputStream d = null;
        ByteArrayInputStream b = null;
        SavedGame[] ss =new SavedGame[0];
        int i =0;

        try {
            r = RecordStore.openRecordStore(s1, true);
            e = r.enumerateRecords(null, null, false);
            // The array is sized from the record count up front, then i is reused as the fill
            // index.
            i = e.numRecords();
            if (i != 0) {
                ss = new SavedGame[i];
                i = 0;

                while (e.hasNextElement()) {
                    SavedGame sm = new SavedGame();
                    int x = e.nextRecordId();
                    sm.recordId = x;
                    b2 = r.getRecord(x);
                    b = new ByteArrayInputStream(b2);
                    d = new DataInputStream(b);
                    // A false flag means the message has not been opened; saveMessage rewrites it
                    // as true.
                    sm.seen = d.readBoolean();
                    if (!sm.seen) unreadCount++;
                    sm.read(d);
                    d.close();
                    ss[i++] = sm;
                    totalCount++;

                }
                
            }
            e.destroy();
        } catch (Exception e3) {
            // Only the messages read so far are kept, without the empty slots left after them.
            SavedGame[] part = new SavedGame[i];
            System.arraycopy(ss, 0, part, 0, i);
            ss = part;
        } finally {
            try {
                if (d != null)
                    d.close();
            } catch (Exception e4) {
            }

            try {
                r.closeRecordStore();
            } catch (Exception e5) {
            }
        }
        // Partial or empty arrays are sorted as well; an empty store yields an empty array, never
        // null.
        return this.sortByDate(ss);
    }

    /**
     * Bubble sort in place by savedAt, newest first. Times 10, 30 and 20 end up as 30, 20 and 10.
     * Each entry must have a non-null savedAt.
     */
    private SavedGame[] sortByDate(SavedGame[] ssc) {
        if ( ssc == null) {
            return null;
        } else {
            for(int sm = 0; sm < ssc.length -1 ; ++sm){
                for(int j = 0; j < ssc.length -1 - sm; ++j){
                    long d1 = ssc[j+1].savedAt.getTime();	
                    long  d2 =  ssc[j].savedAt.getTime();
                    // Swapping only when the later entry is strictly newer keeps equal timestamps
                    // in their existing order.
                    if ( d1 > d2) {
	                    SavedGame t = ssc[j];
	                    ssc[j] = ssc[j + 1];
	                    ssc[j + 1] = t;
	                }
                }
            }

            return ssc;
        }
    }

    /**
     * Overwrites the message's existing record with the flag set to true, which marks it as read.
     * s2.recordId must hold a record id that came from loadMessages.
     */
    public String saveMessage(SavedGame s2) {
        String s3 = null,s1 = "MSG";
        byte[] b2;
        RecordStore r = null;
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bb);

        try {
            r = RecordStore.openRecordStore(s1, true);
            // A true flag marks the record as read, so the next loadMessages no longer counts it
            // in unreadCount.
            dos.writeBoolean(true);
            s2.write(dos);
            dos.flush();
            b2 = bb.toByteArray();
            // setRecord replaces the record in place, so the record id and its position in the
            // store stay the same.
            r.setRecord(s2.recordId, b2, 0, bb.size());
        } catch (Exception e3) {
            s3 = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                dos.close();
            } catch (Exception e4) {
            }

            try {
                r.closeRecordStore();
            } catch (Exception e5) {
            }
        }

        return s3;
    }

    /**
     * Returns null on success or the storage error text, for example when the id no longer exists.
     */
    public String deleteMessage(int recordId) {
        String s1 =null,s = "MSG";
        RecordStore r = null;

        try {
            r = RecordStore.openRecordStore(s, true);
            r.deleteRecord(recordId);
        } catch (Exception ignored) {
	s1 = "There is a problem accessing your device's memory. Please try to free more space.";
        } finally {
            try {
                r.closeRecordStore();
            } catch (Exception ignored) {
            }
        }
        return s1;
    }

    /**
     * When onlySeen is false, every message is deleted. When it is true, only records whose
     * leading flag is true are deleted, meaning read messages, so unread ones are kept.
     */
    public String clearMessages(boolean onlySeen) {
        String s1 = null, s = "MSG";
        RecordStore r = null;
        RecordEnumeration e = null;
        DataInputStream d = null;
        byte[] b2;
        ByteArrayInputStream b3;
        int x;

        try {
            r = RecordStore.openRecordStore(s, true);
            e = r.enumerateRecords(null, null, false);
            while (e.hasNextElement()) {
                x = e.nextRecordId();
                // The body is read only in the onlySeen case, because just the leading flag is
                // needed to decide.
                if (!onlySeen)
                    r.deleteRecord(x);
                else {
	                b2 = r.getRecord(x);
        	        b3 = new ByteArrayInputStream(b2);
                	d = new DataInputStream(b3);
	                if (d.readBoolean()) 
	    	            r.deleteRecord(x);
		    		d.close();
                }
            }
            e.destroy();
        } catch (Exception ignored) {
            s1 = "There is a problem accessing your device's memory. Please try to free more space.";
        }finally {
            try {
                if (d != null)
                    d.close();
            } catch (Exception ignoredb) {}

            try {
                r.closeRecordStore();
            } catch (Exception ignore) {
            }
        }
        return s1;
    }

    public void sendVersionCheck(String version) {
        // The reply arrives as type 1 kind 4 and is handled by handleServerStatus.
        Message m = new Message((byte)1, this.gameId, (byte)4);
        m.version = version;
        TurnThread t1 = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
        ui.startSearch("Connecting..", t1, false);
        t1.start();
    }

    private void handleServerStatus(ServerReply r, TurnThread t, boolean u) {
        // errorFlag 1 closes the app on a fixed maintenance notice. Otherwise the code decides: 11
        // continues to the registration check, 12 shows the info text, 13 exits showing the info
        // text, and any other code exits with a generic error.
        if (r.errorFlag == 1) {
                ui.showExit("Server is currently down for maintenance. Please try later.");
        } else {
            switch (r.code) {
                case 11:
                    this.sendRegistrationCheck();
                    break;
                case 12:
                        ui.showInfo(r.info);
                    break;
                case 13:
                    ui.showExit(r.info);
                    break;
                default:
                    ui.showExit("Application error!");
                    break;
            }

        }

    }

    public void sendRegistrationCheck() {
        String s = null;

        try {
            // Reading the id through getPlayerId also refreshes the cached playerId field that
            // later requests copy.
            s = this.getPlayerId();
            if (s.equals("")) {
	            ui.showAuthMenu("You must register or login on the Cotopia server.");
            } else {
                Message m = new Message((byte)1, this.gameId, (byte)2);
                m.playerId = s;
                // Unlike most senders, this wraps the TurnThread in a plain Thread and calls no
                // startSearch, so no progress screen is shown.
                TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
                Thread t1 = new Thread(t);
                t1.start();
            }
        } catch (Exception ignored) {
            // Any failure reading prefs, or a null id, ends on the exit screen.
            ui.showExit("Application error!");
        }
    }

    private void handleVerify(ServerReply r, TurnThread t, boolean u) {
        if (r.errorFlag == 0) {
            // A verified id starts message synchronisation with the name the server returned.
            this.playerName = r.playerName;
            this.startSync();
        } else {
            ui.showAuthMenu("Server could not verify your identity. Please register or login.");
        }
    }

    public void register(String name, String password) {
        // The name is cached before the reply arrives; handleRegisterResult does not reset it on
        // failure.
        this.playerName = name;
        Message m = new Message((byte)1, this.gameId, (byte)1);
        m.playerName = name;
        m.password = password;
        TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
	ui.startSearch("Connecting..", t, false);
        
        t.start();
    }

    private void handleRegisterResult(ServerReply r, TurnThread t, boolean b) {
        if (r.errorFlag == 0) {
            try {
                // Storing and then rereading the id updates the cached playerId field. Failures
                // here are ignored, and the check below then finds whatever id is stored.
                this.setPlayerId(r.playerId);
                this.getPlayerId();
            } catch (Exception ignored) {
            }

            // After registering, the new id goes through the same verification path as a stored
            // one.
            this.sendRegistrationCheck();
        } else {
	    ui.showRegister(r.errorMessage);
        }

    }

    public void login(String name, String password) {
        this.playerName = name;
        Message m = new Message((byte)1, this.gameId, (byte)3);
        m.playerName = name;
        m.password = password;
        TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
	ui.startSearch("Connecting..", t, false);
        t.start();
    }

    private void handleLoginResult(ServerReply r, TurnThread t, boolean b) {
        if (r.errorFlag == 0) {
            try {
                // After a login the verification step is skipped and sync starts at once.
                this.setPlayerId(r.playerId);
                this.getPlayerId();
            } catch (Exception ignored) {
            }

            this.startSync();
        } else {
	    ui.showLogin(r.errorMessage);
        }

    }

    private void startSync() {
        // The flag is set before the request so the 114 reply is treated as the initial load.
        firstLaunch = true;
        this.requestMessages((byte)114);
    }

    public void updateProfile(String email, String phone, String greeting) {
        // Failures saving the profile locally are ignored; the request below is sent regardless.
        try {
            this.loadPrefs();
            this.putStringPref("EMAIL", email);
            this.putStringPref("PHONE", phone);
            this.putStringPref("GREET", greeting);
            this.savePrefs();
            this.clearPrefs();
        } catch (Exception ignored) {
        }

        Message s = new Message((byte)1, this.gameId, (byte)6);
        s.playerId = this.playerId;
        s.email =email;
        s.phone =phone;
        s.greeting =greeting;

        Thread t = new Thread(new TurnThread(s, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null));
        t.start();
        // The menu reports success right away without waiting for any server reply.
        ui.showMainMenu("Your info is updated.");
    }

    public void requestStats(byte gameType) {
        Message m = new Message((byte)1, this.gameId, (byte)5);
        m.playerId = this.playerId;
        m.gameType = gameType;
        TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);

	ui.startSearch("Receiving..",t,false);
        t.start();
    }

    private void handleStats(ServerReply r, TurnThread t, boolean b) {
        // Stats replies carry no error check; the fields are passed to the UI as received.
        ui.showStats(r.info, r.rank, r.points, r.playerLevel);
    }

    public void sendGameState() {
        int[] x1 = {5};
        // Requires a game state with opponent, gameType and level set, as restartGame and
        // clearOpponent provide before calling this.
        Message m = new Message((byte)2, this.gameId, (byte)1);
        m.playerId = this.playerId;
        m.opponent = gameState.opponent;
        m.gameType = gameState.gameType;
        m.level = gameState.level;
        // pollDelay is set only by loadSettings, so it stays 0 until that has run.
        m.time = this.getPollDelay();
        TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, x1);

	ui.startSearch("Connecting..",t,false);
        t.start();
    }

    /**
     * Modes 1 and 9 start a repeating search thread, using serverTime as the interval. A kind-3
     * message for the same game is attached as its pending message.
     */
    private void handleGameFound(ServerReply r, TurnThread t, boolean b) {
        if (r.errorFlag == 0) {
            byte x = r.mode;
            // The server's game id and mode are recorded even for modes that start no thread.
            gameState.gameId= r.gameId;
            gameState.seekMode =x;
            if (x == 1 || x == 9) {
                int[] x1 = {5};
                Message m = new Message((byte)2, this.gameId, (byte)4);
                m.gameId =r.gameId;
                m.playerId = this.playerId;
                // serverTime is passed in both interval positions, so the search repeats at the
                // stored poll frequency.
                TurnThread t1 = new TurnThread(m, this.serverTime, -1L, this.serverTime, this.outgoingQueue, this.incomingQueue, x1);
                Message m1 = new Message((byte)2, this.gameId, (byte)3);
                m1.playerId = this.playerId;
                m1.gameId = gameState.gameId;
                t1.setPending(m1);
		ui.startSearch("Searching..", t1, true);
                t1.start();
            }
        } else {
	    ui.showMainMenu(r.errorMessage);
        }

    }

    private void handleOpponentStatus(ServerReply r, TurnThread t, boolean u)
	{
		// Mode 4 stops the current thread and offers to keep searching; any other mode changes
		// nothing.
		if (r.mode == 4) {
            t.finish(false);
	    ui.showSearchContinue("Opponent has not confirmed the game.");
        }

    }

    /**
     * A firstMove of 1 gives the player colour 127 and the opponent 1. Any other value swaps
     * these, giving 1 and 127.
     */
    private void handleGameStart(ServerReply r, TurnThread t, boolean b) {

        // The search thread is finished before the game state is filled in, so it sends no further
        // requests for this game.
        t.finish(false);
        int x1 = r.firstMove;
        byte  x = (byte)(x1 == 1 ? 127 : 1);
	    byte x2 = (byte)(x == 127 ? 1 : 127);
        gameState.gameId = r.gameId;
        gameState.seekMode = 2;
        gameState.level = r.level;
        gameState.gameType = r.gameType;
        gameState.timeout =r.timeout;
        // The reply's time value is kept as score, which later requests send back in their count
        // field.
        gameState.score = r.time;
        gameState.phase = 1;
        gameState.mode = 1;
        gameState.opponent = r.opponent;
	    gameState.playerColor = x;
        gameState.opponentColor = x2;
        gameState.opponentRating = r.opponentRating;

        // The worker is pointed at the host named in the reply; clearGameIfMatch and clearOpponent
        // set it back to null.
        worker.setHost(r.host);
	ui.showNewGameInfo(gameState);
    }

    public void confirmGame() {
        Message m = new Message((byte)2, this.gameId, (byte)2);
        m.playerId = this.playerId;
        m.gameId =gameState.gameId;
        // The count field carries the score received in handleGameStart.
        m.count =gameState.score;

        TurnThread t1 = new TurnThread(m, 0, -1, this.serverTime, this.outgoingQueue, this.incomingQueue, null);
	ui.startSearch("Confirming..",t1,true);

        Message m1 = new Message((byte)2, this.gameId, (byte)3);
        m1.playerId = this.playerId;
        m1.gameId = gameState.gameId;
        // The pending message is the same kind-3 request that sendDecline sends, attached here for
        // this game.
        t1.setPending(m1);
        t1.start();
    }

    private void handleGameReady(ServerReply r, TurnThread t, boolean b) {
        // An error stops the confirm thread and lets the player keep searching, with the server's
        // text shown.
        if (r.errorFlag == 1) {
            t.finish(false);
            System.gc();
	    ui.showSearchContinue(r.errorMessage+" \n");
        } else {
            byte x = r.side;
            byte x1 = r.flags;
            // The game starts only when both side and flags are 2. Other successful replies leave
            // the thread running and change nothing.
            if (x == 2 && x1 == 2) {
                t.finish(false);
                System.gc();
                // phase and mode move from the 1 and 1 set in handleGameStart to 2 and 2 before
                // the game is handed to the UI.
                gameState.phase =x;
                gameState.mode = x1;
		ui.releaseAll();
		
                ui.dispatchGame(gameState);
            }
        }

    }

    public void sendDecline() {
        Message m = new Message((byte)2, this.gameId, (byte)3);
        m.playerId = this.playerId;
        m.gameId = gameState.gameId;
        // The decline is sent without a progress screen, and no state is changed here.
        TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
        t.start();
    }

    private void handleReset(ServerReply r, TurnThread t, boolean b) {
        // A reset for another game id is ignored, unless the id is -1 or 0.
        this.clearGameIfMatch(r.gameId);
    }

    public void sendReport(MoveList m) {
        int[] x = {8};
        Message s = new Message((byte)3, this.gameId, (byte)2);
        s.playerId = this.playerId;
        s.gameId = gameState.gameId;
        // score, the move list and any pending chat text travel in one request.
        s.count =gameState.score;
        s.moves =m;
        s.gameMessage = pendingMessage;
        // Clearing here means the same chat text is never attached to two reports.
        pendingMessage = null;
        Thread t = new Thread(new TurnThread(s, 0, 0, 0, this.outgoingQueue, this.incomingQueue, x));
        t.start();
    }

    private void handleMessagesSync(ServerReply r, TurnThread t, boolean b) {
        // An error stops the thread, resets the UI components and returns to the main menu with
        // the server's text.
        if (r.errorFlag == 1) {
            t.finish(false);
	    ui.initComponents();
            ui.showMainMenu(r.errorMessage);
        } else {
            if (r.message != null)
                gameState.game.showIncomingMessage(r.message);
            // Once the game reports that it is finished, polling restarts after one serverTime
            // delay.
            if (gameState.game.isFinished())
                this.startPolling(true);
        }
    }

    private void handleUpdate(ServerReply r, TurnThread t, boolean b) {
        // The running poll thread stored in channel is released before phase is updated from the
        // reply.
        gameState.releaseChannel();
        gameState.phase =r.side;
	// The game may already be detached here, so the score is shown only when one is present.
	if (gameState.game != null) 
            gameState.game.showScore((byte)(r.points));
    }

    public void startPolling(boolean flag) {
        int delay = 0;
        // A true flag delays the first poll by serverTime; false polls at once.
        if(flag) delay = this.serverTime;
        Message m = new Message((byte)3, this.gameId, (byte)4);
        m.playerId = this.playerId;
        m.gameId = gameState.gameId;
        m.count =gameState.score;
        // A finished game polls at serverTime and an unfinished one at the UI's slow period.
        int period = gameState.game.isFinished() ? this.serverTime : ui.getSlowPeriod();


        TurnThread t = new TurnThread(m, delay, -1, period, this.outgoingQueue, this.incomingQueue, null);
        // Keeping the thread in channel lets handleUpdate and sendQuit release it through
        // releaseChannel.
        gameState.channel= t;
        Thread dg = new Thread(t);
        dg.start();
    }

    private void handleTurn(ServerReply r, TurnThread t, boolean b) {
        if (r.errorFlag == 1) {
            t.finish(false);
            ui.initComponents();
            ui.showMainMenu(r.errorMessage);
        } else {
            // Option 1 only shows any incoming message. Other options also stop polling once the
            // game is finished, then play the received moves.
            byte x = r.option;
            GameListener cb = gameState.game;
            if (x != 1) {
                if (cb.isFinished())
                    t.finish(false);
                if (r.message != null)
                    cb.showIncomingMessage(r.message);
                cb.playMoves(r.moves);
                // Options 2 to 6 trigger a follow-up status query, whose reply is type 3 kind 8
                // and goes to handleUpdate.
                if (this.isTerminalStatus(x))
                    this.sendStatusQuery();
            } else if (r.message != null)
                cb.showIncomingMessage(r.message);
        }
    }

    private boolean isTerminalStatus(int i) {
        switch (i) {
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
                return true;
        }
        return false;
    }

    public void sendStatusQuery() {
        Message m = new Message((byte)3, this.gameId, (byte)8);
        m.playerId = this.playerId;
        m.gameId = gameState.gameId;
        m.count = gameState.score;
        Thread t = new Thread(new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null));
        t.start();
    }

    /**
     * The store holds one record, id 1, written as an int count followed by that many UTF key and
     * value pairs. An empty store gets an empty record 1 added, which savePrefs later overwrites.
     */
    public synchronized void loadPrefs() throws IOException, RecordStoreException {
        this.prefs = new Hashtable();
        RecordStore r = null;
        String s = "Prefs";
        int x;
        DataInputStream d = null;
        String s1;
        String s2;

        try {
            r = RecordStore.openRecordStore(s, true);
            if (r.getNumRecords() == 0) {
                r.addRecord(null, 0, 0);
            } else {
                // A null record is the empty placeholder, which leaves prefs empty.
                byte[] b = r.getRecord(1);
                if (b != null) {
                    ByteArrayInputStream bb = new ByteArrayInputStream(b);
		    d = new DataInputStream(bb);
                    x = d.readInt();

                    // The stored count drives the loop. A record shorter than its count throws,
                    // after the pairs read so far are already in prefs.
                    while (x-- > 0) {
                        s1 = d.readUTF();
                        s2 = d.readUTF();
                        this.prefs.put(s1, s2);
                    }
                }
            }
        } finally {
            if (d != null) {
                try {
                    d.close();
                } catch (Exception ignored) {
                }
            }

            if (r != null) {
                try {
                    r.closeRecordStore();
                } catch (Exception ignored) {
                }
            }
        }

    }

    /**
     * Opens the store without creating it, so loadPrefs must have run first to create the store
     * and record 1. prefs must not have been cleared yet.
     */
    public synchronized void savePrefs() throws IOException, RecordStoreException {
        RecordStore r = null;
        String s = "Prefs";
        String s1;
        String s2;
        ByteArrayOutputStream bb = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(bb);

        try {
            dos.writeInt(this.prefs.size());
            Enumeration e = this.prefs.keys();

            while(e.hasMoreElements()) {
                s1 = (String)e.nextElement();
                // Every value is written as a string, which matches what the put methods store.
                s2 = this.prefs.get(s1).toString();
                dos.writeUTF(s1);
                dos.writeUTF(s2);
            }

            byte[] b = bb.toByteArray();
            r = RecordStore.openRecordStore(s, false);
            r.setRecord(1, b, 0, b.length);
        } finally {
            try {
                dos.close();
            } catch (Exception ignored) {
            }

            if (r != null) {
                try {
                    r.closeRecordStore();
                } catch (Exception ignored) {
                }
            }

        }
    }

    public void clearPrefs() {
        // Calling this when prefs is already null throws, so each call must follow a loadPrefs.
        this.prefs.clear();
        this.prefs = null;
        System.gc();
    }

    public int getIntPref(String key, int i2) {
        String s = (String)this.prefs.get(key);
        if (s != null) {
        try {
		       // A value that is missing or not a valid int falls back to the supplied default.
		       return Integer.parseInt(s);
		       } catch (NumberFormatException ignored) {
		       }
        }
        return i2;
    }

    public long getLongPref(String key, long l) {
        String s1 = (String)this.prefs.get(key);
        if (s1 != null) {
            try {
	            return Long.parseLong(s1);
            }catch (NumberFormatException ignored) {
	    }
        }

        return l;
    }

    /**
     * Returns the supplied default only when the key is absent; stored values are returned as
     * text.
     */
    public String getStringPref(String key, String i) {
        Object o = this.prefs.get(key);
        return o != null ? o.toString() : i;
    }

    public void putIntPref(String key, int i) {
        this.putStringPref(key, Integer.toString(i));
    }

    public void putLongPref(String key, long l) {
        this.putStringPref(key, Long.toString(l));
    }

    public synchronized boolean putStringPref(String key, String s) {
        // Null keys or values are refused with false rather than stored, since Hashtable does not
        // accept null.
        if (key != null && s != null) {
            this.prefs.put(key, s);
            return true;
        } else {
            return false;
        }
    }

    public int getPollDelay() {
        return this.pollDelay;
    }

    public String getPlayerName() {
        return this.playerName;
    }

    public void setGameState(SessionState g) {
        gameState = g;
    }

    public void showMessage(String s) {
        ui.showExit(s);
    }

    public static final SessionManager getInstance() {
        // The first call creates the instance, which also starts the worker thread. The check is
        // not synchronized.
        return instance == null ? (instance = new SessionManager()) : instance;
    }

    public SessionState getGameState() {
        return gameState;
    }

    public void appendMessage(String s)
	{
	    // The pending message is detached while it is being rebuilt, then put back.
	    SavedGame s3 = this.pendingMessage;
	    pendingMessage = null;
	    if(s3 != null) {
		    // New text is appended on its own line, so "hi" followed by "bye" gives the text
		    // "hi\nbye".
		    StringBuffer s1 = new StringBuffer(s3.text);
    		s1.append("\n");
	    	s1.append(s); 
    		s3.text = s1.toString();
	    }
	    else {
		    // With nothing pending, a new SavedGame is created from this player to the current
		    // opponent, stamped with the current time.
		    s3 = new SavedGame(this.playerName, gameState.opponent, s, new Date());
    	}
	    pendingMessage = s3;
    }

    public void sendQuit() {
        // Polling is released before the quit request goes out, so no further poll requests follow
        // it.
        gameState.releaseChannel();
        Message m = new Message((byte)2, this.gameId, (byte)7);
        m.playerId = this.playerId;
        m.gameId = gameState.gameId;
        m.count =gameState.score;
        TurnThread t = new TurnThread(m, 0, 0, 0, this.outgoingQueue, this.incomingQueue, null);
        t.start();
    }

    private void handleNoop(ServerReply r, TurnThread t, boolean flag) {
    }

    public void leaveGame() {
	ui.initComponents();
        ui.showMainMenu(null);
        // The game id is read before clearing, since clearing sets gameState to null.
        this.clearGameIfMatch(gameState.gameId);
    }

    public void restartGame() {
        ui.initComponents();
        SessionState ng = new SessionState();

        // The settings are copied before clearGameIfMatch, because that call discards the old
        // state. The id, colours and phase are left unset for the new game.
        ng.title =gameState.title;
        ng.opponent = gameState.opponent;
        ng.gameType = gameState.gameType;
        ng.level =gameState.level;
        ng.timeout =gameState.timeout;
        ng.payload= gameState.payload;

        this.clearGameIfMatch(gameState.gameId);
        gameState = null;
        System.gc();	
        gameState = ng;
        // The copied settings are sent as a new game request, using the same opponent, type and
        // level.
        this.sendGameState();
    }

    public void endGame() {
        ui.initComponents();
        // The compose screen opens addressed to the opponent, which is read before the game state
        // is cleared.
        ui.showCompose(null, gameState.opponent);

        this.clearGameIfMatch(gameState.gameId);
    }
}
