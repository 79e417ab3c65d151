package com.pelrafen.an.util.video.dewarper.utils;

import android.graphics.Bitmap;
import android.opengl.GLES20;
import android.opengl.GLUtils;

public class TextureUtils {

	/**
	 * Uploads the bitmap into a new 2D texture and returns its id, or 0 when GL gave no texture
	 * name. Must run on the GL thread.
	 */
	public static int loadTexture(Bitmap bitmap) {
		final int[] textureIds = new int[1];
		GLES20.glGenTextures(1, textureIds, 0);
		if (textureIds[0] == 0) {
			return 0;
		}
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, textureIds[0]);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MIN_FILTER, GLES20.GL_LINEAR);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_MAG_FILTER, GLES20.GL_LINEAR);
		// Clamping keeps non power of two frames valid under GLES 2.0.
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_S, GLES20.GL_CLAMP_TO_EDGE);
		GLES20.glTexParameteri(GLES20.GL_TEXTURE_2D, GLES20.GL_TEXTURE_WRAP_T, GLES20.GL_CLAMP_TO_EDGE);
		GLUtils.texImage2D(GLES20.GL_TEXTURE_2D, 0, bitmap, 0);
		GLES20.glBindTexture(GLES20.GL_TEXTURE_2D, 0);
		return textureIds[0];
	}

	/**
	 * Frees a texture made by loadTexture; 0 (no texture yet) is ignored.
	 */
	public static void deleteTexture(int textureId) {
		if (textureId != 0) {
			GLES20.glDeleteTextures(1, new int[]{textureId}, 0);
		}
	}

	/**
	 * Width divided by height, e.g. 2 for a 1920x960 frame.
	 */
	public static float getAspectRatio(Bitmap bitmap) {
		return (float) bitmap.getWidth() / bitmap.getHeight();
	}
}
