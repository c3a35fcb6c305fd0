package velnerel.game.HeroTactics2;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowToast;

import ranking.RankingServer;

import velnerel.core.PopupDialog;
import velnerel.core.Rect2;
import velnerel.core.Widget;

/**
 * Robolectric as the phone that runs the game: it gives what a phone gives (a surface to
 * draw on, audio, a device id, a phone number) and keeps the main looper turning while the
 * game's own thread runs. It reports what it sees: scene changes, popups, toasts, dialogs.
 */
public final class GameHost {
	/**
	 * Design size of the screen. Taps use these coordinates, and type() splits the width into 11
	 * keys.
	 */
	static final int WIDTH = 816, HEIGHT = 480;

	/** A SurfaceView whose holder draws into an 816x480 bitmap. */
	@Implements(SurfaceView.class)
	public static class Screen extends ShadowSurfaceView {
		/**
		 * Shared by every view. Each launch sets it to null, so a new game draws on a fresh
		 * bitmap, made at its first lock.
		 */
		static Bitmap bitmap;
		final Holder holder = new Holder();

		@Implementation
		protected SurfaceHolder getHolder() {
			return holder;
		}

		static final class Holder extends ShadowSurfaceView.FakeSurfaceHolder {
			@Override
			public Canvas lockCanvas() {
				return lockCanvas(null);
			}

