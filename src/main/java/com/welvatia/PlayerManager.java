/*
 * Singleton that owns one MediaPlayer and relays its events to the current video player and ad
 * activity. Setup starts when surfaceListener sees a texture become available. At that point it
 * builds a player on dataSource, starts async preparation and binds a Surface. Prepared, info,
 * error and completion callbacks cast listener to PlayerWrapper and update its NMVideoPlayer's
 * play state and views. They also cast that player's callback to VideoAdCallbackAdapter to reach
 * the activity. The surface field marks that setup has happened. releasePlayer clears it, which
 * completion always calls, so the next available texture builds a fresh player.
 */
package com.welvatia;

import android.graphics.SurfaceTexture;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;

import com.nm.ad.activity.NMVideoActivity;
import com.nm.ad.widget.video.NMVideoPlayer;

public class PlayerManager {

    /**
     * Every callback casts this to PlayerWrapper; null makes them do nothing.
     */
    public PlayerHolder listener;
    /**
     * Read once when a texture becomes available, so it must be set before the TextureView is
     * attached.
     */
    public String dataSource;
    public MediaPlayer player;
    public NMVideoPlayer owner;
    /**
     * Non-null means setup already ran; further available textures are ignored until releasePlayer
     * clears it.
     */
    public SurfaceTexture surface;
    public Surface playerSurface;
    /**
     * volatile so the unlocked null check in getInstance sees a fully built instance.
     */
    public volatile static PlayerManager instance;

    public static PlayerManager getInstance() {
    	if (instance == null) {
    		synchronized (PlayerManager.class) {
    			if (instance == null) {
    				instance = new PlayerManager();
    			}
    		}
    	}
        return instance;
    }

    public final MediaPlayer.OnBufferingUpdateListener bufferingListener = new MediaPlayer.OnBufferingUpdateListener() {
		@Override
		public void onBufferingUpdate(MediaPlayer media, int percent) {
        }
    };

    public final MediaPlayer.OnErrorListener errorListener = new MediaPlayer.OnErrorListener() {
		@Override
		public boolean onError(MediaPlayer media, final int what, int extra) {
			// Returning true marks the error as handled, so MediaPlayer does not follow it with
			// the completion callback. The player itself is not released here.
			if (listener != null) {
	            final PlayerWrapper wrapper = (PlayerWrapper) listener;
	            NMVideoPlayer.setPlayState(wrapper.player, 6);
	            wrapper.player.onPlaybackStopped();
	            PlayerCallback callback = wrapper.player.callback;
	            if (callback != null) {
					callback.onError("play error:what=" + what);
	            }
	        }
	        return true;
		}
    };

    public final MediaPlayer.OnSeekCompleteListener seekListener = new MediaPlayer.OnSeekCompleteListener() {
        @Override
        public void onSeekComplete(MediaPlayer mediaPlayer) {
        }
    };

    public final MediaPlayer.OnVideoSizeChangedListener videoSizeListener = new MediaPlayer.OnVideoSizeChangedListener() {
        @Override
        public void onVideoSizeChanged(MediaPlayer mediaPlayer, final int width, final int height) {
            if (listener != null) {
                final PlayerWrapper wrapper = (PlayerWrapper) listener;
                try {
					AspectTextureView textureView = wrapper.player.textureView;
					if (textureView != null) {
						// Lays out again only when the size actually changed; onMeasure then uses
						// the new dimensions.
						if (textureView.videoWidth != width || textureView.videoHeight != height) {
							textureView.videoWidth = width;
							textureView.videoHeight = height;
							textureView.requestLayout();
						}
					}
                } catch (Exception ex) {
                    Logger2.logErrorException(ex);
                }
			}
        }
    };

