/*
 * Constraint direction: lhs at most, equal to, or at least rhs.
 */
package com.cyrilia.milp;

public enum Sense{
	LE, EQ, GE
}
