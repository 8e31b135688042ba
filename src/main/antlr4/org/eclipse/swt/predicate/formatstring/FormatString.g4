/*
 * Predicate format strings as the predicate editor writes and reads them, for example
 *   SHIP_VIA ==[cd] "UPS" AND (ORDER_NUMBER > 10 OR FALSEPREDICATE )
 *   NOT ((WEIGHT < "WEIGHT('2.5 lb')" OR ORDER_DATE >= "DATE('2024-01-02T00:00:00+00:00')") OR FALSEPREDICATE )
 *   (NOT SHIP_TYPE IN "a,b")
 * Groups nested in another group are written in parentheses.
 */
grammar FormatString;

start
    : compoundPredicate EOF
    ;

compoundPredicate
    : anyCompoundPredicate
    | allCompoundPredicate
    | noneCompoundPredicate
    ;

// The operands of a group are the predicates and parenthesized groups themselves, so that the
// group's children are the nodes that carry the built predicates.
anyCompoundPredicate
    : ( predicate | '(' compoundPredicate ')' ) ( OR ( predicate | '(' compoundPredicate ')' ) )*
    ;

allCompoundPredicate
    : ( predicate | '(' compoundPredicate ')' ) ( AND ( predicate | '(' compoundPredicate ')' ) )+
    ;

noneCompoundPredicate
    : NOT '(' anyCompoundPredicate ')'
    ;

predicate
    : '(' NOT expression IN stringOptions? expression ')'   # notInPredicate
    | expression operation expression                       # comparisonPredicate
    | TRUEPREDICATE                                         # truePredicate
    | FALSEPREDICATE                                        # falsePredicate
    ;

operation
    : eqOperation
    | notEqOperation
    | ( LESS_THAN_OP | LESS_THAN_OR_EQ_OP | GREATER_THAN_OP | GREATER_THAN_OR_EQ_OP ) stringOptions?
    | aggregateOperation
    ;

eqOperation
    : ( '==' | '=' ) stringOptions?
    ;

notEqOperation
    : ( '!=' | '<>' ) stringOptions?
    ;

aggregateOperation
    : inOperation
    | likeOperation
    | containsOperation
    | beginswithOperation
    | endswithOperation
    | matchesOperation
    ;

inOperation
    : IN stringOptions?
    ;

likeOperation
    : LIKE stringOptions?
    ;

containsOperation
    : CONTAINS stringOptions?
    ;

beginswithOperation
    : BEGINSWITH stringOptions?
    ;

endswithOperation
    : ENDSWITH stringOptions?
    ;

matchesOperation
    : MATCHES stringOptions?
    ;

expression
    : '-' expression                                        # exprNegativeExpr
    | expression binaryOperator expression                  # binaryExpr
    | number                                                # exprNumber
    | dateExpression                                        # exprDate
    | moneyExpression                                       # exprMoney
    | weightExpression                                      # exprWeight
    | lengthExpression                                      # exprLength
    | STRING                                                # exprString
    | Identifier ( '.' Identifier )+                        # exprMultiKeyPath
    | Identifier                                            # exprIdentifier
    ;

// Typed values are quoted whole, e.g. "DATE('2024-01-02T00:00:00+00:00')" or "MONEY('12.50 USD')";
// the row template's value transformer reads the text back.
dateExpression
    : DATE_VALUE
    ;

moneyExpression
    : MONEY_VALUE
    ;

weightExpression
    : WEIGHT_VALUE
    ;

lengthExpression
    : LENGTH_VALUE
    ;

binaryOperator
    : '+'
    | '-'
    | '*'
    | '/'
    ;

number
    : INTEGER
    | DECIMAL
    ;

// Comparison options such as [c] (case insensitive) or [cd] (also diacritic insensitive).
stringOptions
    : '[' Identifier ']'
    ;

AND : A N D | '&&' ;
OR : O R | '||' ;
NOT : N O T | '!' ;
IN : I N ;
LIKE : L I K E ;
CONTAINS : C O N T A I N S ;
BEGINSWITH : B E G I N S W I T H ;
ENDSWITH : E N D S W I T H ;
MATCHES : M A T C H E S ;
TRUEPREDICATE : T R U E P R E D I C A T E ;
FALSEPREDICATE : F A L S E P R E D I C A T E ;

LESS_THAN_OP : '<' ;
LESS_THAN_OR_EQ_OP : '<=' | '=<' ;
GREATER_THAN_OP : '>' ;
GREATER_THAN_OR_EQ_OP : '>=' | '=>' ;

// Listed before STRING: a quoted typed value would otherwise be read as a plain string.
DATE_VALUE : '"DATE(\'' ~['"]* '\')"' ;
MONEY_VALUE : '"MONEY(\'' AMOUNT ' ' UNIT '\')"' ;
WEIGHT_VALUE : '"WEIGHT(\'' AMOUNT ' ' UNIT '\')"' ;
LENGTH_VALUE : '"LENGTH(\'' AMOUNT ' ' UNIT '\')"' ;

STRING
    : '"' ( '\\' . | ~["\\] )* '"'
    | '\'' ( '\\' . | ~['\\] )* '\''
    ;

INTEGER : DIGIT+ ;
DECIMAL : DIGIT* '.' DIGIT+ ;

Identifier : [a-zA-Z_$] [a-zA-Z0-9_$@]* ;

WS : [ \t\r\n]+ -> skip ;

fragment AMOUNT : [0-9.,]+ ;
fragment UNIT : [a-zA-Z]+ ;
fragment DIGIT : [0-9] ;
fragment A : [aA] ; fragment B : [bB] ; fragment C : [cC] ; fragment D : [dD] ;
fragment E : [eE] ; fragment F : [fF] ; fragment G : [gG] ; fragment H : [hH] ;
fragment I : [iI] ; fragment K : [kK] ; fragment L : [lL] ; fragment M : [mM] ;
fragment N : [nN] ; fragment O : [oO] ; fragment P : [pP] ; fragment R : [rR] ;
fragment S : [sS] ; fragment T : [tT] ; fragment U : [uU] ; fragment W : [wW] ;
