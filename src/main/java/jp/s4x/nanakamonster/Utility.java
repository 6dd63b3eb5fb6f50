package jp.s4x.nanakamonster;

/**
 * 文字列を数値に変換する. 数値でない場合は例外を出さずにnullを返す.
 */
public class Utility {

	/**
	 * 整数に変換する.
	 *
	 * @param text 文字列
	 * @return 整数. 変換できない場合はnull
	 */
	public static Integer parseInt(String text) {
		try {
			return Integer.valueOf(text);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	/**
	 * 実数に変換する.
	 *
	 * @param text 文字列
	 * @return 実数. 変換できない場合はnull
	 */
	public static Double parseDouble(String text) {
		try {
			return Double.valueOf(text);
		} catch (NullPointerException | NumberFormatException e) {
			return null;
		}
	}
}
