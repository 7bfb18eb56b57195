/*
 * c.flex - JFlex 1.9.1 spec of the C/C++ scanner used for syntax colouring
 * (app.codec.CharBufferScanner and app.codec.CharLookupReader).
 *
 * The build does not run JFlex: the packed tables JFlex generates from this
 * spec (ZZ_CMAP_TOP, ZZ_CMAP_BLOCKS, ZZ_ACTION, ZZ_ROWMAP, ZZ_TRANS,
 * ZZ_ATTRIBUTE, ZZ_ERROR_MSG) are pasted by hand into CharBufferScanner's
 * static block, with the action table renumbered so that each action number
 * is the "aN" case number marked in the rule's action below.
 *
 * Regenerate: java -cp <jflex-1.9.1 and its dependencies> jflex.Main -d /tmp/out c.flex
 *
 * Token codes returned (0 = end of input):
 *  1 identifier      2 number          3 char literal    4 line continuation
 *  5 line comment    6 #define ident   7 block comment   8 operator
 *  9 ? :            10 ::             11 . ->           12 ( )
 * 13 { }            14 [ ]            15 ,              16 ;
 * 17 string         18 <header>       19 directive      22 line end
 * 23 white space    24 other
 * Lexical states: YYINITIAL=0, COMMENT=2, STRING=4, INCLUDE=6, DEFINE=8.
 */
package app.codec;

%%

%public
%final
%class CharBufferScanner
%implements app.api.TextSource
%function nextToken
%int
%unicode
%eofval{
  return 0;
%eofval}

%{
  @Override
  public String getText() { return yytext(); }

  @Override
  public int getLength() { return yylength(); }
%}

%state COMMENT STRING INCLUDE DEFINE

LineEnd    = \r | \n | \r\n
WhiteSpace = [ \t\f]+
Identifier = [A-Za-z_$][A-Za-z0-9_$]*
Number     = ([0-9] | "." [0-9]) ([0-9A-Za-z_.] | [eEpP][+-])*
CharLit    = \' ([^\'\\\r\n] | \\ [^\r\n])* \'?
StringBody = ([^\"\\\r\n] | \\ ([^] | \r\n))+ | \\
Hash       = "#" [ \t]*

%%

/* aN = case N of the scanners' switch. The longest match wins; on equal length
   the earlier rule does, hence a28 before a10 (a lone '<' after #include is a
   header name), a27 and a29 before a23, and a1 last. */

<YYINITIAL, INCLUDE, DEFINE> {WhiteSpace}    { /* a2 */ return 23; /* white space */ }
<YYINITIAL> {LineEnd}                        { /* a3 */ return 22; /* line end */ }
<YYINITIAL, INCLUDE> {Identifier}            { /* a4 */ return 1; /* identifier */ }
<YYINITIAL, INCLUDE, DEFINE> "/*"            { /* a5 */ yybegin(COMMENT); return 7; /* comment */ }
<YYINITIAL, INCLUDE, DEFINE> {Number}        { /* a6 */ return 2; /* number */ }
<YYINITIAL, INCLUDE, DEFINE> \"              { /* a7 */ yybegin(STRING); return 17; /* string */ }
<YYINITIAL, INCLUDE, DEFINE> [()]            { /* a8 */ return 12; /* parenthesis */ }
<YYINITIAL, INCLUDE, DEFINE> [{}]            { /* a9 */ return 13; /* brace */ }
<INCLUDE> "<" [^>\r\n]* ">"?                 { /* a28 */ return 18; /* header name */ }
<YYINITIAL, INCLUDE, DEFINE> [\-+*/%=\&\|!<>\^\~] { /* a10 */ return 8; /* operator */ }
<YYINITIAL, INCLUDE, DEFINE> ";"             { /* a11 */ return 16; /* semicolon */ }
<YYINITIAL, INCLUDE, DEFINE> {CharLit}       { /* a12 */ return 3; /* char literal */ }
<YYINITIAL, INCLUDE, DEFINE> "?" | ":"       { /* a13 */ return 9; /* ? : */ }
<YYINITIAL, INCLUDE, DEFINE> "." | "->"      { /* a14 */ return 11; /* member access */ }
<YYINITIAL, INCLUDE, DEFINE> "::"            { /* a15 */ return 10; /* scope */ }
<YYINITIAL, INCLUDE, DEFINE> ","             { /* a16 */ return 15; /* comma */ }
<YYINITIAL, INCLUDE, DEFINE> [\[\]]          { /* a17 */ return 14; /* bracket */ }
<COMMENT> [^*]+ | "*"                        { /* a18 */ return 7; /* comment */ }
<STRING, INCLUDE, DEFINE> {LineEnd}          { /* a19 */ yybegin(YYINITIAL); return 22; /* line end */ }
<COMMENT> "*/"                               { /* a20 */ yybegin(YYINITIAL); return 7; /* comment */ }
<STRING> {StringBody}                        { /* a21 */ return 17; /* string */ }
<STRING> \"                                  { /* a22 */ yybegin(YYINITIAL); return 17; /* string */ }
<YYINITIAL> {Hash} "include"                 { /* a27 */ yybegin(INCLUDE); return 19; /* directive */ }
<YYINITIAL> {Hash} "define"                  { /* a29 */ yybegin(DEFINE); return 19; /* directive */ }
<YYINITIAL> {Hash} [A-Za-z]*                 { /* a23 */ return 19; /* directive */ }
<YYINITIAL, INCLUDE, DEFINE> "//" [^\r\n]*   { /* a24 */ return 5; /* line comment */ }
<DEFINE> {Identifier}                        { /* a25 */ return 6; /* macro text */ }
<INCLUDE, DEFINE> \\ {LineEnd}               { /* a26 */ return 4; /* line continuation */ }
<YYINITIAL, INCLUDE, DEFINE> [^]             { /* a1 */ return 24; /* other */ }
