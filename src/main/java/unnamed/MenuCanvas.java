/*
 * Shows a full-screen menu with a fixed title band, an optional greeting line, a logo and a
 * scrollable list of commands, and passes the chosen command to the GameScreen it was built with.
 * The title and the unselected list are each rendered into cached off-screen images, rebuilt only
 * when the canvas width changes. paint draws these images and then redraws the selected item over
 * the list in highlight colours. Key presses change selectedIndex or scrollOffset, and
 * fitsOnScreen decides which of the two changes.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class MenuCanvas extends Canvas {

    private final ActionCommand[] menuItems;
    private final Image logoImage;
    private final Font titleFont;
    private final Font smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private final int titleHeight;

    private final int backgroundColor;
    private final int fontColor;

    private final int selectFontColor;
    private final int selectBackgroundColor;
    private final int selectBorderColor;

    private final int titleBorderColor;
    private final int titleBackgroundColor;
    private final int titleFontColor;

    private final boolean showUser;
    private final boolean centerLogo;
    private int selectedIndex;
    /**
     * Zero or negative: how far the content below the title has been shifted up, in whole item
     * heights.
     */
    private int scrollOffset;
    private Image icon;
    /**
     * Height of the icon strip, which is also the width of each square icon cell; it stays 0 when
     * no icon loads.
     */
    private int iconSize;
    private Image titleImage;
    private Image menuImage;
    private final int itemHeight;

    /**
     * Returns null when the resource cannot be loaded, and each caller checks for null before
     * drawing.
     */
    private static Image loadImage(String name) {
        try {
            return Image.createImage(name);
        } catch (Exception e) {
			return null;//fail gracefully
        }
    }
    private final GameScreen app;

    public MenuCanvas(GameScreen app, ActionCommand[] menuItems) {
        setTitle(Resources.appTitle);
        setFullScreenMode(true);
        MIDlet midlet = app.getMidlet();
        this.app = app;
        this.menuItems = menuItems;
        titleFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
        titleHeight = titleFont.getHeight();
        // Each look setting comes from an application property, read through GameScreen's parsers
        // together with a literal colour or flag.
        titleBackgroundColor = GameScreen.parseInt(midlet.getAppProperty("MenuTitleBackgroundColor"), 0x282828);
        titleBorderColor = GameScreen.parseInt(midlet.getAppProperty("MenuTitleBorderColor"), 0x3b3b3b);
        titleFontColor = GameScreen.parseInt(midlet.getAppProperty("MenuTitleFontColor"), 0xff9905);
        backgroundColor = GameScreen.parseInt(midlet.getAppProperty("MenuBackgroundColor"), 0x000000);
        fontColor = GameScreen.parseInt(midlet.getAppProperty("MenuFontColor"), 0x499bd5);
        selectFontColor = GameScreen.parseInt(midlet.getAppProperty("MenuSelectFontColor"), 0x499bd5);
        selectBackgroundColor = GameScreen.parseInt(midlet.getAppProperty("MenuSelectBackgroundColor"), 0x0e283a);
        selectBorderColor = GameScreen.parseInt(midlet.getAppProperty("MenuSelectBorderColor"), 0x323232);
        showUser = GameScreen.parseBoolean(midlet.getAppProperty("MenuShowUser"), true);
        centerLogo = GameScreen.parseBoolean(midlet.getAppProperty("MenuCenterLogo"), true);
        logoImage = loadImage("/hovr/hovr.png");
        icon = loadImage("/hovr/icon.png");
        if (icon != null) {
            iconSize = icon.getHeight();
        }
        // A row fits the larger of the title font and the icon, plus 2 pixels above and 2 below: a
        // 24-pixel font and a 16-pixel icon give 28.
        itemHeight = 2 + (titleHeight > iconSize ? titleHeight : iconSize) + 2;
    }

    /**
     * The icon image is a horizontal strip of square cells. It is drawn shifted left by iconIndex
     * cells under a one-cell clip, so with 16-pixel cells index 2 shows pixels 32–47. The caller's
     * clip is saved and restored around the draw.
     */
    private void drawIcon(Graphics g, int iconIndex, int x, int y) {
        if (icon != null) {            
            int oldClipX = g.getClipX();
            int oldClipY = g.getClipY();
            int oldClipW = g.getClipWidth();
            int oldClipH = g.getClipHeight();
            g.setClip(x, y, iconSize, iconSize);
            g.drawImage(icon, x - iconIndex * iconSize, y, Graphics.LEFT | Graphics.TOP);
            g.setClip(oldClipX, oldClipY, oldClipW, oldClipH);
        }
    }

    private void drawItem(ActionCommand cmd, Graphics g, int menuItemWidth, int item, int y, int bgColor, int borderColor, int textColor) {

        y += item * itemHeight;

        g.setColor(bgColor);
        g.fillRect(0, y, menuItemWidth, itemHeight);
        g.setColor(borderColor);
        g.drawRect(0, y, menuItemWidth, itemHeight);

        String desc = cmd.getDescription();
        // The command's description picks the icon cell; cell 0 is used by the title band.
        int iconIdx =
                ("cmd:start".equals(desc)) ? 1
                : ("cmd:login".equals(desc)) ? 2
                : ("cmd:exit".equals(desc)) ? 6
                : ("cmd:help".equals(desc)) ? 4
                : ("cmd:community".equals(desc)) ? 5
                : 3;
                      
        drawIcon(g, iconIdx, 1 + 4, y + (itemHeight - iconSize) / 2);

        g.setColor(textColor);
        // Vertical centring uses titleFont's height, so callers set that font on g first.
        g.drawString(cmd.getLabel(), 10 + iconSize, y + (itemHeight - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Rebuilt only when the width differs from the cached image. Every item is drawn in normal
     * colours, with the border in the background colour so that no border shows.
     */
    private Image buildMenuImage() {
        int w = getWidth();
        if (menuImage != null && menuImage.getWidth() == w) {
            return menuImage;
        }
        menuImage = Image.createImage(w, menuItems.length * itemHeight);
        Graphics g = menuImage.getGraphics();
        g.setFont(titleFont);
        for (int item = 0; item < menuItems.length; item++) {
            drawItem(menuItems[item], g, w, item, 0, backgroundColor, backgroundColor, fontColor);
        }
        return menuImage;
    }

    /**
     * With no title there is no band, and paint and fitsOnScreen start the content at the top.
     */
    private Image buildTitleImage() {

        if (getTitle() == null) {
            return null;
        }
        int w = getWidth();
        if (titleImage != null && titleImage.getWidth() == w) {
            return titleImage;
        }
        
        // The band is the larger of icon and font height, plus 3 pixels of padding above and
        // below, with a border line along its bottom row.
        int h = 3 + (iconSize > titleFont.getHeight() ? iconSize : titleFont.getHeight()) + 3;
        titleImage = Image.createImage(w, h);
        Graphics g = titleImage.getGraphics();
        g.setColor(titleBackgroundColor);
        g.fillRect(0, 0, w, h);

        g.setColor(titleBorderColor);
        g.drawLine(0, h - 1, w, h - 1);

        drawIcon(g, 0, 1 + 3, 3);

        g.setFont(titleFont);
        g.setColor(titleFontColor);
        g.drawString(getTitle(), 8 + iconSize, (h - titleFont.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        return titleImage;
    }

    protected final void paint(Graphics g) {
        int w = getWidth();
        int h = getHeight();
        Image titleImg = null;
        int yStart = 0;
        g.setColor(backgroundColor);
        g.fillRect(0, 0, getWidth(), getHeight());
        // The title band is drawn before the translate so it stays in place. The clip then
        // excludes the band so scrolled content cannot draw over it.
        if ((titleImg = buildTitleImage()) != null) {
            g.drawImage(titleImg, 0, 0, Graphics.TOP | Graphics.LEFT);
            yStart += titleImg.getHeight();
            g.setClip(0, titleImg.getHeight(), w, getHeight() - titleImg.getHeight());
        }
        g.translate(0, scrollOffset);
        if (showUser) {
            String who = null;
            // The saved user is reloaded on every paint; only a three-element record counts as a
            // registered name.
            String[] user = Storage.loadUser();
            if (user != null && user.length == 3) {
                who = user[0];
            }
            g.setColor(fontColor);
            g.setFont(smallFont);
            String msg = "Unregistered";
            if (who != null) {
                msg = "Welcome " + who;
            }
            g.drawString(msg, w - smallFont.stringWidth(msg) - 5, yStart, Graphics.TOP | Graphics.LEFT);
            yStart += smallFont.getHeight();
        }
        if (logoImage != null) {
            g.drawImage(logoImage, centerLogo ? ((w - logoImage.getWidth()) / 2) : 5, yStart, Graphics.TOP | Graphics.LEFT);
            yStart += logoImage.getHeight();
        }

        Image menu;
        if ((menu = buildMenuImage()) != null) {
            g.drawImage(menu, 0, yStart, Graphics.TOP | Graphics.LEFT);
            g.setFont(titleFont);
            // The selected row is redrawn over the cached list at the same position, in highlight
            // colours.
            drawItem(menuItems[selectedIndex], g, w, selectedIndex, yStart, selectBackgroundColor, selectBorderColor, selectFontColor);
        }
    }

    protected final void keyPressed(int k) {
        // Game actions are checked first, and a key with no mapped action falls back to keypad 2,
        // 5 and 8. RIGHT acts as down and LEFT as up.
        switch (getGameAction(k)) {
            default:
                switch (k) {
                    case KEY_NUM8:
                        moveDown();
                        break;
                    case KEY_NUM5:
                        activateSelected();
                        break;
                    case KEY_NUM2:
                        moveUp();
                        break;
                }
                return;
            case RIGHT:
            case DOWN:
                moveDown();
                return;
            case FIRE:
                activateSelected();
                return;
            case LEFT:
            case UP:
                moveUp();
                return;
        }
    }

    private final void activateSelected() {
        ActionCommand c = menuItems[selectedIndex];
        if (menuItems != null) {
            app.handleCommand(c);
        }
    }

    /**
     * If the next item would sit outside the visible band, the list scrolls up one row instead and
     * the selection stays, so a later press tests again against the new offset. With rows of 28
     * the offset goes from 0 to −28. At the last item nothing happens.
     */
    private final void moveDown() {
        if (selectedIndex + 1 < menuItems.length) {
            if (fitsOnScreen(selectedIndex + 1)) {
                selectedIndex++;
            } else {
                scrollOffset -= itemHeight;
            }
            repaint();
        }
    }

    /**
     * Works like moveDown, but scrolling back stops at 0 so the content never moves below its
     * starting place. On the first item a press only scrolls back toward 0, which brings the
     * greeting and logo into view again.
     */
    private final void moveUp() {
        if (selectedIndex - 1 >= 0) {
            if (fitsOnScreen(selectedIndex - 1)) {
                selectedIndex--;
            } else {
                scrollOffset += itemHeight;
                if (scrollOffset > 0) {
                    scrollOffset = 0;
                }
            }
        } else {
            scrollOffset += itemHeight;
            if (scrollOffset > 0) {
                scrollOffset = 0;
            }
        }
        repaint();
    }

    /**
     * Works out the on-screen top of item i, counting one small-font line for the user name when
     * it is shown. The item must have at least one row of space above it and two rows below. With
     * a height of 320 and rows of 24, y must lie between 24 and 272.
     */
    private boolean fitsOnScreen(int i) {
        int y = scrollOffset;
        if (showUser) {
            y += smallFont.getHeight(); //user name
        }
        Image img;
        // The title band does not scroll, but the content begins below it, so its height still
        // counts.
        if ((img = buildTitleImage()) != null) {
            y += img.getHeight();
        }
        if (logoImage != null) {
            y += logoImage.getHeight();
        }
        y += i * itemHeight;
        if (y < itemHeight) {
            return false;
        }
        if (y + 2 * itemHeight > getHeight()) {
            return false;
        }
        return true;
    }

    /**
     * Full-screen mode is applied again each time the canvas becomes visible.
     */
    protected final void showNotify() {
        setFullScreenMode(true);
    }
}
