package com.evvivo.architect;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.Build;
import android.util.Log;

import com.evvivo.architect.abstraction.video.VideoEventListener;
import com.evvivo.architect.abstraction.video.VideoFactory;
import com.evvivo.architect.abstraction.video.VideoObject;
import com.evvivo.common.rendering.internal.RenderingListener;

import java.util.Collection;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

class VideoManager implements NativeViewApi, RenderingListener {

	private static final String 	TAG 			= VideoManager.class.getSimpleName();

	/**
	 * the activity from the constructor
	 */
	private final Activity 			activity;

	private final VideoFactory 		factory;

	private VideoEventListener 		listener;

	/**
	 * These are concurrent collections because the rendering thread iterates them while other
	 * threads add and remove entries without a shared lock.
	 */
	private final Map<Long, VideoObject>videoObjects;

	private final List<VideoObject> pendingPrepare;
	private final List<VideoObject> pendingRemoval;
	private volatile boolean 		released = false;

	private boolean 				supported = false;
	private boolean 				initialized = false;
			/**
			 * This array is reused for every frame. It holds a 4x4 transform of 16 floats, written
			 * by the factory and handed to the listener.
			 */
			float[]						matrix 		 = new float[16];

	public VideoManager(Activity activity, VideoFactory videoFactory, VideoEventListener listener) {
		this.activity					= activity;
		this.factory 					= videoFactory;
		this.listener					= listener;
		videoObjects					= new ConcurrentHashMap<Long, VideoObject>();
		pendingPrepare					= new CopyOnWriteArrayList<VideoObject>();
		pendingRemoval					= new CopyOnWriteArrayList<VideoObject>();
	}


	@Override
	public synchronized void stop(long id) {
		VideoObject vo = videoObjects.get(id);
		if(vo != null) {
			vo.rewind();
		}
	}


	@Override
	public synchronized void resume(long id) {
		VideoObject vo = videoObjects.get(id);
		if(vo != null) {
			playOrResume(vo);
		}
	}


	@Override
	public void pause(long id) {
		VideoObject vo = videoObjects.get(id);
		if(vo != null) {
			vo.pause();
		}
	}

	@Override
	public void destroy(long id) {
		// The object is only released later, on the next onDrawFrame.
		VideoObject remove = videoObjects.remove(id);
		if(remove != null) {
			pendingRemoval.add(remove);
		}
	}


	public synchronized void updatePlayback() {
		   Set<Long> keySet = videoObjects.keySet();
		   for(Long id : keySet) {
			   VideoObject video = videoObjects.get(id);
			   if(video == null) {
				   // removed meanwhile by destroy
				   continue;
			   }
			   if(supported) {
				   video.releaseTexture();
			   } else if(video.isPlaying()) {
					   listener.onVideoFinishedPlaying(id);
					   video.reset();
			   }
		   }
	}

	/**
	 * Runs only when videos are supported, and releases only prepared or failed videos.
	 */
	public synchronized void pausePlayback() {

		if(supported) {
			   Set<Long> keySet = videoObjects.keySet();
			   for(Long id : keySet) {
				   VideoObject video = videoObjects.get(id);
				   if(video != null && (video.isPrepared() || video.hasError())) {
					   video.release();
				   }
			   }
		}
	}

	@Override
	public void createTexture(long id, String url) {
		// Replaces any video with the same id; the replaced one is released like a disposed one.
		// Preparation waits for the rendering thread via pendingPrepare.
		VideoObject video = factory.createVideoObject(id, url);
		VideoObject replaced = videoObjects.put(id, video);
		if(replaced != null) {
			pendingRemoval.add(replaced);
		}
		pendingPrepare.add(video);

	}


