/*
 * Reads two comma-separated exclusion lists from system properties once, when the class loads, and
 * answers whether a JDBC driver class or an instrumented class falls on them.
 */
package java.mixins.fusionreactor.api;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class JDBCUtils {
	/**
	 * Stays null when the property is unset, which isDriverExcluded treats as nothing excluded.
	 */
	private static Set<String> CONNECTION_EXCLUDED_CLASSES = null;

	static {
		try {
			if (System.getProperty("fr.jdbcconnectionexcludeclasses") != null) {
				String s = System.getProperty("fr.jdbcconnectionexcludeclasses", "");
				// Entries are not trimmed, so "a, b" stores " b" with its leading space.
				String[] split = s.split(",");
				Set<String> strings = new HashSet<String>();
				strings.addAll(Arrays.asList(split));
				CONNECTION_EXCLUDED_CLASSES = Collections.unmodifiableSet(strings);
			}
		} catch (Exception e) {
			System.err.println("FusionReactor JDBC Connection Class Exclusion error " + e.getMessage());
		}
		MixinUtils.debugLogInfo("fr.jdbcconnectionexcludeclasses=" + CONNECTION_EXCLUDED_CLASSES);
		
	}

	public static boolean isDriverExcluded(String className) {
		if (CONNECTION_EXCLUDED_CLASSES == null || className == null) {
			return false;
		}
		
		for(String val : CONNECTION_EXCLUDED_CLASSES) {
			// A trailing star turns the entry into a prefix: "org.example.*" matches
			// "org.example.Driver", and a lone "*" matches every name.
			if (val.endsWith("*")) {
				if (className.startsWith(val.substring(0, val.length()-1))) {
						return true;
				}
			}
			// Without a star, or when the prefix test fails, only an exact match counts.
			if (className.equals(val)) {
				return true;
			}
		}
		
		return false;
	}
	
	private static Set<String> EXCLUSIONS; 
	
	static {
		String exclusionString = System.getProperty("fr.jdbc.mixin.exclusions");
		if (exclusionString == null) {
			EXCLUSIONS = Collections.emptySet();
		} else {
			String[] split = exclusionString.split(",");
			Set<String> exclusions = new HashSet<String>();
			for (String e : split) {
				// Entries are stored slash-separated so they prefix-match internal class names:
				// "org.h2" becomes "org/h2".
				// An empty entry, as in "a,,b", would prefix-match every class, so it is skipped.
				if (!e.isEmpty()) {
					exclusions.add(e.replaceAll("\\.", "/"));
				}
			}
			EXCLUSIONS = Collections.unmodifiableSet(exclusions);
		}
		MixinUtils.debugLogInfo("fr.jdbc.mixin.exclusions="+EXCLUSIONS);
	}
	
	public static boolean isExcluded(String clsName) {
		// Matches by prefix against the slash-separated class name, so the entry "org/h2" also
		// covers every class beneath that package.
		for (String e : EXCLUSIONS) {
			if (clsName.startsWith(e)) {
				return true;
			}
		}
		return false;
	}
}
