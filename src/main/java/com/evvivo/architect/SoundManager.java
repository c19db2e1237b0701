/*
 * Plays sounds for callers who identify them by integer request ids, using a fixed pool of 15
 * MediaPlayer slots. play and playLoop return a new id at once, then load, prepare and start the
 * sound on a thread of its own. Once started, the player is registered under that id, so stop,
 * pause and resume can find it. load downloads a url into cacheDir on a small set of threads, and
 * later playback of that url opens the downloaded file first. Completion and error listeners give
 * slots back, forget ids and report through the inner listener, which counts down repeats by
 * starting a fresh playback and otherwise forwards events to the delegate.
 */
package com.evvivo.architect;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.util.Log;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

class SoundManager implements ArchitectNativeApi {

	private static final String TAG 		= SoundManager.class.getSimpleName();

	/**
     * the activity from the constructor
     */
    private final Activity 		activity;

    /**
     * Maps a request id to its started player. The map's monitor also guards playingIds and
     * playerIdsByUrl, and the completion and error listeners change all three under it.
     */
    private final Map<Integer, MediaPlayer> activePlayers = new HashMap<Integer, MediaPlayer>();
    /**
     * Slots are filled lazily: a slot holds null until its first use creates a MediaPlayer, and
     * later uses reset the existing one.
     */
    private final MediaPlayer[] pool = new MediaPlayer[MAX_PLAYERS];
    /**
     * Holds the free slot numbers, 0 to 14 after construction, guarded by its own monitor. A slot
     * number is taken out while its player is in use.
     */
    private final List<Integer> availableSlots = new ArrayList<Integer>();

    private static final int MAX_PLAYERS 	= 15;
    private static final int MAX_THREADS 	= 3;

    /**
     * Incremented only inside the synchronized startPlayback, so ids are unique and rising, and
     * the first one is 1.
     */
    private	int 				requestCounter 	= 0;

    /**
     * Each playback id started for a url is appended here, and ids leave the list only when
     * destroy(url) drops the whole entry.
     */
    private final Map<String, List<Integer>> playerIdsByUrl = new HashMap<String, List<Integer>>();
	
    /**
     * A concurrent map because download threads write it and playback threads read it.
     */
    private final Map<String, String> cachedFiles = new ConcurrentHashMap<String, String>();
    
    /**
     * Ids whose player has started and has not yet completed or failed. pauseAll and resumeAll
     * walk this list and skip ids that stop has already dropped from activePlayers.
     */
    private final List<Integer>	playingIds = new ArrayList<Integer>();
    
    private final List<Runnable>pendingTasks = new ArrayList<Runnable>();
    /**
     * Counts running download threads and is guarded by the pendingTasks monitor, not by itself.
     */
    private Integer 			activeDownloads = 0;
    
    private final String 		cacheDir;
    private final ArchitectCallbacks 	delegate;
    /**
     * Holds the plays still owed after the current one, keyed by the id of the playback now
     * running.
     */
    private final HashMap<Integer, Integer> repeatsLeft = new HashMap<Integer, Integer>();

    public SoundManager(Activity activity, ArchitectCallbacks delegate, String cacheDir){
    	this.activity															= activity;
    	this.delegate															= delegate;
    	this.cacheDir															= cacheDir;
    	for (int i = 0; i < pool.length; i++){
    		availableSlots.add(i);
    	}
    }
    
    /**
     * A missing id counts as zero repeats.
     */
    private boolean hasRepeats(int id) {
        return getRepeats(id) > 0;
    }

    private int getRepeats(int id) {
        if ((repeatsLeft != null) && repeatsLeft.containsKey(id)) {
            return repeatsLeft.get(id);
        } else {
            return 0;
        }
    }

	@Override
	public int play(String url) {
		// A loopCount of 1 records no repeats, so the sound plays once and then the delegate hears
		// it finished.
		return startPlayback(url, 1);
	}

	@Override
	public int playLoop(String url) {
		// A loopCount of -1 sets the player looping and skips both onSoundPlaybackStarted and the
		// repeat bookkeeping.
		return startPlayback(url, -1);
	}

	@Override
	public int playLoop(String url, int loopCount) {
		// For example, a loopCount of 3 plays the sound three times, each play under a new id.
		return startPlayback(url, loopCount);
	}

