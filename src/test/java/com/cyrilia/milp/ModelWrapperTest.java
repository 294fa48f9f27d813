/*
 * Exercises the ojAlgo wrapper through ModelWrapper: solver lookup, blended objectives, time
 * limits, conflict detection, binary inversion and bounds after a solve. JUnit makes a new
 * instance for each test, so each test gets a fresh model with x in [0, 10] and one unnamed
 * binary, open.
 */
package com.cyrilia.milp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class ModelWrapperTest{

	private final ModelWrapper model = ModelWrapper.getModelWrapper("OjAlgo");
	private final Var x = model.addContVar(0, 10, "x");
	private final Var open = model.addBinaryVar();

	private LinExpr term(double coefficient, Var var){
		return model.getNewLinearExpression().addTerm(coefficient, var);
	}

	@Test
	public void refusesUnknownSolver(){
		assertThrows(IllegalArgumentException.class, () -> ModelWrapper.getModelWrapper("none"));
	}

	@Test
	public void minimisesBlendedObjectives(){
		// The summed objective is -x - open, minimised at x = 10 and open = 1, so cost reads 10 -
		// 2 = 8.
		LinExpr cost = term(1.0, x).addTerm(-2.0, open);
		model.setObjectives(new LinExpr[]{cost, term(-2.0, x).addTerm(1.0, open)}, new String[]{"cost", "penalty"});
		model.optimize();
		assertEquals(8.0, cost.eval(), 1e-6);
	}

	@Test
	public void zeroTimeLimitLeavesModelUnsolved(){
		model.setObjective(term(-1.0, open), "open");
		model.setTimeLimit(0);
		model.optimize();
		assertFalse(model.isSolved());
	}

	@Test
	public void iisHoldsOnlyConflictingConstraints(){
		// Dropping low still leaves 7 against 4, which is infeasible, so low is left out; relaxing
		// lower or high alone restores feasibility, so both are printed.
		model.addConstr(x, Sense.GE, 6, "low");
		model.addConstr(x, Sense.GE, 7, "lower");
		model.addConstr(x, Sense.LE, 4, "high");
		PrintStream out = System.out;
		ByteArrayOutputStream iis = new ByteArrayOutputStream();
		System.setOut(new PrintStream(iis));
		model.computeIIS();
		System.setOut(out);
		assertEquals("IIS constraint: high\nIIS constraint: lower\n", iis.toString());
	}

	@Test
	public void invertsBinaryExpressionsOnly(){
		// With open fixed to 1, the inverted expression is expected to read 0, and a plain LinExpr
		// is refused.
		model.addConstr(open, Sense.EQ, 1, "opened");
		BinaryLinExpr closed = model.invertBinayExpression(model.getNewBinaryLinearExpression().addTerm(1.0, open));
		model.optimize();
		assertEquals(0.0, closed.eval(), 1e-9);
		assertThrows(IllegalArgumentException.class, () -> model.invertBinayExpression(term(1.0, open)));
	}

	@Test
	public void bigMUsesDeclaredBoundsAfterSolve(){
		// early caps second at 8, but the solve runs on a copy, so second keeps its declared upper
		// bound of 20 in the expected value.
		LinExpr second = term(1.0, model.addContVar(5, 20, "second"));
		model.addConstr(second, Sense.LE, 8, "early");
		model.optimize();
		assertEquals(20 + 3 + 2 * 2 + 86400, model.evalBigM(term(1.0, x), second, 3, 2), 1e-9);
	}
}
