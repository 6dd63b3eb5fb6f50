/*
 * Holds one monster's stats as JavaFX observable properties, each public field paired with a
 * name-plus-Property() accessor in the JavaFX bean convention. Rows are built either from explicit
 * values or from a split text line of at least twelve columns. clone() produces an independent
 * copy with fresh property objects.
 */
package jp.s4x.nanakamonster;

import javafx.beans.property.SimpleDoubleProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;

public class MonsterData {
	public SimpleStringProperty 名前 = new SimpleStringProperty();

	public SimpleStringProperty 名前Property() {
		return 名前;
	}

	public SimpleIntegerProperty 基本レベル = new SimpleIntegerProperty();

	public SimpleIntegerProperty 基本レベルProperty() {
		return 基本レベル;
	}

	public SimpleIntegerProperty 最大レベル = new SimpleIntegerProperty();

	public SimpleIntegerProperty 最大レベルProperty() {
		return 最大レベル;
	}

	public SimpleIntegerProperty 素質 = new SimpleIntegerProperty();

	public SimpleIntegerProperty 素質Property() {
		return 素質;
	}

	public SimpleIntegerProperty ランク = new SimpleIntegerProperty();

	public SimpleIntegerProperty ランクProperty() {
		return ランク;
	}

	public SimpleStringProperty タイプ = new SimpleStringProperty();

	public SimpleStringProperty タイプProperty() {
		return タイプ;
	}
	public SimpleIntegerProperty  HP= new SimpleIntegerProperty();
	public SimpleIntegerProperty HPProperty() {
		return HP;
	}

	public SimpleIntegerProperty ちから = new SimpleIntegerProperty();

	public SimpleIntegerProperty ちからProperty() {
		return ちから;
	}
	public SimpleIntegerProperty まもり = new SimpleIntegerProperty();

	public SimpleIntegerProperty まもりProperty() {
		return まもり;
	}
	 
	public SimpleIntegerProperty 経験値 = new SimpleIntegerProperty();

	public SimpleIntegerProperty 経験値Property() {
		return 経験値;
	}
	public SimpleIntegerProperty 器 = new SimpleIntegerProperty();

	public SimpleIntegerProperty 器Property() {
		return 器;
	}
	 
	public SimpleStringProperty 印 = new SimpleStringProperty();

	public SimpleStringProperty 印Property() {
		return 印;
	}

	public SimpleDoubleProperty 勧誘率 = new SimpleDoubleProperty();

	public SimpleDoubleProperty 勧誘率Property() {
		return 勧誘率;
	}
	public SimpleStringProperty 出現率 = new SimpleStringProperty();

	public SimpleStringProperty 出現率Property() {
		return 出現率;
	}
	public SimpleStringProperty 被ダメージ = new SimpleStringProperty();

	public SimpleStringProperty 被ダメージProperty() {
		return 被ダメージ;
	}
	public SimpleStringProperty 与ダメージ = new SimpleStringProperty();

	public SimpleStringProperty 与ダメージProperty() {
		return 与ダメージ;
	}

	/**
	 * Parameters follow the field order, and clone() relies on that order when it passes every
	 * current value back through here.
	 */
	public MonsterData(String 名前, int 基本レベル, int 最大レベル, int 素質, int ランク, String タイプ, int HP,
			int ちから, int まもり, int 経験値, int 器, String 印, double 勧誘率, String 出現率, String 被ダメージ,
			String 与ダメージ) {
		this.名前.set(名前);
		this.基本レベル.set(基本レベル);
		this.最大レベル.set(最大レベル);
		this.素質.set(素質);
		this.ランク.set(ランク);
		this.タイプ.set(タイプ);
		this.HP.set(HP);
		this.ちから.set(ちから);
		this.まもり.set(まもり);
		this.経験値.set(経験値);
		this.器.set(器);
		this.印.set(印);
		this.勧誘率.set(勧誘率);
		this.出現率.set(出現率);
		this.被ダメージ.set(被ダメージ);
		this.与ダメージ.set(与ダメージ);
	}

	/**
	 * Expects at least twelve entries: indices 0, 5 and 11 are stored as text, and indices 1–4 and
	 * 6–10 are converted through Utility.parseInt. A shorter array throws
	 * ArrayIndexOutOfBoundsException partway through, leaving the properties already set.
	 */
	public MonsterData(String monsterDataLine[]) {
		this.名前.set(monsterDataLine[0]);
		this.基本レベル.set(Utility.parseInt(monsterDataLine[1]));
		this.最大レベル.set(Utility.parseInt(monsterDataLine[2]));
		this.素質.set(Utility.parseInt(monsterDataLine[3]));
		this.ランク.set(Utility.parseInt(monsterDataLine[4]));
		this.タイプ.set(monsterDataLine[5]);
		this.HP.set(Utility.parseInt(monsterDataLine[6]));
		this.ちから.set(Utility.parseInt(monsterDataLine[7]));
		this.まもり.set(Utility.parseInt(monsterDataLine[8]));
		this.経験値.set(Utility.parseInt(monsterDataLine[9]));
		this.器.set(Utility.parseInt(monsterDataLine[10]));
		this.印.set(monsterDataLine[11]);
		// The line format carries no values for these last four fields, so they start at 0 and
		// empty strings instead of the property defaults of 0.0 and null.
		this.勧誘率.set(0);
		this.出現率.set("");
		this.被ダメージ.set("");
		this.与ダメージ.set("");
	}

	@Override
	public MonsterData clone() {
		// Snapshots the current values into new property objects, so the copy shares no state with
		// the original, and listeners or bindings attached to the original do not carry over to
		// it.
		return new MonsterData(名前.get(), 基本レベル.get(), 最大レベル.get(), 素質.get(), ランク.get(), タイプ.get(),
				HP.get(), ちから.get(), まもり.get(), 経験値.get(), 器.get(), 印.get(), 勧誘率.get(), 出現率.get(), 被ダメージ.get(),
				与ダメージ.get());

	}
}
