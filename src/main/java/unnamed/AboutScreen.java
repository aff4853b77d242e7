package unnamed;

public final class AboutScreen {
	public SpriteSheet background;
	public int scrollOffset;
	public int ticks;
	public GameApp game;

	/**
	 * The picture is loaded when the screen is made, not when it is first shown.
	 */
	public AboutScreen(GameApp game) {
		this.game = game;
		// The About text is drawn inside the clip that this full-screen picture leaves.
		background = new SpriteSheet("/pic/menuscreen2.png", 1, 1, true);
	}
}
