/*
 * Rewrites object-style method calls in the token tree into plain C function calls. mangleMethods
 * gives each method a `this` parameter and a class-qualified name, and moveMethods places the
 * method block after the class's closing semicolon. Two passes then find call sites: the external
 * pass looks through recorded variables and the internal pass looks for `this->` inside method
 * bodies. Both passes funnel into handleDotOperator, which matches the called name against the
 * class's methods and has methodToGlobalFunc splice the object in as the first argument. The
 * reference triples added through addReference drive the external pass and resolve a variable to
 * its declaration.
 */
package oxyc.transpiler;

import java.util.ArrayList;

import oxyc.Debug;
import oxyc.Logger;
import oxyc.Token;

public class MethodHandler {
	private final ThisKeywordHandler thisHandler;
	private final Transpiler transpiler;
	/**
	 * Each entry is indexed by the CFR_ constants: the class name token, the token holding its
	 * methods, and the declared variable name token.
	 */
	private final ArrayList<Token[]> classFuncReferences;
	public static final int CFR_CLASS_NAME = 0;
	public static final int CFR_FUNCS = 1;
	public static final int CFR_VARIABLE_NAME = 2;
	
	public MethodHandler(Transpiler transpiler) {
		this.thisHandler = new ThisKeywordHandler();
		this.transpiler = transpiler;
		this.classFuncReferences = new ArrayList<Token[]>();
	}
	
	/**
	 * Stores the array as given; callers must fill all three CFR_ slots, since
	 * mangleExternalReferences and getOriginalVarNameToken index them directly.
	 */
	public void addReference(Token reference[]) {
		this.classFuncReferences.add(reference);
	}
	
	/**
	 * Returns the field itself, so entries added through the returned list are seen by later
	 * passes.
	 */
	public ArrayList<Token[]> getReferences() {
		return this.classFuncReferences;
	}
	
	/**
	 * Index 0 of the function's children is taken as the return type, so the search for "(" starts
	 * at index 1, and the token directly before the first "(" is returned as the name token.
	 * Returns null after logging an error when no "(" exists.
	 */
	private Token getMangledFuncName(Token regFuncName) {
		// find the token preceding the "(" of the parameter list
		
		ArrayList<Token> children = regFuncName.getChildrenReference();
		Token returnType = children.get(0);
		Token funcName = null;
		
		Token curToken = returnType;
		int tokenIndex = 0;
		int lParenIndex = -1;
		while (true) {
			tokenIndex++;
			if (tokenIndex < children.size()) {
				curToken = children.get(tokenIndex);
				if (curToken.getVal().equals("(")) {
					lParenIndex = tokenIndex;
					break;
				}
			}else {
				break;
			}
		}
		if (lParenIndex != -1) {
			funcName = children.get(lParenIndex - 1);
		}else {
			Logger.err(curToken.getFilePath(), curToken.getLineNum(), "(On token \"" + curToken.getVal() + "\") Expected \"(\" to start parameters for function \"" + regFuncName.getVal() + "\"");
		}
		
		return funcName;
	}
	
