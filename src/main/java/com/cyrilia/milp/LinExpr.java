/*
 * Linear expression contract: builders that change the expression and return it, plus evaluation
 * at the solution and at variable bounds.
 */
package com.cyrilia.milp;

public interface LinExpr{
	LinExpr addTerm(double coefficient, Var var);
	LinExpr linExprAdd(LinExpr linExpr);
	LinExpr multAndAdd(double factor, LinExpr linExpr);
	LinExpr constantAdd(double constant);
	double eval();
	double evalMax();
}
