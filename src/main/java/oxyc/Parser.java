/*
 * Builds a parse tree by walking the token list once and reparenting each token under
 * curTokParent, the token that currently owns new input. Scopes (the global root and each class
 * name) carry vars, classes and funcs children at indexes 0, 1 and 2; classes, functions,
 * constructors, destructors and control keywords take over curTokParent, and closing braces hand
 * it back up the tree. Look-ahead helpers move the index forward to classify a construct and then
 * rewind with setToken, so the caller still sees the starting token. The tree is built under the
 * static Token.GLOBAL root, which parse returns.
 */
package oxyc;

import java.util.ArrayList;

public class Parser {
    private final ArrayList<Token> tokens;
    private final String filePath;
    private int tokenIndex;
    private Token curToken;
    private Token curTokParent;
    private String curTokVal;
    private boolean lastTokenWasConsumed = false;
    public static final int FUNC_NAME = 0;
    /**
     * Child indexes within a scope token; handleClass creates vars, classes and funcs in this
     * order.
     */
    public static final int VARS_TOKEN = 0;
    public static final int CLASSES_TOKEN = 1;
    public static final int FUNCS_TOKEN = 2;
    public static final int OPEN_BRACE = 3;
    /**
     * The name token is the first child of a class keyword token.
     */
    public static final int CLASS_NAME = 0;
    
    public Parser(String filePath, ArrayList<Token> tokens) {
        this.filePath = filePath;
        this.tokens = tokens;
    }
    
    /**
     * Moves one token forward, except at the last index, where it does nothing; loops that call it
     * must also test for the end themselves.
     */
    private void nextToken() {
        if (tokenIndex != tokens.size() - 1) {
            if (!lastTokenWasConsumed) {
                tokenIndex++;
            }
            curToken = tokens.get(tokenIndex);
            curTokVal = curToken.getVal();
            lastTokenWasConsumed = false;
        }
    }
    
    private void setToken(int index) {
        tokenIndex = index;
        curToken = tokens.get(tokenIndex);
        curTokVal = curToken.getVal();
        lastTokenWasConsumed = false;
    }
    
    /**
     * Attaches each empty or whitespace token to curTokParent and steps past it, recursing once
     * per token; it stops on the first other token, or at the last index even if that one is
     * whitespace.
     */
    private void skipPastWhitespace() {
        String val = curToken.getVal();
        if (!val.equals("")) {
            char c = curToken.getVal().charAt(0);
            if (Character.isWhitespace(c)) {
                curToken.setParent(curTokParent);
                nextToken();
                if (tokenIndex != tokens.size() - 1) {
                    skipPastWhitespace(); //Skip past the following char in case it's whitespace also
                }
            }
        } else {
            curToken.setParent(curTokParent);
            nextToken();
            if (tokenIndex != tokens.size() - 1) {
                skipPastWhitespace(); //Skip past the following char in case it's whitespace also
            }
        }
    }
    
    /**
     * The parameter hides the field. Walks up from the given token's parent to a 'class' or
     * 'global' token and returns the class's name token, or null when global is reached first.
     */
    private Token getClassNameToken(Token curTokParent) {
        Token className = null;
        curTokParent = curTokParent.getParentReference();
        if (curTokParent.getVal().equals("class")) {
            className = curTokParent.getChildrenReference().get(CLASS_NAME);
        } else {
            while (!curTokParent.getVal().equals("class") && !curTokParent.getVal().equals("global")) {
                curTokParent = curTokParent.getParentReference();
            }
            if (curTokParent.getVal().equals("class")) {
                className = curTokParent.getChildrenReference().get(CLASS_NAME);
            }
        }
        return className;
    }
    
