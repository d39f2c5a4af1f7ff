package oxyc;

import java.util.ArrayList;

/**
 * This class represents a single token extracted by a String-inspecting method.
 * Tokens can be represented as nodes in an abstract syntax tree because they
 * can be given child and parent tokens.
 */
public class Token {

  /**
   * Represents the string value of this token as it exists within the input
   * file.
   */
  private String value;
  /**
   * Represents the file path to the input file that this token exists
   * within
   */
  private String filePath;
  /**
   * Represents the line number, within the input file, that the raw
   * input of this token occurred.
   */
  private int lineNumber;

  public static final int NO_LINE_NUM = -1;
  public static final String NO_FILE_PATH = "[no file path]";

  /**
   * The global token is the root node of the Abstract syntax tree. This token
   * exists as the ancestor to all other tokens.
   */
  public static final Token GLOBAL = new Token("global", NO_FILE_PATH, NO_LINE_NUM, null, false);

  /**
   * A reference to this token's parent token.
   */
  private Token parent;
  /**
   * A list containing all of the child tokens of this token.
   */
  private ArrayList<Token> children;
  /**
   * A boolean which states if the value of the token is to be emitted as part
   * of the output stream to the output file.
   */
  private boolean emitTokenToOutputFile = true;

  /**
   * Initializes the global token as well as three other tokens which are
   * related to and contained within the global scope of the AST.
   */
  public static final void initGlobal() {
    // GLOBAL is built with a null parent, and this self-link gives it a parent. The ancestor walks
    // below stop on the value "global" rather than on a null parent, and they expect this root to
    // be reached.
    GLOBAL.setParent(GLOBAL);
    // These three tokens become GLOBAL's first children in this order: vars, classes, funcs.
    new Token("vars", Token.NO_FILE_PATH, NO_LINE_NUM, GLOBAL, false);
    new Token("classes", Token.NO_FILE_PATH, NO_LINE_NUM, GLOBAL, false);
    new Token("funcs", Token.NO_FILE_PATH, NO_LINE_NUM, GLOBAL, false);
  }

  /**
   * Initializes the instance variables of this class (other than emitToken and
   * parent).
   * 
   * @param t_value          the value string that will be set to the value
   *                         instance variable of the instance of this class.
   * @param t_fileIndicator  the file path string that will be set to the
   *                         filePath instance variable of the instance of this
   *                         class.
   * @param t_lineIndex      the zero-based line index; the lineNumber instance
   *                         variable is set to this value plus one.
   */
  private void init(String t_value, String t_fileIndicator, int t_lineIndex) {
    this.value = t_value;
    this.filePath = t_fileIndicator;
    // Stored one-based, so a zero-based index of 4 is kept as 5, and NO_LINE_NUM (-1) is kept as
    // 0.
    this.lineNumber = t_lineIndex + 1;
    this.children = new ArrayList<Token>();
  }

  /**
   * The constructor which initializes a Token with the minimum required
   * information and sets its parent to GLOBAL by default. This constructor 
   * also adds this token into the parent's children reference list.
   * 
   * @param t_value          the value string that will be set to the value
   *                         instance variable of the instance of this class
   * @param t_fileIndicator  the file path string that will be set to the
   *                         filePath instance variable of the instance of this
   *                         class.
   * @param t_lineIndex      the zero-based line index of this token.
   */
  public Token(String t_value, String t_fileIndicator, int t_lineIndex) {
    // The parent is assigned only after init, and the token is then added to GLOBAL's children, so
    // every token made through this constructor shows up under the root.
    this.init(t_value, t_fileIndicator, t_lineIndex);
    this.parent = Token.GLOBAL;
    this.addToParentsChildrenList();
  }

