/*
 * Drives the real main window through Gui on the sample dungeon and checks each of its jobs. The
 * jobs are restoring and saving bounds and settings, the dungeon list, the monster and item
 * tables, floor figures, the bonus and all-floors boxes, player figures typed in dialogs, seal
 * boxes, the settings reload and the size dialog. A last test runs the program in its own process
 * to see where its output goes. Each test sets Config before starting a window, and the window is
 * closed after every test.
 */
package jp.s4x.nanakamonster;

import static jp.s4x.nanakamonster.Gui.answer;
import static jp.s4x.nanakamonster.Gui.run;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.Label;
import javafx.scene.control.Spinner;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The main window's jobs, from Unit.start on the sample data. */
class UnitTest {

	/**
	 * Kept so close can shut the window even when an assertion fails midway.
	 */
	private Gui gui;

	@AfterEach
	void close() throws Exception {
		// Stays null when Gui.start threw before a window existed.
		if (gui != null) {
			gui.close();
		}
	}

	private Gui start() throws Exception {
		gui = Gui.start();
		return gui;
	}

	/**
	 * Reads the table on the FX thread and writes each row as one line of name, HP, strength,
	 * defence, rate, capture rate, damage taken and damage dealt, so a whole table compares as one
	 * string.
	 */
	private String monsters() throws Exception {
		TableView<MonsterData> table = gui.find("monsterTable");
		return Gui.fx(() -> table.getItems().stream()
				.map(m -> m.名前.get() + " HP" + m.HP.get() + " AT" + m.ちから.get() + " DF" + m.まもり.get() + " " + m.出現率.get()
						+ " " + m.勧誘率.get() + " " + m.被ダメージ.get() + " / " + m.与ダメージ.get())
				.collect(Collectors.joining("\n")));
	}

	private List<String> items() throws Exception {
		TableView<ItemData> table = gui.find("itemTable");
		return Gui.fx(() -> table.getItems().stream()
				.map(i -> i.名前.get() + ":" + i.床.get() + "," + i.店.get() + "," + i.変化.get() + "," + i.宝.get())
				.collect(Collectors.toList()));
	}

	/**
	 * Runs idle first so that rows exist after a layout pass, then returns the inline style of the
	 * visible row holding the named monster, or null when no row shows it.
	 */
	private String rowStyle(String name) throws Exception {
		gui.idle();
		TableView<MonsterData> table = gui.find("monsterTable");
		return Gui.fx(() -> table.lookupAll(".table-row-cell").stream().map(n -> (TableRow<?>) n)
				.filter(r -> r.getItem() != null && ((MonsterData) r.getItem()).名前.get().equals(name))
				.map(TableRow::getStyle).findFirst().orElse(null));
	}

	/**
	 * Sets the value through the spinner's value factory on the FX thread, so the window reacts as
	 * it would to a change from the user.
	 */
	private void set(String spinner, int value) throws Exception {
		Spinner<Integer> s = gui.find(spinner);
		run(() -> s.getValueFactory().setValue(value));
	}

	private String text(String label) {
		return ((Label) gui.find(label)).getText();
	}

	@Test
	void windowOpensAtTheSavedBoundsAndClosingSavesWhatTheNextStartRestores() throws Exception {
		Config config = Gui.config();
		config.iPosX = 30;
		config.iPosY = 40;
		// Hiding column 13 in Config before the start shows that column visibility is restored
		// from the saved settings.
		config.visible_col13 = false;
		start();
		assertEquals("Nanaka Monster 2.1.0", gui.stage.getTitle());
		assertEquals(List.of(30.0, 40.0, 900.0, 700.0),
				List.of(gui.stage.getX(), gui.stage.getY(), gui.stage.getWidth(), gui.stage.getHeight()));
		TableView<MonsterData> table = gui.find("monsterTable");
		assertFalse(table.getColumns().get(13).isVisible());
		ChoiceBox<String> list = gui.find("choiceBoxDungeonList");
		CheckBox noreset = gui.find("noreset");
		run(() -> {
			list.setValue("base");
			table.getColumns().get(13).setVisible(true);
			table.getColumns().get(2).setVisible(false);
			noreset.setSelected(true);
			gui.stage.setWidth(800);
		});
		// Closing saves the dungeon, the column visibility, the noreset box and the new width, and
		// the second start reads them back.
		gui.close();

		start();
		TableView<MonsterData> again = gui.find("monsterTable");
		assertEquals("base", ((ChoiceBox<?>) gui.find("choiceBoxDungeonList")).getValue());
		assertTrue(again.getColumns().get(13).isVisible());
		assertFalse(again.getColumns().get(2).isVisible());
		assertTrue(((CheckBox) gui.find("noreset")).isSelected());
		assertEquals(800.0, gui.stage.getWidth());
		// Shows column 2 again, so the settings saved on close do not leave it hidden for later
		// tests.
		run(() -> again.getColumns().get(2).setVisible(true));
	}

