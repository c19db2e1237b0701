package com.evvivo.architect;

import java.io.PrintStream;

/**
 * Collects the lines that the engine stand-in prints to System.err, and passes them on.
 */
public final class EngineLog extends PrintStream {

	/**
	 * StringBuffer is synchronized, so lines printed from other threads can be appended while the
	 * test thread searches them.
	 */
	private final StringBuffer lines = new StringBuffer();

	private EngineLog(final PrintStream out) {
		super(out, true);
	}

	public static EngineLog capture() {
		// Wraps whatever System.err is now and replaces it, so each capture sees only lines
		// printed after it.
		final EngineLog log = new EngineLog(System.err);
		System.setErr(log);
		return log;
	}

	@Override
	public void println(final String line) {
		// Only println(String) is recorded; other print calls still reach the stream, but has()
		// never sees them.
		lines.append(line).append('\n');
		super.println(line);
	}

	public boolean has(final String part) {
		return lines.indexOf(part) >= 0;
	}

	@Override
	public String toString() {
		return lines.toString();
	}
}