	@Override
	public void stop(final int playRequestId) {
        // The action runs under the activePlayers lock, so it cannot interleave with registration
        // or with the completion and error listeners.
        withPlayer(playRequestId, new PlayerAction() {
		@Override
        protected void apply(MediaPlayer mp) {
                if (mp.isPlaying()) {
                    mp.stop();
                }
                mp.reset();

                // release player and make it available for new sounds, once it is reset
                for (int i = 0; i < pool.length; i++) {
                    if (mp == pool[i]) {
                        freeSlot(i);
                    }
                }
                // Only activePlayers drops the id: playingIds and playerIdsByUrl keep it, and
                // lookups through activePlayers then find nothing.
                activePlayers.remove(playRequestId);
            }
        });
	}


	@Override
	public void pause(final int id) {
        withPlayer(id, new PlayerAction() {

			@Override
	        protected void apply(MediaPlayer mp) {
                if (mp.isPlaying()) {
                    mp.pause();
                }
            }
        });
	}

	@Override
	public void resume(final int id) {
        withPlayer(id, new PlayerAction() {

			@Override
	        protected void apply(MediaPlayer mp) {
                if (!mp.isPlaying()) {
                    mp.start();
                }
            }
        });
	}

	/**
	 * Unknown, finished or still loading ids are ignored: forget drops an id when its sound
	 * completes or fails. The action runs while holding the activePlayers lock, which
	 * startPlayback tasks also take.
	 */
	private void withPlayer(int id, PlayerAction action) {
        MediaPlayer mp = null;
        synchronized (activePlayers) {
            mp = activePlayers.get(Integer.valueOf(id));
            if (mp != null) {
                action.apply(mp);
            }
        }
    }

    /**
     * Called from the listeners while they already hold activePlayers; the monitor is reentrant,
     * so this does not block.
     */
    private void forget(Integer id) {
        synchronized (activePlayers) {
            activePlayers.remove(id);
        }
    }

    private void freeSlot(int slot) {
        synchronized (availableSlots) {
            availableSlots.add(slot);
        }
    }

    abstract static class PlayerAction {

        private PlayerAction() {}

        /**
         * @param mp
         *            the mediaPlayer associated with the given id
         */
        protected abstract void apply(MediaPlayer mp);
    }
	
