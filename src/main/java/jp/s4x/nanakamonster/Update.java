/*
 * Reads a UTF-8 text list from a URL and returns the trimmed second tab-separated cell of the
 * first line whose first cell equals the name, or null when no line matches or reading fails.
 */
package jp.s4x.nanakamonster;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * 作品一覧から最新バージョンを調べる.
 *
 */
public class Update {

	/**
	 * 作品一覧(1行に1作品, 名前とバージョンをタブ区切り)からnameのバージョンを返す.
	 *
	 * @param url 作品一覧のURL
	 * @param name 作品名
	 * @return バージョン. 読めない場合や載っていない場合はnull
	 */
	public static String check(String url, String name) {
		try (BufferedReader br = new BufferedReader(new InputStreamReader(new URL(url).openStream(), StandardCharsets.UTF_8))) {
			for (String line; (line = br.readLine()) != null;) {
				String[] aryString = line.split("\t");
				// Lines with fewer than two cells are skipped, and with a repeated name the first
				// line wins.
				if (aryString.length >= 2 && aryString[0].equals(name)) {
					return aryString[1].trim();
				}
			}
		} catch (Exception e) {
			// 読み込めない場合は無視
		}
		return null;
	}
}