    /**
     * Treats curToken as a possible return type: the first non-'*' token after it on the same line
     * is taken as the name, and the token after the name must be '(' for a function.
     */
    private void handleFunction() {
        Token returnType = curToken;
        Token funcName = null;
        int startIndex = tokenIndex;
        int startLine = curToken.getLineNum();
        boolean isFunc = true;
        boolean foundPotentialName = false;
                
        //Get the function name, skipping any pointer stars
        while (curToken.getLineNum() == startLine) {
            nextToken();
            skipPastWhitespace();
            
            if (!curTokVal.equals("*")) {
                funcName = curToken;
                foundPotentialName = true;
                nextToken(); //Skip past the name
                skipPastWhitespace(); //Skip past any whitespaces
                break;
            }
        }
        
        // Reached only when a '*' found after skipping whitespace lies on a later line than the
        // return type; the next non-whitespace token is then used as the name.
        if (!foundPotentialName) {
            nextToken();
            skipPastWhitespace();
            funcName = curToken;
            nextToken();
            skipPastWhitespace();
        }
        
        int potentialLParenIndex = tokenIndex;
        nextToken();
        skipPastWhitespace();
        // If the token after the candidate paren is '*', nothing is classified; otherwise the
        // index returns to the paren so curTokVal holds it for the check below.
        if (!curTokVal.equals("*")) {
            setToken(potentialLParenIndex);
            if (!funcName.getVal().equals("this") && !funcName.getVal().equals("~this") && curTokVal.equals("(")) { //A left paren signifies a function
                // A ';' on the start line before any '{' marks a declaration; a '{' marks a
                // definition, and so does reaching a new line or the end with neither, since
                // isFunc stays true.
                while (curToken.getLineNum() == startLine && tokenIndex != tokens.size() - 1) {
                    int curIndex = tokenIndex;
                    nextToken();
                    skipPastWhitespace();
                    
                    //Do these checks after skipping past whitespace:
                    if (curTokVal.equals("{")) {
                        setToken(curIndex);
                        break;
                    } else if (curTokVal.equals(";")) {
                        isFunc = false;
                        break;
                    }
                }
                
                if (isFunc) {
                    // curTokParent is a vars token here, so its parent is the enclosing scope and
                    // FUNCS_TOKEN picks that scope's funcs token; the name becomes the new owner
                    // and the return type moves beneath it.
                    ArrayList<Token> children = curTokParent.getParentReference().getChildrenReference();
                    Token funcsToken = children.get(FUNCS_TOKEN);
                    funcName.setParent(funcsToken);
                    curTokParent = funcName;
                    returnType.setParent(curTokParent);
                }
            }
        }
        
        // Rewinding makes handleKeywords and the main loop continue from the return type, with
        // curTokVal back on its value.
        setToken(startIndex);
    }

