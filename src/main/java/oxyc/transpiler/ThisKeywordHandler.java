/*
 * Gives method declarations an explicit C receiver parameter and locates a `this->` prefix before
 * a call. addThisKeywordToParams finds the parameter list through getLParenIndex and
 * getRParenIndex, then has insertTokens write `struct Class *this` at its start. indexOfThis
 * serves MethodHandler's call rewriting by scanning backwards for the "this" that precedes a
 * member access.
 */
package oxyc.transpiler;

import java.util.ArrayList;

import oxyc.Logger;
import oxyc.Token;

public class ThisKeywordHandler {
	/**
	 * Returns the insertion index just past the first "(", together with the last token examined,
	 * which error messages use. The index is -1 when ";" or the end of the list comes first.
	 */
	private Pair<Integer, Token> getLParenIndex(ArrayList<Token> children) {
		int returnee = -1;

		Token curToken = null;
		for (int i = 0; i < children.size(); i++) {
			curToken = children.get(i);
			if (curToken.getVal().equals("(")) {
				returnee = i + 1;
				break;
			}else if (curToken.getVal().equals(";")) {
				break;
			}
		}
		
		return new Pair<Integer, Token>(returnee, curToken);
	}
	
	private Triple<Integer, Boolean, Token> getRParenIndex(ArrayList<Token> children, int insertIndex){
		int rParenIndex = -1;
		boolean hasParams = false;
		// Starts as the "(" so that an error can still point at a token when the scan loop does
		// not run.
		Token curToken = children.get(insertIndex - 1);
		
		for (int j = insertIndex; j < children.size(); j++) {
			curToken = children.get(j);
			String tokVal = curToken.getVal();
			
			if (tokVal.equals(")")) {
				rParenIndex = j;
				break;
			}else if (tokVal.equals(";")) {
				break;
			}
			// Any non-blank token before ")" marks the list as non-empty, and that decides whether
			// insertTokens appends ", ".
			if (!tokVal.equals("") && (!Character.isWhitespace(tokVal.charAt(0)))) {
				// parameters exist
				hasParams = true;
			}
		}
		
		return new Triple<Integer, Boolean, Token>(rParenIndex, hasParams, curToken);
	}
	
	/**
	 * For `int get(int a)` in class Foo this yields `int get(struct Foo *this, int a)`. An empty
	 * list such as `get()` becomes `get(struct Foo *this)` with no comma.
	 */
	private void insertTokens(Token funcName, int insertIndex, Token curToken, Token className, boolean hasParams) {
		// struct className *this

		// add "struct "
		funcName.insertChild(insertIndex, new Token("struct", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		funcName.insertChild(insertIndex + 1, new Token(" ", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		// add className
		funcName.insertChild(insertIndex + 2, new Token(className.getVal(), curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		// add " "
		funcName.insertChild(insertIndex + 3, new Token(" ", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		// add "*"
		funcName.insertChild(insertIndex + 4, new Token("*", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		// add "this"
		funcName.insertChild(insertIndex + 5, new Token("this", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		
		if (hasParams) {
			// add ", "
			funcName.insertChild(insertIndex + 6, new Token(",", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
			funcName.insertChild(insertIndex + 7, new Token(" ", curToken.getFilePath(), curToken.getLineNum()-1, funcName, true, false));
		}
	}
	
	public void addThisKeywordToParams(Token className, Token funcName) {
		ArrayList<Token> children = funcName.getChildrenReference();
		
		Pair<Integer, Token> indexAndCurTok = this.getLParenIndex(children);
		int insertIndex = indexAndCurTok.value1;
		Token curToken = indexAndCurTok.value2;
		
		if (insertIndex != -1) {
			// existence of lParen verfied; find rParen
			Triple<Integer, Boolean, Token> returnee = this.getRParenIndex(children, insertIndex);
			int rParenIndex = returnee.value1;
			boolean hasParams = returnee.value2;
			Token rParenToken = returnee.value3;
			if (rParenIndex != -1) {
				// insert "struct className *this" at beginning of params
								
				this.insertTokens(funcName, insertIndex, curToken, className, hasParams);
			}else {
				Logger.err(rParenToken.getFilePath(), rParenToken.getLineNum(), "Expected \")\" to close \"" + curToken.getVal() + "\" at line " + curToken.getLineNum());
			}
		}else {
			Logger.err(curToken.getFilePath(), curToken.getLineNum(), "Expected \"(\" to start parameters for function \"" + funcName.getVal() + "\"");
		}
	}
	
	/**
	 * Walks left from startAtIndex - 1, passing over hidden tokens, blanks, "-" and ">". It
	 * returns the index of a "this" reached that way, or -1 at the first other token or at the
	 * start of the list.
	 */
	public int indexOfThis(ArrayList<Token> children, int startAtIndex) {
		int returnee = -1;
		
		Token curToken;
		for (int i = startAtIndex - 1; i > -1; i--) {
			curToken = children.get(i);
			if (curToken.emitTokenToOutputFile()) {
				String curTokVal = curToken.getVal();
				if (curTokVal.equals("this")) {
					returnee = i;
					break;
				}else if (!curTokVal.equals("") && (!Character.isWhitespace(curTokVal.charAt(0)) && !curTokVal.equals(">") && !curTokVal.equals("-"))) { // stop if anything other than whitespace or "->" precedes "this"
					break;
				}
			}
		}
		
		return returnee;
	}
}
