/*
 * The REST filter language, e.g. (billno EQ 'bill001') AND ((qty BT 5) OR (date LQ '2026-01-31')).
 * A condition is "field operator value"; conditions are joined with AND / OR, which bind equally
 * and are read from left to right, and grouped with parentheses. Keywords and operators ignore
 * case. FilterVisitor turns the tree into a QFilter. The package comes from this file's folder.
 */
grammar G;

@parser::members {
    /** Any syntax error, of the lexer or the parser, ends the parse: nothing is guessed or repaired. */
    public static final org.antlr.v4.runtime.BaseErrorListener FAIL = new org.antlr.v4.runtime.BaseErrorListener() {
        @Override
        public void syntaxError(org.antlr.v4.runtime.Recognizer<?, ?> recognizer, Object offendingSymbol,
                                int line, int charPositionInLine, String msg,
                                org.antlr.v4.runtime.RecognitionException e) {
            throw new org.antlr.v4.runtime.misc.ParseCancellationException(
                "position " + charPositionInLine + ": " + msg, e);
        }
    };

    {
        removeErrorListeners();
        addErrorListener(FAIL);
    }
}

@lexer::members {
    {
        removeErrorListeners();
        addErrorListener(GParser.FAIL);
    }
}

// EOF sits here, not in filterExp: the visitor reads filterExp's result from its last child.
parse            : filterExp EOF ;
filterExp        : exp ;
exp              : exp logic_operator exp
                 | '(' exp ')'
                 | compare_exp
                 ;
logic_operator   : AND | OR ;
compare_exp      : fieldName compare_operator value_exp ;
fieldName        : IDENTIFIER ;
compare_operator : EQ | NQ | BT | LT | BQ | LQ | IN | NI | CS | BG | NC ;
// The value may be left out: "(f EQ )" asks for an empty field.
value_exp        : STRING | NUMBER | IDENTIFIER | '(' value_item (',' value_item)* ')' | ;
value_item       : STRING | NUMBER | IDENTIFIER ;

AND : A N D ;
OR  : O R ;
EQ  : E Q ;
NQ  : N Q ;
BT  : B T ;
LT  : L T ;
BQ  : B Q ;
LQ  : L Q ;
IN  : I N ;
NI  : N I ;
CS  : C S ;
BG  : B G ;
NC  : N C ;

NUMBER     : '-'? [0-9]+ ('.' [0-9]+)? ;
STRING     : '\'' (~'\'' | '\'\'')* '\'' | '"' ~'"'* '"' ;
IDENTIFIER : [a-zA-Z_$\u4E00-\u9FA5] [a-zA-Z0-9_.$\u4E00-\u9FA5]* ;
WS         : [ \t\r\n]+ -> skip ;

fragment A : [aA] ;
fragment B : [bB] ;
fragment C : [cC] ;
fragment D : [dD] ;
fragment E : [eE] ;
fragment G : [gG] ;
fragment I : [iI] ;
fragment L : [lL] ;
fragment N : [nN] ;
fragment O : [oO] ;
fragment Q : [qQ] ;
fragment R : [rR] ;
fragment S : [sS] ;
fragment T : [tT] ;
