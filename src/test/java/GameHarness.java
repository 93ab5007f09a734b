import java.lang.invoke.MethodHandle;
import java.lang.invoke.MethodHandles;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.Callable;

import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.RecordStoreManager;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * The MIDlet Main running headless in MicroEmulator, as Headless.main starts it. The game's
 * classes live in the emulator's class loader, so its state is read and written by name: in
 * "ArmGame.instance.menuId" a static field is followed by instance fields.
 */
final class GameHarness {
	/**
	 * Raw key codes handed to the canvas's keyPressed and keyReleased.
	 */
	static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
	/**
	 * The value the canvas's pending key fields hold when no key is waiting; boxed so equals can
	 * compare it with the field read by reflection.
	 */
	private static final Integer NO_KEY = -123123999;

	final MIDlet midlet;
	final ClassLoader loader;
	/** The in-memory record store; a later start may be given it, as a phone keeps its records. */
	final RecordStoreManager records;

	GameHarness(RecordStoreManager store) throws Exception {
		// The MIDlet of an earlier harness may still be current, so the wait below looks for a
		// different one.
		MIDlet before = MIDletBridge.getCurrentMIDlet();
		Headless headless = new Headless();
		Common emulator = (Common) field(Headless.class, "emulator").get(headless);
		// "--rms memory" keeps the records in memory; "Main" names the MIDlet class.
		emulator.initParams(new ArrayList<>(Arrays.asList("--rms", "memory", "Main")),
				new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		// Set before initMIDlet, so the game reads the given records from its first start.
		if (store != null) {
			emulator.setRecordStoreManager(store);
		}
		emulator.initMIDlet(true);
		waitFor("the MIDlet to start", () -> MIDletBridge.getCurrentMIDlet() != before);
		midlet = MIDletBridge.getCurrentMIDlet();
		loader = midlet.getClass().getClassLoader();
		records = MIDletBridge.getRecordStoreManager();
		// The canvas is created after the MIDlet starts, so it is waited for as well.
		waitFor("the canvas", () -> get("Main.canvas") != null);
	}

	/** A first run, on a fresh store: the language screen. */
	static GameHarness atFirstRun() throws Exception {
		GameHarness game = new GameHarness(null);
		game.waitState(5);
		return game;
	}

	/**
	 * Started as a player starts it: on a fresh store the first language, then no music, the
	 * splash and any key, up to the main menu.
	 */
	static GameHarness atMainMenu(RecordStoreManager store) throws Exception {
		GameHarness game;
		if (store == null) {
			game = atFirstRun();
			// FIRE takes the first language; RIGHT_SOFT below answers no to music.
			game.press(FIRE);
		} else {
			game = new GameHarness(store);
		}
		game.waitState(0);
		game.press(RIGHT_SOFT);
		game.waitState(1);
		game.press(FIRE);
		game.waitState(2);
		return game;
	}

	Object get(String path) throws Exception {
		// A limit of 3 keeps the rest whole: "ArmGame.instance.menuId" gives class ArmGame, static
		// field instance, then "menuId". Game classes have no package, so the first part has no
		// dot.
		String[] names = path.split("\\.", 3);
		Object value = field(Class.forName(names[0], true, loader), names[1]).get(null);
		return names.length < 3 ? value : get(value, names[2]);
	}

	static Object get(Object target, String path) throws Exception {
		for (String name : path.split("\\.")) {
			// Looks up each name on the runtime class, so fields of subclasses are found too.
			target = field(target.getClass(), name).get(target);
		}
		return target;
	}

	void set(String path, Object value) throws Exception {
		int dot = path.lastIndexOf('.');
		String name = path.substring(dot + 1);
		// Exactly one dot means a static field of a class.
		if (path.indexOf('.') == dot) {
			field(Class.forName(path.substring(0, dot), true, loader), name).set(null, value);
		} else {
			Object owner = get(path.substring(0, dot));
			field(owner.getClass(), name).set(owner, value);
		}
	}

	static void set(Object target, String name, Object value) throws Exception {
		field(target.getClass(), name).set(target, value);
	}

	/** Calls a static method of a game class, or a method of the object at a path. */
	Object call(String path, String method, Object... args) throws Exception {
		// A dot means a path to an object; otherwise the path is a class name.
		if (path.indexOf('.') > 0) {
			return call(get(path), method, args);
		}
		return invoke(Class.forName(path, true, loader), null, method, args);
	}

	static Object call(Object target, String method, Object... args) throws Exception {
		return invoke(target.getClass(), target, method, args);
	}

	Object create(String type, Object... args) throws Exception {
		// Takes the first declared constructor, so the type must have only one.
		Constructor<?> constructor = Class.forName(type, true, loader).getDeclaredConstructors()[0];
		constructor.setAccessible(true);
		return invoke(MethodHandles.lookup().unreflectConstructor(constructor), args);
	}

	private static Object invoke(Class<?> type, Object target, String method, Object[] args) throws Exception {
		for (Method m : type.getDeclaredMethods()) {
			// Matches by name and argument count only; among overloads of the same count, the
			// first one found is called.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				m.setAccessible(true);
				MethodHandle handle = MethodHandles.lookup().unreflect(m);
				return invoke(target == null ? handle : handle.bindTo(target), args);
			}
		}
		throw new NoSuchMethodException(method);
	}

