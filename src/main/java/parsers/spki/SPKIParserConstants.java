package parsers.spki;

/** 
 * Token literal values and constants.
 */
public interface SPKIParserConstants {

  /** End of File. */
  int EOF = 0;
  /** RegularExpression Id. */
  int SINGLE_LINE_COMMENT = 5;
  /** RegularExpression Id. */
  int LPAR = 6;
  /** RegularExpression Id. */
  int RPAR = 7;
  /** RegularExpression Id. */
  int DOT = 8;
  /** RegularExpression Id. */
  int DIV = 9;
  /** RegularExpression Id. */
  int QMARK = 10;
  /** RegularExpression Id. */
  int BIG_LETTER = 11;
  /** RegularExpression Id. */
  int LETTER = 12;
  /** RegularExpression Id. */
  int DIGIT = 13;
  /** RegularExpression Id. */
  int PRINTABLE = 14;
  /** RegularExpression Id. */
  int INTEGER = 15;
  /** RegularExpression Id. */
  int DECIMAL = 16;
  /** RegularExpression Id. */
  int SYMBOL = 17;
  /** RegularExpression Id. */
  int TO = 18;

  /** Lexical state. */
  int DEFAULT = 0;

  /** Literal token values. */
  String[] tokenImage = {
    "<EOF>",
    "\" \"",
    "\"\\r\"",
    "\"\\t\"",
    "\"\\n\"",
    "<SINGLE_LINE_COMMENT>",
    "\"[\"",
    "\"]\"",
    "\".\"",
    "\"/\"",
    "\"?\"",
    "<BIG_LETTER>",
    "<LETTER>",
    "<DIGIT>",
    "<PRINTABLE>",
    "<INTEGER>",
    "<DECIMAL>",
    "<SYMBOL>",
    "\"->\"",
  };

}
