package com.dorratia;

/**
 * Text for the slow spelling of a word by a speech voice: the letters and digits one by one with
 * a comma after each, so the voice pauses between them, and a full stop between words. Example:
 * "RED CAT" gives "R, E, D. C, A, T." Other characters (the apostrophe) are left out.
 */
public class LetterSpeller {

    public static String spell(String text) {
        StringBuilder sb = new StringBuilder();
        boolean wordOpen = false;
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (Character.isLetterOrDigit(c)) {
                if (wordOpen)
                    sb.append(", ");
                else if (sb.length() > 0)
                    sb.append(". ");
                sb.append(c);
                wordOpen = true;
            } else if (Character.isWhitespace(c)) {
                wordOpen = false;
            }
        }
        if (sb.length() > 0)
            sb.append('.');
        return sb.toString();
    }
}