	@Test
	void dungeonListOffersTheDataFoldersButExpertAndLoadsTheChosenOne() throws Exception {
		Gui.config();
		start();
		ChoiceBox<String> list = gui.find("choiceBoxDungeonList");
		// Set.copyOf makes the comparison ignore the list's order.
		assertEquals(Set.of("base", "sample"), Set.copyOf(list.getItems()));
		assertEquals("sample", list.getValue());
		assertTrue(monsters().startsWith("ご主人 HP210"));
		run(() -> list.setValue("base"));
		// Choosing a dungeon also records it in Session.selectedDungeon.
		assertEquals("base", Session.selectedDungeon);
		assertTrue(monsters().startsWith("店主 HP1 AT1 DF1 100.0"), monsters());
	}

	@Test
	void monsterTableShowsRatesStatsCaptureAndDamageForTheFloor() throws Exception {
		Gui.config();
		start();
		assertEquals("ご主人 HP210 AT20 DF10 80.0 10.0 16 ～ 24(48) / 1 ～ 1(1)\n"
				+ "氷の店主 HP1 AT5 DF2 20.0 10.0 4 ～ 6(12) / 1 ～ 1 (1)", monsters());
		// At the default attack the ice master's row is red; after attack rises to 200 the first
		// row turns blue.
		assertEquals("-fx-text-background-color:red", rowStyle("氷の店主"));
		set("spinnerAt", 200);
		// Attack 200 moves damage dealt from 1 ～ 1(1) to 152 ～ 228(456); the bracket holds twice
		// the upper bound, as 24 and 48 do.
		assertTrue(monsters().startsWith("ご主人 HP210 AT20 DF10 80.0 10.0 16 ～ 24(48) / 152 ～ 228(456)"), monsters());
		assertEquals("-fx-text-background-color:blue", rowStyle("ご主人"));
		set("spinnerMonsterLv", 2);
		assertTrue(monsters().startsWith("ご主人 HP230 AT22 DF10 80.0 10.0 17 ～ 26(52)"), monsters());
		set("spinnerFloor", 2);
		// On floor 2 a fixed monster shows 固定 in place of a rate.
		assertTrue(monsters().contains("炎の店主 HP66 AT11 DF0 固定"), monsters());
	}

	@Test
	void itemTableFiltersByTypeAndPlace() throws Exception {
		Gui.config();
		start();
		assertEquals(List.of("ぼくとう:○,出現なし,○,○", "木の盾:○,○,○,○"), items());
		ChoiceBox<String> type = gui.find("choiceBoxItemTypeList");
		ChoiceBox<String> place = gui.find("choiceBoxItemLocationList");
		run(() -> type.setValue("盾"));
		assertEquals(List.of("木の盾:○,○,○,○"), items());
		run(() -> {
			type.setValue("すべて");
			place.setValue("店");
		});
		assertEquals(List.of("木の盾:○,○,○,○"), items());
		run(() -> type.setValue("武器"));
		assertEquals(List.of(), items());
	}

	@Test
	void floorFiguresFollowTheFloor() throws Exception {
		Gui.config();
		start();
		set("spinnerFloor", 4);
		// The labels hold the item and monster counts, the last floors, the water rates, the shop
		// and MH rates, the bonus stair chance and three box rates, followed by a possession note.
		assertEquals(List.of("アイテム配置数：3～5", "モンスター配置数：3～3", "29F 9F ", "20 %　(氷 40 %　溶岩 20 %)", "10.0 %",
				"10.0 % ( 30.0 % )", "0 %", "18.0 %", "9.0 %", "3.0 %", "魂モンスターが憑依できる"),
				List.of(text("icnt"), text("mcnt"), text("kaisou"), text("suiro"), text("Shop"), text("MH"),
						text("BonusKaidan"), text("HozonBox"), text("HenkaBox"), text("KyoukaBox"), text("hyoui")));
		assertEquals("暗闇　(10%) MH(5%) 店(0%)\n", ((TextArea) gui.find("dinfo")).getText());
		set("spinnerFloor", 3);
		// Floor 3 has its own shop rate and a 50 % bonus stair chance, and its info area is empty.
		assertEquals(List.of("7.5 %", "50 %", ""), List.of(text("Shop"), text("BonusKaidan"),
				((TextArea) gui.find("dinfo")).getText()));
	}

