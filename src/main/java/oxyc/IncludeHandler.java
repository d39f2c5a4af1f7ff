/*
 * Watches tokens as the lexer forms them and resolves include directives: '#' then 'include' arm
 * the matcher, a '<' or '"' opener starts gathering token text into a path, and the matching
 * closer ends it and resets all matching state. A quoted .oxc path is resolved against the
 * including file's folder, read, passed through CommentsRemover, lexed by a new Lexer, and its
 * tokens replace the directive's tokens in the owning lexer. A static list of canonical paths lets
 * each file be spliced in once; a later include of the same file just drops the directive.
 */
package oxyc;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class IncludeHandler {
    private Lexer lexer;
    //-----All indexes in fields are token indexes-----
    private int hashtagIndex;
    private int includeIndex;
    private int openTokenIndex;
    private int closeTokenIndex;
    private String filepathSoFar; //"So far", because it may be built up from multiple tokens
    /**
     * Static, so it is shared by every handler and never cleared in this class; it holds canonical
     * paths.
     */
    private static ArrayList<String> filesIncluded = new ArrayList<>();
    
    private boolean matchingStdlibInclude; //"Stdlib" -> standard library, meaning the part between <>
    
    public IncludeHandler(Lexer lexer) {
        this.lexer = lexer;
        resetMatching();
    }
    
    /**
     * Another '#' before 'include' just moves hashtagIndex to the later '#'; tokens between '#'
     * and 'include' are not checked.
     */
    private void handleHashtag(Token curToken, String curTokVal, int curTokenIndex) {
        if (includeIndex == -1) { //Makes sure we didn't already get a hashtag and then an include keyword
            hashtagIndex = curTokenIndex;
        } else {
            Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                    "Unexpected token \"" + curTokVal + "\"");            
        }
    }
    
    /**
     * 'include' with no earlier '#' is logged as an error and leaves the state unchanged, so the
     * word is then ignored.
     */
    private void handleInclude(Token curToken, String curTokVal, int curTokenIndex) {
        if (hashtagIndex != -1) {
            includeIndex = curTokenIndex;
        } else {
            Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                    "Unexpected token \"" + curTokVal + "\". Did you forget a \"#\"?");            
        }
    }
    
    private void resetMatching() {
        hashtagIndex = -1;
        includeIndex = -1;
        openTokenIndex = -1;
        closeTokenIndex = -1;
        matchingStdlibInclude = false;
        filepathSoFar = "";
    }
    
    private void handleFinishedInclude(Token curToken) {
        String curTokenFilePath = curToken.getFilePath();
        // The included path is taken relative to the folder of the including file.
        String parentFolder = curTokenFilePath.substring(0, curTokenFilePath.lastIndexOf(File.separator));
        File f = new File(parentFolder + File.separator + filepathSoFar);
        
        String canonicalPath = null;
        try {
            canonicalPath = f.getCanonicalPath();
        } catch (IOException ex) {
            Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                    "Cannot resolve canonical path: ");
            ex.printStackTrace();
        }
        
        if (!filesIncluded.contains(canonicalPath)) {
            if (f.exists()) {
                filesIncluded.add(canonicalPath);
                
                ArrayList<String> rawFileContents = OxyC.readFile(f);
                CommentsRemover.run(canonicalPath, rawFileContents);

                Lexer includedFileLexer = new Lexer(canonicalPath, rawFileContents);
                ArrayList<Token> tokens = includedFileLexer.lex();

                // Drops the directive tokens from the '#' index to the closing-quote index before
                // the included tokens go in at the '#' position.
                lexer.removeTokens(hashtagIndex, closeTokenIndex);
                // Appends a newline token on the last included token's line; an included file
                // that lexes to no tokens adds nothing.
                if (!tokens.isEmpty()) {
                    lexer.addToken(new Token("\n", canonicalPath, tokens.get(tokens.size() - 1).getLineNum() - 1));
                }
                // Inserting from last to first at one index keeps the original order: for [a, b,
                // c], c goes in, then b before it, then a, giving a, b, c.
                for (int i=tokens.size() - 1; i > -1; i--) {
                    Token t = tokens.get(i);
                    lexer.insertToken(hashtagIndex, t);
                }
            } else {
                Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                        "File \"" + canonicalPath + "\" not found");
            }
        } else { //No need to worry about including a file twice
            lexer.removeTokens(hashtagIndex, closeTokenIndex);
        }
    }
    
    private void handleNoOpenTokenIndex(Token curToken, String curTokVal, int curTokenIndex) {
        if (curTokVal.equals("<")) {
            matchingStdlibInclude = true;
            openTokenIndex = curTokenIndex;
        } else if (curTokVal.equals("\"")) {
            matchingStdlibInclude = false;
            openTokenIndex = curTokenIndex;
        } else if (!curTokVal.equals("") && !Character.isWhitespace(curTokVal.charAt(0))) {
            Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                    "Unexpected token \"" + curTokVal + "\"");
        }
    }
    
    /**
     * Compares the text from the last dot, case-insensitively: lib/Util.OXC gives true, a.oxc.txt
     * gives false, and a path with no dot gives false.
     */
    private boolean extensionIsOxc() {
        int lastDot = filepathSoFar.lastIndexOf(".");
        boolean returnee = false;
        if (lastDot != -1) {
            returnee = filepathSoFar.toLowerCase().substring(lastDot).equals(".oxc");
        }
        return returnee;
    }
    
    private void handleOpenTokenIndex(Token curToken, String curTokVal, int curTokenIndex) {
        if (matchingStdlibInclude) {
            // For the angle-bracket form, '>' ends matching and resets state; the token list is
            // left unchanged.
            if (curTokVal.equals(">")) {
                closeTokenIndex = curTokenIndex;
                if (extensionIsOxc()) {
                    
                }
                resetMatching();
            } else {
                filepathSoFar += curTokVal;
            }
        } else if (curTokVal.equals("\"")) {
            closeTokenIndex = curTokenIndex;
            // A quoted path without the .oxc extension leaves its directive tokens in place.
            if (extensionIsOxc()) {
                handleFinishedInclude(curToken);
            }
            resetMatching();
        } else {
            filepathSoFar += curTokVal;
        }
    }
    
    private void handleMatching(Token curToken, String curTokVal, int curTokenIndex) {
        if (openTokenIndex == -1) {
            handleNoOpenTokenIndex(curToken, curTokVal, curTokenIndex);
        } else {
            handleOpenTokenIndex(curToken, curTokVal, curTokenIndex);
        }
    }
    
    /**
     * Until both '#' and 'include' are seen, only those two values matter; after that every token
     * goes to the path matcher.
     */
    public void tokenFormationListener(Token curToken, int curTokenIndex) {
        String curTokVal = curToken.getVal();
        if (!(hashtagIndex != -1 && includeIndex != -1)) { //If we haven't matched a #include yet
            if (curTokVal.equals("#")) {
                handleHashtag(curToken, curTokVal, curTokenIndex);
            } else if (curTokVal.equals("include")) {
                handleInclude(curToken, curTokVal, curTokenIndex);
            }
        } else {
            handleMatching(curToken, curTokVal, curTokenIndex);
        }
    }
}
