/*
 * Extends the MIDP Command with three extra text fields (a shortcut key, short label and
 * description) and a Runnable, each exposed through a read-only getter. Both public constructors
 * delegate to the private one, which passes label, type and priority up to Command.
 */
package unnamed;

import javax.microedition.lcdui.Command;

final class ActionCommand extends Command {
	private final String shortcutKey;
	private final String shortLabel;
	private final String description;
	private final Runnable action;

	private ActionCommand(String shortcutKey, int commandType, int priority, String description, String shortLabel, String label, Runnable action) {
		super(label, commandType, priority);
		this.shortcutKey = shortcutKey;
		this.description = description;
		this.shortLabel = shortLabel;
		this.action = null;
	}

	public ActionCommand(String shortcutKey, int commandType, int priority, String description, String shortLabel, String label) {
		this(null, commandType, priority, description, shortLabel, label, null);
	}

	/**
	 * Argument order differs from the six-argument form: description and label come first, then
	 * type and priority, and no short label is kept.
	 */
	public ActionCommand(String description, String label, int commandType, int priority) {
		this(null, commandType, priority, description, null, label, null);
	}

	public final String getShortcutKey() {
		return shortcutKey;
	}

	public final String getShortLabel() {
		return shortLabel;
	}

	public final String getDescription() {
		return description;
	}

	public final Runnable getAction() {
		return action;
	}
}