	@Test
	void bonusFloorAndAllFloorsBoxesChangeWhatIsListed() throws Exception {
		Gui.config();
		start();
		CheckBox bonus = gui.find("checkBoxBonus");
		// The bonus box is disabled on floors without a bonus and enabled on floor 3.
		assertTrue(bonus.isDisabled());
		set("spinnerFloor", 3);
		assertFalse(bonus.isDisabled());
		run(() -> bonus.setSelected(true));
		assertTrue(((Spinner<?>) gui.find("spinnerBonusFloor")).isVisible());
		assertTrue(monsters().contains("炎の店主 HP30 AT10 DF0 37.5"), monsters());
		assertEquals(List.of("モンスター配置数：2～2", "0.0 %"), List.of(text("mcnt"), text("Shop")));
		set("spinnerFloor", 4);
		// Moving to floor 4, which has no bonus, clears the box.
		assertFalse(bonus.isSelected());
		CheckBox all = gui.find("checkAll");
		run(() -> all.setSelected(true));
		assertEquals(4, monsters().lines().count());
	}

	@Test
	void playerFiguresAreTypedAndEnteredAndFeedTheFormulas() throws Exception {
		Gui.config();
		start();
		Spinner<Integer> lv = gui.find("spinnerLv");
		// After the keys 1, 2 and 3 the value is 12, and after 4 it is 4, so typing does not
		// simply append digits.
		for (KeyCode key : List.of(KeyCode.DIGIT1, KeyCode.DIGIT2, KeyCode.DIGIT3, KeyCode.DIGIT4)) {
			run(() -> lv.fireEvent(new KeyEvent(KeyEvent.KEY_PRESSED, key.getChar(), key.getChar(), key, false, false, false, false)));
			if (key == KeyCode.DIGIT3) {
				assertEquals(12, lv.getValue());
			}
		}
		assertEquals(4, lv.getValue());
		Button gold = gui.find("buttonGold");
		Button turn = gui.find("buttonTurn");
		Button total = gui.find("buttonTotalTurn");
		answer(gold::fire, "5", ButtonType.OK);
		// abc is not a number, so the gold stays at 5.
		answer(gold::fire, "abc", ButtonType.OK);
		answer(turn::fire, "2", ButtonType.OK);
		answer(total::fire, "3", ButtonType.OK);
		// Level 4, gold 5, turn 2 and total 3 give (40+5+2+3)/100 = 0.5, which shows as 50.0 in
		// the next check.
		assertEquals(List.of("5 G", "2", "3"), List.of(gold.getText(), turn.getText(), total.getText()));
		// (Lv*10+gold+turn+allturn)/100, shown in percent.
		assertTrue(monsters().startsWith("ご主人 HP210 AT20 DF10 80.0 50.0"), monsters());
	}

	@Test
	void sealBoxesAndConditionsChangeStatsAndDamage() throws Exception {
		Gui.config();
		start();
		set("spinnerAt", 200);
		HBox weapon = gui.find("buki_in");
		HBox shield = gui.find("tate_in");
		@SuppressWarnings("unchecked")
		ChoiceBox<String> first = (ChoiceBox<String>) weapon.getChildren().get(1);
		@SuppressWarnings("unchecked")
		ChoiceBox<String> firstShield = (ChoiceBox<String>) shield.getChildren().get(1);
		run(() -> {
			first.setValue("空");
			firstShield.setValue("界");
		});
		// Seal 空 on the weapon and 界 on the shield halve damage taken to 8 ～ 12(24) and raise
		// damage dealt from 152 ～ 228 to 273 ～ 410.
		assertTrue(monsters().startsWith("ご主人 HP210 AT20 DF10 80.0 10.0 8 ～ 12(24) / 273 ～ 410(820)"), monsters());
		// The last child of the weapon row is a button that clears its seals, which brings damage
		// dealt back to 152 ～ 228(456).
		run(() -> ((Button) weapon.getChildren().get(weapon.getChildren().size() - 1)).fire());
		assertEquals("", first.getValue());
		assertTrue(monsters().contains("/ 152 ～ 228(456)"), monsters());
		run(() -> {
			((CheckBox) gui.find("inHosei")).setSelected(false);
			((CheckBox) gui.find("ikari")).setSelected(true);
			((CheckBox) gui.find("nanka")).setSelected(true);
		});
		// Turning off inHosei and ticking ikari and nanka gives HP 200, strength 40 and defence 0.
		assertTrue(monsters().startsWith("ご主人 HP200 AT40 DF0 80.0 10.0 16 ～ 24(48) / 160 ～ 240(480)"), monsters());
	}