	private void prepareVideo(final VideoObject video) {
		Runnable task = new Runnable() {
			public void run() {

				// released is set by destroy, so a task that starts after destroy does nothing.
				if(released) {
					return;
				}

				try {
					 video.release();
					 final MediaPlayer mp = new MediaPlayer();
					 mp.setOnErrorListener(new MediaPlayer.OnErrorListener(){
						@Override
						public boolean onError(MediaPlayer mp, int what,
								int extra) {
							video.markError();
							String msg = "";
	        		        // Extra codes are only described from API 17 on, where constants like
	        		        // MEDIA_ERROR_IO exist.
	        		        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
	        		        	msg = "Error while loading the video. (" + errorMessage(what) + " " + extraErrorMessage(extra) + " )";
	        		        } else {
	        		        	msg = "Error while loading the video. (" + errorMessage(what) + ")";
	        		        }
							Log.e(TAG, msg);
	        		        listener.onVideoError(video.getId(), msg);
							// Returning true marks the error handled, so the completion listener
							// is not called for it.
							return true;
						}
					});
					mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
						@Override
						public void onCompletion(MediaPlayer arg0) {
							activity.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									 int playsLeft = video.getPlaysLeft();
									 // Plays left restart the video from the start. None left ends
									 // it and reports it finished.
									 if(playsLeft != 0) {
										 video.rewind();
										 startVideo(video, playsLeft );
									 } else {
										 video.setStarted(false);
										 listener.onVideoFinishedPlaying(video.getId());
									 }
								}
							});
						}

					});
					mp.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
						@Override
						public void onPrepared(MediaPlayer mp) {
							video.markPrepared();
							if(!video.isPaused() && video.getTextureId() >= 0) {
								 // The aspect ratio is width over height, so 1920 / 1080 gives
								 // about 1.78.
								 listener.onVideoTransformChanged(video.getId(), video.getTextureId(), (float)mp.getVideoWidth() / (float)mp.getVideoHeight(), null);
							}
							if(!video.isStarted()) {
								 listener.onVideoLoaded(video.getId());
							}
						}
					});

					video.attachPlayer(activity, mp);

				} catch (Exception e) {
					 e.printStackTrace();
					 Log.e(TAG, "Exception when playing video " + e.getMessage());
					 listener.onVideoError(video.getId(), "General error while preparing video");
				}
			}

		};

		new Thread(task).start();

	}

	@Override
	public synchronized void play(long id, int playTimes) {

		VideoObject vo = videoObjects.get(id);

		if(vo!= null) {
			startVideo( vo, playTimes);
		}
	}

	private void playOrResume(VideoObject video) {
		if(video.isStarted()) {
		    video.start();
		} else {
			startVideo( video, 1);
		}

	}

	/**
	 * Without support, this seeks to playTimes - 1 and hands the video to
	 * ArchitectUtil.startVideoActivity. playOrResume passes 1, which seeks to 0.
	 */
	private void startVideo(VideoObject vo, int playTimes) {
		 try {
				if(!supported ) {
					vo.seekTo(playTimes -1);
					ArchitectUtil.startVideoActivity(activity, vo, playTimes);
				} else if(!vo.hasError()) {
					vo.play(playTimes);
				    if(!vo.isStarted()) {
				    	vo.setStarted(true);
				    	listener.onVideoPlaybackStarted(vo.getId(), playTimes - 1);
				    }
				}
		} catch (Exception e) {
			 e.printStackTrace();
			 Log.e(TAG, "Exception when playing video " + e.getMessage());
       		 listener.onVideoError(vo.getId(), "General error while ");
		}
	}

	private void setupTexture(VideoObject vo) {

		// Without support, no texture is made and the video is reported loaded at once.
		if(!supported && vo != null) {
			listener.onVideoLoaded(vo.getId());
			return ;
		}
		boolean ready = factory.containsVideo(vo);
		if(vo != null && vo.isPrepared()) {
			vo.attachTexture();
		} else if(ready && vo != null && vo.hasTexture()) {
			prepareVideo(vo);
		} else {
			Log.e(TAG,"Could not create OpenGL texture");
		}

	}

	/**
	 * Releases each video before dropping them from the map.
	 */
	public synchronized void releaseAll() {
		Collection<VideoObject> values = videoObjects.values();
		for(VideoObject v : values) {
			v.release();
		}
		videoObjects.clear();
	}

	@Override
	public void pause() {
		pausePlayback();
	}

	@Override
	public void resume() {
		updatePlayback();
	}

	@Override
	public void destroy() {
		// Set first so prepare threads that have not yet run return early.
		released = true;
		releaseAll();
	}

	private String errorMessage(int what) {
        /*
                what - the type of error that has occurred:

                MEDIA_ERROR_UNKNOWN - unspecified media player error
                MEDIA_ERROR_SERVER_DIED - media server died
         */

        String msg = "";
        switch (what) {
          case MediaPlayer.MEDIA_ERROR_UNKNOWN:
              msg = "Media player - unknown error";
              break;
          case MediaPlayer.MEDIA_ERROR_SERVER_DIED:
              msg = "Media player died";
              break;
          case MediaPlayer.MEDIA_ERROR_NOT_VALID_FOR_PROGRESSIVE_PLAYBACK:
              msg = "The video is streamed and its container is not valid for progressive playback";
              break;
          default:
            break;
        }
        return msg;
	}

	private String extraErrorMessage(int extra ) {
        /*
        extra - an extra code, specific to the error. Typically an android system MediaPlayer error code:

        MEDIA_ERROR_IO - file or network related operation errors. 	-1004
        MEDIA_ERROR_MALFORMED - bitstream is not conforming to the related coding standard or file spec. 	-1007
        MEDIA_ERROR_UNSUPPORTED - bitstream is conforming to the related coding standard or file spec, but the media framework does not support the feature. 	-1010
        MEDIA_ERROR_TIMED_OUT - some operation takes too long to complete, usually more than 3-5 seconds. 	-110
        */
        String msg = "";
        switch (extra) {
          case MediaPlayer.MEDIA_ERROR_IO:
              msg = "Network error. Wrong filename?";
              break;
          case MediaPlayer.MEDIA_ERROR_MALFORMED:
              msg = "Unrecognized video file";
              break;
          case MediaPlayer.MEDIA_ERROR_UNSUPPORTED:
              msg = "Videofile not supported";
              break;
          case MediaPlayer.MEDIA_ERROR_TIMED_OUT:
              msg = "Network timed out while streaming video";
              break;
          default:
            break;
        }
        return msg;
	}