    public final MediaPlayer.OnPreparedListener preparedListener = new MediaPlayer.OnPreparedListener() {
		@Override
        public void onPrepared(MediaPlayer mp) {
            if (listener != null) {
                final PlayerWrapper wrapper = (PlayerWrapper) listener;
                NMVideoPlayer.setPrepared(wrapper.player, true);
                // A paused player stays prepared but is not started until NMVideoPlayer.resume.
                if (!wrapper.player.paused) {
                	// Starts the singleton's current player rather than mp. A start failure
                	// reports state 6 through onPlayError.
                	PlayerManager manager = getInstance();
                	MediaPlayer player = manager.player;
                	if (player != null) {
                		try {
                			player.start();
                		} catch (Exception ex) {
                			Logger2.logErrorException(ex);
							manager.onPlayError(ex.getMessage());
                		}
                	}
                	NMVideoPlayer.setPlayState(wrapper.player, 2);
                	PlayerCallback callback = wrapper.player.callback;
                	if (callback != null) {
                		// The callback must be a VideoAdCallbackAdapter, or this cast throws.
                		NMVideoActivity.setLoadingVisible(((VideoAdCallbackAdapter) callback).activity, false);
                	}
                }
            }
        }
    };

    public final MediaPlayer.OnInfoListener infoListener = new MediaPlayer.OnInfoListener() {
        @Override
        public boolean onInfo(MediaPlayer mp, int what, int extra) {
        	if (listener != null) {
                final PlayerWrapper wrapper = (PlayerWrapper) listener;
                // On the first rendered frame: hide cover and loading views, show the voice
                // button, move state 1 or 3 to 2, and fire onVideoAdPlayStart once, guarded by
                // playStarted.
                if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START) {
                	NMVideoPlayer player = wrapper.player;
					if (player.hideCoverOnStart) {
                        player.coverView.setVisibility(View.GONE);
                    }
					if (player.hideLoadingOnStart) {
                        player.loadingView.setVisibility(View.GONE);
                    }
					// Other states, such as a paused or stopped one, are left as they are.
					if (player.playState == 1 || player.playState == 3) {
						NMVideoPlayer.setPlayState(player, 2);
					}
					PlayerCallback callback = player.callback;
					if (callback != null) {
						VideoAdCallbackAdapter adapter = (VideoAdCallbackAdapter) callback;
						try {
							adapter.activity.loadingView.hide();
							adapter.activity.videoPlayer.setVisibility(View.VISIBLE);
							adapter.activity.voiceButton.setVisibility(View.VISIBLE);
							// Removes every pending message and callback on the activity's
							// handler, not only loading-related ones.
							adapter.activity.handler.removeCallbacksAndMessages(null);
							NMVideoActivity.setLoadingVisible(adapter.activity, false);
						} catch (Exception ex) {
							Logger2.logErrorException(ex);
						}
						NMVideoActivity activity = adapter.activity;
						if (!activity.playStarted) {
							activity.playStarted = true;
							VideoAdListener adListener = adapter.activity.adListener;
							if (adListener != null) {
								adListener.onVideoAdPlayStart();
							}
						}
					}
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
                	// Marks buffering, shows the loading view and restarts the activity's timeout
                	// while data loads.
                	if (wrapper.player.playState != 3) {
                		NMVideoPlayer.setPlayState(wrapper.player, 3);
                	}
                	PlayerCallback callback = wrapper.player.callback;
                	if (callback != null) {
                		VideoAdCallbackAdapter adapter = (VideoAdCallbackAdapter) callback;
                		adapter.activity.resetTimeout();
                		NMVideoActivity.setLoadingVisible(adapter.activity, true);
                	}
                } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
                	PlayerCallback callback = wrapper.player.callback;
                	if (callback != null) {
                		VideoAdCallbackAdapter adapter = (VideoAdCallbackAdapter) callback;
                		try {
                			adapter.activity.handler.removeCallbacksAndMessages(null);
                			NMVideoActivity.setLoadingVisible(adapter.activity, false);
                		} catch (Exception ex) {
                			Logger2.logErrorException(ex);
                		}
                	}
                }
        	}
            // Reports every info event as not handled.
            return false;
        }
    };

    public final MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            if (listener != null) {
                final PlayerWrapper wrapper = (PlayerWrapper) listener;
				Runtime.getRuntime().gc();
                NMVideoPlayer.setPlayState(wrapper.player, 5);
                wrapper.player.stopProgressTimer();
                NMVideoPlayer player = wrapper.player;
                // Forces the final progress if ticks never reached 100. E.g. a duration of 15500
                // ms gives 15 seconds; a failed getDuration gives 0.
                if (player.progress != 100) {
                	int duration = 0;
                	MediaPlayer mplayer = getInstance().player;
                	if (mplayer != null) {
                		try {
                			duration = mplayer.getDuration();
                		} catch (Exception ex) {
                			duration = 0;
                		}
                	}
                	duration = duration / 1000;
                	player.updateProgress(100, duration, duration);
                }
                wrapper.player.onPlaybackStopped();
                PlayerCallback callback = wrapper.player.callback;
                if (callback != null) {
                	VideoAdCallbackAdapter adapter = (VideoAdCallbackAdapter) callback;
                	adapter.activity.stopPlayback();
                	VideoAdListener adListener = adapter.activity.adListener;
                	if (adListener != null) {
                		adListener.onVideoAdPlayEnd();
                	}
                }
            }
        	// Runs even without a listener, so every completion frees the player and its surface.
        	PlayerManager.this.releasePlayer();
        }
    };

	/**
	 * Shared failure path for exceptions during setup or start: sets state 6, stops playback and
	 * reports the message to the callback.
	 */
	public final void onPlayError(final String message) {
		if (listener != null) {
            final PlayerWrapper wrapper = (PlayerWrapper) listener;
            NMVideoPlayer.setPlayState(wrapper.player, 6);
            wrapper.player.onPlaybackStopped();
            PlayerCallback callback = wrapper.player.callback;
            if (callback != null) {
				callback.onError("media play error:" + message);
            }
        }
	}

    public final TextureView.SurfaceTextureListener surfaceListener = new TextureView.SurfaceTextureListener() {
        @Override
        public void onSurfaceTextureAvailable(SurfaceTexture surface, final int width, final int height) {
        	if (PlayerManager.this.surface == null) {
                PlayerManager.this.surface = surface;
                try {
                    releasePlayer();
                    player = new MediaPlayer();
                    // AudioAttributes exist from API 21; older versions use the music stream type
                    // instead.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    	AudioAttributes attributes = new AudioAttributes.Builder().setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).setUsage(AudioAttributes.USAGE_MEDIA).build();
                    	player.setAudioAttributes(attributes);
                    } else {
                    	player.setAudioStreamType(AudioManager.STREAM_MUSIC);
                    }
					player.setLooping(false);
					player.setScreenOnWhilePlaying(true);
					player.setOnPreparedListener(preparedListener);
					player.setOnCompletionListener(completionListener);
					player.setOnBufferingUpdateListener(bufferingListener);
					player.setOnSeekCompleteListener(seekListener);
					player.setOnErrorListener(errorListener);
					player.setOnInfoListener(infoListener);
					player.setOnVideoSizeChangedListener(videoSizeListener);
					// Any exception from here on is logged and reported through onPlayError.
					// Preparation finishes asynchronously in preparedListener, which starts
					// playback.
					player.setDataSource(dataSource);
					player.prepareAsync();
					player.setSurface(playerSurface = new Surface(PlayerManager.this.surface));
                } catch (Exception ex) {
                    Logger2.logErrorException(ex);
					onPlayError(ex.getMessage());
                }
            }
        }

        @Override
        public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        }

        @Override
        public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
            // Returning false leaves releasing the SurfaceTexture to the app rather than the
            // TextureView.
            return false;
        }

        @Override
        public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        }
    };

    /**
     * Does nothing when no player exists. The player and its surface are released, and both
     * fields are cleared so the next available surface triggers a new setup.
     */
    public void releasePlayer() {
    	if (player != null) {
    		try {
    			// Detaches the output before release; the Surface wrapper is released after the
    			// player.
    			player.setSurface(null);
    			player.release();
    			if (playerSurface != null) {
    				playerSurface.release();
    				playerSurface = null;
    			}
    		} catch (Exception ex) {
    			Logger2.logErrorException(ex);
    		}
    		// Cleared even when release threw, so a later setup is not blocked.
    		surface = null;
    		player = null;
    	}
    }
}