	/**
	 * The id is returned before any loading happens. Until the background task registers the
	 * player, stop, pause and resume on that id do nothing.
	 */
	private synchronized int startPlayback(final String url, final int loopCount) {
        requestCounter++;
        final Integer playerId = requestCounter;

        Runnable task = new Runnable() {
            public void run() {
                // Only taking a slot and registering the player hold locks: the blocking load runs
                // without them, so calls from the UI thread do not wait for it.
                Integer slot = null;
                MediaPlayer mp = null;
                try {
                    synchronized (availableSlots) {
                        if (availableSlots.size() > 0) {
                            // A slot used before is reset so that a new data source can be set on
                            // it.
                            if (pool[availableSlots.get(0)] == null) {
                                pool[availableSlots.get(0)] = new MediaPlayer();
                            } else {
                                pool[availableSlots.get(0)].reset();
                            }

                            slot = availableSlots.get(0);
                            mp = pool[slot];

                            // slot is a boxed Integer, so this calls
                            // List.remove(Object) and drops the slot number itself. Passing an
                            // int here would remove by position instead.
                            availableSlots.remove(slot);
                        } else {
                            // With all 15 slots busy, the catch block reports this message through
                            // onSoundError, and no slot is freed.
                            throw new IOException("Too many mediaplayers in use");
                        }
                    }
                    // load data source

                    boolean success = false; // cached file

                    // A file downloaded by load is used first. If it is gone or
                    // cannot be opened, playback falls back to the url itself.
                    if (cachedFiles.containsKey(url)) {
                        try {
                            String filename = cachedFiles.get(url);
                            File f = new File(filename);
                            if (f.exists() && f.isFile()) {
                                FileInputStream in = new FileInputStream(f);
                                try {
                                    FileDescriptor fd = in.getFD();
                                    // MediaPlayer keeps its own handle to the descriptor, so the
                                    // stream can be closed right after setDataSource returns.
                                    mp.setDataSource(fd);
                                } finally {
                                    in.close();
                                }
                                success = true;
                            }
                        } catch (Exception e) {
                            Log.e("Evvivo SDK", "Exception when playing audio");
                        }
                    }
                    if (!success) {
                        // A malformed url throws here and ends in the catch block as a sound
                        // error.
                        URL uurl = new URL(url);
                        // Non-local urls are handed to MediaPlayer as strings. Urls that
                        // ArchitectUtil.isLocalFileUrl accepts are opened from the app's assets
                        // instead.
                        if (!ArchitectUtil.isLocalFileUrl(uurl)) {
                            mp.setDataSource(url);
                        } else {
                            AssetFileDescriptor afd = activity.getAssets().openFd(stripAssetPrefix(uurl.toString()));

                            try {
                                mp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                            } finally {
                                afd.close();
                            }
                        }
                    }
                    // A negative loopCount, as from playLoop(url), loops until stopped and
                    // never records repeats.
                    mp.setLooping(loopCount < 0);
                    // prepare blocks until the source can be played, which for a remote url
                    // includes network access; this is why the task runs on its own thread.
                    mp.prepare();

                    synchronized (activePlayers) {
                        activePlayers.put(playerId, mp);

                        if (!playerIdsByUrl.containsKey(url)) {
                            playerIdsByUrl.put(url, new ArrayList<Integer>());
                        }
                        playerIdsByUrl.get(url).add(playerId);

                        mp.start();

                        if (loopCount >= 0) {
                            // The listener gets the plays remaining after this one: a loopCount of
                            // 3 gives 2, and a loopCount of 1 gives 0, which is not stored.
                            listener.onSoundPlaybackStarted(url, playerId, loopCount - 1);
                        }

                        playingIds.add(playerId);

                        // slot is reassigned inside the try block, so the anonymous listeners need
                        // this final copy.
                        final Integer slotIndex = slot;

                        // Returning true marks the error as handled, so MediaPlayer does not also
                        // call the completion listener and the slot is freed only once.
                        mp.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                            @Override
                            public boolean onError(final MediaPlayer mp, final int what, final int extra) {
                                synchronized (activePlayers) {
                                    playingIds.remove(playerId);
                                    forget(playerId);
                                    // The player is reset before its slot becomes free, so the
                                    // next task that takes the slot finds it idle.
                                    mp.reset();
                                    freeSlot(slotIndex);

                                    // Error events from the player reach the delegate on the UI
                                    // thread. Exceptions raised while starting are reported from
                                    // the playback thread instead.
                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {

                                            listener.onSoundError(url, playerId, what + ", " + extra);

                                        }
                                    });

                                    return true;
                                }
                            }
                        });

                        mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                            @Override
                            public void onCompletion(final MediaPlayer arg0) {
                                synchronized (activePlayers) {
                                    playingIds.remove(playerId);
                                    forget(playerId);

                                    activity.runOnUiThread(new Runnable() {

                                        @Override
                                        public void run() {
                                            // The slot index travels along so the listener can
                                            // put it back into availableSlots on every
                                            // completion.
                                            listener.onSoundFinishedPlaying(url, playerId, slotIndex);

                                        }
                                    });
                                }
                            }
                        });
                    }
                } catch (Exception e) {
                    Log.e("Evvivo SDK", "Exception when playing audio");
                    // slot is still null when the pool was full, so only a slot actually taken is
                    // given back.
                    if (slot != null) {
                        freeSlot(slot);
                    }
                    listener.onSoundError(url, playerId, e.getMessage());
                }
            }
        };

        // Each request runs on a new thread, with no limit apart from the pool's 15 slots.
        new Thread(task).start();

        return playerId;
    }

    /**
     * For example, a url ending in "/android_asset/sounds/a.mp3" becomes "sounds/a.mp3", which is
     * a path relative to the assets root. Urls without the marker come back unchanged.
     */
    public static String stripAssetPrefix(String url) {
        if (url.contains("/android_asset/")) {
            return url.substring(url.indexOf("/android_asset/") + "/android_asset/".length());
        } else {
            return url;
        }
    }
	

	@Override
	public void destroy(String url) {
        synchronized (activePlayers) {
            // Each id is stopped, and its slot is returned if the player is still registered,
            // before the whole url entry is dropped.
            if ((playerIdsByUrl != null) && playerIdsByUrl.containsKey(url)) {
                final List<Integer> playerIds = playerIdsByUrl.get(url);
                if (playerIds != null) {
                    for (Integer playerId : playerIds) {
                        // stops and resets the player and gives its slot back
                        stop(playerId);
                    }
                    playerIdsByUrl.remove(url);
                }
            }
        }
	}
	
	/**
	 * Resumes only players that are registered, still listed as playing and currently paused.
	 */
	public void resumeAll() {
        synchronized (activePlayers) {
            for (Integer id : playingIds) {
                MediaPlayer mp = activePlayers.get(id);
                if (mp != null && (!mp.isPlaying())) {
                    mp.start();
                }
            }
        }
    }
	
	public void pauseAll() {
        synchronized (activePlayers) {
            for (Integer id : playingIds) {
                MediaPlayer mp = activePlayers.get(id);
                if (mp != null && mp.isPlaying()) {
                    mp.pause();
                }
            }
        }
    }
	
	/**
	 * Runs at the end of every download task, whether it succeeded or failed, and starts the
	 * oldest queued task in the finished one's place.
	 */
	private void onTaskFinished(){
		synchronized (pendingTasks) {
			activeDownloads--;
			if (pendingTasks.size() > 0){
				// the next queued download takes the finished one's place
				activeDownloads++;
				Runnable r = pendingTasks.get(0);
				Thread t = new Thread(r);
				t.start();
				pendingTasks.remove(0);
			}
		}
	}
	
	private void submitTask(Runnable r){
		synchronized (pendingTasks) {
			// The check is strictly greater than MAX_THREADS, so new tasks start until four are
			// running, and later ones queue in order.
			if (activeDownloads > MAX_THREADS){
				pendingTasks.add(r);
			}else{
				activeDownloads++;
				Thread t = new Thread(r);
				t.start();
			}
		}
	}

	/**
	 * Downloads the url into a file of its own in cacheDir, then records it in
	 * cachedFiles for later playback. A failure is reported with id -1.
	 */
	@Override
	public synchronized void load(final String url) {
		
		Runnable task = new Runnable() {

			@Override
			public void run() {
				try{
					// A unique temp file per download keeps two loads of the same url from writing
					// into one file; the second load replaces the map entry.
					File f = File.createTempFile("sound", ".tmp", new File(cacheDir));
					final String fname = f.getPath();
					FileUtil.downloadToFile(new URL(url), f, activity);
					cachedFiles.put(url, fname);
					listener.onSoundFinishedLoading(url);
				}catch (Exception e){
					listener.onSoundError(url, -1, e.getMessage());
				}
				
				onTaskFinished();
			}
		};
		
		submitTask(task);
	}

	/**
	 * Asset urls are opened from the APK's assets by their path after the marker, and any other
	 * url through a plain URL stream.
	 */
	static InputStream openAssetStream(Context c, String url) throws IOException {
        if (url.contains("/android_asset/")) {

            int index = url.indexOf("/android_asset/");
            return c.getAssets().open(url.substring(index + "/android_asset/".length()));
        } else {
            return new URL(url).openStream();
        }

    }
	
	/**
	 * After this, availableSlots is empty, so later playback requests fail with the
	 * too-many-players error.
	 */
	public void release(){
		if (pool != null){
			synchronized (pool) {
				for (MediaPlayer m : pool) {
					if (m != null) {
							if (m.isPlaying()) {
								m.stop();
							}
							m.release();
						}
				}
			}
		}
		
		if (activePlayers != null){
			synchronized (activePlayers) {
				activePlayers.clear();
			}
		}
		
		if (availableSlots != null){
			synchronized (availableSlots) {
				availableSlots.clear();
			}
		}
	}
	
	
	@Override
	public void pause() {
		pauseAll();
	}
	
	@Override
	public void resume() {
		resumeAll();
	}

	@Override
	public void destroy() {
		release();
	}
	
	/**
	 * Wraps the delegate. onSoundFinishedPlaying arrives on the UI thread, and
	 * onSoundPlaybackStarted arrives on a playback thread while it holds activePlayers.
	 */
	private final ArchitectCallbacks listener = new ArchitectCallbacks() {

		@Override
		public void onSoundFinishedPlaying(String url, int id, int slot) {
			// The repeat count is read under the finished id. A repeat gets a new id, and its own
			// start call stores one fewer repeat: 2 becomes 1, then 0, which ends the chain.
			boolean playback = hasRepeats(id);
			freeSlot(slot);

			if(playback) {
				/*
				 * if the sound has repeats left, the next play starts and no
				 * event will be sent to the callback
				 */
				startPlayback(url, getRepeats(id));
			} else {

				if(delegate != null) {
					delegate.onSoundFinishedPlaying(url, id, slot);
				}
			}
		}

		@Override
		public void onSoundFinishedLoading(String url) {
			if(delegate != null) {
				delegate.onSoundFinishedLoading(url);
			}
		}

		@Override
		public void onSoundError(String url, int id, String text) {
			if(delegate != null) {
				delegate.onSoundError(url, id, text);
			}
		}

		@Override
		public void onSoundPlaybackStarted(String url, int id, int repeats) {
			synchronized (repeatsLeft) {

				/*
				 * if the id is already used - remove old repeats for it
				 */
				if(repeatsLeft.containsKey(id)) {
					repeatsLeft.remove(id);
				}

				/*
				 *  only keep a value while it is above zero
				 */
				if(repeats > 0) {
					repeatsLeft.put(id, repeats);
				}
			}

			// The delegate sees every start with a non-negative loopCount, including repeats, and
			// for a loopCount of 0 it receives -1.
			if(delegate != null) {
				delegate.onSoundPlaybackStarted(url, id, repeats);
			}
		}
	};


}