    private boolean handleConstructorDefinition() {
        Token thisKeyword = curToken;
        int startIndex = tokenIndex;
        boolean isConstructor = false;
        if (thisKeyword.getVal().equals("this") && thisKeyword.inClass()
                && !thisKeyword.inFunction() && !thisKeyword.inConstructor()
                && !thisKeyword.inDestructor()) {
            nextToken();
            skipPastWhitespace();
            Token lParen = curToken;
            if (lParen.getVal().equals("(")) {
                // A constructor gets a synthesized 'void' return type and a space token under
                // 'this', matching the layout handleFunction gives a function.
                Token returnType = new Token("void", thisKeyword.getFilePath(),
                        thisKeyword.getLineNum() - 1, thisKeyword.getParentReference(), true);
                Token space = new Token(" ", thisKeyword.getFilePath(),
                        thisKeyword.getLineNum() - 1, thisKeyword.getParentReference(), true);
                ArrayList<Token> children = curTokParent.getParentReference().getChildrenReference();
                Token funcsToken = children.get(FUNCS_TOKEN);
                thisKeyword.setParent(funcsToken);
                curTokParent = thisKeyword;
                returnType.setParent(curTokParent);
                space.setParent(curTokParent);
            } else {
                Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                        "Expected \"(\" to open constructor on line " + thisKeyword.getLineNum());
            }
            // Set even when '(' is missing, so handleKeywords skips handleFunction for this token
            // after the error.
            isConstructor = true;
        }
        setToken(startIndex); //Go back to start of thisKeyword
        return isConstructor;
    }

    private boolean handleDestructorDefinition() {
        Token tildeThisKeyword = curToken;
        int startIndex = tokenIndex;
        boolean isDestructor = false;
        if (tildeThisKeyword.getVal().equals("~this")) {
            nextToken();
            skipPastWhitespace();
            Token lParen = curToken;
            if (lParen.getVal().equals("(")) {
                Token returnType = new Token("void", tildeThisKeyword.getFilePath(),
                        tildeThisKeyword.getLineNum() - 1, tildeThisKeyword.getParentReference(), true);
                Token space = new Token(" ", tildeThisKeyword.getFilePath(),
                        tildeThisKeyword.getLineNum() - 1, tildeThisKeyword.getParentReference(), true);
                ArrayList<Token> children = curTokParent.getParentReference().getChildrenReference();
                Token funcsToken = children.get(FUNCS_TOKEN);
                tildeThisKeyword.setParent(funcsToken);
                curTokParent = tildeThisKeyword;
                returnType.setParent(curTokParent);
                space.setParent(curTokParent);
            } else {
                Logger.err(curToken.getFilePath(), curToken.getLineNum(),
                        "Expected \"(\" to open destructor on line " + tildeThisKeyword.getLineNum());
            }
            isDestructor = true;
        }
        setToken(startIndex); //Go back to start of tildeThisKeyword
        return isDestructor;
    }

    /**
     * The class keyword goes under the enclosing scope's classes token and is not emitted; the
     * name after it becomes a new scope with vars, classes and funcs children, and members then
     * attach to its vars. No rewind follows, so the main loop resumes after the name.
     */
    private void handleClass() {
        Token classKeywordToken = curToken;
        classKeywordToken.setParent(curTokParent.getParentReference()
                .getChildrenReference().get(CLASSES_TOKEN));
        curToken.setEmitTokenToOutputFile(false);
        nextToken();
        skipPastWhitespace();
        curToken.setParent(classKeywordToken);
        Token vars = new Token("vars", Token.NO_FILE_PATH, Token.NO_LINE_NUM, curToken, false);
        new Token("classes", Token.NO_FILE_PATH, Token.NO_LINE_NUM, curToken, false);
        new Token("funcs", Token.NO_FILE_PATH, Token.NO_LINE_NUM, curToken, false);
        curTokParent = vars;
    }

    /**
     * Runs with curToken on the first non-whitespace token after a class's '}'; when that is not
     * ';', one is synthesized and placed after the brace among the class name's children.
     */
    private void handleClassSemicolon(Token className, int braceIndex) {
        if (!curTokVal.equals(";")) {
            Token semicolon = new Token(";", Token.NO_FILE_PATH, Token.NO_LINE_NUM, null, true);
            semicolon.setParent(className);
            className.removeChild(semicolon);
            try {
                // braceIndex is a token index, so the brace's own child index is looked up. At the
                // end of the child list the semicolon is appended and the exception ignored.
                className.insertChild(className.getChildrenReference().indexOf(tokens.get(braceIndex)) + 1, semicolon);
            } catch (IndexOutOfBoundsException iobe) {}
            curTokParent = className;
            // Resumes just after the brace, so the token that was not ';' is looked at again by
            // the caller.
            setToken(braceIndex+1);
        }
    }
    
    /**
     * Attaches the '}' and the token after it to the class name, makes sure a ';' follows, and
     * then hands ownership to the vars token of the scope enclosing the class.
     */
    private void handleClassCloseBrace() {
        Token className = getClassNameToken(curTokParent);
        Token closeBrace = curToken;
        int braceIndex = tokenIndex;
        curToken.setParent(className);
        curTokParent = className;
        nextToken();
        curToken.setParent(className);
        skipPastWhitespace();
        handleClassSemicolon(className, braceIndex);

        int indexBefore = tokenIndex;
        nextToken();
        if (curTokVal.equals("") || Character.isWhitespace(curTokVal.charAt(0))) {
            skipPastWhitespace();
            setToken(tokenIndex - 1); //Set it so that we at least get the last whitespace - a newline
        } else {
            setToken(indexBefore);
        }

        // The class name sits under classes, which sits under the scope token, so three parent
        // steps reach that scope and get(VARS_TOKEN) is its vars token.
        curTokParent = className.getParentReference().getParentReference()
                .getParentReference().getChildrenReference().get(VARS_TOKEN);
    }
    
    private void handleCloseBrace() {
        // Two parent steps from the brace return to the token the statement sits under, e.g. from
        // a brace under 'if' to the function holding the 'if'; an 'if' under 'else' with
        // isAfterOpenBrace false needs a third step past the 'else'.
        if (curToken.inConditionalStatement()) {
            if (curTokParent.getVal().equals("if") && curTokParent.getParentReference()
                    .getVal().equals("else") && !curTokParent.isAfterOpenBrace()) {
                curTokParent = curToken.getParentReference().getParentReference()
                        .getParentReference();
            } else { //An else-if or a standard if-else
                curTokParent = curToken.getParentReference().getParentReference();
            }
        } else if (curToken.inFunction() || curToken.inConstructor() || curToken.inDestructor()) {
            // Brace, function name, funcs, scope: three steps up and then VARS_TOKEN give the
            // scope's vars token.
            curTokParent = curToken.getParentReference().getParentReference()
                    .getParentReference().getChildrenReference().get(VARS_TOKEN);
        } else if (curToken.inClass()) {
            handleClassCloseBrace();
        }
    }
    
    private void handleKeywords() {
        if (curToken != curTokParent) { //To make sure curToken is already a child of curTokParent
            curToken.setParent(curTokParent);
        }
        
        // Each token outside a function body is offered to the constructor, destructor and
        // function checks in that order; each check rewinds, so the keyword checks below still see
        // this token.
        if (!curToken.inFunction()) {
            boolean inConstructor = curToken.inConstructor();
            if (curToken.inClass() && !inConstructor) {
                inConstructor = handleConstructorDefinition();
            }
            
            if (!inConstructor) {
                boolean inDestructor = curToken.inDestructor();
                if (curToken.inClass() && !inDestructor) {
                    inDestructor = handleDestructorDefinition();
                }

                if (!inDestructor) {
                    handleFunction();
                }
            }
        }
        
        if (curTokVal.equals("class")) {
            handleClass();
        } else if (curTokVal.equals("if") || curTokVal.equals("else") || curTokVal.equals("for")
                || curTokVal.equals("while") || curTokVal.equals("do") || curTokVal.equals("switch")) {
            curTokParent = curToken;
        } else if (curTokVal.equals("{")) {
            // A class body's own '{' is moved from the class's vars token to the class name token.
            if (!(curToken.inConditionalStatement() || curToken.inFunction()
                    || curToken.inConstructor() || curToken.inDestructor())
                    && curToken.inClass()) { //One that isn't used for defining functions/conditional statements
                curToken.setParent(curTokParent.getParentReference());
            }
        } else if (curTokVal.equals("}")) {
            handleCloseBrace();
        }
    }
    
    /**
     * Pre-order dump with four spaces per depth: a root with children A and B gives its value,
     * then '    A' and its subtree, then '    B' and its subtree; null means Token.GLOBAL.
     */
    private ArrayList<String> getParseTreeText(Token t, int depth) {
        if (t == null) {
            t = Token.GLOBAL;
        }
        ArrayList<String> output = new ArrayList<>();
        ArrayList<Token> children = t.getChildrenReference();
        String outputText = "";
        for (int i=0; i<depth; i++) {
            outputText += "    ";
        }
        if (children.isEmpty()) {
            outputText += t.getVal();
            output.add(outputText);
        } else {
            outputText += t.getVal();
            output.add(outputText);
            for (Token t2 : children) {
                ArrayList<String> output2 = getParseTreeText(t2, depth+1);
                for (String s : output2) {
                    output.add(s);
                }
            }
        }
        return output;
    }
    
    public void writeParseTree() {
        OxyC.writeFile("parseTree.txt", getParseTreeText(null, 0));
    }
    
    //This function also generates the parse tree for a program
    public Token parse() {
        curTokParent = Token.GLOBAL.getChildrenReference().get(VARS_TOKEN);
        tokenIndex = 0;
        // Handlers may move tokenIndex forward (class names, text after a class's '}'); the
        // increment then resumes after wherever they stopped, so those tokens are not visited
        // again.
        while (tokenIndex < tokens.size()) {
            curToken = tokens.get(tokenIndex);
            curTokVal = curToken.getVal();
            
            handleKeywords();
            
            tokenIndex++;
        }
        // Any non-null value of the parseTree flag writes the tree to parseTree.txt.
        if (Flags.get("parseTree") != null) {
            writeParseTree();
        }
        return Token.GLOBAL;
    }
}
