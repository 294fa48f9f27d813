/*
 * Implements ModelWrapper on top of ojAlgo's ExpressionsBasedModel. Linear expressions are
 * identity-keyed maps from ojAlgo Variables to coefficients, plus a constant, and variables are
 * one-term expressions, so every argument can be cast to OjAlgoLinExpr. Constraints and the
 * objective are copied term by term into model expressions. Solving runs on a copy of the model
 * and stores the Result, which eval then reads, so eval needs a solve first.
 */
package com.cyrilia.milp;

import java.util.IdentityHashMap;
import java.util.Map;

import org.ojalgo.optimisation.Expression;
import org.ojalgo.optimisation.ExpressionsBasedModel;
import org.ojalgo.optimisation.Optimisation;
import org.ojalgo.optimisation.Variable;
import org.ojalgo.optimisation.integer.IntegerSolver;
import org.ojalgo.optimisation.integer.IntegerStrategy;
import org.ojalgo.type.context.NumberContext;

public class OjAlgoModelWrapper extends ModelWrapper{

	/**
	 * Matches the name case-insensitively, so "OjAlgo" and "ojalgo" both select it; createSolver
	 * builds a fresh wrapper without looking at the name.
	 */
	public static class Factory implements ModelWrapperFactory{
		public boolean isSolverSupported(String solver){
			return "ojalgo".equalsIgnoreCase(solver);
		}

		public ModelWrapper createSolver(String solver){
			return new OjAlgoModelWrapper();
		}
	}

	private class OjAlgoLinExpr implements LinExpr{
		/**
		 * Keyed by object identity of the ojAlgo Variable; merge adds the coefficients when the
		 * same variable appears twice.
		 */
		private final Map<Variable, Double> terms = new IdentityHashMap<Variable, Double>();
		private double constant;

		public LinExpr addTerm(double coefficient, Var var){
			// The cast works because every Var made here is an OjAlgoVar, which is itself a
			// one-term expression.
			return this.multAndAdd(coefficient, (OjAlgoLinExpr)var);
		}

		public LinExpr linExprAdd(LinExpr linExpr){
			return this.multAndAdd(1.0, linExpr);
		}

		public LinExpr multAndAdd(double factor, LinExpr linExpr){
			// Mutates this and returns it; e.g. this {x:1}, other {x:2, const 4}, factor 3 gives
			// {x:7, const 12}. The other expression must come from this wrapper's classes, or the
			// cast fails.
			OjAlgoLinExpr other = (OjAlgoLinExpr)linExpr;
			other.terms.forEach((variable, coefficient) -> this.terms.merge(variable, factor * coefficient, Double::sum));
			this.constant += factor * other.constant;
			return this;
		}

		public LinExpr constantAdd(double constant){
			this.constant += constant;
			return this;
		}

		public double eval(){
			// Needs a prior solve: result is null until abstractOptimize runs, and each variable's
			// value is read at its index in model.
			return this.constant + this.terms.entrySet().stream().mapToDouble(term -> term.getValue() * result.doubleValue(model.indexOf(term.getKey()))).sum();
		}

		public double evalMax(){
			// Picks the bound that maximises each term: a positive coefficient takes the upper
			// limit, a zero or negative one the lower; e.g. 2x with x in [0,10], -3y with y in
			// [5,20] and constant 1 give 1 + 20 - 15 = 6.
			return this.constant + this.terms.entrySet().stream().mapToDouble(term -> term.getValue() * (term.getValue() > 0 ? term.getKey().getUpperLimit() : term.getKey().getLowerLimit()).doubleValue()).sum();
		}
	}

	/**
	 * Adds no behaviour; only its type marks the expression as binary.
	 */
	private class OjAlgoBinaryLinExpr extends OjAlgoLinExpr implements BinaryLinExpr{
	}

	private class OjAlgoVar extends OjAlgoLinExpr implements Var{
		private OjAlgoVar(Variable variable){
			super.terms.put(variable, 1.0);
		}
	}

	/**
	 * Holds the declared variables and constraints; solves run on copies, so evalMax reads the
	 * bounds as they were declared.
	 */
	private final ExpressionsBasedModel model = new ExpressionsBasedModel();
	private Optimisation.Result result;
	private double elapsedTime;

	public LinExpr getNewLinearExpression(){
		return new OjAlgoLinExpr();
	}

	public BinaryLinExpr getNewBinaryLinearExpression(){
		return new OjAlgoBinaryLinExpr();
	}

	public Var addContVar(int lowerBound, int upperBound, String name){
		return this.addContVar((double)lowerBound, (double)upperBound, name);
	}

	public Var addContVar(double lowerBound, double upperBound, String name){
		return new OjAlgoVar(this.model.addVariable(name).lower(lowerBound).upper(upperBound));
	}

	public Var addBinaryVar(String name){
		return new OjAlgoVar(this.model.addVariable(name).binary());
	}

	public Var addBinaryVar(){
		return new OjAlgoVar(this.model.addVariable().binary());
	}

