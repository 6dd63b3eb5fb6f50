/*
 * Keeps the application settings in one static instance, which loadConfig replaces wholesale and
 * saveConfig writes out, both through Java object serialization. A reference taken from
 * getInstance before loadConfig still points to the old object, so callers should fetch it again
 * after loading. Window geometry, the dungeon name, column visibility flags, the data path and a
 * checkbox state are public fields that are read and written directly.
 */
package jp.s4x.nanakamonster;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
* 設定ダイアログの保存用クラス.
*
*/
public class Config implements Serializable{
	/**
	 * This value is fixed, so saved files stay readable after compatible field changes. Changing
	 * it makes older files fail to load, and loadConfig then keeps the current settings.
	 */
	private static final long serialVersionUID = 1L;

	/**
	 * The constructor is private, so instances come only from the static field or from
	 * deserialization.
	 */
	private Config() {}

	/** 設定のインスタンス */
	private static Config o_instance = new Config();

	/**
	 * 設定のインスタンスを返す.
	 *
	 * @return 設定のインスタンス
	 */
	public static Config getInstance() {
		return o_instance;
	}

	/** 左上のX座標 */
	public double iPosX = 0;
	/** 左上のY座標 */
	public double iPosY = 0;
	/** 設定ダイアログの幅 */
	public double iWidth = 600;
	/** 設定ダイアログの高さ */
	public double iHeight = 300;

	/** ダンジョン名 */
	public String sDungeon = "";

	/** 名前列の表示 */
	public boolean visible_col0 = true;
	/** 床列の表示 */
	public boolean visible_col1 = true;
	/** 商店列の表示 */
	public boolean visible_col2 = true;
	/** 変化列の表示 */
	public boolean visible_col3 = true;
	/** 宝列の表示 */
	public boolean visible_col4 = true;
	/** MH列の表示 */
	public boolean visible_col5 = true;
	/** 隔離列の表示 */
	public boolean visible_col6 = true;
	/** 氷列の表示 */
	public boolean visible_col7 = true;
	/** 溶岩列の表示 */
	public boolean visible_col8 = true;
	/** カイダン列の表示 */
	public boolean visible_col9 = true;
	/** カクファ率の表示 */
	public boolean visible_col10 = true;
	/** 禁片率の表示 */
	public boolean visible_col11 = true;
	/** 禁卵率の表示 */
	public boolean visible_col12 = true;
	/** 禁針率の表示 */
	public boolean visible_col13 = true;
	/** 禁反率の表示 */
	public boolean visible_col14 = true;
	/** 禁羽率の表示 */
	public boolean visible_col15 = true;

	/** データ保存場所 */
	public String path = "./dungeon";

	/** auto update のチェックボックス */
	public boolean noresetflag = false;

	/**
	 * 設定を読み込みます.
	 *
	 * @param filePath 読み込む設定ファイル
	 */
	public static void loadConfig(String filePath) {
		// Any read failure, including a missing file or a class mismatch, leaves the current
		// instance unchanged.
		try(ObjectInputStream is = new ObjectInputStream(new FileInputStream(filePath))) {
			o_instance = (Config)is.readObject();
		} catch (FileNotFoundException e1) {
			return;
		} catch (IOException e1) {
			return;
		} catch (ClassNotFoundException e1) {
			return;
		}
	}

	/**
	 * 設定を保存します.
	 * 
	 * @param filePath 保存する設定ファイル名
	 */
	public static void saveConfig(String filePath) {
		// Write failures are swallowed, so the caller gets no signal that the file was not saved.
		try(ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(filePath))) {
			os.writeObject(o_instance);
		} catch (FileNotFoundException e1) {
			return;
		} catch (IOException e1) {
			return;
		}
	}
}