  /**
   * The constructor which initializes a Token with the minimum required
   * information and allows the programmer to specify this token's parent. This
   * constructor also adds this token to the parent's children reference list.
   * If the given parent is null, no parent is set.
   * 
   * @param t_value          the value string that will be set to the value
   *                         instance variable of the instance of this class
   * @param t_fileIndicator  the file path string that will be set to the
   *                         filePath instance variable of the instance of this
   *                         class.
   * @param t_lineIndex      the zero-based line index of this token.
   * @param t_parent         the parent reference that will be set to the parent
   *                         instance variable of the instance of this class.
   */
  public Token(String t_value, String t_fileIndicator, int t_lineIndex, Token t_parent) {
    this.init(t_value, t_fileIndicator, t_lineIndex);
    // With a null parent, this.parent stays null and the token is added to no children list.
    if (t_parent == null) {
      t_parent = this;
    }
    else {
      this.parent = t_parent;
      this.addToParentsChildrenList();
    }
  }

  /**
   * Just like the Token(String, String, int, Token) constructor but this
   * constructor also specifies the truth value of the emitTokenToOutputFile
   * instance variable of an instance of this class.
   * 
   * @param t_value            the value string that will be set to the value
   *                           variable of the instance of this class
   * @param t_fileIndicator    the file path string that will be set to the
   *                           filePath instance variable of the instance of
   *                           this class.
   * @param t_lineIndex        the zero-based line index of this token.
   * @param t_parent           the parent reference that will be set to the
   *                           parent instance variable of the instance of this
   *                           class.
   * @param t_shouldBeEmitted  the emit truth value that will be set to the
   *                           emit truth value instance variable of the
   *                           instance of this class.
   */
  public Token(String t_value, String t_fileIndicator, int t_lineIndex, Token t_parent, boolean t_shouldBeEmitted) {
    this(t_value, t_fileIndicator, t_lineIndex, t_parent);
    this.emitTokenToOutputFile = t_shouldBeEmitted;
  }

  /**
   * Just like the Token(String, String, int, Token, boolean) constructor except
   * this constructor also specifies whether this token should be added to its
   * parent's children list.
   * 
   * @param t_value                the value string that will be set to the
   *                               value variable of the instance of this class
   * @param t_fileIndicator        the file path string that will be set to the
   *                               filePath instance variable of the instance of
   *                               this class
   * @param t_lineIndex            the zero-based line index of this token
   * @param t_parent               the parent reference that will be set to the
   *                               parent instance variable of the instance of
   *                               this class
   * @param t_shouldBeEmitted      the emit truth value that will be set to the
   *                               emit truth value variable of the instance of
   *                               this class
   * @param t_shouldBeAddedToList  the truth value of whether this token should
   *                               be added to the parent's children list
   */
  public Token(String t_value, String t_fileIndicator, int t_lineIndex, Token t_parent, boolean t_shouldBeEmitted, boolean t_shouldBeAddedToList) {
    // This does not delegate to the four-argument constructor, so the token can be given a parent
    // without being put into that parent's children list.
    this.init(t_value, t_fileIndicator, t_lineIndex);
    this.emitTokenToOutputFile = t_shouldBeEmitted;
    if (t_parent == null) {
      t_parent = this;
    }
    else {
      this.parent = t_parent;
      if (t_shouldBeAddedToList) {
        this.addToParentsChildrenList();
      }
    }
  }
  
  /**
   * Adds this token to its parent token's children list.
   * Does nothing if this token is the global token.
   */
  private void addToParentsChildrenList() {
    // The check is by value, not identity, so any token whose value is "global" is never added to
    // its parent's list.
    if (!(this.getVal().equals("global"))) {
      this.parent.addChild(this);
    }
  }

  /**
   * Setter for the value string of this token.
   */
  public void setVal(String t_newVal) {
    this.value = t_newVal;
  }
  /**
   * Getter for the val of the current token
   * 
   * @return the string representation of this token as in the raw input file
   */
  public String getVal() {
    return this.value;
  }

  /**
   * Getter for the line number of the current token
   * 
   * @return this token's line number
   */
  public int getLineNum() {
    return this.lineNumber;
  }

  /**
   * Adds a token as a child token of this token.
   * 
   * @param t_childToken the token t_childToken to add
   */
  public void addChild(Token t_childToken) {
    this.children.add(t_childToken);
  }
  
