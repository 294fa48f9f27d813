/*
 * Abstract base for mixed-integer linear programming solver backends. The static lookup picks a
 * concrete backend through ServiceLoader, and subclasses supply variables, constraints, objectives
 * and the actual solve. The base class keeps each objective passed through setObjective or
 * setObjectives, so that a solved optimize call can print every recorded objective's evaluated
 * value.
 */
package com.cyrilia.milp;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ServiceLoader;

public abstract class ModelWrapper{
   
	private final static int NANOS_PER_SECOND = 1000000000;

	/**
	 * Factories are tried in ServiceLoader order, and the first one whose isSolverSupported
	 * returns true builds the instance. If no factory accepts the name, an
	 * IllegalArgumentException is thrown.
	 */
	public static ModelWrapper getModelWrapper(String solver) {
        ServiceLoader<ModelWrapperFactory> modelWrapperFactories = ServiceLoader.load
                (ModelWrapperFactory.class);
        for (ModelWrapperFactory modelWrapperFactory : modelWrapperFactories) {
            if (modelWrapperFactory.isSolverSupported(solver)) {
                return modelWrapperFactory.createSolver(solver);
            }
        }
        throw new IllegalArgumentException("Unsupported solver: " + solver);
    }
	public abstract LinExpr getNewLinearExpression();
	public abstract BinaryLinExpr getNewBinaryLinearExpression();

	public abstract Var addContVar(int lowerBound, int upperBound, String name); 
	public abstract Var addContVar(double lowerBound, double upperBound, String name); 
	public abstract Var addBinaryVar(String name);
	public abstract Var addBinaryVar();

	/**
	 * These lists run in parallel: index i of each pairs an objective expression with its name.
	 * Entries only accumulate and are never cleared.
	 */
	private final List<LinExpr> objectiveExpressions = new ArrayList<LinExpr>();
	private final List<String> objectiveNames = new ArrayList<String>();
	
	public void setObjective(LinExpr linExpr, String name){
		// The backend is called before recording, so if it throws, nothing is added to the lists.
		this.abstractSetObjective(linExpr, name);
		this.objectiveExpressions.add(linExpr);
		this.objectiveNames.add(name);
	}

	protected abstract void abstractSetObjective(LinExpr linExpr, String name);

	public void setObjectives(LinExpr[] linExprs, String[] names){
		this.abstractSetObjectives(linExprs, names);
		this.objectiveExpressions.addAll(Arrays.asList(linExprs));
		this.objectiveNames.addAll(Arrays.asList(names));
	}

	protected abstract void abstractSetObjectives(LinExpr[] linExprs, String[] names);

	public abstract void addConstr(LinExpr lhs, Sense sense, LinExpr rhs, String name);
	public abstract void addConstr(LinExpr lhs, Sense sense, Var rhs, String name);
	public abstract void addConstr(LinExpr lhs, Sense sense, int rhs, String name);
	public abstract void addConstr(LinExpr lhs, Sense sense, double rhs, String name);
	public abstract void addConstr(Var lhs, Sense sense, LinExpr rhs, String name);
	public abstract void addConstr(Var lhs, Sense sense, Var rhs, String name);
	public abstract void addConstr(Var lhs, Sense sense, int rhs, String name);

	public abstract void update();

	public abstract void setMIPGap(double gap);

	public abstract void setTimeLimit(int seconds);

	public abstract void showSolverOutput(boolean show);

	public void optimize(){
		long startTime = System.nanoTime();

		this.abstractOptimize();

		// The summary is printed only when the backend reports a solution.
		if(this.isSolved()){
			// The long-by-int division truncates before conversion to double, so 2.7e9 ns yields
			// 2.0 seconds.
			double elapsedTime = ((System.nanoTime() - startTime) / NANOS_PER_SECOND);
			this.printSummary(elapsedTime);
		}
	}

	protected abstract void abstractOptimize();

	public abstract double getElapsedTime();

	public abstract boolean isSolved();

	public abstract  void computeIIS();

	public abstract String getName();


	private void printSummary(double elapsedTimeSeconds){
		System.out.println("Optimization terminatated with " + this.getName() +". Elapsed time: " + String.format("%.0f", elapsedTimeSeconds)+ " s.");
		for(int i = 0; i < this.objectiveNames.size(); i++){
			// Each objective is evaluated with eval() after the solve and printed with two
			// decimals.
			System.out.println("\t"+this.objectiveNames.get(i)+": " + String.format("%.2f", this.objectiveExpressions.get(i).eval()));	
		}
		System.out.println("");
	}

	public BinaryLinExpr invertBinayExpression(LinExpr linExpr){
		if(!(linExpr instanceof BinaryLinExpr)){
			throw new IllegalArgumentException("Impossible to invert a non-binary linear expression!");		
		}
		// Builds 1 - linExpr, so an expression that evaluates to 1 maps to 0, and one that
		// evaluates to 0 maps to 1.
		return (BinaryLinExpr)this.getNewBinaryLinearExpression().constantAdd(1.0).multAndAdd(-1.0, linExpr);
	}

	/**
	 * Computes the maximum of second + minHead - first + 2*delta, plus 86400. For example, if
	 * evalMax gives 600, the result is 87000.
	 */
	public double evalBigM(LinExpr utTimeFirst, LinExpr utTimeSecond, LinExpr minHead,  int delta)
	{
		LinExpr bigMExpr=this.getNewLinearExpression();
		bigMExpr.linExprAdd(utTimeSecond);
		bigMExpr.linExprAdd(minHead);
		bigMExpr.multAndAdd(-1.0,utTimeFirst);
		bigMExpr.constantAdd(2*delta);

		return bigMExpr.evalMax()+24*3600;

	}
	
	public double evalBigM(LinExpr utTimeFirst, LinExpr utTimeSecond, int minHead,  int delta)
	{
		// Wraps the integer headway in a constant expression so the expression-based overload can
		// be reused.
		LinExpr hExpr=this.getNewLinearExpression();
		hExpr.constantAdd(minHead);

		return this.evalBigM(utTimeFirst, utTimeSecond, hExpr, delta);

	}

}