	/**
	 * Rewrites a call such as `obj.print(x);` in place. With varNameIndex 0 and "(" at 3, it
	 * inserts `&obj, ` after the "(", deletes the three tokens `obj . print` at varNameIndex, and
	 * puts the method's name there, giving `<name>(&obj, x);`. Both paren searches stop at ";", so
	 * the call must close within its statement.
	 */
	public void methodToGlobalFunc(Token className, Token func, ArrayList<Token> children, Token variableName, int varNameIndex, Token rightArgument, boolean isInternalMethod, boolean isInstanceInAClass) {
		// find the parens
		
		int lParenIndex = -1;
		Token lParen = null;
		for (int i = varNameIndex + 1; i < children.size(); i++) {
			Token curToken = children.get(i);
			String curTokVal = curToken.getVal();
			if (curTokVal.equals("(")) {
				lParenIndex = i;
				lParen = children.get(lParenIndex);
				break;
			}else if (curTokVal.equals(";")) {
				break;
			}
		}
		if (lParenIndex != -1) {
			Token curToken = lParen;
			int rParenIndex = -1;
			boolean hasParams = false;
			for (int j = lParenIndex + 1; j < children.size(); j++) {
				curToken = children.get(j);
				String curTokVal = curToken.getVal();
				if (curTokVal.equals(")")) {
					rParenIndex = j;
					break;
				}else if (curTokVal.equals(";")) {
					break;
				}
				// Any non-blank token between the parens counts as a parameter, and that decides
				// whether a separating ", " follows the inserted object.
				if (!curTokVal.equals("") && (!Character.isWhitespace(curTokVal.charAt(0)))) {
					// parameters exist
					hasParams = true;
				}
			}
			if (rParenIndex != -1) {
				// target of current variable name located (the original class type of the variable name token, NOT the static methdod name potentially next to it)
				int curIndex = lParenIndex;
				Token originalVarNameToken = this.getOriginalVarNameToken(variableName);
				// Inside a method, `this` is already a `struct ... *this` pointer, and pointer
				// variables need no address-of, so "&" is only added for non-pointer objects in
				// external calls.
				if (!isInternalMethod && !originalVarNameToken.isPointer()) {
					// handle '&'
					curIndex++;
					children.add(curIndex, new Token("&", lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
				}
				
				// A class member is reached through the enclosing method's own `this` pointer,
				// which gives `&this->obj`.
				if (isInstanceInAClass) {
					// prefix the variable with "this->"
					curIndex++;
					children.add(curIndex, new Token("this", lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
					curIndex++;
					children.add(curIndex, new Token("-", lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
					curIndex++;
					children.add(curIndex, new Token(">", lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
				}
				
				curIndex++;
				children.add(curIndex, new Token(variableName.getVal(), lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
				if (hasParams) {
					// add ", " before the remaining params
					curIndex++;
					children.add(curIndex, new Token(",", lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
					curIndex++;
					children.add(curIndex, new Token(" ", lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
				}
				
				// remove the varName and class descriptor from child listing
				for (int i = varNameIndex; i < lParenIndex; i++) {
					children.remove(varNameIndex);
				}
				
				// add mangled method name as method call
				Token rawMangledFuncName = this.getMangledFuncName(func);
				children.add(varNameIndex, new Token(rawMangledFuncName.getVal(), lParen.getFilePath(), lParen.getLineNum()-1, lParen.getParentReference(), true, false));
			}else {
				Logger.err(curToken.getFilePath(), curToken.getLineNum(), "Expected \")\" to close \"" + lParen.getVal() + "\" at line " + lParen.getLineNum());
			}
		}else {
			Logger.err(rightArgument.getFilePath(), rightArgument.getLineNum(), "Expected \"(\" to start parameters for function \"" + func.getVal() + "\"");
		}
	}
	
	/**
	 * For a class token Foo whose parent token's value is P, method bar becomes oxyC_P_Foo_bar and
	 * destructor ~Foo becomes oxyC_P_Foo_tilde_Foo, because "~" cannot appear in a C identifier.
	 * The name token's value is overwritten in place.
	 */
	private void mangleMethod(Token className, Token funcName) {
		String funcNameVal = funcName.getVal();
		String mangledName = "";
		
		// mangle class type
		mangledName = "oxyC_" + className.getParentReference().getVal() + "_" + className.getVal() + "_";
		if (funcName.getVal().startsWith("~")) {
			funcNameVal = funcNameVal.substring(1);
			mangledName += "tilde_" + funcNameVal;
		}else {
			mangledName += funcNameVal;
		}
		
		funcName.setVal(mangledName);
	}
	
	/**
	 * Only the name token inside each declaration is renamed. The function token's own value keeps
	 * the source name, and handleDotOperator later matches calls against that source name.
	 */
	public void mangleMethods(Token className, Token funcsToken) {
		ArrayList<Token> funcs = funcsToken.getChildrenReference();
		for (int i = 0; i < funcs.size(); i++) {
			Token funcName = funcs.get(i);
			// The `this` parameter is inserted after "(", so it does not move the name token that
			// getMangledFuncName finds just before it.
			this.thisHandler.addThisKeywordToParams(className, funcName);
			Token mangledFunc = getMangledFuncName(funcName);
			this.mangleMethod(className, mangledFunc);
		}
	}
	
	/**
	 * Finds the class's first ";" and, unless it is one of the last two children, inserts a
	 * newline token after it. The methods token is then reattached right after that newline, so
	 * the functions are emitted after the class body's terminating semicolon.
	 */
	public void moveMethods(Token className, Token funcsToken) {
		Token semicolon = null;
		int semicolonIndex = -1;
		
		ArrayList<Token> children = className.getChildrenReference();
		for (int i = 0; i < children.size(); i++) {
			Token curToken = children.get(i);
			if (curToken.getVal().equals(";")) {
				semicolonIndex = i;
				semicolon = curToken;
				break;
			}
		}
		
		if (semicolonIndex != -1) {
			if (semicolonIndex < children.size() - 2)  {
				className.insertChild(semicolonIndex + 1, new Token("\n", semicolon.getFilePath(), semicolon.getLineNum(), className, true, false));
				className.removeChild(funcsToken);
				className.insertChild(semicolonIndex + 2, funcsToken);
			}else {
				new Token("\n", semicolon.getFilePath(), semicolon.getLineNum(), className, true);
				funcsToken.setParent(className);
			}
		}else {
			//no semicolon found!
			Token errOnThisToken = children.get(children.size() - 1);
			Logger.err(errOnThisToken.getFilePath(), errOnThisToken.getLineNum(), "Expected \";\" to end class at line " + className.getLineNum());
		}
	}
	
	/**
	 * When both operators are found, the dot index wins. The chosen index points at the "." itself
	 * or at the ">" that ends "->", and handleDotOperator scans to the right of it for the method
	 * name.
	 */
	private void mangleExternalReference(Token className, Token funcsToken, ArrayList<Token> children, Token variableName, int varNameIndex) {
		int dotOperatorIndex = variableName.getDotOperatorIndex(children);
		int arrowOperatorIndex = variableName.getArrowOperatorEndIndex(children);
		
		boolean dotOpIsValidIndex = dotOperatorIndex != -1;
		boolean arrowOpIsValidIndex = arrowOperatorIndex != -1;
		if (dotOpIsValidIndex || arrowOpIsValidIndex) {
			if (children.size() > (dotOpIsValidIndex ? dotOperatorIndex : arrowOperatorIndex)) {
				Debug.out.println("[MethodHandler.mangleExternalReference]:\n    attempting to handle dot operator on token \"" + variableName.getVal() + "\"\n    on line " + variableName.getLineNum());
				this.handleDotOperator(className, funcsToken, children, variableName, dotOpIsValidIndex ? dotOperatorIndex : arrowOperatorIndex, varNameIndex);
			}else {
				Logger.err(variableName.getFilePath(), variableName.getLineNum(), "Expected non-whitespace token to follow \".\"");
			}
		}
	}
	
	/**
	 * Searches depth-first from the declaration's enclosing token, stepping one level further up
	 * past a "vars" container. Every token with the same text as the variable is treated as a
	 * possible call site, because matching here is by text alone.
	 */
	private void mangleExternalReferences(Token className, Token funcsToken, Token originalVariableName, Token currentSearchee) {
		if (currentSearchee == null) {
			currentSearchee = originalVariableName.getParentReference();
			if (currentSearchee.getVal().equals("vars")) {
				currentSearchee = currentSearchee.getParentReference();
			}
		}
		ArrayList<Token> children = currentSearchee.getChildrenReference();
		for (int i = 0; i < children.size(); i++) {
			Token child = children.get(i);
			
			if (child.getVal().equals(originalVariableName.getVal())) {
				this.mangleExternalReference(className, funcsToken, children, child, i);
			}
			this.mangleExternalReferences(className, funcsToken, originalVariableName, child);
		}
	}
	
	/**
	 * Runs one tree search per recorded reference, so a variable that was recorded twice is
	 * processed twice.
	 */
	public void mangleExternalReferences() {
		// search through AST to find references to the methods
		
		ArrayList<Token[]> references = this.getReferences();
		for (int i = 0; i < references.size(); i++) {
			Token[] funcReference = references.get(i);
			Token className = funcReference[CFR_CLASS_NAME];
			Token funcs = funcReference[CFR_FUNCS];
			Token originalVarName = funcReference[CFR_VARIABLE_NAME];
			this.mangleExternalReferences(className, funcs, originalVarName, null);
		}
	}
	
	/**
	 * Each child's subtree is handled before the child itself is examined at this level. thisIndex
	 * remembers the last "this" in the current child list and is reset by ";" or by any token
	 * other than "-", so only a gap-free `this->name` is rewritten.
	 */
	private void mangleInternalReferences(Token curFunc, Token currentSearchee) {
		int thisIndex = -1;
		Token thisToken = null;
		if (currentSearchee == null) {
			currentSearchee = curFunc;
		}
		ArrayList<Token> children = currentSearchee.getChildrenReference();
		for (int i = 0; i < children.size(); i++) {
			Token curToken = children.get(i);
			String curTokVal = curToken.getVal();
			
			if (!curToken.getChildrenReference().isEmpty()) {
				this.mangleInternalReferences(curFunc, curToken);
			}
			
			if (curTokVal.equals("this")) {
				// A "this" preceded by "*" is the `struct Class *this` parameter added by
				// ThisKeywordHandler, not a use, so it is skipped.
				if (i == 0 || !children.get(i - 1).getVal().equals("*")) {
					thisIndex = i;
					thisToken = curToken;
				}
			}else if (thisIndex != -1) {
				if (curTokVal.equals(";")) {
					thisIndex = -1;
				}else if (curTokVal.equals("-")) {
					// possible arrow operator
					
					int arrowOpEndIndex = i + 1;
					if (arrowOpEndIndex < children.size()) {
						Token child = children.get(arrowOpEndIndex);
						if (child.getVal().equals(">")) {
							// arrow operator determined; determine the right-hand operand
							
							Token funcsToken = curFunc.getParentReference();
							Token className = funcsToken.getParentReference();
							
							// For `this->foo(x)` at indices 0 to 6, thisIndex 0 and ">" at 2 make
							// handleDotOperator find foo at 3. The call becomes `<name>(this, x)`,
							// with no "&" because `this` is already a pointer.
							this.handleArrowOperator(className, funcsToken, children, thisToken, arrowOpEndIndex, thisIndex);
							
							thisIndex = -1;
						}else {
							// end of arrow operator not detected
							Logger.err(curToken.getFilePath(), curToken.getLineNum(), "Expected \">\" to complete arrow operator");
						}
					}else {
						// did not find end of arrow operator
						Logger.err(curToken.getFilePath(), curToken.getLineNum(), "Expected \">\" to completearrow operator");
					}
				}else { // the ref to "this" had nothing to point to, so reset thisIndex
					thisIndex = -1;
				}
			}
		}
	}
	
	/**
	 * Each direct child of the methods token is treated as one function body to search.
	 */
	public void mangleInternalReferences(Token funcsToken) {
		ArrayList<Token> children = funcsToken.getChildrenReference();
		for (Token curFunc : children) {
			this.mangleInternalReferences(curFunc, null);
		}
	}
	
	/**
	 * Returns the first recorded declaration with the same text that is visible from the given
	 * token, or null if none matches. When a name is shadowed, the order of the list decides which
	 * declaration wins.
	 */
	public Token getOriginalVarNameToken(Token curVarNameTokenYouHave) {
		Token returnee = null;
		for (Token[] curFuncRef : this.classFuncReferences) {
			Token varName = curFuncRef[MethodHandler.CFR_VARIABLE_NAME];
			if (varName.getVal().equals(curVarNameTokenYouHave.getVal()) && curVarNameTokenYouHave.otherTokenIsVisibleInCurrentScope(varName)) {
				returnee = varName;
				break;
			}
		}
		return returnee;
	}
	
	/**
	 * The called name is the first non-blank token after the operator index, compared with the
	 * source names of the class's methods. Only the first matching method is rewritten.
	 */
	public void handleDotOperator(Token className, Token funcsToken, ArrayList<Token> children, Token variableName, int dotOperatorIndex, int varNameIndex) {
		
		int nonWhitespaceIndex = -1;
		for (int j = dotOperatorIndex + 1; j < children.size(); j++) {
			Token curToken = children.get(j);
			String curTokVal = curToken.getVal();
			if (!curTokVal.equals("") && (!Character.isWhitespace(curTokVal.charAt(0)))) {
				nonWhitespaceIndex = j;
				break; 
			}
		}
		if (nonWhitespaceIndex != -1) {
			Token dotOpRightArgument = children.get(nonWhitespaceIndex);
			// get the function(s)
			ArrayList<Token> funcs = funcsToken.getChildrenReference();
			for (int i = 0; i < funcs.size(); i++) {
				Token func = funcs.get(i);
				if (func.getVal().equals(dotOpRightArgument.getVal())) {
					// method call found; translate into global function with correct variable/mangled name
					
					// search for 'this' keyword in method call to remove
					int thisKeywordIndex = this.thisHandler.indexOfThis(children, varNameIndex);
					if (thisKeywordIndex != -1) {
						for (int j = thisKeywordIndex; j < varNameIndex; j++) {
							Token curTokenToErase = children.get(j);
							curTokenToErase.setEmitTokenToOutputFile(false); // destroy the '->' operator that connects to 'this' to just straight up plant 'variableName' in its place
						}
					}
					boolean isInstanceInAClass = false;
					boolean isInternalMethod = false;
					if (!variableName.getVal().equals("this")) {
						Token originalVarName = this.getOriginalVarNameToken(variableName);
						// ensure that originalVarName isn't null
						if (originalVarName != null) {
							// determine where the variable is declared (class member or local)
							isInstanceInAClass = (!originalVarName.inFunction()) && (!originalVarName.inConstructor()) && (!originalVarName.inDestructor()) && originalVarName.inClass();
						} else {
							Logger.err(variableName.getFilePath(), variableName.getLineNum(), "FATAL: Unable to find original declaration of variable \"" + variableName.getVal() + "\"");
							return;
						}
					}else {
						isInternalMethod = true;
					}
					
					this.methodToGlobalFunc(className, func, children, variableName, varNameIndex, dotOpRightArgument, isInternalMethod, isInstanceInAClass);
					break;
				}
			}
		}else {
			Logger.err(variableName.getFilePath(), variableName.getLineNum(), "Expected non-whitespace token to follow \"" + children.get(dotOperatorIndex).getVal() + "\"");
		}
	}
	
	/**
	 * Arrow calls reuse the dot path: arrowOpEndIndex points at the ">" of "->", which stands in
	 * the place of the "." index.
	 */
	public void handleArrowOperator(Token className, Token funcsToken, ArrayList<Token> children, Token thisToken, int arrowOpEndIndex, int thisTokenIndex) {
		this.handleDotOperator(className, funcsToken, children, thisToken, arrowOpEndIndex, thisTokenIndex);
	}
}