  /**
   * Inserts a token as a child of this token at a specified index.
   * If the index given lies beyond the end of this token's children list, the
   * token is appended to the end of the list and an index out of bounds
   * exception is thrown.
   * 
   * @param t_index the index of the child node among this token's children
   * @param t_childToken the child token to be added as a child
   * 
   * @throws IndexOutOfBoundsException
   */
  public void insertChild(int t_index, Token t_childToken) throws IndexOutOfBoundsException {
    // An index equal to size() is not inserted in place. The child is appended and an exception is
    // still thrown, so a caller that catches it will find the child already in the list.
    if (t_index < this.children.size()) {
      this.children.add(t_index, t_childToken);
      return;
    }
    this.children.add(t_childToken);
    throw new IndexOutOfBoundsException();
  }

  /**
   * Getter for the array list of the children of the current token.
   * 
   * @return the children array list.
   */
  public ArrayList<Token> getChildrenReference() {
    return this.children;
  }

  /**
   * Removes a child token (t_childToken) from the current token.
   * 
   * @param t_childToken
   */
  public void removeChild(Token t_childToken) {
    this.children.remove(t_childToken);
  }
  
  /**
   * Sets potentialParent as this token's parent. If the potential parent is
   * this token itself, only the parent reference is set. Otherwise this token
   * is removed from its current parent's list of children (if it has a
   * parent) and, if the new parent isn't null, added to the new parent's
   * list of children.
   * 
   * @param potentialParent the potential new parent of the current token.
   */
  public void setParent(Token potentialParent) {
    // Parenting a token to itself only sets the reference. Taking the other branch would remove it
    // from and re-add it to its own children list.
    if (this != potentialParent) {
      if (this.parent != null) {
        // The old parent's list drops this token before the new link is made, so a token is never
        // listed under two parents. Token does not override equals, so removal matches by
        // identity.
        parent.getChildrenReference().remove(this);
      }
      parent = potentialParent;
      if (potentialParent != null) {
        this.parent.addChild(this);        
      }
    }
    else {
      this.parent = potentialParent;
    }
  }

  /**
   * Getter for the parent reference of the current token. Following the parent
   * references repeatedly yields the chain of tokens representing the current
   * token's scope, up to the global token.
   * 
   * @return parent token reference of the current token.
   */
  public Token getParentReference() {
    return this.parent;
  }
  
  /**
   * Checks to see if the current token should be emitted to the output file.
   * 
   * @return this token's emit truth value status
   */
  public boolean emitTokenToOutputFile() {
    return this.emitTokenToOutputFile;
  }

  /**
   * Setter method for setting this current token's emitTokenToOutputFile
   * truth-value.
   * 
   * @param t_shouldBeEmitted reference to a boolean that represents if the token
   *                          should be emitted to the output program.
   *                          
   * @see #emitTokenToOutputFile()
   */
  public void setEmitTokenToOutputFile(boolean t_shouldBeEmitted) {
    this.emitTokenToOutputFile = t_shouldBeEmitted;
  }
  
  /**
   * Getter for the reference of the file path of the file containing the oxygen
   * statement that makes up this token.
   * 
   * @return the input file path reference of this token
   */
  public String getFilePath() {
    return this.filePath;
  }
  
  /**
   * Tests to see if the current token exists within a constructor, i.e. if
   * somewhere in this token's ancestry a "this" token is a direct child of a
   * "funcs" token.
   * 
   * @return if the current token (control) exists within the scope of a 
   *         constructor declaration.
   */
  public boolean inConstructor() {
    // The walk follows parents until a token whose value is "global". A chain that ends in null
    // first will throw, and a cycle without "global" will never end.
    Token curSearchToken = this.getParentReference();
    String lastVal = curSearchToken.getVal();

    while (!curSearchToken.getVal().equals("global")) {
      String curVal = curSearchToken.getVal();
      // lastVal holds the child on the path just below curSearchToken. For example, in global >
      // funcs > this > x, x is in a constructor because "this" sits directly under "funcs".
      if (curVal.equals("funcs") && lastVal.equals("this")) {
        return true;
      }
      // The first iteration compares the parent with itself, so only a parent valued "funcs"
      // reached from a "this" child can match.
      lastVal = curSearchToken.getVal();
      curSearchToken = curSearchToken.getParentReference();
    }
    return false;
  }
  
