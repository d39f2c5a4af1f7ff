package oxyc.transpiler;

import java.util.ArrayList;

import oxyc.Debug;
import oxyc.Logger;
import oxyc.Parser;
import oxyc.Token;

public class ClassHandler {
    private Transpiler transpiler;
    private MethodHandler methodHandler;

    private Token globalClasses;

    public ClassHandler(Transpiler transpiler, MethodHandler methodHandler, ArrayList<Token> globalChildren) {
        this.transpiler = transpiler;
        this.methodHandler = methodHandler;
        globalClasses = globalChildren.get(Parser.CLASSES_TOKEN);
    }

    // Looks for a good place to insert the struct keyword
    // Returns pair:
    // - index where struct keyword should be inserted in parent's children (-1 if no
    // insertion point found)
    // - list of Triple<Integer, Token, Token> of new class instances (null if there
    // are none)
    private Pair<Integer, ArrayList<Triple<Integer, Token, Token>>> searchForValidInsertionPoint(Token parent,
            Token currentSearchee) {
        ArrayList<Token> parChildren = parent.getChildrenReference();
        ArrayList<Triple<Integer, Token, Token>> newClassInstances = new ArrayList<>();

        int indexOfCurSearchee = -1;

        for (int i = 0; i < parChildren.size(); i++) {
            Token child = parChildren.get(i);

            if (child.getVal().equals("struct")) {

                // Assumes "struct" is never the last child; the whitespace skip reads i + 1, i +
                // 2, ... with no bounds check.
                Token curChild = parChildren.get(i + 1);
                String curChildVal = curChild.getVal();
                int offset = 2;

                // Skips empty and whitespace tokens so that "struct   Name" still matches the
                // searchee.
                while (curChildVal.equals("") || Character.isWhitespace(curChildVal.charAt(0))) {
                    curChild = parChildren.get(i + offset++);
                    curChildVal = curChild.getVal();
                }

                // Comparison is by identity, so only this exact token counts as already having
                // "struct" before it.
                if (curChild == currentSearchee) {
                    // If there is already a "struct" keyword before the class instance, don't add
                    // another one
                    break;
                }
            } else if (parChildren.get(i) == currentSearchee) {

                // Valid insertion point
                indexOfCurSearchee = i;

                // Something follows the class name, so it may be a declaration that needs a
                // constructor call.
                if (parChildren.size() > (indexOfCurSearchee + 1)) {

                    // Check to see if instance is a function paramater
                    Token potentialFuncName = currentSearchee.getParentReference();
                    Token potentialFuncsToken = potentialFuncName.getParentReference();

                    // The grandparent is "funcs" only when the class name sits directly in a
                    // function's token.
                    if (potentialFuncsToken.getVal().equals("funcs")) {

                        // This is a function parameter
                        if (!currentSearchee.isBeforeParameters(potentialFuncName)
                                && !currentSearchee.afterAssignmentOperator(parChildren)) {

                            // This is a return type for a function - a new class instance
                            newClassInstances.add(new Triple<Integer, Token, Token>(indexOfCurSearchee, child,
                                    currentSearchee));
                        }

                        // Inside a function, breaks here whether or not the name was recorded, so
                        // the generic new-instance check below never runs for it.
                        break;
                    }

                    // A class name after "=" is a value, not a declaration, so it is not recorded
                    // as a new instance.
                    if (!currentSearchee.afterAssignmentOperator(parChildren)) {
                        // New class instance
                        newClassInstances.add(new Triple<Integer, Token, Token>(indexOfCurSearchee, child,
                                currentSearchee));
                    }

                    break;
                } else {

                    // The class name is the very last thing in the parent token's children
                    // This is not allowed unless this is a class
                    if (!parent.getVal().equals("class")) {
                        // Only logs; the insertion index is still returned and "struct" is still
                        // inserted.
                        Logger.err(child.getFilePath(), child.getLineNum(),
                                "Expected variable name after \"" + currentSearchee.getVal() + "\"");
                    }
                }

                break;
            }
        }

        // Callers test for null, not an empty list, before handling instances.
        if (newClassInstances.isEmpty()) {
            return new Pair<Integer, ArrayList<Triple<Integer, Token, Token>>>(indexOfCurSearchee, null);
        } else {
            return new Pair<Integer, ArrayList<Triple<Integer, Token, Token>>>(indexOfCurSearchee, newClassInstances);
        }
    }

