/*
 * Holds Kafka mixin settings shared across classes: a static receive-span switch, a per-thread
 * wrapping flag that starts true, and a list of header keys parsed once from a system property.
 */
package java.mixins.fusionreactor.api.kafka;

import java.util.ArrayList;
import java.util.List;

public class KafkaMixinUtils {
	public static boolean RECEIVE_SPAN_ENABLED=false;

	private static final ThreadLocal<Boolean> wrappingEnabled =
	        new ThreadLocal<Boolean>() {
	            protected Boolean initialValue() {
	                return true;
	            }
	        };
 
	// Returns the old value
	public static boolean setEnabled(boolean enabled) {
		// Returning the previous value lets a caller turn wrapping off and later restore whatever
		// state the thread had.
		boolean previous = wrappingEnabled.get();
		wrappingEnabled.set(enabled);
		return previous;
	}
	
	public static boolean wrappingEnabled() {
		return wrappingEnabled.get();
	}
	
	public static final List<String> TRACKED_HEADER_KEYS = new ArrayList<String>();
	static {
		String encodedListOfKeys = System.getProperty("fr.observability.trace.kafka.headers", "");
		// For the property " a, ,b " the split and trim keep a and b. An unset property gives one
		// empty key, which is skipped, so the list stays empty. At most ten keys are kept and
		// later ones are ignored.
		String[] keys = encodedListOfKeys.split(",");
		// cap the number of tracked headers
		int numHeaders = 0;
		for (int i = 0; i < keys.length && numHeaders < 10; i++) {
			String k = keys[i].trim();
			if (!k.isEmpty()) {
				TRACKED_HEADER_KEYS.add(k);
				numHeaders++;
			}
		}
	}

}
