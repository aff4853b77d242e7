package unnamed;

/**
 * appTitle is the title of the licence-check form.
 */
final class Resources {
	/** The game's title, the same as MIDlet-Name in the manifest. */
	static final String appTitle = "Chroma Well";
}
