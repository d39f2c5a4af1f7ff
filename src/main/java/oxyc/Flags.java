package oxyc;

import java.util.HashMap;

/**
 * The flags given on the command line, each under its name without the leading "-".
 */
public class Flags {
    /**
     * Shared by the whole run. OxyC stores "" for every flag, so a flag's presence is tested by
     * get returning non-null.
     */
    private static final HashMap<String, String> flags = new HashMap<>();

    /**
     * Records a flag under its name.
     */
    public static void set(String name, String value) {
        // A flag given twice keeps a single entry.
        flags.put(name, value);
    }

    /**
     * Returns the value of the flag, or null when it was not given.
     */
    public static String get(String name) {
        return flags.get(name);
    }
}