	/**
	 * Through a method handle: past 15 reflective calls the JVM makes accessor classes, which
	 * the emulator's class loader cannot define.
	 */
	private static Object invoke(MethodHandle handle, Object[] args) throws Exception {
		try {
			return handle.invokeWithArguments(args);
		} catch (Throwable t) {
			throw new InvocationTargetException(t);
		}
	}

	String record(int slot) throws Exception {
		return (String) call("ArmGame", "loadRecord", slot);
	}

	int state() throws Exception {
		return (Integer) get("ArmGame.state");
	}

	/** Outside play (state 3) the game takes a key at the next frame. */
	void press(int key) throws Exception {
		call("Main.canvas", "keyPressed", key);
		// The release is sent only after the press is taken, so the two never reach the same
		// frame.
		waitFor("the key press to be taken", () -> NO_KEY.equals(get("Main.canvas.pendingPressKey")) || state() == 3);
		call("Main.canvas", "keyReleased", key);
		waitFor("the key release to be taken", () -> NO_KEY.equals(get("Main.canvas.pendingReleaseKey")) || state() == 3);
	}

	void press(int key, int times) throws Exception {
		for (int i = 0; i < times; i++) {
			press(key);
		}
	}

	/** Holds a key down until the condition holds. */
	void hold(int key, String what, Callable<Boolean> until) throws Exception {
		call("Main.canvas", "keyPressed", key);
		try {
			waitFor(what, until);
		} finally {
			call("Main.canvas", "keyReleased", key);
		}
	}

	void waitState(int state) throws Exception {
		waitFor("state " + state, () -> state() == state);
	}

	static void waitFor(String what, Callable<Boolean> condition) throws Exception {
		// Polls every 20 ms and gives up after 15 seconds.
		long end = System.currentTimeMillis() + 15000;
		while (!condition.call()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(20);
		}
	}

	/** Ends the game loop; the MIDlet is then destroyed on its thread. */
	void stop() throws Exception {
		Thread thread = (Thread) get("Main.canvas.gameThread");
		set("MainCanvas.stopRequested", true);
		thread.join(15000);
	}

	private static Field field(Class<?> type, String name) throws Exception {
		// Walks up the superclasses; a field in the nearest class wins over one of the same name
		// higher up.
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			for (Field f : c.getDeclaredFields()) {
				if (f.getName().equals(name)) {
					f.setAccessible(true);
					return f;
				}
			}
		}
		throw new NoSuchFieldException(name);
	}
}
