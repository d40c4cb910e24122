package eqsolver;

/**
 * Holds the convergence criteria a solver can stop on.
 */
public abstract class AbstractSolver {
	public enum ConverganceCriteria {
		Iterations
	}
}
