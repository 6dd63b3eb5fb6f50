/*
 * Holds one floor's monster, item and chest settings, along with its bonus floors keyed by an
 * integer. All fields are public and are filled and read directly by other code. Maps are
 * synchronized LinkedHashMaps, so iteration follows insertion order, each call is locked, and
 * iteration needs a manual lock on the map. Field names match BonusFloor's, but the defaults
 * differ: the rates, suiro, koori and yougan start at 0 here instead of -1, and itemCountMax is 7
 * instead of 6.
 */
package jp.s4x.nanakamonster;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class Floor {
	public Map<String, Integer> monsters = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	/**
	 * ボーナス階
	  */
	public Map<Integer, BonusFloor> bonusFloors = Collections.synchronizedMap(new LinkedHashMap<Integer, BonusFloor>());

	/**
	 * This class does not update the flag when bonusFloors changes, so it is set separately from
	 * that map.
	 */
	public boolean hasBonus = false;

	/** 基準階 */
	public int baseFloor = -1;
	/** アイテム基準階 */
	public int baseItemFloor = -1;
	public int itemCountMax = 7;
	public int itemCountMin = 4;
	public int monsterCountMax = 8;
	public int monsterCountMin = 7;
	public Map<String, Integer> reserveMonsters = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	public Map<String, Integer> bossMonsters = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	public String reserveMonstersCount = "0";
	public String bossMonstersCount = "0";
	// 文字列のスクリプトで計算する
	public Map<String, Calculator> changeCalc = Collections.synchronizedMap(new LinkedHashMap<String, Calculator>());

	public Map<String, Integer> reserveItems = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	public Map<String, ItemFrequency> items = Collections.synchronizedMap(new LinkedHashMap<String, ItemFrequency>());
	public Map<String, ItemFrequency> itemTypeFrequency = Collections.synchronizedMap(new LinkedHashMap<String, ItemFrequency>());
	/** 宝箱（保存）の出る確率 */
	public double hozonBox = 0;
	/** 宝箱（変化）の出る確率 */
	public double henkaBox = 0;
	/** 宝箱（強化）の出る確率 */
	public double kyoukaBox = 0;
	/** 商店オーブの出る確率 */
	public double Shop = 0;
	/** MHオーブの出る確率 */
	public double MH = 0;
	/** MHオーブ（隔離）の出る確率 */
	public double MHsp = 0;
	/** フロア移動カイダンの出る確率 */
	public int BonusKaidan = 0;

	public Map<String, InEffect> special = Collections.synchronizedMap(new LinkedHashMap<String, InEffect>());

	/** 隔離部屋 */
	public int suiro = 0;
	/** 氷結の剣 */
	public int koori = 0;
	/** 溶岩の盾 */
	public int yougan = 0;
}
