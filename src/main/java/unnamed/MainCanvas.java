/*
 * A full-screen canvas that runs the whole game flow: a splash countdown, then a main menu, a
 * puzzle round, help, about and high-score screens, and a name-entry form after a round ends. Its
 * own thread loops over whichever screen fields are non-null, reading key flags on the shared
 * GameApp, changing state and requesting repaints. paint draws from those same fields, so a screen
 * shows and runs while its field is set. Moving between screens means clearing one field and
 * constructing the next, most often a fresh MenuScreen.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import game.GameMidlet;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

public final class MainCanvas extends FullCanvas implements Runnable, CommandListener {

    private Command backCommand;
    private Command okCommand;
    private TextField nameField;
    private SpriteSheet splash;
    private AboutScreen about;
    private MenuAssets help;
    private GameMidlet midlet;
    private MenuScreen menu;
    /**
     * The puzzle round in play. It is set by the menu's first entry and cleared when update
     * returns -1 or -5.
     */
    public PuzzleBoard round;
    /**
     * Set after name entry or from the menu, and cleared by fire or 5 in run's scores loop.
     */
    public HighScoreScreen scores;
    private boolean active;
    private int stage;
    private String playerName;
    /**
     * Score of the round that just ended, kept from the round's end until the name form's OK
     * stores it.
     */
    private int score;
    private Form topListForm;
    public GameApp game;
    /**
     * Splash frame counter. paint lowers it by one per frame down to 0, and run lowers it once
     * more to -1 after building game.
     */
    public int countdown;

    /**
     * Counts down from 100 frames; the splash image shows only once the countdown reaches 20 or
     * below, and input is ignored until it has passed zero.
     */
    public MainCanvas(GameMidlet midlet) {
        // Both commands belong only to the name-entry form built when a round ends.
        backCommand = new Command("BACK", Command.BACK, 0);
        okCommand = new Command("OK", Command.OK, 0);
        active = false;
        countdown = 100;
        menu = null;
        round = null;
        help = null;
        about = null;
        this.midlet = midlet;
        new SpriteSheet("/pic/mo.png", 1, 1, true);
        splash = new SpriteSheet("/pic/sp.png", 1, 1, true);
        new SpriteSheet("/pic/m8.png", 1, 1, true);
        // The thread starts at once. During the splash it only requests repaints, and those
        // repaints drive the countdown.
        new Thread(this).start();
    }

    /**
     * Key events are dropped until the countdown is negative, because the run thread creates game
     * at zero and only then counts down to -1.
     */
    public final void keyPressed(int i) {
        if (countdown >= 0) {
            return;
        } else {
            game.pressKey(i);
            return;
        }
    }

    /**
     * Uses the same gate as keyPressed, so game is never touched before run has built it.
     */
    public final void keyReleased(int i) {
        if (countdown >= 0) {
            return;
        } else {
            game.releaseKey(i);
            return;
        }
    }

    /**
     * Draws every screen whose field is non-null, in order scores, round, menu, help, about;
     * later ones paint over earlier ones.
     */
    public final void paint(Graphics g0) {
        // The splash appears for the final 21 frames of the countdown (20 down to 0), centered on
        // a white 240x320 screen.
        if (countdown <= 20 && countdown >= 0) {
            g0.setColor(0xffffff);
            g0.fillRect(0, 0, 240, 320);
            splash.drawImage(g0, (240 - splash.imageWidth) / 2, (320 - splash.imageHeight) / 2);
        }
        // Painting drives the countdown, so each repaint consumes one frame.
        if (countdown > 0) {
            countdown--;
        }
        if (scores != null) {
            HighScoreScreen screen = scores;
            if (screen.board != null) {
                g0.setClip(0, 0, 240, 320);
                g0.setColor(0);
                g0.fillRect(0, 0, 240, 320);
                screen.board.drawImage(g0, 0, 0);
                g0.setColor(0);
                // Draws ten rows 26 pixels apart from y=30, so the last row is at y=264. Rank goes
                // at x=15, name at x=65 and score at x=120. names and scores must each hold at
                // least ten entries.
                for (int i = 0; i < 10; i++) {
                    g0.drawString((i + 1) + "", 15, 30 + i * screen.lineHeight, 0);
                    g0.drawString(screen.names[i], 65, 30 + i * screen.lineHeight, 0);
                    g0.drawString("" + screen.scores[i], 120, 30 + i * screen.lineHeight, 0);
                }
                // Anchor 17 is Graphics.HCENTER | Graphics.TOP, so the hint is centered on x=120.
                g0.drawString("Press 5/fire to return", 120, 180, 17);
            } else {
                g0.setClip(0, 0, 240, 320);
                g0.setColor(220, 170, 244);
                g0.fillRect(0, 0, 240, 320);
            }
        }
        if (round != null) {
            round.paint(g0);
        }
        if (menu != null) {
            menu.draw(g0);
        }
        if (help != null) {
            MenuAssets screen = help;
            // scrollOffset advances one pixel per paint and wraps to 0 after 600. The help image
            // is drawn at y = 184 - scrollOffset, so it scrolls upward and then restarts. For
            // example, at offset 100 its top is at y=84.
            screen.scrollOffset++;
            if (screen.scrollOffset > 600) {
                screen.scrollOffset = 0;
            }
            if (screen.menuBackground != null) {
                g0.setColor(47, 170, 39);
                g0.fillRect(0, 0, 240, 320);
                g0.setClip(0, 0, 176, 208);
                screen.menuBackground.drawImage(g0, 0, 0);
                // Keeps the scrolling help image inside a region that starts at y=50.
                g0.setClip(0, 50, 176, 208);
                screen.helpInfo.drawImage(g0, (240 - screen.helpInfo.imageWidth) / 2, 184 - screen.scrollOffset);
            } else {
                g0.setClip(0, 0, 240, 320);
                g0.setColor(220, 170, 244);
                g0.fillRect(0, 0, 240, 320);
            }
        }
        if (about != null) {
            AboutScreen screen = about;
            // The text position comes from scrollOffset, which run moves with the up and down
            // keys, not from ticks.
            screen.ticks++;
            if (screen.ticks > 600) {
                screen.ticks = 0;
            }
            if (screen.background != null) {
                g0.setColor(47, 170, 39);
                g0.fillRect(0, 0, 240, 320);
                screen.background.drawImage(g0, 0, 0);
                g0.setColor(3381555);
                g0.fillRect(0, 65, 240, 320);
                g0.setColor(255, 255, 255);
                // Lines sit 15 pixels apart starting at y = 10 + offset, each centered on x=120.
                int offset = screen.scrollOffset;
                g0.drawString("Brightsoft is", 120, 10 + offset, 17);
                g0.drawString("a professional", 120, 25 + offset, 17);
                g0.drawString("company which", 120, 40 + offset, 17);
                g0.drawString("deals in mobile", 120, 55 + offset, 17);
                g0.drawString("games and other", 120, 70 + offset, 17);
                g0.drawString("mobile products,", 120, 85 + offset, 17);
                g0.drawString("you can find", 120, 100 + offset, 17);
                g0.drawString("the best and ", 120, 115 + offset, 17);
                g0.drawString("cheapest games", 120, 130 + offset, 17);
                g0.drawString("here which can", 120, 145 + offset, 17);
                g0.drawString("make your game", 120, 160 + offset, 17);
                g0.drawString("experience much", 120, 175 + offset, 17);
                g0.drawString("more wonderful,", 120, 190 + offset, 17);
                g0.drawString("each game is", 120, 205 + offset, 17);
                g0.drawString("selected carefully", 120, 220 + offset, 17);
                g0.drawString("by our professional", 120, 235 + offset, 17);
                g0.drawString("staffs in order", 120, 250 + offset, 17);
                g0.drawString("to make you", 120, 265 + offset, 17);
                g0.drawString("satisfied. If you", 120, 280 + offset, 17);
                g0.drawString("have any questions", 120, 295 + offset, 17);
                g0.drawString("or suggestions,", 120, 310 + offset, 17);
                g0.drawString(" please login", 120, 325 + offset, 17);
                g0.drawString("our website ", 120, 340 + offset, 17);
                g0.drawString("www.brightsoft.example", 120, 355 + offset, 17);
                g0.drawString("to find the", 120, 370 + offset, 17);
                g0.drawString(" answers or email", 120, 385 + offset, 17);
                g0.drawString(" us at support@", 120, 400 + offset, 17);
                g0.drawString("brightsoft.example,", 120, 415 + offset, 17);
                g0.drawString("we will be", 120, 430 + offset, 17);
                g0.drawString("always there", 120, 445 + offset, 17);
                g0.drawString("and waiting", 120, 460 + offset, 17);
                g0.drawString("for you!", 120, 475 + offset, 17);
            } else {
                g0.setClip(0, 0, 240, 320);
                g0.setColor(220, 170, 244);
                g0.fillRect(0, 0, 240, 320);
            }
        }
    }

    public final void run() {
        while (true) {
            // Runs only once. Decrementing to -1 after building game stops this block from
            // repeating and opens the key gate in keyPressed.
            if (countdown == 0) {
                game = new GameApp(1);
                game.computeCharMetrics();
                game.playMidi("/music/music.mid");
                game.playTrack(0);
                countdown--;
                menu = new MenuScreen(game);
            }
            // while the splash is counting down only repaint, then wait before handling screens
            boolean handleScreens;
            if (countdown > 0) {
                repaint();
                handleScreens = false;
            } else {
                sleepMillis(30);
                handleScreens = true;
            }
            // A pass over the screens runs each set screen's own loop; a pass that finds none set
            // breaks back to the outer countdown check, which after the splash waits 30 ms first.
            while (true) {
                if (handleScreens) {
                    if (menu != null) {
                        MenuScreen current = menu;
                        // Up or 2 moves the cursor up, wrapping from 0 to 5. Without sound
                        // support, entry 2 is skipped and the cursor lands on 1.
                        if (current.game.keyUp || current.game.digitKeys[2]) {
                            if (--current.selected < 0) {
                                current.selected = 5;
                            }
                            if (!current.game.soundSupported && current.selected == 2) {
                                current.selected = 1;
                            }
                            // The flags are cleared here so that one press moves the cursor one
                            // step, not one step per pass.
                            current.game.keyUp = false;
                            current.game.digitKeys[2] = false;
                        }
                        // Down or 8 wraps from 5 to 0. Without sound support, entry 2 is skipped
                        // and the cursor lands on 3.
                        if (current.game.keyDown || current.game.digitKeys[8]) {
                            if (++current.selected == 6) {
                                current.selected = 0;
                            }
                            if (!current.game.soundSupported && current.selected == 2) {
                                current.selected = 3;
                            }
                            current.game.keyDown = false;
                            current.game.digitKeys[8] = false;
                        }
                        int pending;
                        // Fire, star, 5 or hash chooses the entry. Entries other than 2 become
                        // action code selected + 1: for example, selected 0 gives 1 (a new round)
                        // and selected 5 gives 6.
                        if (current.game.keyFire || current.game.keyStar || current.game.digitKeys[5]
                                || current.game.keyHash) {
                            current.game.resetKeys();
                            if (current.selected != 2) {
                                pending = current.selected + 1;
                            } else {
                                // the third entry toggles the music
                                if (current.game.musicEnabled) {
                                    current.game.pauseMusic();
                                    current.game.musicEnabled = false;
                                } else {
                                    current.game.musicEnabled = true;
                                    current.game.playTrack(0);
                                }
                                pending = 0;
                            }
                        } else {
                            pending = 0;
                        }
                        repaint();
                        // An action clears the menu, so the next pass falls through to the screen
                        // loops below. Codes 0 and 3 keep it.
                        if (pending != 0 && pending != 3) {
                            menu = null;
                        }
                        if (pending == 1) {
                            stage = 0;
                            round = new PuzzleBoard(stage, game, 0xae, 0x2d, 0xcd, 0xa9, 0xb4, 0xd0);
                        }
                        if (pending == 2) {
                            help = new MenuAssets(game);
                        }
                        if (pending == 4) {
                            about = new AboutScreen(game);
                        }
                        if (pending == 5) {
                            scores = new HighScoreScreen(game);
                        }
                        if (pending == 6) {
                            GameMidlet app;
                            (app = this.midlet).destroyApp(false);
                            WRAPPER.verifyLicense(app);
                        }
                        // Clearing handleScreens and continuing makes the inner loop sleep 30 ms
                        // and return here. The menu is therefore polled about every 30 ms without
                        // going back to the outer loop.
                        handleScreens = false;
                        continue;
                    }
                    // Each round frame, update returns one of these: 0 to keep going; -1 to end
                    // the round and open the name form; -5 to return to the menu; or 100 plus a
                    // level number to store progress and advance. After that the thread sleeps 25
                    // ms.
                    while (round != null) {
                        int pending = round.update();
                        repaint();
                        if (pending != 0) {
                            if (pending == -1) {
                                score = round.score;
                                round = null;
                                sleepMillis(10);
                                game.pauseMusic();
                                // The form takes over the display. The thread keeps looping with
                                // no screen set until commandAction shows the high scores and
                                // returns the display to this canvas.
                                topListForm = new Form("TOP LIST");
                                // The field allows at most 3 characters. Constraint 0 is
                                // TextField.ANY.
                                nameField = new TextField("ENTER NAME\uff1a", "", 3, 0);
                                topListForm.append(nameField);
                                topListForm.addCommand(okCommand);
                                topListForm.addCommand(backCommand);
                                topListForm.setCommandListener(this);
                                GameMidlet.display.setCurrent(topListForm);
                            }
                            if (pending == -5) {
                                round = null;
                                sleepMillis(10);
                                if (game.musicEnabled) {
                                    game.resumeMusic();
                                }
                                menu = new MenuScreen(game);
                            }
                            // For example, 103 gives level 3. It replaces the value stored at
                            // index 1 only if larger, so the store keeps the highest level
                            // reached; then the round starts its next level.
                            if (pending > 99) {
                                int level = pending - 100;
                                ScoreStore store = new ScoreStore(game);
                                if (store.values[1] < level) {
                                    store.setValue(1, level);
                                }
                                store.close();
                                round.startLevel(++round.level);
                                sleepMillis(50);
                            }
                        }
                        sleepMillis(25);
                    }
                    // Help stays up until fire, then returns to a new menu, polling every 15 ms.
                    while (help != null) {
                        MenuAssets screen = help;
                        boolean s;
                        if (screen.app.keyFire) {
                            screen.app.resetKeys();
                            s = true;
                        } else {
                            s = false;
                        }
                        repaint();
                        if (s) {
                            help = null;
                            menu = new MenuScreen(game);
                        }
                        sleepMillis(15);
                    }
                    // On each 15 ms pass where the up flag is set, scrollOffset drops by one and
                    // paint shifts the text up a pixel. Down does the reverse, and fire returns to
                    // the menu.
                    while (about != null) {
                        AboutScreen screen = about;
                        if (screen.game.keyUp) {
                            screen.scrollOffset--;
                        }
                        if (screen.game.keyDown) {
                            screen.scrollOffset++;
                        }
                        boolean s;
                        if (screen.game.keyFire) {
                            screen.game.resetKeys();
                            s = true;
                        } else {
                            s = false;
                        }
                        repaint();
                        if (s) {
                            about = null;
                            menu = new MenuScreen(game);
                        }
                        sleepMillis(15);
                    }
                    while (scores != null) {
                        HighScoreScreen screen = scores;
                        boolean s;
                        // Either fire or the 5 key leaves the score screen for a new menu.
                        if (!screen.game.keyFire && !screen.game.digitKeys[5]) {
                            s = false;
                        } else {
                            screen.game.resetKeys();
                            s = true;
                        }
                        repaint();
                        if (s) {
                            scores = null;
                            menu = new MenuScreen(game);
                        }
                        sleepMillis(15);
                    }
                    // No screen loop is active, so control returns to the outer loop, which checks
                    // the countdown again.
                    break;
                }
                sleepMillis(30);
                handleScreens = true;
            }
        }
    }

    /**
     * An interruption only ends the sleep early; it is swallowed, so the game loop keeps running.
     */
    private static void sleepMillis(int millis) {
        try {
            Thread.sleep(millis);
            return;
        } catch (InterruptedException e) {
            return;
        }
    }

    /**
     * OK with a blank or all-space name returns early and leaves the form up for another try. The
     * back command skips saving.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String name = nameField.getString();
            if (name.trim().length() <= 0) {
                return;
            }
            // Removing the commands first leaves only a saving message, with nothing left to press
            // while the store writes.
            topListForm.removeCommand(okCommand);
            topListForm.removeCommand(backCommand);
            topListForm.deleteAll();
            topListForm.append("Saving,please wait.");
            playerName = name;
            // The store is opened, the score inserted, the data saved and the store closed, in
            // that order, before the score screen reads it again.
            ScoreStore store = new ScoreStore(game);
            store.insertScore(playerName, score);
            store.save();
            store.close();
            if (game.musicEnabled) {
                game.playTrack(0);
            }
        } else if (command == backCommand && game.musicEnabled) {
            game.playTrack(0);
        }
        // Both OK and back end here. The score screen is built after any save, so a just-stored
        // entry appears. Handing the display back to this canvas lets the run thread enter its
        // scores loop.
        scores = new HighScoreScreen(game);
        GameMidlet.display.setCurrent(this);
    }

    /**
     * Only pauses the round when its menu is not already open. During the splash there is no game
     * yet, and so no music to pause.
     */
    public final void pause() {
        if (round != null && !round.menuOpen) {
            round.paused = true;
        }
        if (game != null && game.musicEnabled) {
            game.pauseMusic();
        }
    }
}
