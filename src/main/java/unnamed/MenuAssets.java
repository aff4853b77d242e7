/*
 * Holds menu state: two single-frame images loaded at construction, a scroll offset starting at
 * zero, and the app reference.
 */
package unnamed;

public final class MenuAssets {
	public SpriteSheet menuBackground;
	public SpriteSheet helpInfo;
	public int scrollOffset;
	public GameApp app;

	public MenuAssets(GameApp app) {
		scrollOffset = 0;
		this.app = app;
		menuBackground = new SpriteSheet("/pic/menuscreen2.png", 1, 1, true);
		helpInfo = new SpriteSheet("/pic/HelpInfo.png", 1, 1, true);
	}
}
