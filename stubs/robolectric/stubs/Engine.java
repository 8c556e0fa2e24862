package stubs;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Stand-in for the engine's native core (C++ and Lua, outside this repository): the shadows of the
 * native methods record each call here, name and arguments in order, from any thread.
 */
public class Engine {
	private static final List<Object[]> calls = new ArrayList<>();

	public static synchronized void record(String name, Object... args) {
		Object[] call = new Object[args.length + 1];
		call[0] = name;
		System.arraycopy(args, 0, call, 1, args.length);
		calls.add(call);
		Engine.class.notifyAll();
	}

	/** Each call as "name(arg, ...)". */
	public static synchronized List<String> calls() {
		List<String> out = new ArrayList<>();
		for (Object[] call : calls) {
			StringBuilder text = new StringBuilder(call[0] + "(");
			for (int i = 1; i < call.length; i++) {
				Object arg = call[i];
				text.append(i > 1 ? ", " : "").append(arg instanceof Object[] ? Arrays.toString((Object[]) arg) : arg);
			}
			out.add(text.append(")").toString());
		}
		return out;
	}

	/** The arguments of the last call of that name, or null. */
	public static synchronized Object[] last(String name) {
		for (int i = calls.size() - 1; i >= 0; i--) {
			if (calls.get(i)[0].equals(name)) {
				return Arrays.copyOfRange(calls.get(i), 1, calls.get(i).length);
			}
		}
		return null;
	}

	/** Waits up to a second for a call of that name (the render thread makes some). */
	public static synchronized Object[] await(String name) throws InterruptedException {
		long end = System.currentTimeMillis() + 1000;
		while (last(name) == null && System.currentTimeMillis() < end) {
			Engine.class.wait(50);
		}
		return last(name);
	}

	public static synchronized void clear() {
		calls.clear();
	}
}
