// Stand-in for the legacy editor's string utilities.
package com.reportmill.base;

public class StringUtils {

    /** The text with line breaks put between words so that lines are at most the given width where possible. */
    public static String wrap(String text, int width) {
        if (text == null) {
            return "";
        }
        StringBuilder sb = new StringBuilder();
        int lineLength = 0;
        for (String word : text.split(" ")) {
            if (lineLength > 0 && lineLength + 1 + word.length() > width) {
                sb.append('\n');
                lineLength = 0;
            } else if (lineLength > 0) {
                sb.append(' ');
                lineLength++;
            }
            sb.append(word);
            int newline = word.lastIndexOf('\n');
            lineLength = newline >= 0 ? word.length() - newline - 1 : lineLength + word.length();
        }
        return sb.toString();
    }
}
