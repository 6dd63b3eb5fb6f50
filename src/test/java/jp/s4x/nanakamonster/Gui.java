package jp.s4x.nanakamonster;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TextField;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;
import javafx.stage.Window;
import javafx.stage.WindowEvent;

/**
 * Starts the main window as the program does (Unit.start on a real Stage) and works it from the
 * test thread.
 */
final class Gui {
	static final Path DATA;

	static {
		// NanakaIO looks for its library in the folder of java.class.path: the build puts the
		// stand-in in target/.
		System.setProperty("java.class.path", Paths.get("..").toAbsolutePath().normalize().toString());
		try {
			DATA = Paths.get(Gui.class.getResource("/dungeon").toURI());
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		Platform.setImplicitExit(false);
		Platform.startup(() -> {});
	}

	final Stage stage;

	private Gui(Stage stage) {
		this.stage = stage;
	}

	/** Settings as a first start on the sample data would have them, saved where Unit.start reads them. */
	static Config config() {
		Config config = Config.getInstance();
		config.path = DATA.toString();
		config.sDungeon = "sample";
		config.noresetflag = false;
		config.iPosX = 0;
		config.iPosY = 0;
		config.iWidth = 900;
		config.iHeight = 700;
		return config;
	}

	static Gui start() throws Exception {
		Config.saveConfig("nanakamonster.cfg");
		Gui gui = new Gui(fx(() -> {
			Stage stage = new Stage();
			new Unit().start(stage);
			return stage;
		}));
		gui.idle();
		return gui;
	}

	static <T> T fx(Callable<T> job) throws Exception {
		FutureTask<T> task = new FutureTask<>(job);
		Platform.runLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	static void run(Runnable job) throws Exception {
		fx(() -> {
			job.run();
			return null;
		});
	}

	/** Waits until the dungeon list, filled on the FX thread, and a layout pass are done. */
	void idle() throws Exception {
		run(() -> {});
		run(() -> stage.getScene().getRoot().layout());
	}

	@SuppressWarnings("unchecked")
	<T extends Node> T find(String id) {
		return (T) stage.getScene().lookup("#" + id);
	}

	/** A click, as onMouseClicked handlers see it. */
	static MouseEvent clicked() {
		return new MouseEvent(MouseEvent.MOUSE_CLICKED, 0, 0, 0, 0, MouseButton.PRIMARY, 1, false, false, false, false,
				true, false, false, true, false, false, null);
	}

	static void click(Node node) throws Exception {
		run(() -> node.fireEvent(clicked()));
	}

	/** The button with this caption. */
	Button button(String text) {
		return stage.getScene().getRoot().lookupAll(".button").stream().map(n -> (Button) n)
				.filter(b -> text.equals(b.getText())).findFirst().orElseThrow();
	}

	void close() throws Exception {
		run(() -> stage.fireEvent(new WindowEvent(stage, WindowEvent.WINDOW_CLOSE_REQUEST)));
	}

	/**
	 * Runs an action that opens a dialog, types text into it (if it has a field) and presses the
	 * button. Returns the dialog's header and content.
	 */
	static String answer(Runnable open, String text, ButtonType button) throws Exception {
		FutureTask<Void> opened = new FutureTask<>(open, null);
		Platform.runLater(opened);
		DialogPane pane = null;
		for (int i = 0; i < 200 && pane == null; i++) {
			Thread.sleep(50);
			pane = fx(() -> Window.getWindows().stream()
					.filter(w -> w.getScene() != null && w.getScene().getRoot() instanceof DialogPane)
					.map(w -> (DialogPane) w.getScene().getRoot()).findFirst().orElse(null));
		}
		DialogPane dialog = pane;
		String shown = fx(() -> {
			if (text != null) {
				((TextField) dialog.lookup(".text-field")).setText(text);
			}
			((Button) dialog.lookupButton(button)).fire();
			return dialog.getHeaderText() + "\n" + dialog.getContentText();
		});
		// The action goes on once the dialog's nested event loop has returned.
		opened.get(20, TimeUnit.SECONDS);
		return shown;
	}
}
