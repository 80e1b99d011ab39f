/*
 * Drives the MIDlet through every job outside a game: connecting, registering, logging in, the
 * inbox, sending messages, the shared board, stats, personal info, preferences, help and about,
 * and logging out. One MIDlet and one local GameServer serve the whole class, and each test begins
 * with no record stores and a restarted MIDlet. Other players exist only on the server: the tests
 * create and feed them through account(), request() and the message helper, then check what the
 * phone's screens show. The text checked is what Phone.text joins with "|", so a string such as
 * "Login existing|Help|" also checks the order of rows.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.Message;
import unnamed.SavedGame;
import unnamed.ServerReply;
import unnamed.SessionManager;

/** The jobs outside a game, each tried through the phone's screens against the stand-in. */
public class AccountTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        // start(true, 0) opens GameServer on a free port and points the MIDlet's HTTP proxy at it,
        // so every request the phone makes reaches that server.
        start(true, 0);
    }

    @Before
    public void newPhone() throws Exception {
        // fresh() deletes every record store and calls startApp again, so a stored player id,
        // message or preference from an earlier test cannot change where Connect leads.
        fresh();
    }

    /**
     * Sends the server a type 1, sub 8 request with code 114 as player fromId, carrying a
     * SavedGame from one name to another; the inbox tests use it so that mail waits for the
     * recipient as if another client had sent it.
     */
    private static void message(String fromId, String from, String to, String body) throws Exception {
        Message m = new Message((byte) 1, "test", (byte) 8);
        m.playerId = fromId;
        m.gameMessage = new SavedGame(from, to, body, new Date());
        m.code = 114;
        request(m);
    }

    /**
     * Waiting for "Login existing" matters: the next step in each caller acts on the login list,
     * and select() would otherwise search whatever screen is showing.
     */
    private static void logout() throws Exception {
        select("Logout");
        press("OK");
        waitFor("Login existing");
    }

    @Test
    public void connectWithoutStoredIdOffersRegisterAndLogin() throws Exception {
        // Fresh record stores hold no player id, so Connect opens the register-or-login list
        // rather than the main menu.
        press("Connect");
        String auth = text(waitFor("Register new"));
        assertTrue(auth.contains("You must register or login"));
        assertTrue(auth.contains("Login existing|Help|"));
    }

    @Test
    public void registerChecksFieldsAndTakenName() throws Exception {
        press("Connect");
        select("Register new");
        // type() fills the form's text fields in order: name, password, confirmation. With an
        // empty name and the passwords "a" and "b", one alert reports both problems.
        type("", "a", "b");
        press("OK");
        String alert = text(waitFor("Please enter matching passwords."));
        assertTrue(alert.contains("Please enter your name."));
        type("reg1", "", "");
        press("OK");
        // Two empty passwords match, so this alert asks only for a password and says nothing about
        // matching.
        assertFalse(text(waitFor("Please enter password.")).contains("matching"));
        type("reg1", "pw", "pw");
        press("OK");
        waitFor("Welcome reg1");
        // Registering stores the id the server returned, so it is no longer the empty string that
        // logout leaves behind.
        assertFalse(SessionManager.getInstance().getPlayerId().equals(""));
        logout();
        select("Register new");
        type("reg1", "pw", "pw");
        press("OK");
        // text() follows the alert's next screen, so this also checks that the phone goes back to
        // the list with "Register new" after the taken-name alert.
        assertTrue(text(waitFor("The name reg1 is taken.")).contains("Register new"));
    }

    @Test
    public void loginChecksFieldsAndPassword() throws Exception {
        // account() makes log1 with password "pw" by protocol, so the phone logs into an account
        // it never registered itself.
        account("log1");
        press("Connect");
        select("Login existing");
        press("OK");
        assertTrue(text(waitFor("Please enter your name.")).contains("Please enter password."));
        type("log1", "bad");
        press("OK");
        assertTrue(text(waitFor("Wrong name or password.")).contains("Login existing"));
        type("log1", "pw");
        press("OK");
        waitFor("Welcome log1");
    }

    /**
     * Calling startApp without fresh() keeps the record stores, so the id saved by register()
     * sends Connect straight to the welcome menu.
     */
    @Test
    public void nextStartWithStoredIdGoesStraightToMainMenu() throws Exception {
        register("next1", "pw");
        midlet.startApp();
        press("Connect");
        waitFor("Welcome next1");
    }

    @Test
    public void inboxReceivesReadsAndDeletesMessages() throws Exception {
        String bob = account("bob1");
        register("ann1", "pw");
        message(bob, "bob1", "ann1", "first");
        // The inbox row shows two counts; here they go from 0/0 to 1/1 once the message is fetched
        // and to 0/1 once it has been opened.
        select("Inbox (0/0)");
        press("Check messages");
        waitFor("bob1");
        press("Back");
        select("Inbox (1/1)");
        select("bob1");
        assertTrue(text(waitFor("Read message")).contains("[bob1] : first"));
        press("Reply");
        assertTrue(text(waitFor("Send message")).contains("To:bob1"));
        press("Cancel");
        press("Back");
        // Back from the read message to the main menu shows the lowered first count.
        waitFor("Inbox (0/1)");
        message(bob, "bob1", "ann1", "second");
        message(bob, "bob1", "ann1", "third");
        select("Inbox");
        press("Check messages");
        waitFor("bob1|bob1|bob1|");
        press("Delete old");
        // After three messages, one of them already opened, "Delete old" leaves two rows; Delete
        // then removes the selected row and "Delete all" the last.
        waitFor("Inbox|bob1|bob1|Back");
        select("bob1");
        press("Delete");
        waitFor("Inbox|bob1|Back");
        press("Delete all");
        waitFor("Inbox|Back");
        press("Back");
        logout();
        // This message is sent while ann1 is logged out; it still shows as 1/1 after the next
        // login.
        message(bob, "bob1", "ann1", "later");
        select("Login existing");
        type("ann1", "pw");
        press("OK");
        waitFor("Inbox (1/1)");
    }

    @Test
    public void sendMessageReachesRecipient() throws Exception {
        String dan = account("dan1");
        register("cat1", "pw");
        select("Inbox");
        press("Send message");
        // OK with no recipient raises the alert, and Send with an empty text raises the second one
        // at 163.
        press("OK");
        waitFor("Please enter the message recipient.");
        type("dan1");
        press("OK");
        press("Send");
        waitFor("Please enter the message.");
        type("hello dan");
        press("Send");
        waitFor("Check messages");
        // A type 1, sub 9 request as dan1 with code 114 returns dan1's mail from the server; the
        // first item shows cat1's text arrived intact.
        Message m = new Message((byte) 1, "test", (byte) 9);
        m.playerId = dan;
        m.code = 114;
        SavedGame got = (SavedGame) request(m).items.elementAt(0);
        assertEquals("cat1", got.sender);
        assertEquals("hello dan", got.text);
    }

    @Test
    public void boardShowsPostsAndSendsOne() throws Exception {
        register("post1", "pw");
        select("Board");
        waitFor("Chess Board");
        press("Send");
        waitFor("New message");
        type("good game all");
        press("Send");
        // The board lists each post as "[sender] : text", so the new post comes back under the
        // poster's name.
        assertTrue(text(waitFor("Chess Board")).contains("[post1] : good game all"));
    }

    @Test
    public void statsShowRankPointsAndLevel() throws Exception {
        register("stat1", "pw");
        select("See Stats");
        String stats = text(waitFor("Chess Statistics"));
        assertTrue(stats, stats.contains("0 games finished."));
        // A player with no finished games shows rank 1, no points and level 0, in that order.
        assertTrue(stats, stats.contains("Rank: 1|Points: 0|Level: 0|"));
    }

    @Test
    public void setInfoIsStoredAndShownAgain() throws Exception {
        register("info1", "pw");
        select("Set Info");
        // The form's three text fields are email, phone and greeting; reopening shows each label
        // followed by the stored value.
        type("a@b.c", "12345", "hi all");
        press("OK");
        waitFor("Your info is updated.");
        select("Set Info");
        waitFor("Enter your email:a@b.c|Enter your phone:12345|Enter your greeting:hi all|");
    }

    @Test
    public void preferencesAreSavedAndFollowed() throws Exception {
        register("pref1", "pw");
        select("Preferences");
        Form f = (Form) waitFor("Max move time");
        ((Gauge) f.get(0)).setValue(20);
        choose(1);
        press("OK");
        select("Preferences");
        f = (Form) waitFor("Max move time");
        assertEquals(20, ((Gauge) f.get(0)).getValue());
        assertEquals(1, ((ChoiceGroup) f.get(1)).getSelectedIndex());
        // The saved choices reach SessionManager: after gauge 20 and choice 1, the poll delay
        // reads 65 and the poll frequency equals the MIDlet's slow period.
        assertEquals(65, SessionManager.getInstance().getPollDelay());
        assertEquals(midlet.getSlowPeriod(), SessionManager.getInstance().getPollFrequency());
    }

    @Test
    public void helpAndAbout() throws Exception {
        register("help1", "pw");
        select("Help");
        waitFor("time-bar");
        press("OK");
        select("About");
        String about = text(waitFor("Game name:"));
        assertTrue(about, about.contains("Game name: Chess|Version: 2.2enCf|"));
        assertTrue(about, about.contains("Number of days until expiration: 30|"));
    }

    @Test
    public void logoutCancelKeepsIdAndOkErasesIt() throws Exception {
        register("out1", "pw");
        select("Logout");
        // Cancel on the logout question goes back to the welcome menu; only OK clears the stored
        // id to the empty string.
        press("Cancel");
        waitFor("Welcome out1");
        logout();
        assertEquals("", SessionManager.getInstance().getPlayerId());
    }
}
