package oxyc;

import java.util.ArrayList;

/**
 * Turns the lines of one file into tokens: a run of letters, digits and "_" (with a "~" right
 * before it) is one token, and every other character, whitespace included, is a token of its own.
 * An empty line gives one empty token. Each line ends in a "\n" token that is not written to the
 * output, since the output starts a new line wherever the line number changes.
 */
public class Lexer {
    private final String filePath;
    private final ArrayList<String> fileContents;
    private final ArrayList<Token> tokens;
    private final IncludeHandler includeHandler;

    /**
     * Takes the lines of the file at filePath, without their line ends.
     */
    public Lexer(String filePath, ArrayList<String> fileContents) {
        this.filePath = filePath;
        this.fileContents = fileContents;
        this.tokens = new ArrayList<>();
        this.includeHandler = new IncludeHandler(this);
    }

    /**
     * Uses Character.isLetterOrDigit, so non-ASCII letters and digits count as word characters
     * too.
     */
    private static boolean isWordChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_';
    }

    /**
     * The include handler sees each token right after it is added, and may change the list before
     * lexing goes on. Returns the token.
     */
    private Token formToken(String val, int lineIndex) {
        Token token = new Token(val, this.filePath, lineIndex);
        this.tokens.add(token);
        // The index is the new token's own position, always the last one in the list.
        this.includeHandler.tokenFormationListener(token, this.tokens.size() - 1);
        return token;
    }

    /**
     * Lexes every line and returns the tokens in order.
     */
    public ArrayList<Token> lex() {
        for (int lineIndex = 0; lineIndex < this.fileContents.size(); lineIndex++) {
            String line = this.fileContents.get(lineIndex);
            // An empty line still gets a token of its own before its "\n".
            if (line.isEmpty()) {
                this.formToken("", lineIndex);
            }
            int start = 0;
            while (start < line.length()) {
                int end = start;
                // "~" joins the word right after it, so "~this" is one token. A "~" with no word
                // character after it is a token of its own.
                if (line.charAt(end) == '~' && end + 1 < line.length() && isWordChar(line.charAt(end + 1))) {
                    end++;
                }
                while (end < line.length() && isWordChar(line.charAt(end))) {
                    end++;
                }
                // Any character that is not a word character becomes a one-character token, so
                // start always moves forward.
                if (end == start) {
                    end++;
                }
                this.formToken(line.substring(start, end), lineIndex);
                start = end;
            }
            this.formToken("\n", lineIndex).setEmitTokenToOutputFile(false);
        }
        return this.tokens;
    }

    /**
     * Removes the tokens from first to last, both included, from the list and from the tree.
     */
    public void removeTokens(int first, int last) {
        for (int i = first; i <= last; i++) {
            // Always removes at index first, since each removal shifts the rest left. For example,
            // first 3 and last 5 remove three tokens, all at index 3.
            Token removed = this.tokens.remove(first);
            // Every removed token must already have a parent in the tree, or this line throws.
            removed.getParentReference().removeChild(removed);
        }
    }

    /**
     * Appends a token to the list.
     */
    public void addToken(Token token) {
        this.tokens.add(token);
    }

    /**
     * Inserts a token into the list at the given index.
     */
    public void insertToken(int index, Token token) {
        this.tokens.add(index, token);
    }
}