  /**
   * Tests to see if the current token exists within a destructor, i.e. if
   * somewhere in this token's ancestry a "~this" token is a direct child of a
   * "funcs" token.
   * 
   * @return if the current token (control) exists within the scope of a 
   *         destructor declaration.
   */
  public boolean inDestructor() {
    Token curSearchToken = this.getParentReference();
    String lastVal = curSearchToken.getVal();

    while (!curSearchToken.getVal().equals("global")) {
      String curVal = curSearchToken.getVal();
      // This matches only where the child on the path is exactly "~this", so constructors are
      // never reported here.
      if (curVal.equals("funcs") && lastVal.equals("~this")) {
        return true;
      }
      lastVal = curSearchToken.getVal();
      curSearchToken = curSearchToken.getParentReference();
    }
    return false;
  }

  /**
   * A method to tell if the current token resides anywhere semantically within
   * a class.
   * 
   * @return If the token exists inside a class
   */
  public boolean inClass() {
    Token curSearchToken = this.getParentReference();
    while (!curSearchToken.getVal().equals("global")) {
        // This matches a token whose value is "class", not "classes", at any depth above this
        // token.
        if (curSearchToken.getVal().equals("class")) {
          return true;
        }
        curSearchToken = curSearchToken.getParentReference();
    }
    return false;
  }  
  
  /**
   * Checks to see whether or not the current token exists within a function
   * scope. Constructors and destructors don't count as functions here.
   * 
   * An example of a function scope: 
   * 
   * Function MyFunc {
   * 
   *   . . . //this line contains a token that will pass this test
   * }
   * 
   * @return function scope status
   */
  public boolean inFunction() { 
    Token curSearchToken = this.getParentReference();
    // Seeding with this token's own value means that a token valued "this" placed directly under
    // "funcs" is not counted as being in a function.
    String lastTokVal = this.getVal();
    while (!curSearchToken.getVal().equals("global")) {
        if (curSearchToken.getVal().equals("funcs")) {
          // Only the nearest "funcs" ancestor decides the result. A function nested inside a
          // constructor is judged by its closest "funcs" link.
          return (!lastTokVal.equals("this") && !(lastTokVal.equals("~this")));
        }
        lastTokVal = curSearchToken.getVal();
        curSearchToken = curSearchToken.getParentReference();
    }
    return false;
  }
  
  /**
   * Checks to see if the current control token resides within a conditional
   * statement, i.e. if its immediate parent is an if, else, for, while, do or
   * switch token.
   * 
   * @return if the token exists within the conditional scope of a for, if,
   * else, do, while, or switch.
   */
  public boolean inConditionalStatement() {
    // Only the immediate parent is checked, so a token nested one level deeper inside an if is not
    // counted.
    String parTokVal = this.getParentReference().getVal();
    return (parTokVal.equals("if") || parTokVal.equals("else") || 
           parTokVal.equals("for") || parTokVal.equals("while") || 
           parTokVal.equals("do") || parTokVal.equals("switch"));
  }

  /**
   * Private helper function to locate the index of the asterisk in a pointer
   * declaration or usage within the parent of the current token. If the 
   *  current token doesn't have any prefixed asterisk position, then this
   * function will return -1.
   * 
   * This function should only be invoked on a token if you know (as in, you are
   * 100 percent sure) that the current token is a variable being declared as a
   * pointer and the parent scope is correct.
   * 
   * @return the index of asterisk operator in the declaration of the current
   *         token, -1 if the current token isn't a pointer
   */
  private int getPrefixedAsteriskIndex() {
    int returnee = -1;
    ArrayList<Token> children = this.getParentReference().getChildrenReference();
    
    // The search walks leftward from just before this token. If this token is not among its
    // parent's children, indexOf gives -1, the loop starts at -2, and the result is -1.
    for (int i = children.indexOf(this) - 1; i > -1; i--) {
      Token curToken = children.get(i);
      String curTokVal = curToken.getVal();
      
      // Empty tokens are skipped before charAt(0) is read, which keeps that call in range.
      if (!curTokVal.equals("")) {
        if (curTokVal.equals("*")) {
          returnee = i;
          break;
        }
        else if (!Character.isWhitespace(curTokVal.charAt(0)) && 
            !curTokVal.equals("-") &&
            !curTokVal.equals(">") &&
            !curTokVal.equals(".")) { // Detect ". *" operator use
          break;
        }
      }
    }
    return returnee;
  }
  
