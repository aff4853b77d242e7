/*
 * Stand-in for Nokia's UI API (com.nokia.mid.ui.FullCanvas), which no registry serves: only what
 * MainCanvas uses, a Canvas that draws over the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Unlike Nokia's FullCanvas, this stub has no soft-key constants such as KEY_SOFTKEY1.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
