package jp.s4x.nanakamonster;

import static jp.s4x.nanakamonster.Gui.click;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.stream.Collectors;

import javafx.scene.control.ChoiceBox;
import javafx.scene.control.TableView;
import javafx.scene.layout.HBox;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The clicks that read the running game, through the NanakaIO stand-in (stubs/nanakaio). */
class GameTest {

	private static final Path GAME = Paths.get("nanakaio-game.txt");

	private Gui gui;

	@BeforeEach
	void start() throws Exception {
		Gui.config();
		gui = Gui.start();
	}

	@AfterEach
	void close() throws Exception {
		gui.close();
		Files.deleteIfExists(GAME);
	}

	private static void game(String... lines) throws Exception {
		Files.write(GAME, List.of(lines), StandardCharsets.UTF_8);
	}

	/** The values of the 印 boxes in a row, up to the first empty one. */
	private String seals(String row) {
		HBox boxes = gui.find(row);
		return boxes.getChildren().stream().filter(n -> n instanceof ChoiceBox).map(n -> (String) ((ChoiceBox<?>) n).getValue())
				.takeWhile(v -> !v.isEmpty()).collect(Collectors.joining());
	}

	@Test
	void dungeonClickChoosesTheDungeonTheGameIsIn() throws Exception {
		game("base", "ツバメ返し(12)Ｅ");
		click(gui.button("ゲームから"));
		assertEquals("base", ((ChoiceBox<?>) gui.find("choiceBoxDungeonList")).getValue());
		assertEquals("店主", ((TableView<MonsterData>) gui.find("monsterTable")).getItems().get(0).名前.get());
	}

	@Test
	void weaponClickFillsTheWeaponBoxesFromTheEquippedWeapon() throws Exception {
		game("sample", "木の盾(3)Ｅ[ま]", "ツバメ返し+3(12)Ｅ[強炎x]");
		click(gui.button("武器"));
		assertEquals("空強炎", seals("buki_in"));
		assertEquals("", seals("tate_in"));
	}

	@Test
	void shieldClickFillsTheShieldBoxesFromTheEquippedShield() throws Exception {
		game("sample", "ツバメ返し(12)Ｅ[炎]", "結界の盾+1(5)Ｅ[ま強]");
		click(gui.button("盾"));
		assertEquals("界ま強", seals("tate_in"));
		assertEquals("", seals("buki_in"));
		TableView<MonsterData> table = gui.find("monsterTable");
		// 界 halves the damage taken (16 ～ 24(48) to 8 ～ 12(24)); ま takes 3 off it and 強 2 % of the rate.
		assertEquals("4 ～ 8(20)", table.getItems().get(0).被ダメージ.get());
	}

	@Test
	void linesThatAreNotAnEquippedWeaponOrAnUnreadGameChangeNothing() throws Exception {
		// No "(", no "Ｅ" after it, and 木刀 that config_item.txt renamed: none of them is read.
		game("sample", "ツバメ返しＥ[炎]", "ツバメ返し(12)[炎]", "木刀(3)Ｅ[炎]", "ぼくとう(3)Ｅ");
		click(gui.button("武器"));
		assertEquals("", seals("buki_in"));
		Files.delete(GAME);
		click(gui.button("盾"));
		click(gui.button("ゲームから"));
		assertEquals("", seals("tate_in"));
		assertEquals("sample", ((ChoiceBox<?>) gui.find("choiceBoxDungeonList")).getValue());
	}

	@Test
	void withoutTheLibraryThereIsNoGameToRead(@TempDir Path dir) throws Exception {
		// A fresh NanakaIO looks for its library beside a class path that has none.
		String classPath = System.getProperty("java.class.path");
		System.setProperty("java.class.path", dir.toString());
		try (URLClassLoader loader = new URLClassLoader(new URL[] { Paths.get("../classes").toUri().toURL() }, null)) {
			assertNull(loader.loadClass("jp.s4x.NanakaIO").getMethod("getInstance").invoke(null));
		} finally {
			System.setProperty("java.class.path", classPath);
		}
	}
}
