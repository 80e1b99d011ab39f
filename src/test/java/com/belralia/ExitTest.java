/*
 * Checks that choosing EXIT on the main menu ends the MIDlet: polling for up to about five
 * seconds, the emulator's current MIDlet must stop being this one.
 */
package com.belralia;

import static com.belralia.Phone.*;
import static org.junit.Assert.assertNotSame;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() throws Exception {
        start(true, 0);
        register("exit1", "pw");
        select("EXIT");
        for (int i = 0; i < 50 && MIDletBridge.getCurrentMIDlet() == midlet; i++) Thread.sleep(100);
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());
    }
}