			@Override
			public Canvas lockCanvas(Rect dirty) {
				if (bitmap == null) {
					bitmap = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888);
				}
				return new Canvas(bitmap);
			}
		}
	}

	public final ActivityController<MainActivity> controller;
	public final MainActivity activity;
	public final MainView view;
	/**
	 * Everything say() reported. until() puts it into its failure message.
	 */
	public final StringBuilder log = new StringBuilder();
	String lastScene = "";
	Object lastPopup;
	int toasts;
	Dialog lastDialog;
	public boolean ended;
	final String phoneNumber;

	/** The ranking server's stand-in, on this machine; the game is pointed at it. */
	public static RankingServer server;

	/** Where this host reports; the game's own System.out goes to the phone's log, as on a phone. */
	final PrintStream console = System.out;

	/**
	 * The game's System.out is appended to target/logcat.txt with autoflush, and the host keeps
	 * the real console.
	 */
	GameHost(String phoneNumber) {
		this.phoneNumber = phoneNumber;
		try {
			new File("target").mkdirs();
			System.setOut(new PrintStream(new FileOutputStream("target/logcat.txt", true), true, "UTF-8"));
		} catch (java.io.IOException e) {
			throw new AssertionError(e);
		}
		// One server per JVM, on a free port (0). The properties point the game at it.
		if (server == null) {
			try {
				server = new RankingServer(0);
			} catch (java.io.IOException e) {
				throw new AssertionError(e);
			}
			System.setProperty("ranking.host", "127.0.0.1");
			System.setProperty("ranking.port", "" + server.port());
		}
		Context app = org.robolectric.RuntimeEnvironment.getApplication();
		Settings.System.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
		shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setLine1Number(phoneNumber);
		shadowOf((android.app.Application) app).checkActivities(true);   // no market app is installed
		// sounds play for an hour: a looping sound that ends doubles the shadow's messages each time
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3600000, 0));
		Screen.bitmap = null;
		// stop() clears this, so it has to be set again before the activity starts its thread.
		MainView.running = true;
		controller = Robolectric.buildActivity(MainActivity.class).setup();
		activity = controller.get();
		view = activity.mainView;
		// taps reach the view directly, so the window is out of touch mode and the view keeps
		// the key focus that it asks for, as on a phone driven by its keys
		view.requestFocusFromTouch();
	}

	/** Launches the game as a phone does. */
	public static GameHost launch() {
		return launch("01012345678");
	}

	/** Launches the game on a phone with this number. */
	public static GameHost launch(String phoneNumber) {
		return new GameHost(phoneNumber);
	}

	/** Stops the game, and launches it again on the same phone. */
	public GameHost relaunch() {
		stop();
		return launch(phoneNumber);
	}

	/** Stops the game, and launches it again on another phone: one with no saved game. */
	public GameHost phone(String phoneNumber) {
		stop();
		// Deleting these records leaves the next launch with no saved game.
		for (String record : new String[] {"ht2o_user", "ht2o_temp", "ht2o_cfg"}) {
			activity.deleteFile(record);
		}
		return launch(phoneNumber);
	}

	/** Lets the game run for ms of real time; the main looper and its clock keep pace. */
	public GameHost run(long ms) {
		// Steps of about 10 ms. The main looper moves on by the real time each step took, so its
		// clock keeps pace with the game's thread. The do-while makes at least one step, even for
		// 0 ms.
		long end = System.currentTimeMillis() + ms;
		do {
			long start = System.currentTimeMillis();
			try {
				Thread.sleep(10);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(System.currentTimeMillis() - start));
			watch();
		} while (System.currentTimeMillis() < end);
		return this;
	}

	/** Runs until the condition holds, or fails after ms. */
	public GameHost until(String what, BooleanSupplier condition, long ms) {
		long end = System.currentTimeMillis() + ms;
		// The condition is checked before any running, so one that already holds costs no time.
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("no " + what + " after " + ms + " ms; log:\n" + log);
			}
			run(20);
		}
		return this;
	}

	/** Runs until the scene of the given class is on, or fails after ms. */
	public GameHost until(Class<?> scene, long ms) {
		// The scene's transition must also have ended, or taps could reach the scene before it has
		// finished coming in.
		return until(scene.getSimpleName(), () -> scene.isInstance(view.currentScene) && view.transitionStep == 0, ms);
	}

	/** Taps through the splash and the title to the title menu. */
	public GameHost toMenu() {
		until(SplashScreen.class, 5000).tap(400, 240).until(TitleMenu.class, 5000);
		TitleMenu title = (TitleMenu) view.currentScene;
		// Taps before the title's effect reaches 256 are not relied on.
		until("the title's effect", () -> title.depth == 256, 3000).tap(400, 240);
		return menuUp();
	}

	GameHost menuUp() {
		// Scene stack id 5 is the title menu's buttons.
		return until("the title menu", () -> MainView.sceneStack.findById(5) != null, 2000);
	}

	/** From the title menu, Start opens the world map. */
	public GameHost toMap() {
		return menuUp().tap(730, 400).until(WorldMapScreen.class, 5000);
	}

	/** From the title menu of a new game to the formation of stage 0, past both text bubbles. */
	public GameHost toFormation() {
		// 2500 ms for the bubble's text, then its arrow is tapped.
		toMap().run(2500).tap(766, 431);
		WorldMapScreen map = (WorldMapScreen) view.currentScene;
		until("stage 0 open", () -> map.sceneRunner == null, 3000).tap(70, 140).until(FormationScene.class, 5000);
		FormationScene formation = (FormationScene) view.currentScene;
		run(2500).tap(766, 431);
		return until("the formation's bubble gone", () -> formation.tutorial == null, 3000);
	}

	/** From the title menu of a new game into the battle of stage 0 with a soldier, past its text. */
	public GameHost toBattle() {
		return toFormation().tap(157, 56).tap(730, 391).until(HeroTacticsScreen.class, 5000).pastBattleText();
	}

	/** Waits for the text that begins the battle of stage 0 and taps its arrow. */
	public GameHost pastBattleText() {
		HeroTacticsScreen screen = (HeroTacticsScreen) view.currentScene;
		until("the battle's text", () -> screen.depth == 2 && screen.battle.popup != null, 5000);
		run(2500).tap(766, 430);
		return until("the battle going on", () -> !screen.battle.script.finished, 3000);
	}

	/** From the title menu to the skill lab, through the map's lab button (no scene script). */
	public GameHost toLab() {
		view.stageNo = -1;
		return toMap().tap(760, 430).until(SkillLabScene.class, 5000);
	}

	/** Types digits on the on-screen numpad of a number input. */
	public GameHost type(String digits) {
		for (char c : digits.toCharArray()) {
			// Digits 1 to 9 are keys 0 to 8 and 0 is key 9, each key WIDTH/11 wide, tapped at its
			// middle: key 0 at x 37, key 9 at x 704.
			int key = c == '0' ? 9 : c - '1';
			tap((int) ((key + 0.5) * WIDTH / 11), 430);
		}
		return this;
	}

	/** Draws one frame on this thread, as MainView.run does, so that what it throws reaches the caller. */
	public GameHost frame() {
		// Under the holder's lock, like the game's thread, so the two never draw at once.
		synchronized (view.getHolder()) {
			view.currentScene.onDraw(MainView.graphics);
			for (int n = 0; n < MainView.sceneStack.size(); n++) {
				MainView.sceneStack.get(n).draw(MainView.graphics);
			}
			if (view.overlayButton != null) {
				view.overlayButton.draw(MainView.graphics);
			}
		}
		return this;
	}

	void touch(int action, int x, int y) {
		long now = SystemClock.uptimeMillis();
		view.onTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
	}

	public GameHost tap(int x, int y) {
		// 60 ms between press and release, so the game sees the press in a frame of its own.
		touch(MotionEvent.ACTION_DOWN, x, y);
		run(60);
		touch(MotionEvent.ACTION_UP, x, y);
		return run(100);
	}

	/** A press and a release that the game takes within one frame, drawn on this thread as frame() does. */
	public GameHost tapInOneFrame(int x, int y) {
		// The game's thread cannot draw while the lock is held, so the press and the release fall
		// in one frame.
		synchronized (view.getHolder()) {
			touch(MotionEvent.ACTION_DOWN, x, y);
			touch(MotionEvent.ACTION_UP, x, y);
			return frame();
		}
	}

	public GameHost drag(int x1, int y1, int x2, int y2) {
		touch(MotionEvent.ACTION_DOWN, x1, y1);
		run(40);
		// Ten moves 30 ms apart. Integer steps end exactly on (x2, y2).
		for (int n = 1; n <= 10; n++) {
			touch(MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * n / 10, y1 + (y2 - y1) * n / 10);
			run(30);
		}
		touch(MotionEvent.ACTION_UP, x2, y2);
		return run(100);
	}

	public GameHost back() {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		return run(100);
	}

	/** Presses a button of the dialog on screen: yes (positive), no (negative). */
	@SuppressWarnings("removal")
	public GameHost press(String button) {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		// The game ends with System.exit. This manager turns that into an exception and lets every
		// other check pass. The finally puts back the one that was there.
		SecurityManager before = System.getSecurityManager();
		// the game ends itself with System.exit: the phone's process ends, here the game
		System.setSecurityManager(new SecurityManager() {
			@Override
			public void checkPermission(java.security.Permission permission) {
			}

			@Override
			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
		try {
			dialog.getButton(button.equals("no") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_POSITIVE).performClick();
			run(100);
		} catch (SecurityException e) {
			ended = true;
			say("the game ended (" + e.getMessage() + ")");
		} finally {
			System.setSecurityManager(before);
		}
		return this;
	}

	/** Taps a button of the game's popup: yes (or OK), or no. */
	public GameHost answer(boolean yes) {
		// Button 0 is yes or OK, button 1 is no. The tap is made at the cell's middle.
		Rect2 cell = popup().buttons.getCell(yes ? 0 : 1).bounds;
		return tap(cell.left + cell.width / 2, cell.top + cell.height / 2);
	}

	/** Saves the screen as target/screens/name.png. */
	public File shot(String name) throws Exception {
		File file = new File("target/screens/" + name + ".png");
		file.getParentFile().mkdirs();
		Bitmap copy;
		synchronized (view.getHolder()) {
			// Copied under the lock so the picture is never a frame half drawn.
			copy = Screen.bitmap.copy(Bitmap.Config.ARGB_8888, false);
		}
		try (FileOutputStream out = new FileOutputStream(file)) {
			copy.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
		say("screen saved: " + file);
		return file;
	}

	/** Stops the game's thread, and waits for it to end: the next launch starts it again. */
	public void stop() {
		MainView.running = false;
		// The game's thread is read by reflection. It must end before the activity goes, or it
		// could draw into a destroyed view.
		until("the game's thread ended", () -> field(view, "thread") == null, 5000);
		controller.pause().stop().destroy();
		// Closes target/logcat.txt and gives System.out back to the console.
		System.out.close();
		System.setOut(console);
	}

	void say(String line) {
		log.append(line).append('\n');
		console.println(line);
	}

	/** The popup dialog (scene stack id 1) on screen, or null. */
	public PopupDialog popup() {
		return (PopupDialog) MainView.sceneStack.findById(1);
	}

	public int popupId() {
		return (Integer) field(popup(), "popupId");
	}

	static Object field(Object of, String name) {
		try {
			Field f = of.getClass().getDeclaredField(name);
			f.setAccessible(true);
			return f.get(of);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	void watch() {
		Object scene = view.currentScene;
		String name = scene == null ? "" : scene.getClass().getSimpleName();
		if (!name.equals(lastScene)) {
			lastScene = name;
			if (!name.isEmpty()) {
				say("scene: " + name);
			}
		}
		Widget popup = MainView.sceneStack.findById(1);
		if (popup != lastPopup) {
			lastPopup = popup;
			if (popup != null) {
				// The popup's id and its lines, joined with spaces.
				say("popup " + popupId() + ": " + String.join(" ", (String[]) field(popup, "lines")));
			}
		}
		if (ShadowToast.shownToastCount() != toasts) {
			toasts = ShadowToast.shownToastCount();
			say("toast: " + ShadowToast.getTextOfLatestToast());
		}
		Dialog dialog = ShadowDialog.getLatestDialog();
		// Each dialog is reported once, when it shows.
		if (dialog != lastDialog && dialog != null && dialog.isShowing()) {
			lastDialog = dialog;
			if (dialog instanceof AlertDialog) {
				say("dialog: " + shadowOf((AlertDialog) dialog).getTitle() + ": " + shadowOf((AlertDialog) dialog).getMessage());
			} else {
				say("dialog: " + dialog.getClass().getSimpleName());
			}
		}
	}
}
