package oxyc;

import java.util.ArrayList;

/**
 * Takes the "//" and block comments out of a file's lines, in place. The list keeps its number of
 * lines, so line numbers in messages stay right, and comment marks inside string or character
 * literals are left alone.
 */
public class CommentsRemover {
    /**
     * Removes the comments from the lines of the file at filePath; a block comment may run over
     * several lines.
     */
    public static void run(String filePath, ArrayList<String> lines) {
        // Kept across lines so a block comment can span several of them; a line wholly inside one
        // becomes an empty string, so the list keeps its length.
        boolean inBlockComment = false;
        for (int lineIndex = 0; lineIndex < lines.size(); lineIndex++) {
            String line = lines.get(lineIndex);
            StringBuilder returnee = new StringBuilder();
            // Reset on every line, so a literal never carries over to the next line.
            char quote = 0; //The quote that opened the literal being read, 0 outside literals
            for (int i = 0; i < line.length(); i++) {
                char c = line.charAt(i);
                char next = i + 1 < line.length() ? line.charAt(i + 1) : 0;
                if (inBlockComment) {
                    if (c == '*' && next == '/') {
                        inBlockComment = false;
                        i++;
                    }
                } else if (quote != 0) {
                    returnee.append(c);
                    // The escaped character is copied with the backslash, so \" or \' does not
                    // close the literal. A backslash at the end of the line is copied alone.
                    if (c == '\\' && next != 0) {
                        returnee.append(next);
                        i++;
                    } else if (c == quote) {
                        quote = 0;
                    }
                } else if (c == '/' && next == '/') {
                    // Everything from "//" to the end of the line is dropped.
                    break;
                } else if (c == '/' && next == '*') {
                    inBlockComment = true;
                    i++;
                } else {
                    if (c == '"' || c == '\'') {
                        quote = c;
                    }
                    returnee.append(c);
                }
            }
            lines.set(lineIndex, returnee.toString());
        }
    }
}
