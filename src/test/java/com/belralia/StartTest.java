/*
 * Runs the emulated phone, started once for the whole class, through start-up paths: the first
 * screen and its Help, a trial backdated past expiry through the stored prefs, a connect with no
 * server to answer, and painting a canvas after release.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ImageCanvas;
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
        // The L makes the product a long: 31 days is 2,678,400,000 ms, which is more than an int
        // can hold.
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

    @Test
    public void connectScreenReleasedOnConnectStillPaints() throws Exception {
        ImageCanvas c = new ImageCanvas(midlet, "/cotopia2.png", "wireless", new Command[0]);
        c.release();
        // There is no assertion here, so the test passes as long as painting after release throws
        // nothing.
        c.paint(Image.createImage(10, 10).getGraphics());
    }
}
