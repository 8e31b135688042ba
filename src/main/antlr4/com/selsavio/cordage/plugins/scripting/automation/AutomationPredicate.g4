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

AND                   : 'AND' | '&&' ;
OR                    : 'OR' | '||' ;
NOT                   : 'NOT' | '!' ;
TRUEPREDICATE         : 'TRUEPREDICATE' ;
FALSEPREDICATE        : 'FALSEPREDICATE' ;
IN                    : 'IN' ;
LIKE                  : 'LIKE' ;
CONTAINS              : 'CONTAINS' ;
BEGINSWITH            : 'BEGINSWITH' ;
ENDSWITH              : 'ENDSWITH' ;
MATCHES               : 'MATCHES' ;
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
Identifier            : [a-zA-Z_$] [a-zA-Z0-9_$]* ;
STRING                : '"' ( '\\' . | ~["\\] )* '"'
                      | '\'' ( '\\' . | ~['\\] )* '\''
                      ;
WS                    : [ \t\r\n]+ -> channel(HIDDEN) ;
