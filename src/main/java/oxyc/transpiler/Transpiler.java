/*
 * Drives one source file through lexing, parsing, class and method rewriting, and text output. The
 * constructor lexes and parses the file; transpile then reads the root token's children, lets
 * ClassHandler rewrite classes, places global function names, and flattens the tree back into
 * lines.
 */
package oxyc.transpiler;

import java.util.ArrayList;

import oxyc.Lexer;
import oxyc.OxyC;
import oxyc.Parser;
import oxyc.Token;

public class Transpiler {
	private final ArrayList<Token> tokens;
	private final MethodHandler methodHandler;
	private final ClassHandler classHandler;
	private final ArrayList<Token> globalChildren;
	
	private Token globalFuncs;
	
	private final Lexer lexer;
	private final Parser parser;
	
	public Transpiler(String filePath, ArrayList<String> fileContents) {
		// Created before the ClassHandler because the ClassHandler is given this same
		// MethodHandler.
		this.methodHandler = new MethodHandler(this);
		
		this.lexer = new Lexer(filePath, fileContents);
		this.tokens = lexer.lex();
		this.parser = new Parser(filePath, tokens);
		this.parser.parse();
		this.globalChildren = Token.GLOBAL.getChildrenReference();
		this.classHandler = new ClassHandler(this, this.methodHandler, this.globalChildren);
	}
	
	/**
	 * Output is a preorder walk, so a function token's own text would print ahead of its children.
	 * Hiding the token and inserting a copy of its name just before "(" (or at the end if there is
	 * no "(") puts the name inside the declaration. For example, children `int`, ` `, `(`, `)`
	 * under "main" give `int main()`.
	 */
	public void validizeFuncs(Token funcsToken) {
		ArrayList<Token> funcs = funcsToken.getChildrenReference();
		for (int i = 0; i < funcs.size(); i++) {
			Token funcName = funcs.get(i);
			ArrayList<Token> children = funcName.getChildrenReference();
			funcName.setEmitTokenToOutputFile(false);
			
			int index;
			for (index = 0; index < children.size(); index++) {
				if (children.get(index).getVal().equals("(")) {
					break;
				}
			}
			funcName.insertChild(index, new Token(funcName.getVal(), funcName.getFilePath(), funcName.getLineNum()-1, funcName, true, false));
		}
	}
	
	/**
	 * Flattens in preorder: each token comes before all of its descendants, which is the order its
	 * text is emitted.
	 */
	private ArrayList<Token> astToArrayList(Token astSegment){
		ArrayList<Token> result = new ArrayList<>();
		ArrayList<Token> children = astSegment.getChildrenReference();
		result.add(astSegment);
		if (!children.isEmpty()) {
			for (Token t : children) {
				ArrayList<Token> childTokens = this.astToArrayList(t);
				for (Token t2 : childTokens) {
					result.add(t2);
				}
			}
		}
		
		return result;
	}
	
	/**
	 * Hidden tokens are skipped and the rest are joined with no separator, so spacing comes only
	 * from whitespace tokens. Each change of line number or file starts a new entry, so gaps in
	 * line numbers produce no blank lines.
	 */
	private ArrayList<String> getOutputTreeText(){
		ArrayList<Token> tokenizedOutput = this.astToArrayList(Token.GLOBAL);
		ArrayList<String> finalOutput = new ArrayList<>();
		
		String curLine = "";
		int lineIndex = 0;
		String filePath = "";
		for (Token t : tokenizedOutput) {
			if (t.emitTokenToOutputFile()) {
				// start a new output line whenever the source line or file changes
				int tokenLineIndex = t.getLineNum() - 1;
				String tokenFilePath = t.getFilePath();
				if (tokenLineIndex != lineIndex || !filePath.equals(tokenFilePath)) {
					lineIndex = tokenLineIndex;
					filePath = tokenFilePath;
					finalOutput.add(curLine);
					curLine = t.getVal();
				}else {
					curLine = curLine + t.getVal();
				}
			}
		}
		finalOutput.add(curLine);
		
		return finalOutput;
	}
	
	private void writeOutput() {
		OxyC.writeFile("src/output.c", this.getOutputTreeText());
	}
	
	public ArrayList<String> transpile(){
		// This depends on the parser putting the global funcs token at child index FUNCS_TOKEN.
		this.globalFuncs = this.globalChildren.get(Parser.FUNCS_TOKEN);
		// Classes are rewritten before validizeFuncs runs on the global functions.
		this.classHandler.handleClasses();
		this.validizeFuncs(globalFuncs);
		
		return this.getOutputTreeText();
	}
}
