/*
 * Shows an Integer as a floor label with an "F" suffix, so 12 appears as "12F", and parses such
 * labels back.
 */
package jp.s4x.nanakamonster;

import javafx.util.converter.IntegerStringConverter;

public class FloorIntegerStringConverter extends IntegerStringConverter {
	@Override
	public Integer fromString(String string) {

		try {
			// Every "F" is removed before parsing, and null or non-numeric text yields null.
			return Integer.valueOf(string.replace("F", ""));
		} catch (Exception e) {	// 数値でない場合例外を排出
			return null;
		}
	}

	@Override
	public String toString(Integer value) {

		return value + "F";
	}
}
