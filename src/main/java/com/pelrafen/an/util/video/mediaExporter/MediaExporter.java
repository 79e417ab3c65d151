/*
 * Exports a camera's recording through the current server client into the public Movies or
 * Pictures directory. On an AxxonNext server, start requests a server-side export,
 * askForExportResultRecursive polls its status until it finishes, and downloadMedia saves its
 * first file. Other servers get one frame from TinyImageDownloader, written as JPEG. networking
 * holds the running request, and compositeDisposable also tracks the AxxonNext ones so cancel can
 * stop whichever step runs. exportId marks a server export that cancel must finish.
 */
package com.pelrafen.an.util.video.mediaExporter;

import android.accounts.NetworkErrorException;
import android.graphics.Bitmap;
import android.os.Environment;

import com.pelrafen.an.App;
import com.pelrafen.an.Constants;
import com.pelrafen.an.TinyImageDownloader;
import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.model.Camera;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.axxonnext.MediaExportParams;
import com.pelrafen.an.model.axxonnext.MediaExportStatus;
import com.pelrafen.an.util.StringUtils;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.CompositeDisposable;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class MediaExporter implements IMediaExporter {

	private IMediaExporter.Listener listener;
	private String cameraId;
	private Format format;
	/**
	 * Starts already disposed so cancel can dispose it before any request exists.
	 */
	private Disposable networking = Disposables.disposed();
	private CompositeDisposable compositeDisposable = new CompositeDisposable();
	private AxxonClient client;

	private String exportId;
	private long timeBegin;
	private long timeEnd;
	/**
	 * Starts at -1 so the first reported value, even 0%, differs and reaches the listener.
	 */
	private int lastProgress = -1;

	public MediaExporter(IMediaExporter.Listener listener, String cameraId) {
		this.listener = listener;
		this.cameraId = cameraId;
	}

	@Override
	public void start(Format format, long from, long to) {
		Timber.d("запрос экспорта");
		Timber.d("setTimeRange: %s - %s",
				AxxonNextDateTime.from(from).toLocalTimeWithSecString(),
				AxxonNextDateTime.from(to).toLocalTimeWithSecString());
		this.timeBegin = from;
		// An image export uses a zero-length range at from.
		this.timeEnd = format == Format.VIDEO ? to : from;
		listener.onStarted();

		client = App.getClient();
		this.format = format;
		MediaExportParams mediaExportParams = new MediaExportParams();
		mediaExportParams.format = makeFileFormat(format);
		mediaExportParams.comment = makeTitle();
		if (client.serverKind().equals(ServerKind.AxxonNext)) {
			networking = Single.just(client)
					.map(AxxonClient::mediaExport)
					.flatMap(mediaExportService ->
							mediaExportService.start(cameraId, timeBegin, timeEnd, mediaExportParams))
					.observeOn(AndroidSchedulers.mainThread())
					.doOnSubscribe(disposable -> compositeDisposable.add(disposable))
					.subscribe(exportId -> {
						this.exportId = exportId;
						Timber.d("запрос статуса");
						askForExportResultRecursive(exportId);
					}, throwable -> {
						listener.onFailed(ErrorReason.ERROR_CANT_START);
						Timber.e(throwable, "export failed at beginning");
					});
		} else {
			// This request is held only in networking, not in compositeDisposable; cancel stops it
			// through networking.dispose().
			networking = new TinyImageDownloader(client).start(cameraId, timeBegin, 500)
					.map(bitmap -> {
						Timber.d("картинка загружена, сохранияю..");
						listener.onStarted();
						File exportFile = makeExportFile(format, timeBegin);
						// A write error here reaches the error callback below as ERROR_CANT_START.
						try (FileOutputStream outputStream = new FileOutputStream(exportFile)) {
							// The file is written as JPEG to match the jpg extension from
							// makeFileFormat.
							bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
						}
						return exportFile;
					})
					.subscribe(exportedFile -> {
				listener.onSuccess(exportedFile);
				Timber.d("экспорт завершен, %s", exportedFile.getPath());
				// This path sets no exportId, so cancel only disposes and sends no finish request.
				cancel();
			}, throwable -> {
				listener.onFailed(ErrorReason.ERROR_CANT_START);
				Timber.e(throwable, "export failed at beginning");
			});
		}
	}

	private String makeTitle() {
		Camera camera = client.cameraById(cameraId);
		return String.format("%s - %s",
				client.serverInfo().getName(),
				camera != null
						? camera.name
						: "camera");
	}

	private String makeFileFormat(Format format) {
		return format == Format.VIDEO ? "avi" : "jpg";
	}

	@Override
	public void cancel() {
		compositeDisposable.clear();
		// clear disposes every tracked subscription; the new container collects those of a later
		// start.
		compositeDisposable = new CompositeDisposable();
		networking.dispose();
		if (!StringUtils.isEmpty(exportId)) {
			// The finish call is not tracked, so it completes even after this cancel; clearing
			// exportId keeps a second cancel from finishing the same export again.
			client.mediaExport()
					.finish(exportId)
					.observeOn(AndroidSchedulers.mainThread())
					.subscribe(str -> Timber.d("export closed"),
							err -> Timber.e(err, "error when finish export"));
			exportId = null;
		}
	}

	private void askForExportResultRecursive(String exportId) {
		// Each poll waits 100 ms, and retry resubscribes up to 5 times on request errors, each
		// time delayed again. retry sits above doOnSuccess, so an ERROR or NOT_ENOUGH_PLACE state
		// thrown there is not retried and goes straight to ERROR_MIDDLE_WAY.
		networking = client.mediaExport()
				.status(exportId)
				.delaySubscription(100, TimeUnit.MILLISECONDS)
				.retry(5)
				.doOnSuccess(mediaExportStatus -> {
					if (mediaExportStatus.state == MediaExportStatus.ERROR ||
							mediaExportStatus.state == MediaExportStatus.NOT_ENOUGH_PLACE) // failure states
						throw new NetworkErrorException(mediaExportStatus.state.toString() + ": " + mediaExportStatus.error);
				})
				.observeOn(AndroidSchedulers.mainThread())
				.doOnSubscribe(disposable -> compositeDisposable.add(disposable))
				.subscribe(mediaExportStatus -> {
					switch (mediaExportStatus.state) {
						case MediaExportStatus.IN_PROGRESS: // in progress
							// A progress of 0.456 becomes 45; only changed values reach the
							// listener.
							int progress = (int) (mediaExportStatus.progress * 100);
							if (progress != lastProgress) {
								Timber.d("progress %d%%", progress);
								listener.onProgress(progress);
								lastProgress = progress;
							}
							// Each poll replaces networking with a new subscription, also added to
							// compositeDisposable.
							askForExportResultRecursive(exportId);
							break;

						case MediaExportStatus.FINISHED: // download file
							downloadMedia(mediaExportStatus);
							break;
					}
				}, throwable -> {
					Timber.e(throwable, "export failed when waiting for result");
					listener.onFailed(ErrorReason.ERROR_MIDDLE_WAY);
				});
	}

	private void downloadMedia(MediaExportStatus mediaExportStatus) {
		Timber.d("загрузка видео");
		listener.onProgress(100);
		// An export with no files fails as ERROR_NO_RESULT, and cancel still finishes it on the
		// server.
		if (mediaExportStatus.files.isEmpty()) {
			listener.onFailed(ErrorReason.ERROR_NO_RESULT);
			cancel();
		} else {

			File exportFile = makeExportFile(format, timeBegin);
			// Only the first file is downloaded. The copy runs in doOnSuccess, above observeOn, on
			// whichever thread the download emits; retry is below it, so a failed copy reruns
			// download and copy up to Constants.networkRetryCount times.
			networking = client.mediaExport()
					.download(mediaExportStatus.id, mediaExportStatus.files.get(0))
					.doOnSuccess(inputStream -> copyInputStreamToFile(inputStream, exportFile))
					.retry(Constants.networkRetryCount)
					.observeOn(AndroidSchedulers.mainThread())
					.delay(1, TimeUnit.SECONDS)
					.doOnSubscribe(disposable -> compositeDisposable.add(disposable))
					.subscribe(inputStream -> {
						Timber.d("экспорт завершен, %s", exportFile.getPath());
						listener.onSuccess(exportFile);
						cancel();
					}, throwable -> {
						Timber.e(throwable, "экспорт не удался, ошибка при загрузке");
						listener.onFailed(ErrorReason.ERROR_DOWNLOAD);
						cancel();
					});
		}
	}

	private File makeExportFile(Format format, long timeBegin) {
		File downloadDir = Environment.getExternalStoragePublicDirectory(
				format == Format.VIDEO
						? Environment.DIRECTORY_MOVIES
						: Environment.DIRECTORY_PICTURES);

		File myDir = new File(downloadDir, "axxon2");
		myDir.mkdirs();
		// Every colon is replaced, so a time such as 12:30:05 becomes 12.30.05 in the file name.
		String filePostfix = String.format("%s %s.%s",
				client.serverInfo().getName(),
				AxxonNextDateTime.from(timeBegin).toLocalDateTimeString(),
				makeFileFormat(format))
				.replace(":", ".");
		return new File(myDir, filePostfix);
	}

	private void copyInputStreamToFile(InputStream in, File file) throws IOException {
		OutputStream out = null;
		try {
			out = new FileOutputStream(file);
			byte[] buf = new byte[1024];
			long totalLen = 0;
			int len;
			// Reports the running total before each write: reads of 1024, 1024 and 300 bytes give
			// 1024, 2048 and 2348.
			while ((len = in.read(buf)) > 0) {
				totalLen += len;
				listener.onDownloading(totalLen);
				out.write(buf, 0, len);
			}
		} finally {
			// Both streams are closed here; a close error is only logged, not thrown.
			try {
				if (out != null) {
					out.close();
				}
				in.close();
			} catch (IOException e) {
				Timber.e(e);
			}
		}
	}
}
