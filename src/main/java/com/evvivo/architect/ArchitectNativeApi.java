package com.evvivo.architect;

/**
 * Sounds played by url and controlled by the id that a play returns, with lifecycle support.
 */
interface ArchitectNativeApi extends Lifecycle {

	public int playLoop(String url);

	public void resume(int id);

	public void pause(int id);

	public int playLoop(String url, int loopCount);

	public int play(String url);

	public void load(String url);

	public void destroy(String url);

	public void stop(int id);

}
