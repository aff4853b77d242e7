/*
 * Holds the main menu's images and selected entry, and draws the menu: a blinking background, a
 * centered frame of six rows, a sound on/off sprite chosen by musicEnabled, and two animated
 * cursors flanking the selected row. MainCanvas.run changes selected from key input, and each draw
 * call advances tick, which drives both animations.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class MenuScreen {

    private SpriteSheet menuFrame;
    private SpriteSheet cursorIdle;
    private SpriteSheet cursorAnim;
    private SpriteSheet soundOnSprite;
    private SpriteSheet soundOffSprite;
    private SpriteSheet background;
    private SpriteSheet backgroundBlink;
    private int tick;
    public int selected;
    public GameApp game;

    public MenuScreen(GameApp game) {
        tick = 0;
        selected = 0;
        this.game = game;
        background = new SpriteSheet("/pic/menuscreen.png", 1, 1, true);
        backgroundBlink = new SpriteSheet("/pic/menuscreen1.png", 1, 1, true);
        cursorIdle = new SpriteSheet("/pic/curseur-anim2.png", 3, 1, true);
        cursorAnim = new SpriteSheet("/pic/curseur-anim.png", 3, 1, true);
        menuFrame = new SpriteSheet("/pic/SMenu.png", 1, 1, true);
        soundOnSprite = new SpriteSheet("/pic/OnOff_On.png", 1, 1, true);
        soundOffSprite = new SpriteSheet("/pic/OnOff_Off.png", 1, 1, true);
    }

    public final void draw(Graphics graphics) {
        int spriteHeight;
        int offsetY;
        tick++;
        if (background != null) {
            background.drawImage(graphics, 0, 0);
            // The overlay shows while tick % 10 is 5 to 9, so the background blinks for half of
            // every ten frames.
            if (tick % 10 > 4) {
                backgroundBlink.drawImage(graphics, 0, 0);
            }
            menuFrame.drawImage(graphics, (game.screenWidth - menuFrame.imageWidth) / 2, background.imageHeight - menuFrame.imageHeight - 34);
        }
        // The frame holds six equal rows. offsetY starts at the frame top, raised by half the
        // difference between cursor and row height so the cursor is centered on its row. For
        // example, a 120-pixel frame gives 20-pixel rows, and a 30-pixel cursor starts 5 pixels
        // above the frame.
        spriteHeight = menuFrame.imageHeight / 6;
        offsetY = background.imageHeight - menuFrame.imageHeight - 34 - (cursorIdle.imageHeight - spriteHeight) / 2;
        for (int i = 0; i < 6; i++) {
            if (i == 2) {
                if (game.musicEnabled) {
                    soundOnSprite.drawImage(graphics, 145, 180);
                } else {
                    soundOffSprite.drawImage(graphics, 145, 180);
                }
            }
            if (selected == i) {
                // (tick >> 2) % 3 changes frame every 4 ticks over 3 frames. The right cursor
                // plays the same frames in reverse order.
                cursorIdle.drawFrame(graphics, 18, offsetY, (tick >> 2) % 3);
                // The right cursor's image is loaded on first use. Its x of screenWidth - 18 -
                // frameWidth mirrors the left cursor's x of 18.
                if (!cursorAnim.loaded) {
                    cursorAnim.loadImage();
                }
                if (cursorAnim.loaded) {
                    cursorAnim.drawFrame(graphics, (-18 + cursorAnim.screenWidth) - cursorAnim.frameWidth, offsetY + 0, 2 - (tick >> 2) % 3);
                }
            }
            offsetY += spriteHeight;
        }
    }
}
