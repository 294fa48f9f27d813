/*
 * Lets a solver backend say which names it accepts and build a model wrapper for them.
 */
package com.cyrilia.milp;

public interface ModelWrapperFactory{
	boolean isSolverSupported(String solver);
	ModelWrapper createSolver(String solver);
}
