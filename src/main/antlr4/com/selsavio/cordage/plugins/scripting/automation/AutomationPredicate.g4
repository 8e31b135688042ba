/*
 * Predicate format strings of automation rules and saved searches, for example
 * (ORDER_NUMBER > 100 AND SHIP_VIA CONTAINS[cd] "Ground") OR NOT (TOTAL_WEIGHT <= 2.5).
 * The token order matters: Identifier, the property name token, must stay token type 29.
 */
grammar AutomationPredicate;

// No EOF here: listeners that copy the predicate token by token (the property name
// translator) would copy the EOF token's text too.
start
    : predicate
    ;

predicate
    : LPAREN predicate RPAREN                           # paraPredicate
    | NOT predicate                                     # notPredicate
    | predicate AND predicate                           # andPredicate
    | predicate OR predicate                            # orPredicate
    | expression operation stringOptions? expression    # comparisonPredicate
    | TRUEPREDICATE                                     # truePredicate
    | FALSEPREDICATE                                    # falsePredicate
    ;

operation
    : eqOperation
    | notEqOperation
    | LESS_THAN_OP
    | LESS_THAN_OR_EQ_OP
    | GREATER_THAN_OP
    | GREATER_THAN_OR_EQ_OP
    | aggregateOperation
    ;

eqOperation
    : EQ_OP
    | EQ_EQ_OP
    ;

notEqOperation
    : NOT_EQ_OP
    | NOT_EQ_ALT_OP
    ;

aggregateOperation
    : inOperation
    | likeOperation
    | containsOperation
    | beginswithOperation
    | endswithOperation
    | matchesOperation
    ;

inOperation         : IN ;
likeOperation       : LIKE ;
containsOperation   : CONTAINS ;
beginswithOperation : BEGINSWITH ;
endswithOperation   : ENDSWITH ;
matchesOperation    : MATCHES ;

stringOptions
    : LBRACKET Identifier RBRACKET
    ;

expression
    : STRING                                            # exprString
    | number                                            # exprNumber
    | MINUS number                                      # exprNegativeNumber
    | Identifier (DOT Identifier)*                      # exprIdentifier
    | LPAREN expression (COMMA expression)* RPAREN      # exprList
    ;

number
    : INTEGER
    | DECIMAL
    ;

AND                   : A N D | '&&' ;
OR                    : O R | '||' ;
NOT                   : N O T | '!' ;
TRUEPREDICATE         : T R U E P R E D I C A T E ;
FALSEPREDICATE        : F A L S E P R E D I C A T E ;
IN                    : I N ;
LIKE                  : L I K E ;
CONTAINS              : C O N T A I N S ;
BEGINSWITH            : B E G I N S W I T H ;
ENDSWITH              : E N D S W I T H ;
MATCHES               : M A T C H E S ;
EQ_OP                 : '=' ;
EQ_EQ_OP              : '==' ;
NOT_EQ_OP             : '!=' ;
NOT_EQ_ALT_OP         : '<>' ;
LESS_THAN_OP          : '<' ;
LESS_THAN_OR_EQ_OP    : '<=' | '=<' ;
GREATER_THAN_OP       : '>' ;
GREATER_THAN_OR_EQ_OP : '>=' | '=>' ;
LPAREN                : '(' ;
RPAREN                : ')' ;
LBRACKET              : '[' ;
RBRACKET              : ']' ;
COMMA                 : ',' ;
MINUS                 : '-' ;
DOT                   : '.' ;
INTEGER               : [0-9]+ ;
DECIMAL               : [0-9]+ '.' [0-9]* | '.' [0-9]+ ;
Identifier            : [a-zA-Z_$] [a-zA-Z0-9_$@]* ;
STRING                : '"' ( '\\' . | ~["\\] )* '"'
                      | '\'' ( '\\' . | ~['\\] )* '\''
                      ;
WS                    : [ \t\r\n]+ -> channel(HIDDEN) ;

fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ;
fragment E : [eE] ; fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ;
fragment I : [iI] ; fragment K : [kK] ; fragment L : [lL] ; fragment M : [mM] ;
fragment N : [nN] ; fragment O : [oO] ; fragment P : [pP] ; fragment R : [rR] ;
fragment S : [sS] ; fragment T : [tT] ; fragment U : [uU] ; fragment W : [wW] ;
