package com.fentatra.base.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

/** String utilities. */
public final class StringUtils {
    /** Splits on any of the delimiter characters, trims each token and drops the empty ones. */
    public static String[] tokenizeToStringArray(String str, String delimiters) {
        List<String> tokens = new ArrayList<>();
        StringTokenizer tokenizer = new StringTokenizer(str, delimiters);
        while (tokenizer.hasMoreTokens()) {
            String token = tokenizer.nextToken().trim();
            if (!token.isEmpty()) {
                tokens.add(token);
            }
        }
        return tokens.toArray(new String[0]);
    }
}
