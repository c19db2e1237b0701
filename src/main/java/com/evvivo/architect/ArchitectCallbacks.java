package com.evvivo.architect;

/**
 * Event callbacks
 * 
 *
 */
interface ArchitectCallbacks {

	/**
	 * the sound is loaded into the cache
	 * 
	 * @param url
	 *            sound url
	 */
	public void onSoundFinishedLoading(final String url);

	/**
	 * loading or playing the sound failed
	 * 
	 * @param url
	 *            sound url
	 * @param id
	 *            sound id, -1 for a load
	 * @param message
	 *            text
	 */
	public void onSoundError(final String url, final int id, final String message);

	/**
	 * a play of the sound finished
	 * 
	 * @param url
	 *            sound url
	 * @param id
	 *            sound id
	 * @param slot
	 *            pool slot of its player
	 */
	public void onSoundFinishedPlaying(final String url, final int id, final int slot);

	/**
	 * a play of the sound started
	 * @param url
	 *            sound url
	 * @param id
	 *            sound id
	 * @param repeats
	 *            plays left after this one
	 */
	public void onSoundPlaybackStarted(final String url, final int id, final int repeats);
}
