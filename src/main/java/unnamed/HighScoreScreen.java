/*
 * Loads a full-screen board image and takes the name and score arrays from a freshly opened
 * ScoreStore, then closes it. MainCanvas.paint draws the first ten entries.
 */
package unnamed;

public final class HighScoreScreen {

    public GameApp game;
    public int lineHeight;
    public String[] names;
    public int[] scores;
    public SpriteSheet board;

    public HighScoreScreen(GameApp game) {
        this.game = game;
        board = new SpriteSheet("/pic/pai.png", 1, 1, true);
        ScoreStore store = new ScoreStore(game);
        for (int i = 0; i < 10; i++) {
            names = store.names;
            scores = store.scores;
        }
        store.close();
        lineHeight = 26;
    }
}
