/*
 * Contract for exporting a camera's recording over a time range as a video or image file,
 * reporting progress, downloaded bytes, the file or a failure through Listener.
 */
package com.pelrafen.an.util.video.mediaExporter;

import java.io.File;

public interface IMediaExporter {

	void start(Format format, long timeBegin, long timeEnd);

	void cancel();

	interface Listener {
		void onStarted();

		void onFailed(ErrorReason errorReason);

		void onProgress(int percent);

		void onDownloading(long byteDownloaded);

		void onSuccess(File exportedFile);
	}

	enum Format {
		VIDEO, IMAGE
	}

	enum ErrorReason {
		ERROR_CANT_START, ERROR_MIDDLE_WAY, ERROR_NO_RESULT, ERROR_DOWNLOAD
	}
}
