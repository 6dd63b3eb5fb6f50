/*
 * Loads the sample dungeon once from the test resources and checks how Dungeon reads its files.
 * The checks cover data merged from the base dungeon, appearance rates, monster and item counts
 * per floor, fixed and boss marks, bonus floors, floors past the loop folding back, and item place
 * columns.
 */
package jp.s4x.nanakamonster;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The rules of the dungeon files, on the Shift-JIS sample under src/test/resources/dungeon. */
class DungeonTest {

	private static Dungeon dungeon;

	@BeforeAll
	static void load() throws Exception {
		// Points the shared Config at the test resources before Dungeon.get reads the sample.
		Config.getInstance().path = Paths.get(DungeonTest.class.getResource("/dungeon").toURI()).toString();
		dungeon = Dungeon.get("sample");
	}

	/**
	 * Returns the named monster among those appearing on the floor, or null. A bonus of -1 reads
	 * the main floor and 1 reads its bonus side.
	 */
	private static MonsterData monster(int floor, int bonus, String name) {
		return dungeon.getAppearsMonsterDataList(floor, bonus).stream()
				.filter(m -> m.名前.get().equals(name)).findFirst().orElse(null);
	}

	/**
	 * Flattens each item to its name and four place cells, so a whole list compares in one
	 * assertion.
	 */
	private static List<String> items(int floor, int bonus, String type, String place) {
		return dungeon.getAppearsItemDataList(floor, bonus, type, place).stream()
				.map(i -> i.名前.get() + ":" + i.床.get() + "," + i.店.get() + "," + i.変化.get() + "," + i.宝.get())
				.collect(Collectors.toList());
	}

	@Test
	void baseDungeonFromTheHeaderIsReadFirstAndQuotedCellsSpanLines() {
		// 店主 has 100 in the base dungeon's monster.txt and 100 in the sample's: 200 against 50.
		assertEquals("80.0", monster(1, -1, "ご主人").出現率.get());
		// Weights of 200 and 50 give 200/250 = 80 and 50/250 = 20 percent.
		assertEquals("20.0", monster(1, -1, "氷の店主").出現率.get());
		MonsterData master = monster(1, -1, "ご主人");
		assertEquals(5, master.基本レベル.get());
		assertEquals("強", master.印.get());
		assertEquals("獣/飛行", master.タイプ.get());
		assertEquals(200, master.HP.get());
		assertEquals(List.of(30, 10), dungeon.getLastFloors());
		assertEquals(80d, dungeon.getInDamageMap().get("空"));
	}

	@Test
	void countsTakeTheirOwnMinAndMaxFormulasOnEveryFloor() {
		// Floors 1 and 3 give 3～6 while floor 5 gives 4～4, so the min and max formulas are
		// evaluated per floor. The bonus side of floor 3 has its own 2～2.
		assertEquals("3～6", dungeon.getMonsterCount(1, -1));
		assertEquals("3～6", dungeon.getMonsterCount(3, -1));
		assertEquals("4～4", dungeon.getMonsterCount(5, -1));
		assertEquals("2～2", dungeon.getMonsterCount(3, 1));
		assertEquals("3～5", dungeon.getItemCount(2, -1));
		assertEquals("1～1", dungeon.getItemCount(12, -1));
	}

	@Test
	void fixedAndBossMonstersAreMarked() {
		assertEquals("固定", monster(2, -1, "炎の店主").出現率.get());
		assertEquals("ボス", monster(9, -1, "雷の店主").出現率.get());
		assertEquals(null, monster(1, -1, "雷の店主"));
		// On floor 0 the monster is still listed, but with an empty rate.
		assertEquals("", monster(0, -1, "雷の店主").出現率.get());
	}

	@Test
	void bonusFloorsHaveTheirOwnMonstersItemsAndRates() {
		assertTrue(dungeon.getFloor(3).hasBonus);
		assertFalse(dungeon.getFloor(2).hasBonus);
		assertEquals(2, dungeon.getBonusLastFloor());
		assertEquals(null, monster(3, -1, "炎の店主"));
		assertEquals("37.5", monster(3, 1, "炎の店主").出現率.get());
		// On the bonus side of floor 3, the third argument selects the figure: 0 gives 0.0 and 1
		// gives 10.0, against 7.5 on the main floor.
		assertEquals(7.5, dungeon.getShopAndMH(3, -1, 0));
		assertEquals(0.0, dungeon.getShopAndMH(3, 1, 0));
		assertEquals(10.0, dungeon.getShopAndMH(3, 1, 1));
		assertEquals(List.of("火炎の矢:○,出現なし,○,○"), items(3, 1, "矢", "すべて"));
		assertEquals(List.of(), items(3, -1, "矢", "すべて"));
	}

	@Test
	void floorsPastTheLoopFoldBack() {
		// Floors 11, 13 and 14 return the very same Floor objects as floors 3, 5 and 3, so floors
		// past the end wrap back into the loop.
		assertSame(dungeon.getFloor(3), dungeon.getFloor(11));
		assertSame(dungeon.getFloor(5), dungeon.getFloor(13));
		assertSame(dungeon.getFloor(3), dungeon.getFloor(14));
		assertEquals("20.0", monster(11, -1, "氷の店主").出現率.get());
	}

	@Test
	void itemColumnsNoItemSetsAreFilledFromTheOthers() {
		// The first item has no shop cell, and its other cells are still filled in.
		assertEquals(List.of("ぼくとう:○,出現なし,○,○", "木の盾:○,○,○,○"), items(1, -1, "すべて", "すべて"));
		assertEquals(List.of("木の盾:○,○,○,○"), items(1, -1, "すべて", "店"));
		assertEquals(List.of("木の盾:○,○,○,○"), items(1, -1, "盾", "すべて"));
		assertTrue(items(5, -1, "食料", "すべて").contains("おにぎり:固定,出現なし,出現なし,出現なし"));
	}
}
