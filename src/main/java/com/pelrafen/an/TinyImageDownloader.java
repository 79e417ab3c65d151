/*
 * Loads small camera frames as bitmaps for a given camera, time and quality, and keeps each
 * decoded bitmap in an in-memory map. start returns a Single that emits the cached bitmap when the
 * key is present. Otherwise, it fetches, decodes and caches the frame from the server. The result
 * is delivered on the main thread.
 */
package com.pelrafen.an;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.pelrafen.an.api.AxxonClient;

import io.reactivex.Observable;
import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import timber.log.Timber;

/*
* * Класс отвечающий за получение и загрузку уменьшенных фреймов используемых в качестве заставок на активных окнах камер
* Поэтому их загрузка происходит в фоновом режиме и на все возможные ошибки мы сюда не подписываемся.
*
* //todo: ограничить размер кеша
* */
public class TinyImageDownloader {

    private final AxxonClient client;
    private Map<String, Bitmap> cache = new ConcurrentHashMap<>();

    public TinyImageDownloader(AxxonClient client) {
        this.client = client;
    }

    public Single<Bitmap> start(String cameraId, long timestampMs, int qualityProcent) {
        // An unknown camera fails at once, without contacting the server.
        if (client.cameraById(cameraId) == null) {
            Timber.e("не буду грузить снапшот для %s, нет такой камеры", cameraId);
            return Single.error(new Exception("will not load"));
        }

        // The key spells out the timestamp, camera and quality, so different requests never share it.
        String key = timestampMs + "/" + cameraId + "/" + qualityProcent;
        // containsKey is evaluated when start is called, not when the Single is subscribed. A hit
        // emits the cached bitmap, and a miss emits nothing, so concat moves on.
        Observable<Bitmap> source = Observable.just(cache.containsKey(key))
                .subscribeOn(Schedulers.computation())
                .filter(isCached -> isCached)
                .map(keyExists -> cache.get(key))
                .take(1);

        // The source resubscribes up to Constants.networkRetryCount times on error. A frame that
        // decodes to null or has zero width is filtered out rather than cached.
        Observable<Bitmap> onlineSource = client
                .media(cameraId)
                .frame(qualityProcent, timestampMs, "")
                .subscribeOn(Schedulers.io())
                .map(imageBytesArray -> BitmapFactory.decodeByteArray(imageBytesArray.getImageBytes(), 0, imageBytesArray.getImageBytes().length))
                .subscribeOn(Schedulers.computation())
                .retry(Constants.networkRetryCount)
                .filter(bitmap -> bitmap != null && bitmap.getWidth() > 0)
                .doOnNext(bitmap -> cache.put(key, bitmap));
        // concat subscribes to the network source only when the cache source completes empty.
        // firstOrError fails if neither source yields a bitmap, and results arrive on the main
        // thread.
        return Observable.concat(source, onlineSource)
                .firstOrError()
                .observeOn(AndroidSchedulers.mainThread());
    }
}
