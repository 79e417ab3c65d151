/*
 * Runs one face search at a time on the connected server and reports progress through one
 * PublishSubject per stage. search chains the steps: it collects the distinct origins of
 * face-appeared detectors and sends the image as base64 JPEG with the time range. It then keeps
 * the returned search id and fetches results until a non-empty list arrives. Each stage change is
 * stored and emitted, and indicateCurrentStage re-emits the stored stage so a screen subscribing
 * later can catch up. cancel stops the chain and, once a search id exists, asks the server to
 * cancel it.
 */
package com.pelrafen.an.util;

import android.graphics.Bitmap;
import android.util.Base64;

import com.pelrafen.an.App;
import com.pelrafen.an.api.axxonnext.AxxonNextClient;
import com.pelrafen.an.model.axxonnext.AxxonNextEventType;
import com.pelrafen.an.model.axxonnext.FaceSearchEvent;
import com.pelrafen.an.model.axxonnext.FaceSearchRequestBody;
import com.pelrafen.an.model.axxonnext.FaceSearchType;
import com.pelrafen.an.rx.RetryWithDelay;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.disposables.Disposables;
import io.reactivex.subjects.PublishSubject;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import timber.log.Timber;

public class FaceSearcher {
    public static final int ERR_CODE_EMPTY_RESULT = 0;
    public static final int ERR_CODE_SEARCH_FAILED = 1;

    private enum Stage {
        PREPARE, SEARCH, RESULTS, COMPLETED, ERROR
    }

    private static FaceSearcher mInstance = null;

    public final PublishSubject<Integer> prepareSubj = PublishSubject.create();
    public final PublishSubject<Integer> searchSubj = PublishSubject.create();
    public final PublishSubject<Integer> resultsSubj = PublishSubject.create();
    public final PublishSubject<Integer> errorSubj = PublishSubject.create();
    /**
     * Emits the result list. COMPLETED is also the starting stage, so an indication before any
     * search sends the empty list.
     */
    public final PublishSubject<List<FaceSearchEvent>> completedSubj = PublishSubject.create();

    private Stage stage = Stage.COMPLETED;
    private List<FaceSearchEvent> searchResults = new ArrayList<>();
    private Disposable searching = Disposables.disposed();
    /**
     * A cold Single built once the search id is known; nothing reaches the server until cancel
     * subscribes to it.
     */
    private Single<String> searchCanceller = null;
    private int errCode = 0;

    private FaceSearcher() {}

    public static FaceSearcher getInstance() {
        if (mInstance == null) {
            mInstance = new FaceSearcher();
        }
        return mInstance;
    }

    public void search(Bitmap image, long startTime, long endTime) {
        searchResults.clear();
        // App.hasClient() is read once here. With no client, the filter leaves nothing and
        // toSingle turns that into an error that flows down the chain instead of silently doing
        // nothing. The cast needs realClient to return that client type.
        searching = Single.just(App.hasClient()).filter(it -> it).toSingle()
                .map(it -> (AxxonNextClient) App.getClient().realClient())
                .doOnSuccess(it -> setCurrentStage(Stage.PREPARE))
                .flatMap(client -> client.detectors(5000)
                        .filter(it -> AxxonNextEventType.faceAppeared.toString().equals(it.type))
                        .map(it -> it.origin)
                        .distinct()
                        .toList()
                )
                .doOnSuccess(it -> setCurrentStage(Stage.SEARCH))
                .flatMap(sources -> {
                    FaceSearchRequestBody body = new FaceSearchRequestBody();
                    body.sources = sources;
                    body.imageEncodedBase64 = Base64.encodeToString(bitmapToByteStream(image), Base64.NO_WRAP);

                    return App.getClient().faceSearch()
                            .search(FaceSearchType.face, startTime, endTime, body);
                })
                .doOnSuccess(searchId -> {
                    setCurrentStage(Stage.RESULTS);
                    searchCanceller = App.getClient().faceSearch().cancel(FaceSearchType.face, searchId)
                            .map(it -> "");
                })
                .cache()
                .flatMap(searchId -> App.getClient().faceSearch().getResult(FaceSearchType.face, searchId))
                .doOnSuccess(it -> {
                    // An empty result is turned into an error so it is retried like any other
                    // failure. If that is still the error when retries end, it is reported as
                    // ERR_CODE_EMPTY_RESULT.
                    if (it.isEmpty()) { throw new EmptyResultException(); }
                })
                .toObservable()
                .retryWhen(new RetryWithDelay(5, 1, TimeUnit.SECONDS))
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(searchResults -> {
                    Timber.d("face search completed");
                    searchCanceller = null;
                    // The lambda parameter shadows the field; the server's list replaces the
                    // cleared one.
                    this.searchResults = searchResults;
                    setCurrentStage(Stage.COMPLETED);
                }, err -> {
                    if (err instanceof EmptyResultException) {
                        Timber.e(err, "face search error: empty result");
                        setCurrentStage(Stage.ERROR, ERR_CODE_EMPTY_RESULT);
                    } else {
                        Timber.e("face search error: %s", err.getMessage());
                        setCurrentStage(Stage.ERROR, ERR_CODE_SEARCH_FAILED);
                    }
                });
    }

    public void cancel() {
        searching.dispose();
        // a cancelled search is over: a screen opened later shows none under way
        stage = Stage.COMPLETED;

        if (searchCanceller != null) {
            searchCanceller.subscribe((res, err) -> {
                if (err != null) {
                    Timber.e(err, "error on cancel search");
                }
            });
        }
    }

    public void indicateCurrentStage() {
        switch (stage) {
            case PREPARE:
                prepareSubj.onNext(0);
                break;
            case SEARCH:
                searchSubj.onNext(0);
                break;
            case RESULTS:
                resultsSubj.onNext(0);
                break;
            case ERROR:
                errorSubj.onNext(errCode);
                // An error is delivered once; the next indication reports COMPLETED with the
                // current results.
                stage = Stage.COMPLETED;
                break;
            case COMPLETED:
                completedSubj.onNext(searchResults);
                break;
        }
    }

    public void reset() {
        cancel();
        // Also empties the results, so the next COMPLETED indication sends an empty list.
        searchResults.clear();
    }

    private void setCurrentStage(Stage stage, int errCode) {
        this.errCode = errCode;
        setCurrentStage(stage);
    }

    private void setCurrentStage(Stage stage) {
        this.stage = stage;
        indicateCurrentStage();
    }

    private byte[] bitmapToByteStream(Bitmap bitmap) {
        if (bitmap == null) {
            return null;
        }

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // JPEG at quality 90; a null bitmap gives null bytes.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, stream);
        return stream.toByteArray();
    }

    private class EmptyResultException extends Exception {}
}
