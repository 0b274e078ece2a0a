/*
 * Looks up user-language texts in a resource bundle and hands them out either with ampersand
 * mnemonic markers removed or filled in through MessageFormat. A shared instance is loaded once
 * from the default locale, and the static translate methods delegate to it. A missing key yields
 * the key wrapped in exclamation marks instead of an exception.
 */
package app.collect.immutable;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Systemtextrahmen in der Benutzersprache.
 * <p>
 * Mnemonic-Markierungen {@code &} werden aus einfachen Texten entfernt; {@code &&} ergibt ein
 * einzelnes {@code &}.
 * 
 */

public final class Messages {
	
	/**
	 * Loaded during class initialisation, so a missing bundle here makes the class unusable.
	 */
	private static volatile Messages instance = load("messages.messages",Locale.getDefault());

	private final ResourceBundle bundle;

	private Messages(ResourceBundle bundle) {
		super();
		this.bundle = bundle;
	}
	
	public static final Messages load(String name, Locale locale) {
		var bundle = ResourceBundle.getBundle(name,locale);
		return new Messages(bundle);
	}
	
	public static final Messages getInstance() {
		return instance;
	}


	private String lookup(String key) {
		return this.bundle.getString(key);
	}
	
	public static final String translate(String key) {
		return getInstance().getText(key);
	}
	
	public static final String translateFormat(String key, Object... params) {
		return getInstance().getFormatted(key,params);
	}
	
	/**
	 * Drops each single ampersand and keeps one for each doubled pair, so "&File" gives "File" and
	 * "A&&B" gives "A&B".
	 */
	private static String stripMnemonics(String text) {
		var idx = text.indexOf('&');
		if (idx<0) {
			return text;
		}
		var start = idx + 1;
		var buffer = text.substring(0,idx);
		while ((idx = text.indexOf('&',start))>=0) {
			if (idx>start) {
				buffer += text.substring(start,idx);
			}
			else if (idx==start) {
				buffer += '&';
			}
			start = idx + 1;
		}
		buffer += text.substring(start);
		return buffer;
	}
	
	/**
	 * Liefert einen Text ohne Mnemonic-Markierungen.
	 * 
	 * @param key Resource-Namen
	 * @return Text
	 */

	public final String getText(String key) {
		try {
			return stripMnemonics(lookup(key));
		} catch (MissingResourceException ex) {
			return "!" + key + "!";
		}
	}

	/**
	 * Liefert einen formatierten Text.
	 * 
	 * @param key Resource-Namen
	 * @param params Stellenwerte
	 * @return Text
	 */

	public final String getFormatted(String key, Object... params) {
		String pattern;
		try {
			pattern = lookup(key);
		} catch (MissingResourceException ex) {
			return "!" + key + "!";
		}
		try {
			// If MessageFormat rejects the pattern, the raw pattern is returned unformatted.
			return new MessageFormat(pattern).format(params);
		}
		catch (IllegalArgumentException ex) {
			return pattern==null ? "!" + key + "! ???" : pattern;
		}
	}

}
