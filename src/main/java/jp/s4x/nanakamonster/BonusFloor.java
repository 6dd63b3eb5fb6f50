/*
 * Mirrors Floor's field layout for a single bonus floor, which Floor keeps in its bonusFloors map
 * under an integer key. All fields are public and are set directly by other code. Most rate and
 * room fields start at -1 here, while in Floor they start at 0. Each map is a LinkedHashMap
 * wrapped by synchronizedMap, so iteration follows insertion order, every single call is locked,
 * and iterating still needs a manual lock on the map.
 */
package jp.s4x.nanakamonster;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public class BonusFloor {
	public Map<String, Integer> monsters = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());

	/** 基準階 */
	public int baseFloor = -1;
	/** アイテム基準階 */
	public int baseItemFloor = -1;

	/**
	 * The default item range here is 4 to 6, one lower at the top than Floor's 7.
	 */
	public int itemCountMax = 6;
	public int itemCountMin = 4;

	public int monsterCountMax = 8;
	public int monsterCountMin = 7;

	public Map<String, Integer> reserveMonsters = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	public Map<String, Integer> bossMonsters = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	/**
	 * Counts are stored as text with "0" as the default, even though the maps beside them hold
	 * integers.
	 */
	public String reserveMonstersCount = "0";
	public String bossMonstersCount = "0";
	// 文字列のスクリプトで計算する
	public Map<String, Calculator> changeCalc = Collections.synchronizedMap(new LinkedHashMap<String, Calculator>());

	public Map<String, Integer> reserveItems = Collections.synchronizedMap(new LinkedHashMap<String, Integer>());
	/**
	 * Each key maps to one ItemFrequency, which holds four integer weights.
	 */
	public Map<String, ItemFrequency> items = Collections.synchronizedMap(new LinkedHashMap<String, ItemFrequency>());
	public Map<String, ItemFrequency> itemTypeFrequency = Collections.synchronizedMap(new LinkedHashMap<String, ItemFrequency>());
	/** 宝箱（保存）の出る確率 */
	public double hozonBox = -1;
	/** 宝箱（変化）の出る確率 */
	public double henkaBox = -1;
	/** 宝箱（強化）の出る確率 */
	public double kyoukaBox = -1;
	/** MHオーブの出る確率 */
	public double MH = -1;
	/** MHオーブ（隔離）の出る確率 */
	public double MHsp = -1;
	/** 商店オーブの出る確率 */
	public double Shop = -1;
	/** フロア移動カイダンの出る確率 */
	public int BonusKaidan = 0;

	/**
	 * Each key maps to one InEffect, which holds three integers.
	 */
	public Map<String, InEffect> special = Collections.synchronizedMap(new LinkedHashMap<String, InEffect>());

	/** 隔離部屋 */
	public int suiro = -1;
	/** 氷結の剣 */
	public int koori = -1;
	/** 溶岩の盾 */
	public int yougan = -1;
}