    private void handleNewClassInstances(Token className, Token parent,
            ArrayList<Triple<Integer, Token, Token>> newClassInstances) {
        ArrayList<Token> parChildren = parent.getChildrenReference();

        for (Triple<Integer, Token, Token> curClassInstance : newClassInstances) {
            int indexOfCurSearchee = curClassInstance.value1;
            Token child = curClassInstance.value2;
            Token currentSearchee = curClassInstance.value3;

            handleNewClassInstance(className, parent, parChildren, indexOfCurSearchee, child, currentSearchee);

        }
    }

    private void handleStructInsertion(Token className, Token currentSearchee) {

        Token parent = currentSearchee.getParentReference();

        Pair<Integer, ArrayList<Triple<Integer, Token, Token>>> returnee = searchForValidInsertionPoint(parent,
                currentSearchee);
        int indexOfCurSearchee = returnee.value1;
        ArrayList<Triple<Integer, Token, Token>> newClassInstances = returnee.value2;

        if (newClassInstances != null) {
            // Instances are handled before "struct" and " " are inserted, so the indices stored in
            // the triples still match parChildren at that point.
            handleNewClassInstances(className, parent, newClassInstances);
        }

        if (indexOfCurSearchee != -1) {

            // "struct" then " " are inserted at the searchee's old index, so the class name moves
            // two places right.
            parent.insertChild(indexOfCurSearchee, new Token("struct", // Value
                    currentSearchee.getFilePath(), // File path
                    currentSearchee.getLineNum() - 1, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            // Keeps "struct" and the class name apart in the output.
            parent.insertChild(indexOfCurSearchee + 1, new Token(" ", // Value
                    currentSearchee.getFilePath(), // File path
                    currentSearchee.getLineNum() - 1, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));
        }
    }

    /**
     * A null searchee starts the recursive walk at Token.GLOBAL, so every class name token in the
     * tree is visited.
     */
    private void addStructKeyword(Token className, Token currentSearchee) {

        if (currentSearchee == null) {
            currentSearchee = Token.GLOBAL;
        }

        // Matches by value, so every token spelled like the class name gets "struct", including
        // the name inside its own class token.
        if (currentSearchee.getVal().equals(className.getVal())) {

            handleStructInsertion(className, currentSearchee);
        }

        ArrayList<Token> children = currentSearchee.getChildrenReference();

        if (children.size() > 0) {
            // children.size() is read on every pass because handleStructInsertion may insert into
            // this same list; the inserted "struct" and " " never match the class name.
            for (int i = 0; i < children.size(); i++) {
                Token child = children.get(i);
                addStructKeyword(className, child);
            }
        } else {
            return;
        }
    }

    private void searchChildrenForLateConstructorCallAndHandle(Token className, Token varName, Token parent,
            ArrayList<Token> parChildren) {
        for (int i = 0; i < parChildren.size(); i++) {

            Token child = parChildren.get(i);

            if (child.getVal().equals(varName.getVal())) {
                 // indexOf gives the first equal token, which is child itself since i walks the
                 // list in order.
                 handleClassConstructorCall(true, false, className, varName, parent, parChildren, parChildren.indexOf(child));
            }

            ArrayList<Token> childChildren = child.getChildrenReference();
            if (childChildren.size() > 0) {
                searchChildrenForLateConstructorCallAndHandle(className, varName, child, childChildren);
            }
        }
    }

    /**
     * Runs after every class has been handled, so references added by any class are seen here.
     */
    private void handleLateConstructorCalls() {
        for (Token[] funcReference : methodHandler.getReferences()) {

            Token className = funcReference[MethodHandler.CFR_CLASS_NAME];
            Token varName = funcReference[MethodHandler.CFR_VARIABLE_NAME];
            Token parent = varName.getParentReference();

            // A variable held in a "vars" token is searched from the vars token's parent, so uses
            // outside the declaration list are found.
            if (parent.getVal().equals("vars")) {
                parent = parent.getParentReference();
            }

            searchChildrenForLateConstructorCallAndHandle(className, varName, parent, parent.getChildrenReference());
        }
    }

    private void handleClassConstructorCall(boolean isLate, boolean isFirstDeclarationOfVariable, Token className, Token variableName, Token parent,
            ArrayList<Token> parChildren, int varNameIndex) {

        int lParenIndex = -1;
        Token curChild = variableName;
        String curChildVal = variableName.getVal();
        boolean isParameter = false;
        boolean outputWarning = true;

        Token startToken = parChildren.get(varNameIndex);

        Debug.err.println("[ClassHandler.handleClassConstructorCall]: called for line " + variableName.getLineNum());

        // Look for "("
        for (int i = varNameIndex + 1; i < parChildren.size(); i++) {

            curChild = parChildren.get(i);
            curChildVal = curChild.getVal();

            if (!curChildVal.equals("")) {

                if (curChildVal.equals("(")) {
                    lParenIndex = i;
                    break;
                } else if (curChildVal.equals(";")) {
                    // End of lone declaration (no parameters/assignment)
                    break;
                } else if (curChildVal.equals("{")) {
                    // There are curly braces immediately following this declaration
                    // This signifies that we are dealing with a function parameter and not a lone
                    // declaration
                    isParameter = true;
                    // A parameter never gets the missing-"(" warning.
                    break;
                } else if (!Character.isWhitespace(curChildVal.charAt(0))) {
                    // If this line is neither a lone declaration nor an assignment, and we have not
                    // reached lParen, don't output a warning
                    // This comes into play when we have something like the following:
                    // someClass hello = world
                    // This should result in late constructor call to someClass
                    outputWarning = false;
                    break;
                }
            }
        }

        // "(" was found: the constructor call is built by inserting "name", ".", "this" in front
        // of it.
        if (lParenIndex != -1) {

            int insertIndex = lParenIndex;

            // In a late call the original token is no longer emitted, so only the inserted call
            // shows in the output.
            if (isLate) {

                // This is a late constructor call, so we need to create a call right after the
                // class declaration ends

                // Set this token to not be emitted
                startToken.setEmitTokenToOutputFile(false);
            } else {
                // Create semicolon to end normal lone declaration (with no parameters or
                // assignment)
                Token semicolon = new Token(";", // Value
                        curChild.getFilePath(), // File path
                        curChild.getLineNum() - 1, // Line number
                        curChild.getParentReference(), // Parent
                        true, // Do emit
                        false // Do add to parent's children
                );

                Token space = new Token(" ", // Value
                        curChild.getFilePath(), // File path
                        curChild.getLineNum() - 1, // Line number
                        curChild.getParentReference(), // Parent
                        true, // Do emit
                        false // Do add to parent's children
                );

                // Insert these tokens
                parent.insertChild(insertIndex, semicolon);
                // insertIndex moves past each insertion so the tokens keep their order.
                insertIndex++;
                parent.insertChild(insertIndex, space);
                insertIndex++;
            }

            // Create tokens
            Token varName = new Token(variableName.getVal(), // Value
                    curChild.getFilePath(), // File path
                    curChild.getLineNum() - 1, // Line number
                    curChild.getParentReference(), // Parent
                    true, // Do emit
                    false // Do add to parent's children
            );

            Token dot = new Token(".", // Value
                    curChild.getFilePath(), // File path
                    curChild.getLineNum() - 1, // Line number
                    curChild.getParentReference(), // Parent
                    true, // Do emit
                    false // Do add to parent's children
            );

            Token thisToken = new Token("this", // Value
                    curChild.getFilePath(), // File path
                    curChild.getLineNum() - 1, // Line number
                    curChild.getParentReference(), // Parent
                    true, // Do emit
                    false // Do add to parent's children
            );

            // Insert these tokens
            parent.insertChild(insertIndex, varName);
            insertIndex++;
            parent.insertChild(insertIndex, dot);
            insertIndex++;
            parent.insertChild(insertIndex, thisToken);

        } else {

            // No "(" found - might be intentional
            // Output warning

            if (isFirstDeclarationOfVariable && outputWarning && !isParameter) {
                Logger.warn(curChild.getFilePath(), curChild.getLineNum(),
                        "(On token \"" + curChildVal
                                + "\") Expected \"(\" to start parameters for constructor of class \""
                                + className.getVal() + "\"");
            }
        }
    }

    private Token skipToPotentialVariableName(Token curToken, ArrayList<Token> parChildren, int index, Token child,
            Token currentSearchee) {
        // The scan starts one past the class name and skips pointer stars, empty and whitespace
        // tokens.
        int nextIndex = index + 1;

        while (curToken.getVal().equals("*") || curToken.getVal().equals("")
                || Character.isWhitespace(curToken.getVal().charAt(0))) {

            // Reads the token past nextIndex. If none is left it logs and stops on the current token.
            if (nextIndex + 1 < parChildren.size()) {
                curToken = parChildren.get(nextIndex + 1);
            } else {
                Logger.err(child.getFilePath(), child.getLineNum(),
                        "Expected variable name after \"" + currentSearchee.getVal() + "\"");
                break;
            }

            nextIndex++;
        }

        return curToken;
    }

    private void handleNewClassInstance(Token className, Token parent, ArrayList<Token> parChildren,
            int indexOfCurSearchee, Token child, Token currentSearchee) {
        // Assumes a token follows the class name; searchForValidInsertionPoint records an instance
        // only when one does.
        Token curToken = parChildren.get(indexOfCurSearchee + 1);

        // Go past the stuff after the class name and look for a potential variable
        // name/function name
        curToken = skipToPotentialVariableName(curToken, parChildren, indexOfCurSearchee, child, currentSearchee);

        // Either the "variable name" will be a function name and this will be coming
        // from a function call,
        // or it will be a variable name
        Token variableName = curToken;
        // Looked up by identity in the current parent list. After earlier insertions the index may
        // differ from the one stored in the triple.
        int variableNameIndex = parent.getChildrenReference().indexOf(variableName);

        // The variable name cannot be a semicolon
        // The function name cannot be a closing parenthesis
        if (variableName.getVal().equals(";") || variableName.getVal().equals(")")) {

            // The variable should be preceded by an "=" sign
            if (!variableName.afterAssignmentOperator(parChildren)) {
                Logger.err(variableName.getFilePath(), variableName.getLineNum(),
                        "Expected variable name before \"" + variableName.getVal() + "\"");
            }
        } else {

            // Retrieve the class's funcs token
            Token funcsToken = className.getChildrenReference().get(Parser.FUNCS_TOKEN);

            boolean isFirstDeclarationOfVariable = true;

            // References are scanned before this one is added, so the new variable never matches
            // itself.
            for (Token[] curFuncReference : methodHandler.getReferences()) {
                Token curVariableName = curFuncReference[MethodHandler.CFR_VARIABLE_NAME];

                if (curVariableName.getVal().equals(variableName.getVal())) {
                    // If the variable that this class instance is instantiating is within the scope of any other same-named variables, then it is not the first declaraion for this variable
                    if (variableName.otherTokenIsVisibleInCurrentScope(curVariableName)) {
                        isFirstDeclarationOfVariable = false;
                        break;
                    }
                }
            }

            // Reference layout is {class name, funcs token, variable name}, indexed by the
            // MethodHandler.CFR_ constants.
            methodHandler.addReference(new Token[] { // Add a reference to the methodHandler class
                    className, // Add the class's name
                    funcsToken, // Add a reference to the funcs token of the class for resolving function calls
                    variableName, // Add reference to the variable for resolving object references
            });

            // Call class constructor
            handleClassConstructorCall(false, isFirstDeclarationOfVariable, className, variableName, parent, parChildren, variableNameIndex);

            Debug.out.println("[ClassHandler.handleNewClassInstance]: on line " + variableName.getLineNum()
                    + ", added {" + className.getVal() + ", " + funcsToken + ", " + variableName.getVal()
                    + "} to classFuncReferences");
        }
    }

    private void fixClassBraces(Token className) {

        // Child OPEN_BRACE of the class name token is taken to be the class body's opening brace.
        int openBraceIndex = Parser.OPEN_BRACE;
        int closeBraceIndex = -1;
        boolean foundCloseBrace = false;

        ArrayList<Token> children = className.getChildrenReference();

        Token openBrace = children.get(openBraceIndex);

        // Search for a close brace
        for (int i = openBraceIndex + 1; i < children.size(); i++) {
            Token curToken = children.get(i);

            if (curToken.getVal().equals("}")) {
                foundCloseBrace = true;
                closeBraceIndex = i;
                break;
            }
        }

        if (foundCloseBrace) {
            // Found close brace - remove the open brace and everything up to the close brace
            for (int i = openBraceIndex; i < closeBraceIndex; i++) {
                // Always reads openBraceIndex, not i: each removal shifts the next token down, so
                // closeBraceIndex - openBraceIndex removals delete the open brace and everything
                // before the close brace, which ends up at index OPEN_BRACE.
                Token curToken = children.get(openBraceIndex);
                curToken.getParentReference().removeChild(curToken);
            }
        } else {
            // Did not find close brace - report error
            Token endToken = children.get(children.size() - 1);
            Logger.err(endToken.getFilePath(), endToken.getLineNum(), "Expected \"}\" to close \"" + openBrace.getVal()
                    + "\" at line " + openBrace.getLineNum());
        }

        // Insert a newline and a curly open brace at the start of the class's token
        className.insertChild(0, new Token("\n", // Value
                className.getFilePath(), // File path
                className.getLineNum() - 1, // Line number
                className, // Parent
                true, // Do emit
                false // Do add to parent's children
        ));

        className.insertChild(1, new Token("{", // Value
                className.getFilePath(), // File path
                className.getLineNum() - 1, // Line number
                className, // Parent
                true, // Do emit
                false // Do add to parent's children
        ));
    }

    /**
     * Scans backwards. It only skips trailing whitespace, empty tokens and ";"; any other token
     * first means -1.
     */
    private int findClosingBrace(ArrayList<Token> children) {

        int returnee = -1;

        // Search for close brace
        for (int i = children.size() - 1; i > -1; i--) {

            String curTokVal = children.get(i).getVal();

            if (curTokVal.equals("}")) {
                returnee = i;
                break;
            } else if (curTokVal.equals("") || Character.isWhitespace(curTokVal.charAt(0)) || curTokVal.equals(";")) {
                continue;
            } else {
                // Must be something other than whitespace, or a semicolon to skip - give up on
                // looking for the close brace
                break;
            }
        }

        return returnee;
    }

    private boolean destructorExists(Token funcsToken) {
        boolean found = false;
        for (Token t : funcsToken.getChildrenReference()) {
            // The destructor is the method named "~this" among the class's funcs.
            if (t.getVal().equals("~this")) {
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Adds " name.~this();" just before the closing brace of the scope that holds the variable, so
     * the destructor runs when that scope ends.
     */
    public void insertDestructorCall(Token originalVarName) {
        Token parent = originalVarName.getParentReference();
        ArrayList<Token> parChildren = parent.getChildrenReference();

        int closingBraceIndex = findClosingBrace(parChildren);

        if (closingBraceIndex != -1) {

            // Found close brace
            Token closeBrace = parChildren.get(closingBraceIndex);
            String closeBraceFilePath = closeBrace.getFilePath();
            int closeBraceLineIndex = closeBrace.getLineNum() - 1;

            // Each insert lands at insertIndex and the brace moves right, so the call keeps its
            // order ahead of "}".
            int insertIndex = closingBraceIndex;

            parent.insertChild(insertIndex, new Token(" ", // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

            parent.insertChild(insertIndex, new Token(originalVarName.getVal(), // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

            parent.insertChild(insertIndex, new Token(".", // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

            parent.insertChild(insertIndex, new Token("~this", // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

            parent.insertChild(insertIndex, new Token("(", // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

            parent.insertChild(insertIndex, new Token(")", // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

            parent.insertChild(insertIndex, new Token(";", // Value
                    closeBraceFilePath, // File path
                    closeBraceLineIndex, // Line number
                    parent, // Parent
                    true, // Do emit
                    false // Do add to parent's children
            ));

            insertIndex++;

        } else {
            // Did not find close brace

            // Report an error
            // This would most likely occur when we have something like "class dog cat something" without a set of curly braces

            Token lastChild = parChildren.get(parChildren.size() - 1);
            Logger.err(lastChild.getFilePath(), lastChild.getLineNum(), "Expected \"}\" to follow token \"" + lastChild.getVal() + "\"");
        }
    }

    // Returns a list of all of the variable names for instances of a specified class
    private ArrayList<Token> getClassInstances(Token className) {
        ArrayList<Token> returnee = new ArrayList<>();
        String classNameSearchingFor = className.getVal();

        // Search through all of the transpiled token references for references to
        // classes
        //
        // Each reference looks like {class name token, class's funcs token, variable
        // name token}
        for (Token[] classFuncRef : methodHandler.getReferences()) {
            String curClassName = classFuncRef[MethodHandler.CFR_CLASS_NAME].getVal();

            if (curClassName.equals(classNameSearchingFor)) {
                returnee.add(classFuncRef[MethodHandler.CFR_VARIABLE_NAME]);
            }
        }

        return returnee;
    }

    // Inserts a call to the destructor for a class for every instance of that class if there is a destructor
    public void insertDestructorCallIfExistsAndNotAPointer(Token className, Token funcsToken) {
        for (Token originalVarName : getClassInstances(className)) {

            // Pointer instances get no automatic destructor call.
            if (!originalVarName.isPointer() && destructorExists(funcsToken)) {
                insertDestructorCall(originalVarName);
            }
        }
    }

    /**
     * Order matters. Funcs are validated and "struct" added before mangling. Destructor calls go
     * in before methods are mangled and moved. Braces are rewritten before moveMethods. Late
     * constructor calls and external mangling run only after all classes.
     */
    public void handleClasses() {
        ArrayList<Token> classes = globalClasses.getChildrenReference();
        for (Token classToken : classes) {

            Token className = classToken.getChildrenReference().get(Parser.CLASS_NAME);
            Token funcsToken = className.getChildrenReference().get(Parser.FUNCS_TOKEN);

            transpiler.validizeFuncs(funcsToken);
            // Passes the class name token; a null searchee makes addStructKeyword walk the whole
            // tree from GLOBAL.
            addStructKeyword(className, null);
            // funcsToken corresponds to the funcsToken specified by the class that is
            // currently being followed as specified by "className"
            insertDestructorCallIfExistsAndNotAPointer(className, funcsToken);

            methodHandler.mangleMethods(className, funcsToken);
            methodHandler.mangleInternalReferences(funcsToken);
            fixClassBraces(className);
            methodHandler.moveMethods(className, funcsToken);

        }

        handleLateConstructorCalls();
        methodHandler.mangleExternalReferences();
    }
}
