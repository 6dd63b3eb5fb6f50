/*
 * Redirects System.out to a log file and back again, treating the stream that was System.out when
 * the class loaded as the default. Each redirect closes the stream it replaces unless that stream
 * is the default, so switching between files does not leave the earlier log open.
 */
package jp.s4x.debug;

import java.io.PrintStream;

/**
 * 標準出力の内容をファイルに書き込む
 *
 */
public class Debug {

	/**
	 * 定義したデフォルト出力ストリーム.
	 */
	private static PrintStream defaultOut = System.out;

	/**
	 * System.outをpsに替え, 替えられたストリームがデフォルトでなければ閉じる.
	 */
	private static void setOut(PrintStream ps) {
		PrintStream old = System.out;
		System.setOut(ps);
		if (old != defaultOut) old.close();
	}

	/**
	 * 標準出力の内容を"log.txt"に書き込むように設定.
	 */
	public static void set() {
		try {
			// This marker goes to whichever stream is current before the switch.
			System.out.println("#");
			PrintStream ps = new PrintStream("log.txt");
			setOut(ps);
		} catch (Exception e) {}
	}

	/**
	 * 標準出力の内容をfilenameで定義したファイルに書き込むように設定.
	 *
	 * @param filename ログファイル名
	 */
	public static void set(final String filename) {
		// A null or empty name falls back to log.txt.
		if (filename != null && filename.length() != 0) {
			try {
				PrintStream ps = new PrintStream(filename);
				setOut(ps);
			} catch (Exception e) {}
		} else {
			set();
		}
	}
	/**
	 * 標準出力の内容をファイルに書き込まない設定にする.
	 * 定義したデフォルト出力ストリームをSystem.outに適用する.
	 */
	public static void unSet() {
		try {
			setOut(defaultOut);
		} catch (Exception e) {}
	}

}
