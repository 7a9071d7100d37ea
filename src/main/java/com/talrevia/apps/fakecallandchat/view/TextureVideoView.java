/*
 * Plays a video URI into this view through a MediaPlayer the view owns. setVideoURI frees any
 * earlier player, builds a new one with the stored listeners and prepares it without blocking;
 * start is meant for after the prepared listener fires. The player and the surface can appear in
 * either order, and whichever arrives second attaches the surface.
 */
package com.talrevia.apps.fakecallandchat.view;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.Surface;
import android.view.TextureView;

import java.io.IOException;

/**
 * TextureView that plays a URI with a MediaPlayer. setVideoURI prepares asynchronously; the
 * prepared listener is told when playback can start. The player draws on the view's surface once
 * the SurfaceTexture is available.
 */
public class TextureVideoView extends TextureView implements TextureView.SurfaceTextureListener {

	/**
	 * Null before the first setVideoURI and after release; every public method checks it.
	 */
	private MediaPlayer player;
	/**
	 * Non-null only between onSurfaceTextureAvailable and onSurfaceTextureDestroyed.
	 */
	private Surface surface;
	private MediaPlayer.OnPreparedListener preparedListener;
	private MediaPlayer.OnErrorListener errorListener;

	public TextureVideoView(Context context) {
		this(context, null);
	}

	public TextureVideoView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setSurfaceTextureListener(this);
	}

	public void setVideoURI(Context context, Uri uri) throws IOException {
		// Releasing first means two players never run on the same view.
		release();
		player = new MediaPlayer();
		player.setOnPreparedListener(preparedListener);
		player.setOnErrorListener(errorListener);
		player.setDataSource(context, uri);
		if (surface != null) {
			player.setSurface(surface);
		}
		// Returns at once; the prepared listener or the error listener reports the outcome.
		player.prepareAsync();
	}

	public void setOnPreparedListener(MediaPlayer.OnPreparedListener listener) {
		preparedListener = listener;
		if (player != null) {
			player.setOnPreparedListener(listener);
		}
	}

	public void setOnErrorListener(MediaPlayer.OnErrorListener listener) {
		errorListener = listener;
		if (player != null) {
			player.setOnErrorListener(listener);
		}
	}

	public void start() {
		if (player != null) {
			player.start();
		}
	}

	public boolean isPlaying() {
		return player != null && player.isPlaying();
	}

	/**
	 * After stop a MediaPlayer must be prepared again, so start alone does not play it again;
	 * setVideoURI starts over.
	 */
	public void stopPlayback() {
		if (player != null) {
			player.stop();
		}
	}

	/** Frees the player; setVideoURI makes a new one. */
	public void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	@Override
	public void onSurfaceTextureAvailable(SurfaceTexture st, int width, int height) {
		surface = new Surface(st);
		if (player != null) {
			player.setSurface(surface);
		}
	}

	@Override
	public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
		if (player != null) {
			// The player lets go of the surface before the surface is released, so it does not
			// draw into a freed one.
			player.setSurface(null);
		}
		surface.release();
		surface = null;
		// True lets TextureView release the SurfaceTexture itself.
		return true;
	}

	@Override
	public void onSurfaceTextureSizeChanged(SurfaceTexture st, int width, int height) {
	}

	@Override
	public void onSurfaceTextureUpdated(SurfaceTexture st) {
	}
}
