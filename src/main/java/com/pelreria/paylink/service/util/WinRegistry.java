package com.pelreria.paylink.service.util;

import java.lang.reflect.InvocationTargetException;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

/**
 * String values under registry keys, kept in the Java preferences store: HKEY_LOCAL_MACHINE keys in
 * the system tree, other keys in the user's tree, a key path "A\B\C" as the node "A/B/C". On a
 * system without a Windows registry the values land in the preferences files (on Linux the system
 * tree is /etc/.java/.systemPrefs, or DIR/.systemPrefs when the system property
 * java.util.prefs.systemRoot names an existing DIR/.systemPrefs).
 */
public class WinRegistry {

	/**
	 * Only this hkey selects the system tree; any other value selects the user tree.
	 */
	private static final int HKEY_LOCAL_MACHINE = 0x80000002;

	/**
	 * The value, or null when the key or the value does not exist.
	 */
	public static String readString(int hkey, String key, String valueName)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		try {
			Preferences root = root(hkey);
			String path = path(key);
			return root.nodeExists(path) ? root.node(path).get(valueName, null) : null;
		} catch (BackingStoreException e) {
			throw new InvocationTargetException(e);
		}
	}

	public static void writeStringValue(int hkey, String key, String valueName, String value)
			throws IllegalArgumentException, IllegalAccessException, InvocationTargetException {
		Preferences node = root(hkey).node(path(key));
		node.put(valueName, value);
		try {
			// flush writes the value to the store now rather than leaving it to the store's
			// background sync.
			node.flush();
		} catch (BackingStoreException e) {
			throw new InvocationTargetException(e);
		}
	}

	private static Preferences root(int hkey) {
		return hkey == HKEY_LOCAL_MACHINE ? Preferences.systemRoot() : Preferences.userRoot();
	}

	private static String path(String key) {
		// Runs of backslashes become one slash, and a leading or trailing slash is dropped:
		// "\A\\B\" gives "A/B". Preferences rejects node paths that end in "/" or hold "//".
		return String.join("/", key.split("\\\\+")).replaceAll("^/|/$", "");
	}
}
