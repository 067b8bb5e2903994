package se.pureit.util.i18n;

import java.text.MessageFormat;
import java.util.*;

/** Stand-in for se.pureit, written from its callers: texts of resource bundles. */
public class I18N {

	/** Returns the locale of texts. */
	public static Locale getLocale() {
		return Locale.getDefault();
	}

	/** Returns the key's text in the bundle named after the class. */
	public static String getString(Class owner, String key) {
		return ResourceBundle.getBundle(owner.getName()).getString(key);
	}

	/** Returns the key's text with the arguments put in. */
	public static String getString(Class owner, String key, Object[] arguments) {
		return MessageFormat.format(getString(owner, key), arguments);
	}
}
