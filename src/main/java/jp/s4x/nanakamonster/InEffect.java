/*
 * An immutable triple of integers named H, A and D, set once by the constructor and exposed only
 * through getters.
 */
package jp.s4x.nanakamonster;

public class InEffect {
	private int valueH;
	private int valueA;
	private int valueD;

	public int getValueH() {
		return valueH;
	}
	public int getValueA() {
		return valueA;
	}
	public int getValueD() {
		return valueD;
	}

	public InEffect(int valueH, int valueA, int valueD) {
		this.valueH = valueH;
		this.valueA = valueA;
		this.valueD = valueD;
	}
}
