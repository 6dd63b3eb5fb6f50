/*
 * Tests Calculator, which is compiled once from a formula string and then evaluated against a map
 * of variable values. The cases cover operator rank, the built-in functions, decimals, how a minus
 * sign is read and clamping to min and max.
 */
package jp.s4x.nanakamonster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.Map;

import org.junit.jupiter.api.Test;

class CalculatorTest {

	/**
	 * Builds a fresh Calculator each time and calls compile before calc, so no case sees another
	 * case's formula.
	 */
	private static Double calc(String formula, Map<String, Double> vars) {
		Calculator calc = new Calculator();
		calc.compile(formula);
		return calc.calc(vars);
	}

	@Test
	void operatorsKeepTheirRankAndFunctionsTakeTheirArguments() {
		assertEquals(14.0, calc("2+3*4", Map.of()));
		assertEquals(20.0, calc("(2+3)*4", Map.of()));
		assertEquals(18.0, calc("2*3^2", Map.of()));
		assertEquals(3.0, calc("10-2*3-1", Map.of()));
		assertEquals(5.0, calc("range(1+2*3,0,5)", Map.of()));
		assertEquals(1.0, calc("7%3", Map.of()));
		// range(15,0,10) gives 10 and range(7,0,5) gives 5, so range clamps its first argument
		// between the other two.
		assertEquals(10.0, calc("range(15,0,10)", Map.of()));
		assertEquals(3.0, calc("if(1<2,3,4)", Map.of()));
		assertEquals(4.0, calc("sqrt(16)", Map.of()));
	}

	@Test
	void decimalsKeepEveryDigitAfterThePoint() {
		assertEquals(2.5, calc("floor*0.25", Map.of("floor", 10d)));
		assertEquals(1.0, calc("0.25*4", Map.of()));
	}

	@Test
	void minusGluedToANumberIsBinaryAfterANumberAVariableOrABracket() {
		assertEquals(3.0, calc("5-2", Map.of()));
		assertEquals(9.0, calc("floor-1", Map.of("floor", 10d)));
		assertEquals(9.0, calc("(floor)-1", Map.of("floor", 10d)));
		assertEquals(3.0, calc("sqrt(10-1)", Map.of()));
		// After an operator, a minus glued to a number is read as a sign: 2*-3 gives -6.
		assertEquals(-6.0, calc("2*-3", Map.of()));
		assertEquals(-1.0, calc("range(-5,-1,10)", Map.of()));
	}

	@Test
	void unknownVariableGivesNullAndBoundsClampTheResult() {
		assertNull(calc("floor+1", Map.of()));
		Calculator calc = new Calculator();
		calc.compile("x*10");
		calc.min = 5d;
		calc.max = 100d;
		// 13*10 = 130 is clamped down to max 100, and 0*10 = 0 is raised to min 5.
		assertEquals(100.0, calc.calc(Map.of("x", 13d)));
		assertEquals(5.0, calc.calc(Map.of("x", 0d)));
		assertFalse(calc.compile(""));
	}
}
