/*
 * Marker subtype of LinExpr that adds no methods and tags binary expressions.
 */
package com.cyrilia.milp;

public interface BinaryLinExpr extends LinExpr{
}
