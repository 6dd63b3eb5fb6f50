/*
 * Chooses a 32-bit or 64-bit native library from the JVM's pointer width, loads it, and exposes
 * its two native calls through one shared instance. The static block runs once when the class
 * loads. It looks for the file in the class path directory first and then in that directory's
 * plugins subfolder. If neither holds the file, the instance stays null, so callers of getInstance
 * must check for null before calling GetItem or GetDungionName.
 */
package jp.s4x;

import java.io.File;

/***
 * dllを利用してスタックに貯め込まれたアイテムやマップ名を取得するクラス
 *
 */
public class NanakaIO {

	/**
	 * NanakaIOクラスのインスタンス.
	 */
	private static NanakaIO o_instance = null;
	// DLLを読み込む
	static {
		String dllfilename = null;
		String dmodel = System.getProperty("sun.arch.data.model"); // 32bitか64bitあるいはその他
		// The sun.arch.data.model value is tried first, and os.arch is consulted only when that
		// property is missing or blank.
		if (dmodel != null && ((dmodel = dmodel.trim()).length() > 0)) {
			// Sunのプロパティが取得できる場合
			if ("32".equals(dmodel)) {
				dllfilename = "NanakaIO.dll";
			} else if ("64".equals(dmodel)) {
				dllfilename = "NanakaIO64.dll";
			} else {
				// Any data model other than 32 or 64 ends the JVM with status 0 instead of loading
				// a library.
				System.exit(0);
			}
		} else {
			// Sunのプロパティが取得できない場合
			String osarch = System.getProperty("os.arch"); // アーキテクチャ名を取得
			if (osarch == null || (osarch = osarch.trim()).length() <= 0)
				System.exit(0);

			// This is a suffix match, so for example "x86" selects the 32-bit file and "amd64" the
			// 64-bit file.
			if (osarch.endsWith("86")) {
				dllfilename = "NanakaIO.dll";
			} else if (osarch.endsWith("64")) {
				dllfilename = "NanakaIO64.dll";
			} else {
				System.exit(0);
			}
		}
		// The class path is taken as a single path, and when it names a jar file, its parent
		// directory is used.
		File dllfile = new File(System.getProperty("java.class.path")).getAbsoluteFile();//java.class.pathを取得
		if (!dllfile.isDirectory())
			dllfile = dllfile.getParentFile();	//ファイルかどうかチェック

		String filepath = dllfile.getPath();	//ディレクトリを取得
		if (! filepath.endsWith(File.separator))
			filepath += File.separator;	//'/'がファイルパスの末尾にあるかどうかチェック

		dllfile = new File(filepath, dllfilename);//フルパスのファイル名を取得
		// The plugins subfolder is tried only when the file is not found directly beside the class
		// path entry.
		if (!dllfile.exists())
			dllfile = new File(filepath + "plugins" + File.separator, dllfilename);//pluginsフォルダも確認

		if (dllfile.exists()) {
			System.load(dllfile.getAbsolutePath());	//フルパスのファイルを読み込む
			// The instance is created only after System.load returns, so a non-null instance means
			// the native methods are bound.
			o_instance = new NanakaIO();	//ライブラリのオブジェクトを生成
		}
		else
			o_instance = null;
	}
	/**
	 * NanakaIOクラスのインスタンスを返す.
	 *
	 * @return NanakaIOクラスのインスタンス
	 */
	public static NanakaIO getInstance() {
		// Returns null when neither location held the library file.
		return o_instance;
	}
	/**
	 * アイテムを取得する
	 *
	 * @param strBuf アイテム名の格納先
	 * @return アイテムの数を取得
	 */
	public native int GetItem(String[] strBuf);
	/**
	 * ダンジョン名を取得する
	 *
	 * @param strBuf マップ名
	 * @return マップ名を取得
	 */
	public native int GetDungionName(String[] strBuf);
}