@Override
public void onSurfaceCreated() {
		// Support is checked on the first surface only, and supported keeps that value for the life
		// of this manager.
		if(!initialized ) {
			supported = factory.isSupported();
			initialized = true;
		}

		flushPending();

		if(!supported) {
			return;
		}

		Collection<VideoObject> values = videoObjects.values();
		for (VideoObject o : values) {
			if(o != null && !o.hasTexture()) {
				setupTexture(o);
			}
		}

}


@Override
public void onDrawFrame() {

	// The list is a snapshot while iterating, so processed entries are removed afterwards.
	// Anything added meanwhile waits for the next frame.
	if(!pendingRemoval.isEmpty()) {
		List<VideoObject> flushLater = new LinkedList<VideoObject>();
		for (VideoObject o : pendingRemoval) {
			o.release();
			flushLater.add(o);
		}
		pendingRemoval.removeAll(flushLater);
	}

	flushPending();

	if(!supported ) {
		return;
	}

   Collection<VideoObject> values = videoObjects.values();

   for (final VideoObject o : values) {
	   if(o != null) {
		   if(!o.hasTexture()) {
			   setupTexture(o);
		   } else if(o.isPlayable() && !o.isPaused()) {
			   factory.updateVideoTransform(o, matrix);
			   listener.onVideoTransformChanged(o.getId(), o.getTextureId(), o.getAspectRatio(), matrix);
		   }
	   }
   }

}


@Override
public void onUpdate() {
	/* do nothing for now */
}


@Override
public void onSurfaceChanged(int w, int h) {
	/* do nothing for now */
}


@Override
public void onRenderingPaused() {
	/* do nothing for now */
}


@Override
public void onRenderingEvent(int event) {
	/* do nothing for now */

}


   /**
    * Runs before the supported check, so pending videos still reach setupTexture, which reports them
    * loaded when videos are not supported.
    */
   private void flushPending() {
		if(!pendingPrepare.isEmpty()) {
			List<VideoObject> flushLater = new LinkedList<VideoObject>();
			for (VideoObject o : pendingPrepare) {
				setupTexture(o);
				flushLater.add(o);
		   }
			pendingPrepare.removeAll(flushLater);
		}
   }

}
