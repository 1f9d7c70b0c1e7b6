package app.print;

import java.util.UUID;

/**
 * Generates the ids given to new records before they are saved.
 */
public class IdGenerator {

    /**
     * Returns a new random UUID string. Every call gives a different id, so copies of a line each
     * get their own.
     */
    public static String generate() {
        return UUID.randomUUID().toString();
    }
}
