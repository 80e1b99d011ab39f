package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI device API, which no registry serves: a Canvas that takes the whole
 * screen. A Nokia phone brings the real class.
 */
public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        // Commands can still be added here, unlike Nokia's FullCanvas, where addCommand throws
        // IllegalStateException.
        setFullScreenMode(true);
    }
}
