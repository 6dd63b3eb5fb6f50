/*
 * The three-double function shape used by every Calculator operator and function.
 */
package jp.s4x.nanakamonster;

@FunctionalInterface
public interface DoubleTernaryOperator {
	double applyAsDouble(double operand0, double operand1, double operand2);
}
