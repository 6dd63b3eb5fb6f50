/*
 * Turns an infix formula into a postfix token list using a shunting-yard pass, then evaluates that
 * list against a map of variable values. calc reads only the rpnList that compile filled, so
 * compile must succeed first, and one compiled instance can then be evaluated many times with
 * different variables. Every operator and function shares funcMap, where each entry takes three
 * doubles and ignores any it does not need. rpnRank supplies precedence for the conversion. Each
 * result is clamped to the optional min and max.
 */
package jp.s4x.nanakamonster;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Calculator {

	/**
	 * This map is static and shared by every instance. compile uses only its keys to recognise
	 * operators, while calc calls the lambdas.
	 */
	private static final Map<String, DoubleTernaryOperator> funcMap = Collections
			.synchronizedMap(new LinkedHashMap<String, DoubleTernaryOperator>());

	static {
		// The comma maps to a no-op so that containsKey lets compile treat it as an argument
		// separator.
		funcMap.put(",", (value1, value2, value3) -> 0);
		funcMap.put("+", (value1, value2, value3) -> value1 + value2);
		funcMap.put("-", (value1, value2, value3) -> value1 - value2);
		funcMap.put("*", (value1, value2, value3) -> value1 * value2);
		funcMap.put("/", (value1, value2, value3) -> value1 / value2);
		funcMap.put("^", (value1, value2, value3) -> Math.pow(value1, value2));
		// Both operands are truncated to int first, so 7.9 % 2.5 becomes 7 % 2, which gives 1.
		funcMap.put("%", (value1, value2, value3) -> (int) value1 % (int) value2);
		funcMap.put("<", (value1, value2, value3) -> {
			if (value1 < value2)
				return 1.0;
			else
				return 0.0;
		});
		funcMap.put("<=", (value1, value2, value3) -> {
			if (value1 <= value2)
				return 1.0;
			else
				return 0.0;
		});
		funcMap.put(">", (value1, value2, value3) -> {
			if (value1 > value2)
				return 1.0;
			else
				return 0.0;
		});
		funcMap.put(">=", (value1, value2, value3) -> {
			if (value1 >= value2)
				return 1.0;
			else
				return 0.0;
		});
		funcMap.put("==", (value1, value2, value3) -> {
			if (value1 == value2)
				return 1.0;
			else
				return 0.0;
		});
		funcMap.put("!=", (value1, value2, value3) -> {
			if (value1 != value2)
				return 1.0;
			else
				return 0.0;
		});
		funcMap.put("log10", (value1, value2, value3) -> Math.log10(value1));
		funcMap.put("log", (value1, value2, value3) -> Math.log(value1));
		funcMap.put("exp", (value1, value2, value3) -> Math.exp(value1));
		funcMap.put("abx", (value1, value2, value3) -> Math.abs(value1));
		funcMap.put("sqrt", (value1, value2, value3) -> Math.sqrt(value1));
		// Truncates toward zero, so -2.7 gives -2.
		funcMap.put("int", (value1, value2, value3) -> (int) value1);
		funcMap.put("ceil", (value1, value2, value3) -> Math.ceil(value1));
		// Math.round rounds half up toward positive infinity, so 2.5 gives 3 and -2.5 gives -2.
		funcMap.put("round", (value1, value2, value3) -> Math.round(value1));		// 四捨五入
		// Receives value, min and max in that order, so range(12,0,10) gives 10.
		funcMap.put("range", (range_value, min, max) -> {
			if (range_value <= min) return min;
			else if (range_value >= max) return max;
			else return range_value;
		});	// 数値を範囲内(min <= v && v <= max)に収める
		funcMap.put("range_min", (range_value, min, max) -> {
			if (range_value <= min) return min;
			else return range_value;
		});	// 数値を範囲内(min <= v )に収める
		funcMap.put("range_max", (range_value, min, max) -> {
			if (range_value >= min) return min;
			else return range_value;
		});	// 数値を範囲内(v <= max)に収める
		// Any nonzero condition selects the second argument. With x=5, if(x>3,1,2) compiles to x 3
		// > 1 2 if and gives 1.
		funcMap.put("if", (value1, value2, value3) -> {
			if (value1 != 0)
				return value2;
			else
				return value3;
		});
	}

	/**
	 * A higher rank binds tighter. "^" binds tighter than "*", so 2*3^2 gives 18, and 2^3^2
	 * compiles to 2 3 ^ 2 ^ and gives 64.
	 */
	private static final Map<String, Integer> rpnRank = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

	static {
		rpnRank.put("(", 6);
		rpnRank.put("#", 5);
		rpnRank.put("^", 5);
		rpnRank.put("*", 4);
		rpnRank.put("/", 4);
		rpnRank.put("%", 4);
		rpnRank.put("+", 3);
		rpnRank.put("-", 3);
		rpnRank.put(">", 2);
		rpnRank.put("<", 2);
		rpnRank.put(">=", 2);
		rpnRank.put("<=", 2);
		rpnRank.put("==", 2);
		rpnRank.put("!=", 2);
		rpnRank.put(",", 1);
		rpnRank.put(")", 0);
	}

	/**
	 * Holds the postfix tokens that compile writes and calc reads.
	 */
	private List<String> rpnList = new ArrayList<String>();

	/** 値の範囲(最小値) */
	public Double min = null;
	/** 値の範囲(最大値) */
	public Double max = null;

	/**
	 * 数式を逆ポーランド記法に変換する
	 *
	 * @param text 数式
	 * @return 変換に成功した場合はtrue
	 */
	public boolean compile(String text) {
		// Empty text returns false before rpnList is cleared, so the previous formula stays
		// usable. Null text fails the same way, through the caught exception at replaceAll.
		if ("".equals(text))
			return false;
		try {
			Deque<String> stack = new ArrayDeque<String>();

			// Alternation order matters: log10( comes before log(, and >= before >, so the longer
			// token wins. A "-" directly before a digit is absorbed into the number. Characters
			// that match no alternative are skipped by find rather than rejected.
			String patternStr = "log10[(]|-?[0-9]+(\\.[0-9]+)?|[(]|[)]|[\\,]|[+]|[-]|[*]|[/]|[\\^]|[%]|>=|<=|>|<|==|!=|sqrt[(]|log[(]|exp[(]|abx[(]|int[(]|ceil[(]|round[(]|if[(]|range[(]|range_min[(]|range_max[(]|[a-zA-Z][a-zA-Z0-9]*";
			// Whitespace is removed first, so "3 - 2" tokenizes the same way as "3-2".
			text = text.replaceAll("\\s+", "");

			Matcher matcher = Pattern.compile(patternStr).matcher(text);
			String lastToken = null;
			rpnList.clear();
			while (matcher.find()) {
				String token = matcher.group(0);
				// Any token that parses as a double counts as a number here, including one with a
				// leading minus such as "-3".
				if (parseDouble(token) != null) {
					// A "-" glued to a number that follows a number, a variable or ")" becomes a
					// binary minus: "5-2" gives 5 2 -, "floor-1" gives floor 1 -.
					if (token.startsWith("-") && lastToken != null
							&& (parseDouble(lastToken) != null || lastToken.matches("[)]|[a-zA-Z][a-zA-Z0-9]*"))) {
						// Operators of rank 3 or higher are popped before the binary minus is
						// pushed, which keeps left-to-right order: 8-2-1 compiles to 8 2 - 1 - and
						// gives 5.
						while ((!stack.isEmpty()) && !stack.peek().endsWith("(") && rpnRank.get(stack.peek()) >= rpnRank.get("-"))
							rpnList.add(stack.pop());
						stack.push("-");
						// Stripping the sign leaves the magnitude as the right operand.
						rpnList.add(token.replaceAll("-", ""));
					} else {
						rpnList.add(token);
					}
				} else if (token.endsWith("(")) {
					// A bare "(" and function openers such as "sqrt(" both open a group on the
					// stack.
					stack.push(token);
				} else if (token.equals(")")) {
					while ((!stack.isEmpty()) && (!stack.peek().endsWith("(")))
						rpnList.add(stack.pop());
					// A ")" with no matching opener pops all remaining operators and is otherwise
					// ignored.
					if (!stack.isEmpty()) {
						String p = stack.pop();
						// A function opener such as "sqrt(" is emitted as "sqrt" after its
						// arguments, while a plain "(" is dropped.
						if (!p.equals("("))
							rpnList.add(p.replaceAll("\\(", ""));
					}
				} else if (funcMap.containsKey(token)) {
					// Only ranked operators are compared, and the loop stops at any opener, so
					// operators inside a group never pop operators outside it.
					while ((!stack.isEmpty()) && rpnRank.containsKey(stack.peek()) && rpnRank.containsKey(token)
							&& rpnRank.get(stack.peek()) >= rpnRank.get(token) && !stack.peek().endsWith("("))
						rpnList.add(stack.pop());
					// "," flushes the operators back to the open bracket and is then dropped, so
					// range(x,0,10) compiles to x 0 10 range.
					if (!token.equals(","))
						stack.push(token);
				} else {
					// Any other token, such as an identifier, is treated as a variable name for
					// calc to resolve.
					rpnList.add(token);
				}
				lastToken = token;
			}
			while (!stack.isEmpty()) {
				rpnList.add(stack.pop());
			}
			return true;
		}
		catch(Exception e) {
			return false;
		}
	}

	/**
	 * 計算
	 *
	 * @param vars 変数名と値
	 * @return 計算結果. 計算できない場合はnull
	 */
	public Double calc(Map<String, Double> vars) {
		// Values travel on the stack as strings and are parsed again at each operator.
		Deque<String> stack = new ArrayDeque<String>();
		String operand, param0, param1, param2, token = null;
		double val0, val1, val2;
		int i;
		double result;
		// For 2 3 ^ 2 ^, the loop pushes 2 and 3, replaces them with 8.0, pushes 2, and ends
		// holding 64.0.
		for (i = 0; i < rpnList.size(); i++) {
			token = rpnList.get(i);
			switch (token) {
				case "<":
				case "<=":
				case ">":
				case ">=":
				case "==":
				case "!=":
				case "range_min":
				case "range_max":
				case "+":
				case "-":
				case "%":
				case "^":
				case "*":
				case "/":
					// The top of the stack is the right operand, so the arguments are passed in
					// reverse pop order: 7 2 - gives 5, not -5.
					param0 = stack.pop();
					param1 = stack.pop();

					val0 = parseDouble(param0);
					val1 = parseDouble(param1);

					operand = "" + funcMap.get(token).applyAsDouble(val1, val0, 0);
					stack.push(operand);
					break;
				// The three pops come off as max, min and value, and the call puts them back in
				// value, min, max order.
				case "range":
					param0 = stack.pop();	// max
					param1 = stack.pop();	// min
					param2 = stack.pop();	// value

					val0 = parseDouble(param0);
					val1 = parseDouble(param1);
					val2 = parseDouble(param2);

					operand = "" + funcMap.get(token).applyAsDouble(val2, val1, val0);
					stack.push(operand);
					break;
				// Uses the same order as range: condition, then-value, else-value.
				case "if":
					param0 = stack.pop();
					param1 = stack.pop();
					param2 = stack.pop();

					val0 = parseDouble(param0);
					val1 = parseDouble(param1);
					val2 = parseDouble(param2);

					operand = "" + funcMap.get(token).applyAsDouble(val2, val1, val0);
					stack.push(operand);
					break;
				case "sqrt":
				case "abx":
				case "exp":
				case "log":
				case "log10":
				case "int":
				case "ceil":
				case "round":
					// Unary functions take one operand and pass zero for the two unused ones.
					param0 = stack.pop();
					val0 = parseDouble(param0);
					operand = "" + funcMap.get(token).applyAsDouble(val0, 0, 0);
					stack.push(operand);
					break;
				default:
					// A non-numeric token is looked up in vars, and an unknown name makes the
					// whole result null.
					if (parseDouble(token) == null) {
						if (vars.containsKey(token))
							stack.push("" + vars.get(token));
						else
							return null;
					} else {
						stack.push(token);
					}
					break;
			}
		}
		// Only the top value is read. The clamp applies min before max, so with min 5 and max 3, a
		// result of 1 becomes 5 and then 3.
		if (! stack.isEmpty()) {
			result = Double.parseDouble(stack.pop());
			if (min != null && result < min)
				result = min;
			if (max != null && result > max)
				result = max;
		} else {
			// An empty token list yields null.
			return null;
		}
		return Double.valueOf(result);
	}

	/**
	 * Returns null instead of throwing for null or non-numeric text. compile and calc use it both
	 * to test tokens and to convert them.
	 */
	public Double parseDouble(String text) {
		try {
			return Double.parseDouble(text);
		} catch (NullPointerException | NumberFormatException e) {
			return null;
		}
	}
}
