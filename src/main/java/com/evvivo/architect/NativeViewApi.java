package com.evvivo.architect;

/**
 * Manages the videos of the scene by id, from createTexture to destroy. The play, stop, resume and
 * pause calls apply only to a created video. After destroy, an id has no reserved resources left.
 */
interface NativeViewApi extends Lifecycle {

	/**
	 * stop the video and rewind it
	 * 
	 * @param id
	 *            video id
	 */
	public void stop(long id);

	/**
	 * creates the video and its texture
	 * 
	 * @param id
	 *            video id
	 * @param url
	 *            video url
	 */
	public void createTexture(long id, String url);

	/**
	 * plays the video the given number of times
	 * 
	 * @param id
	 *            video id
	 * @param playTimes
	 *            number of plays
	 */
	public void play(long id, int playTimes);

	/**
	 * resume the video, or play it once when it was not started
	 * 
	 * @param id
	 *            video id
	 */
	public void resume(long id);

	/**
	 * pause the video
	 * 
	 * @param id
	 *            video id
	 */
	public void pause(long id);

	/**
	 * free resources reserved for the video
	 * 
	 * @param id
	 *            video id
	 */
	public void destroy(long id);
}
