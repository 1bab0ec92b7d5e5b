package com.jalvilix.gstompercommon;

import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Inflates every layout of the app, then runs each view lookup that the code under src/main/java
 * does (findViewById with its cast, and the finder helpers that take a view and an id), read from
 * the sources themselves. A lookup runs in the layouts that its class inflates when one of them
 * holds the id, else in all layouts; it must find a view of the type it is cast to.
 */
@RunWith(RobolectricTestRunner.class)
public class LayoutsTest {

	static final Path SRC = Paths.get("src/main/java");
	static final Pattern TOKEN = Pattern.compile(
			"(?<!android\\.)\\b(?:(LayoutIds|AppLayoutIds)|R\\.layout)\\.(\\w+)"
			+ "|(?:\\(\\s*(\\w+)\\s*\\)\\s*)?[\\w.()]*?\\bfindViewById\\(\\s*((?:android\\.R\\.id|R\\.id|ViewIds)\\.\\w+)\\s*\\)"
			+ "|(?:\\(\\s*(\\w+)\\s*\\)\\s*)?(?:this\\.)?\\b(\\w+)\\((?:(?!LayoutIds\\.|R\\.layout\\.)[^;(){}]|\\([^;(){}]*\\))*?((?:R\\.id|ViewIds)\\.\\w+)");
	static final Pattern METHOD = Pattern.compile("(?:@Override)?\\s*\\n\\s*(?:(?:public|protected|private|static|final)\\s+)*[\\w<>\\[\\]]+\\s+(\\w+)\\s*\\([^)]*\\)\\s*\\{");
	static final Pattern HELPER = Pattern.compile(
			"\\b([A-Z]\\w*)\\s+(\\w+)\\s*\\(\\s*(?:final\\s+)?View\\s+\\w+\\s*,\\s*(?:final\\s+)?int\\s+\\w+");

	final Map<Path, String> sources = new LinkedHashMap<>();
	final Map<String, Class<?>> helpers = new HashMap<>();
	final List<String> faults = new ArrayList<>();
	final Map<String, Boolean> called = new HashMap<>();
	String all;

	@Test
	public void everyLayoutInflatesAndHoldsTheViewsTheCodeLooksUp() throws Exception {
		Context context = RuntimeEnvironment.getApplication();
		Map<Integer, View> layouts = new LinkedHashMap<>();
		for (java.lang.reflect.Field f : com.jalvilix.gstomperproducerdemo.R.layout.class.getFields()) {
			try {
				layouts.put(f.getInt(null), LayoutInflater.from(context).inflate(f.getInt(null), null));
			} catch (Exception | Error e) {
				faults.add("layout " + f.getName() + " does not inflate: " + e);
			}
		}
		// the framework's tab indicator, which a TabHost builds for each tab and CustomTabHost looks in
		int indicator = context.getResources().getIdentifier("tab_indicator_material", "layout", "android");
		layouts.put(indicator, LayoutInflater.from(context).inflate(indicator, null));
		try (Stream<Path> files = Files.walk(SRC)) {
			for (Path p : (Iterable<Path>) files.filter(p -> p.toString().endsWith(".java"))::iterator) {
				sources.put(p, new String(Files.readAllBytes(p), "UTF-8"));
			}
		}
		all = String.join("\n", sources.values());
		// a screen's own finder: a view of its root by id
		helpers.put("findView", View.class);
		for (Map.Entry<Path, String> e : sources.entrySet()) {
			Matcher m = HELPER.matcher(e.getValue());
			while (m.find()) {
				Class<?> type = classOf(e.getKey(), m.group(1));
				if (type != null && View.class.isAssignableFrom(type)) {
					helpers.put(m.group(2), type);
				}
			}
		}
		// A class and its pieces (A.2.java ...) inflate and look up together.
		Map<String, List<Path>> groups = new LinkedHashMap<>();
		for (Path p : sources.keySet()) {
			groups.computeIfAbsent(p.toString().replaceAll("(\\.\\d+)?\\.java$", ""), k -> new ArrayList<>()).add(p);
		}
		for (List<Path> group : groups.values()) {
			List<View> own = new ArrayList<>();
			List<Object[]> lookups = new ArrayList<>();
			for (Path p : group) {
				Matcher m = TOKEN.matcher(sources.get(p));
				while (m.find()) {
					if (m.group(2) != null) {
						Integer id = m.group(1) == null ? (Integer) field(com.jalvilix.gstomperproducerdemo.R.layout.class, m.group(2))
								: (Integer) field(classOf(p, m.group(1)), m.group(2));
						if (id == null) {
							faults.add(p + ": no layout " + m.group());
						} else if (layouts.containsKey(id)) {
							own.add(layouts.get(id));
						}
					} else if (m.group(4) != null) {
						lookups.add(new Object[] {p, m.group(4), m.group(3) == null ? View.class : classOf(p, m.group(3)), m.start()});
					} else {
						// a finder helper: the cast in front of it, else the type it returns
						Class<?> cast = m.group(5) == null ? null : classOf(p, m.group(5));
						Class<?> type = cast != null && View.class.isAssignableFrom(cast) ? cast : helpers.get(m.group(6));
						if (type != null) {
							lookups.add(new Object[] {p, m.group(7), type, m.start()});
						}
					}
				}
			}
			for (Object[] l : lookups) {
				String fault = check((Path) l[0], (String) l[1], (Class<?>) l[2], own, layouts.values());
				if (fault != null && reachable(sources.get(l[0]), (Integer) l[3])) {
					faults.add(l[0] + ": " + fault);
				}
			}
		}
		assertTrue(faults.size() + " faults:\n" + String.join("\n", faults), faults.isEmpty());
	}

