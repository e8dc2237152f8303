package com.parse;

import java.util.Map;

/** Reaches the Parse SDK's package-private state for com.lanvivex.synthesize.ParseHelper. */
public final class ParseExtended {
    /**
     * Static helpers only; never instantiated.
     */
    private ParseExtended() {
    }

    /**
     * Lets code outside com.parse ask whether Parse is initialized.
     */
    public static boolean hasParseBeenInitialized() {
        return Parse.isInitialized();
    }

    public static Map<String, Map<String, String>> getUserAuthData(ParseUser user) {
        return user.getAuthData();
    }

    /** Decodes JSON as Parse Server sends it (objects, pointers, dates, arrays) into SDK objects. */
    public static Object decode(Object json) {
        return ParseDecoder.get().decode(json);
    }
}
