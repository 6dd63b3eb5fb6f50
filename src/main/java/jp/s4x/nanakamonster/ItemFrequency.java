/*
 * Holds four integer weights and combines them field by field. add and multiply each return a new
 * object and leave both operands unchanged.
 */
package jp.s4x.nanakamonster;

public class ItemFrequency {
	/**
	 * 焼イベント
	 */
	public int y;
	/**
	 * 上の倉庫隊(下0枚)
	 */
	public int s;
	/**
	 * 上の倉庫隊(下7枚)
	 */
	public int h;
	/**
	 * 兵器庫
	 */
	public int t;

	public ItemFrequency(int y, int s, int h, int t) {
		this.y = y;
		this.s = s;
		this.h = h;
		this.t = t;
	}

	// 出現率の構造体を足し算する
	public ItemFrequency add(ItemFrequency e) {
		ItemFrequency result = new ItemFrequency(0, 0, 0, 0);

		// A -1 in the argument zeroes that field of the result instead of being added, so
		// (5,5,5,5).add(2,-1,0,3) gives (7,0,5,8).
		result.y = (e.y == -1) ? 0 : this.y + e.y;
		result.s = (e.s == -1) ? 0 : this.s + e.s;
		result.h = (e.h == -1) ? 0 : this.h + e.h;
		result.t = (e.t == -1) ? 0 : this.t + e.t;

		return result;
	}
	/**
	 * 掛け算する
	 * 被乗数：自分自身
	 * 乗数：引数
	 *
	 * @param e 乗数
	 * @return 積
	 */
	public ItemFrequency multiply(ItemFrequency e) {
		ItemFrequency result = new ItemFrequency(0, 0, 0, 0);

		// A null multiplier returns this same object, not a copy.
		if (e == null)	return this;
		// The argument acts as a percentage with integer division, so 30 * 25 / 100 gives 7, and a
		// -1 again gives 0.
		result.y = (e.y == -1) ? 0 : this.y * e.y / 100;
		result.s = (e.s == -1) ? 0 : this.s * e.s / 100;
		result.h = (e.h == -1) ? 0 : this.h * e.h / 100;
		result.t = (e.t == -1) ? 0 : this.t * e.t / 100;

		return result;
	}

	@Override
	public ItemFrequency clone() {
		return new ItemFrequency(this.y, this.s, this.h, this.t);
	}

	@Override
	public String toString() {
		return this.y + ", " + this.s + ", " + this.h + ", " + this.t;
	}
}