  /**
   * Checks to see if this token is prefixed by an asterisk within its parent's
   * children list, skipping over empty and whitespace tokens as well as "-",
   * ">" and "." tokens.
   *   
   * @return whether or not this token is a pointer variable/array/function or
   *         attribute returner
   */
  public boolean isPointer() {
    return (this.getPrefixedAsteriskIndex() != -1);
  }
  
  /**
   * Detects if the current token is within the the return type or name keyword
   * declarations of a function token (refereeFunc). To do this it must search
   * all of the children of the referee function token to see where the 
   * opening parenthesis token is (representing the end of the return value
   * scope declaration of the function).
   * 
   * @return whether the current token exists before the parameter section of
   * the declaration of user function refereeFunc.
   */
  public boolean isBeforeParameters(Token refereeFunc) {
    boolean beforeParams = true;
    ArrayList<Token> children = refereeFunc.getChildrenReference();
    // If this token is not among refereeFunc's children, indexOf gives -1 and nothing is scanned,
    // so the result is true.
    for (int i = 0; i < children.indexOf(this); i++) {
      Token child = children.get(i);
      // Any "(" before this token marks it as being past the parameter start, even if a ")" comes
      // later.
      if (child.getVal().equals("(")) {
        beforeParams = false;
      }
    }
    return beforeParams;
  }
  
  /**
   * Finds the position of the dot ('.') operator pertaining to the current
   * token. If the first token following the current token that is neither
   * empty nor whitespace is a dot, its index is returned; otherwise -1 is
   * returned. Because of whitespace etc., the current token can pass this
   * test if the dot operator exists like this:
   *   
   * Token  .  MyToken; //  "." returned, whitespace skipped.
   * Token.MyToken; //  "." returned, no whitespace.
   *  
   * @param children the list to search in, usually this token's parent's
   *        children reference
   *        
   * @return the index of the dot operator, if it exists, within children
   */
  public int getDotOperatorIndex(ArrayList<Token> children) {
    int returnee = -1;
    // If this token is not in children, indexOf gives -1 and the scan begins at index 0,
    // inspecting the list's first token instead.
    for (int i = children.indexOf(this) + 1; i < children.size(); i++) {
      Token child = children.get(i);
      
      String childVal = child.getVal();
      // Only the first non-empty, non-whitespace token is examined. Anything other than "." ends
      // the search with -1.
      if (!(childVal.equals("")) && !Character.isWhitespace(childVal.charAt(0))) {
        if (childVal.equals(".")) {
          returnee = i;
          break;
        }
        break;
      }
    }
    return returnee;
  }
  
  /**
   * Finds the position of the end of the arrow operator ('->') following the
   * current token. Empty and whitespace tokens are skipped; the first other
   * token must be a '-' and the next other token a '>', whose index is
   * returned. The search stops at a ";" token. If no arrow operator is found,
   * -1 is returned.
   *   
   * Token - > MyToken; //  index of ">" returned, whitespace skipped.
   * Token->MyToken; //  index of ">" returned, no whitespace.
   *  
   * @param children the list to search in, usually this token's parent's
   *        children reference
   *        
   * @return the index of the arrow operator, if it exists, within children
   */
  public int getArrowOperatorEndIndex(ArrayList<Token> children) {
    int returnee = -1;
    boolean dashFound = false;
    for (int i = children.indexOf(this) + 1; i < children.size(); i++) {
      Token child = children.get(i);
      String childVal = child.getVal();
      
      // A ";" ends the search even between the "-" and the ">".
      if (childVal.equals(";")) {
        break;
      }
      
      if (dashFound) {
        // After the dash, the first real token must be ">". If it is anything else, the result is
        // -1 even when a ">" appears later.
        if (!(childVal.equals("")) && !Character.isWhitespace(childVal.charAt(0))) {
          if (childVal.equals(">")) {
            returnee = i;
          }
          break;
        }
      }
      else {
        // Whitespace and empty tokens are skipped both before and after the "-". Any other token
        // before the dash means there is no arrow.
        if (childVal.equals("-")) {
          dashFound = true;
        }
        else if (!(childVal.equals("")) && !Character.isWhitespace(childVal.charAt(0))) {
          break;
        }
      }
    }
    return returnee;
  }
  
