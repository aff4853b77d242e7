package unnamed;

public final class HighScoreScreen {

    public GameApp game;
    public int lineHeight;
    public String[] names;
    public int[] scores;
    public SpriteSheet board;

    /**
     * Copies the stored names and scores by reference, then closes the store; the loop body does
     * the same thing each time.
     */
    public HighScoreScreen(GameApp pending) {
        game = pending;
        board = new SpriteSheet("/pic/pai.png", 1, 1, true);
        ScoreStore scores1 = new ScoreStore(game);
        for (int i = 0; i < 10; i++) {
            names = scores1.names;
            scores = scores1.scores;
        }
        scores1.close();
        lineHeight = 26;
    }
}