	private Expression setTerms(Expression expression, LinExpr linExpr){
		((OjAlgoLinExpr)linExpr).terms.forEach(expression::set);
		return expression;
	}

	protected void abstractSetObjective(LinExpr linExpr, String name){
		// Weight 1 makes this the objective that minimise works on; the name argument is unused
		// and the expression is always named objective.
		this.setTerms(this.model.addExpression("objective"), linExpr).weight(1);
	}

	protected void abstractSetObjectives(LinExpr[] linExprs, String[] names){
		// Sums all objectives with equal weight into a fresh expression, so the callers'
		// expressions stay unchanged; names are ignored.
		LinExpr sum = this.getNewLinearExpression();
		for(LinExpr linExpr : linExprs){
			sum.linExprAdd(linExpr);
		}
		this.abstractSetObjective(sum, null);
	}

	public void addConstr(LinExpr lhs, Sense sense, LinExpr rhs, String name){
		// Starting from a fresh expression keeps lhs from being mutated; everything moves to the
		// left, so x GE 6 becomes x - 6 with constant -6.
		OjAlgoLinExpr difference = (OjAlgoLinExpr)this.getNewLinearExpression().linExprAdd(lhs).multAndAdd(-1.0, rhs);
		Expression expression = this.setTerms(this.model.addExpression(name), difference);
		// LE and EQ get an upper bound and GE and EQ a lower one, so EQ pins the terms to exactly
		// minus the constant; x GE 6 gets lower 6.
		if(sense != Sense.GE){
			expression.upper(-difference.constant);
		}
		if(sense != Sense.LE){
			expression.lower(-difference.constant);
		}
	}

	public void addConstr(LinExpr lhs, Sense sense, Var rhs, String name){
		// The casts steer each overload to the LinExpr-versus-LinExpr form.
		this.addConstr(lhs, sense, (OjAlgoLinExpr)rhs, name);
	}

	public void addConstr(LinExpr lhs, Sense sense, int rhs, String name){
		this.addConstr(lhs, sense, (double)rhs, name);
	}

	public void addConstr(LinExpr lhs, Sense sense, double rhs, String name){
		// A plain number becomes a constant-only expression.
		this.addConstr(lhs, sense, this.getNewLinearExpression().constantAdd(rhs), name);
	}

	public void addConstr(Var lhs, Sense sense, LinExpr rhs, String name){
		this.addConstr((OjAlgoLinExpr)lhs, sense, rhs, name);
	}

	public void addConstr(Var lhs, Sense sense, Var rhs, String name){
		this.addConstr((OjAlgoLinExpr)lhs, sense, rhs, name);
	}

	public void addConstr(Var lhs, Sense sense, int rhs, String name){
		this.addConstr((OjAlgoLinExpr)lhs, sense, rhs, name);
	}

	/**
	 * New variables and expressions enter the ojAlgo model at once, so there is nothing to commit.
	 */
	public void update(){
	}

	public void setMIPGap(double gap){
		// Turns the gap into digits of precision: 0.01 gives ceil(1 + 2) = 3, and 1e-4 gives 5.
		this.model.options.integer(IntegerStrategy.DEFAULT.withGapTolerance(NumberContext.of((int)Math.ceil(1 - Math.log10(gap)))));
	}

	public void setTimeLimit(int seconds){
		// Converts to milliseconds as a long, so a large second count cannot overflow int.
		this.model.options.time_abort = seconds * 1000L;
	}

	public void showSolverOutput(boolean show){
		// Null turns progress logging off.
		this.model.options.progress(show ? IntegerSolver.class : null);
	}

	protected void abstractOptimize(){
		long startTime = System.nanoTime();
		// a copy, as presolve tightens bounds in place
		this.result = this.model.copy().minimise();
		// Converts the nanoTime difference to seconds.
		this.elapsedTime = (System.nanoTime() - startTime) / 1e9;
	}

	public double getElapsedTime(){
		return this.elapsedTime;
	}

	public boolean isSolved(){
		// False before any solve and for any result whose state is not feasible.
		return this.result != null && this.result.getState().isFeasible();
	}

	public void computeIIS(){
		// Deletion filter for an infeasible model: each constraint is relaxed on a trial copy. If
		// that makes the model feasible, the constraint is part of the conflict and is kept;
		// otherwise its bounds are cleared in working for good. The array snapshot is taken before
		// the loop starts clearing bounds, and variable bounds are never relaxed. On a feasible
		// model every constraint is printed.
		ExpressionsBasedModel working = this.model.copy();
		for(Expression constraint : working.constraints().toArray(Expression[]::new)){
			ExpressionsBasedModel trial = working.copy();
			trial.getExpression(constraint.getName()).lower(null).upper(null);
			if(trial.minimise().getState().isFeasible()){
				System.out.println("IIS constraint: " + constraint.getName());
			}else{
				constraint.lower(null).upper(null);
			}
		}
	}

	public String getName(){
		return "ojAlgo";
	}
}
