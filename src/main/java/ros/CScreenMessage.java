/*
 * An immutable text and level pair; getText exposes the text, and the level is read from the
 * public field.
 */
package ros;

/**
 * A message shown to a user on the next page; level 0 success, 1 info, 2 warning, 3 error.
 */
public class CScreenMessage {
	public final String text;
	public final int level;

	public CScreenMessage(String text, int level) {
		this.text = text;
		this.level = level;
	}

	public String getText() {
		return text;
	}
}
