package app.cache2;

import app.collect.immutable.Messages;

/** Register text formats. */
public class TextFormat {
	/** 1 if the application website is not the German one, else 0. */
	public static final int nonGermanFlag = !Messages.translate("application.website").contains("/de") ? 1 : 0;
	
	/**
	 * Numbered register text, with a default text for an empty one.
	 *
	 * @param reg   register index
	 * @param text  raw register text in the register
	 * @return register text
	 */
	public static String formatNumbered(int reg, String text) {
		// An empty text is replaced by the default, e.g. reg 3 and "" give "#03 iTrain rules".
		// Numbers pad to two digits, so 123 prints as "#123".
		return String.format("#%02d %s", reg, text.isEmpty() ? "iTrain rules" : text);
	}
	
	/**
	 * Register number between arrows, followed by the text.
	 *
	 * @param reg   register index
	 * @param text  raw register text in the register
	 * @return register text
	 */
	public static String formatArrow(int reg, String text) {
		// Puts the number between a right and a left arrow, e.g. reg 7 and "x" give "→07← x".
		return String.format("\u2192%02d\u2190 %s", reg, text);
	}
}
