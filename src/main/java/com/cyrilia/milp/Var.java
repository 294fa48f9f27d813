/*
 * Marker type for decision variables used in expressions and constraints.
 */
package com.cyrilia.milp;

public interface Var{
}
