package jp.s4x.nanakamonster;

import javafx.beans.property.SimpleStringProperty;

/**
 * テーブルに表示するアイテムのデータ. 変更可能.
 *
 */
public class ItemData {
	/**
	 * Accessors follow the JavaFX "<field>Property" pattern; rename a field and its accessor
	 * together.
	 */
	public SimpleStringProperty 名前 = new SimpleStringProperty(); // 名前
	/**
	 * A plain String, so changes to it are not observable; clone copies it.
	 */
	public String type;	// アイテムの種類
	public SimpleStringProperty 名前Property() {
		return 名前;
	}
	public SimpleStringProperty 床 = new SimpleStringProperty(); // 床
	public SimpleStringProperty 床Property() {
		return 床;
	}
	public SimpleStringProperty 店 = new SimpleStringProperty(); // 商店
	public SimpleStringProperty 店Property() {
		return 店;
	}
	public SimpleStringProperty 変化 = new SimpleStringProperty(); // 変化
	public SimpleStringProperty 変化Property() {
		return 変化;
	}
	public SimpleStringProperty 宝 = new SimpleStringProperty(); // 宝
	public SimpleStringProperty 宝Property() {
		return 宝;
	}

	public SimpleStringProperty 出現率 = new SimpleStringProperty(); // 出現率
	public SimpleStringProperty 出現率Property() {
		return 出現率;
	}

	/**
	 * アイテムのデータを初期化.
	 *
	 * @param name 名前
	 * @param floor 床
	 * @param shop 店
	 * @param change 変化
	 * @param treasure 宝
	 * @param rate 出現率
	 */
	public ItemData(String name, String floor, String shop, String change, String treasure, String rate) {
		名前.set(name);
		床.set(floor);
		店.set(shop);
		変化.set(change);
		宝.set(treasure);
		出現率.set(rate);
	}

	/**
	 * 配列からアイテムのデータを初期化. 出現率は空になる.
	 *
	 * @param i 名前, 床, 店, 変化, 宝 の順の配列
	 */
	public ItemData(String[] i) {
		名前.set(i[0]);
		床.set(i[1]);
		店.set(i[2]);
		変化.set(i[3]);
		宝.set(i[4]);
		出現率.set("");
	}

	@Override
	public ItemData clone() {
		ItemData other = new ItemData(名前.get(), 床.get(), 店.get(), 変化.get(), 宝.get(), 出現率.get());
		other.type = this.type;
		return other;
	}
}
