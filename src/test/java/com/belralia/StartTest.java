package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.SessionManager;

public class StartTest {
    @BeforeClass
    public static void startPhone() throws Exception {
        start(false, 9);
    }

    @Test
    public void freshStartShowsConnectScreenAndHelp() throws Exception {
        fresh();
        assertTrue(text(current()).contains("Help"));
        press("Help");
        waitFor("Playnet game network");
    }

    @Test
    public void trialStartedThirtyOneDaysAgoShowsExpiry() throws Exception {
        fresh();
        SessionManager s = SessionManager.getInstance();
        s.loadPrefs();
        s.putLongPref(midlet.getVersion() + "_VF", System.currentTimeMillis() - 31L * 24 * 3600 * 1000);
        s.savePrefs();
        s.clearPrefs();
        midlet.startApp();
        waitFor("Your game has expired");
        assertTrue(text(current()).startsWith("EXIT"));
    }

    @Test
    public void noServerReachableEndsOnExitScreenAfterRetries() throws Exception {
        fresh();
        press("Connect");
        waitFor("Internet connection failure.", 60);
    }
}