	@Test
	void settingsTabReloadsTheListFromAnExistingFolderOnly(@TempDir Path dir) throws Exception {
		Gui.config();
		start();
		TabPane tabs = gui.find("tabPane");
		TextField field = gui.find("fieldDungeonDir");
		// Tab 3 holds the folder field, and the reload button is the third child of the field's
		// row.
		run(() -> tabs.getSelectionModel().select(3));
		assertEquals(Gui.DATA.toString(), field.getText());
		Button reload = (Button) ((HBox) field.getParent()).getChildren().get(2);
		run(() -> {
			field.setText(dir.resolve("none").toString());
			reload.fire();
		});
		// A folder that does not exist is refused, and the field goes back to the saved path.
		assertEquals(Gui.DATA.toString(), field.getText());
		// The symbolic link makes the sample appear as a dungeon named mine in the temporary
		// folder.
		Files.createSymbolicLink(dir.resolve("mine"), Gui.DATA.resolve("sample"));
		run(() -> {
			field.setText(dir.toString());
			reload.fire();
		});
		assertEquals(List.of("mine"), ((ChoiceBox<?>) gui.find("choiceBoxDungeonList")).getItems());
		// A successful reload stores the new folder in the shared Config.
		assertEquals(dir.toString(), Config.getInstance().path);

		CheckBox noreset = gui.find("noreset");
		run(() -> noreset.setSelected(true));
		set("spinnerLv", 7);
		// With noreset ticked, a reload keeps level 7; once it is cleared, a reload sets the level
		// back to 1.
		run(reload::fire);
		assertEquals(7, ((Spinner<?>) gui.find("spinnerLv")).getValue());
		run(() -> noreset.setSelected(false));
		run(reload::fire);
		assertEquals(1, ((Spinner<?>) gui.find("spinnerLv")).getValue());
	}

	@Test
	void windowSizeIsShownAndSetThroughItsDialog() throws Exception {
		Gui.config();
		start();
		Label size = gui.find("status2");
		run(() -> gui.stage.setWidth(910));
		// The status label shows width x height and follows the stage.
		assertEquals("910x700", size.getText());
		Runnable click = () -> size.fireEvent(Gui.clicked());
		answer(click, "800x600", ButtonType.OK);
		assertEquals("800x600", size.getText());
		// An answer without an x leaves the size at 800x600.
		answer(click, "800", ButtonType.OK);
		assertEquals(List.of(800.0, 600.0), List.of(gui.stage.getWidth(), gui.stage.getHeight()));
	}

	@Test
	void whatTheProgramPrintsGoesToLogTxt(@TempDir Path dir) throws Exception {
		Path target = Paths.get("..").toAbsolutePath().normalize();
		// Runs the program in its own JVM with the JavaFX modules, from the temporary folder, so
		// log.txt is written there. Standard error is discarded, so only standard output reaches
		// console.txt.
		Process program = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"--module-path", target.resolve("lib").toString(), "--add-modules", "javafx.controls,javafx.fxml",
				"-cp", target.resolve("classes").toString(), "jp.s4x.nanakamonster.Unit").directory(dir.toFile())
				.redirectOutput(dir.resolve("console.txt").toFile()).redirectError(ProcessBuilder.Redirect.DISCARD).start();
		try {
			// Polls up to 200 times at 50 ms, about 10 seconds, for log.txt, and always stops the
			// program afterwards.
			for (int i = 0; i < 200 && !Files.exists(dir.resolve("log.txt")); i++) {
				Thread.sleep(50);
			}
		} finally {
			program.destroy();
			program.waitFor();
		}
		assertTrue(Files.exists(dir.resolve("log.txt")));
		// Debug.set prints "#" to the console before it switches standard output to log.txt.
		assertEquals("#", Files.readString(dir.resolve("console.txt")).trim());
	}
}