	/** Runs one lookup; returns what went wrong, or null. */
	String check(Path p, String idRef, Class<?> type, List<View> own, Iterable<View> all) throws Exception {
		Integer id = idRef.startsWith("android.") ? (Integer) field(android.R.id.class, idRef.substring(13))
				: idRef.startsWith("R.") ? (Integer) field(com.jalvilix.gstomperproducerdemo.R.id.class, idRef.substring(5))
				: (Integer) field(classOf(p, "ViewIds"), idRef.substring(8));
		if (type == null || id == null) {
			return idRef + (type == null ? " is cast to a missing class" : " names no id");
		}
		List<View> found = new ArrayList<>();
		collect(own, id, found);
		if (found.isEmpty()) {
			collect(all, id, found);
		}
		for (View v : found) {
			if (type.isInstance(v)) {
				return null;
			}
		}
		return idRef + " as " + type.getSimpleName()
				+ (found.isEmpty() ? " is in no layout" : " is a " + found.get(0).getClass().getSimpleName());
	}

	/**
	 * False inside a method that nothing calls and that overrides nothing: a lookup on a path
	 * the app never takes, whose view stays out of the layouts.
	 */
	boolean reachable(String source, int at) {
		Matcher m = METHOD.matcher(source.substring(0, at));
		while (m.find()) {
			int depth = 1;
			int i = m.end();
			while (depth > 0 && i < at) {
				char c = source.charAt(i++);
				depth += c == '{' ? 1 : c == '}' ? -1 : 0;
			}
			if (depth > 0 && !m.group().contains("@Override") && !called.computeIfAbsent(m.group(1), this::isCalled)) {
				return false;
			}
		}
		return true;
	}

	boolean isCalled(String method) {
		Matcher calls = Pattern.compile("\\b" + method + "\\s*\\(").matcher(all);
		Matcher decls = Pattern.compile("\\s" + method + "\\s*\\([^)]*\\)\\s*\\{").matcher(all);
		int n = 0;
		while (calls.find()) {
			n++;
		}
		while (decls.find()) {
			n--;
		}
		return n > 0;
	}

	static void collect(Iterable<View> roots, int id, List<View> found) {
		for (View root : roots) {
			if (root.getId() == id) {
				found.add(root);
			}
			if (root instanceof ViewGroup) {
				ViewGroup g = (ViewGroup) root;
				List<View> children = new ArrayList<>();
				for (int i = 0; i < g.getChildCount(); i++) {
					children.add(g.getChildAt(i));
				}
				collect(children, id, found);
			}
		}
	}

	/** The class a simple name stands for in a file: imported, in its package, or android's. */
	Class<?> classOf(Path file, String name) throws IOException {
		Matcher m = Pattern.compile("import\\s+([\\w.]+\\." + name + ")\\s*;").matcher(sources.get(file));
		String pkg = SRC.relativize(file.getParent()).toString().replace('/', '.');
		for (String c : m.find() ? new String[] {m.group(1)}
				: new String[] {pkg + "." + name, "android.widget." + name, "android.view." + name}) {
			try {
				return Class.forName(c);
			} catch (ClassNotFoundException | NoClassDefFoundError e) {
				// next candidate
			}
		}
		return null;
	}

	static Object field(Class<?> c, String name) {
		try {
			return c.getField(name).get(null);
		} catch (Exception e) {
			return null;
		}
	}
}