  /**
   * Detects whether or not the current token exists after an "=" token with
   * no ";" token in between, searching to the left in the given list.
   * 
   *  Can be called on initial variable declarations and variable usage.
   * 
   * @param parChildren  the children reference list of this token's
   *                     immediate parent
   * 
   * @return             the truth value of whether or not this token exists
   *                     after an "=" token but before a ";" token in its
   *                     parent's children list.
   */
  public boolean afterAssignmentOperator(ArrayList<Token> parChildren) {
    boolean equalsTokenFound = false;
    int curTokenIndex = parChildren.indexOf(this);
    // Index 0 has nothing to its left. An index of -1, for a token absent from the list, also
    // skips the loop because i would start at -2.
    if (curTokenIndex != 0) {
      for (int i = curTokenIndex - 1; i > -1; i--) { // search to left from current token's parent.
        Token curToken = parChildren.get(i);
        String curTokVal = curToken.getVal();
        // The nearest "=" or ";" to the left decides the result. For a = b; c, the c is not after
        // an assignment.
        if (curTokVal.equals("=")) {
          equalsTokenFound = true;
          break;
        }
        else if (curTokVal.equals(";")) {
          break;
        }
      }
    }
    return equalsTokenFound;
  }
  
  /**
   * Detects whether or not this token exists after a "{" segment, where the
   * "{" is not preceded between itself and the current token by a ";"
   * token, in the token's parent's children list.
   * 
   * @return                  the truth value of if the current token
   *                          is a child token of the "{" segment of a parent
   *                          complex logical statement
   */
  public boolean isAfterOpenBrace() {
    boolean afterOpenBrace = false;
    // The search uses this token's own parent list, unlike afterAssignmentOperator, which takes
    // the list as an argument.
    ArrayList<Token> parChildren = this.getParentReference().getChildrenReference();
    int curTokenIndex = parChildren.indexOf(this);
    if (curTokenIndex != 0) {
      for (int i = curTokenIndex - 1; i > -1; i--) { // search to left from current token's parent.
        Token curToken = parChildren.get(i);
        String curTokVal = curToken.getVal();
        if (curTokVal.equals("{")) {
          afterOpenBrace = true;
          break;
        }
        else if (curTokVal.equals(";")) {
          break;
        }
      }
    }
    return afterOpenBrace;
  }
  
  /**
   * Determines if another token (other) is visible in the current scope of
   * this token. The scope of other is its parent, or the parent of that if
   * the parent is a "vars" token. If that scope is the global token, other is
   * always visible. Otherwise other is visible if its scope is one of the
   * ancestors of this token below the global token.
   * 
   * @param other the token whose visibility is checked
   * @return      the truth value of whether other is visible from this token
   */
  public boolean otherTokenIsVisibleInCurrentScope(Token other) {
    boolean isVisible = false;
    
    Token otherParent = other.getParentReference();
    Token curSearchee = this.getParentReference();
    String curVal = curSearchee.getVal();
    
    // Variables are held under a "vars" token, so their scope is the token that owns that "vars"
    // token. Only one such level is skipped.
    if (otherParent.getVal().equals("vars")) {
      otherParent = otherParent.getParentReference();
    }
    
    if (!otherParent.getVal().equals("global")) {
      // Matching is by identity against this token's ancestors, starting at its parent and
      // stopping before the global token. A scope that is a sibling or child of this token is not
      // visible from it.
      while (!curVal.equals("global")) {
        if (curSearchee == otherParent) {
          return true;
        }
        curSearchee = curSearchee.getParentReference();
        curVal = curSearchee.getVal();
      }
    }
    else {
      // Anything scoped to the global token is visible from everywhere, without walking the
      // ancestors.
      return true;
    }
    
    return isVisible;
  }
}
