/*
 * Keeps an in-memory list of alarm events, newest first, and extends it one page at a time through
 * the client. nextPortion fetches the next older page, refreshToTime drops the cache and restarts
 * from a given time, and refresh either fills the gap between now and the newest cached event or
 * reloads everything. Each of these paths ends in nextPortionInternal. It updates the cache and
 * its two boundary times, then emits the whole cache, not just the new page.
 */
package com.pelrafen.an;

import com.pelrafen.an.api.AxxonClient;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;

import hugo.weaving.DebugLog;

import io.reactivex.Observable;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class EventsManager {

    List<AlarmEvent> mEventItemsAll = new ArrayList<>();
    private int portionSize = 20;
    private long refreshLifetime = 10000; // милисекунд
    /**
     * Start of the next older page, one millisecond below the oldest cached event; 0 means nothing
     * is loaded yet, so nextPortion starts from now.
     */
    private long lastPortionTime = 0;
    private long firstPortionTime = 0;
    /**
     * Lets a short page trigger one follow-up page; only refresh clears it, so after that, short
     * pages from nextPortion end the load.
     */
    private boolean continuedLoading = false;

    public static final long distantPast = 946684800000L; // 2000-01-01T00:00:00Z в миллисекундах

    private EventsManager() {
    }

    private AxxonClient client;

    @DebugLog
    public static EventsManager create(@NotNull AxxonClient client){
        EventsManager result = new EventsManager();
        result.client = client;
        return result;
    }

    @DebugLog
    public Observable<AlarmEvent> refresh(){
        continuedLoading = false;
        long now = System.currentTimeMillis();
        // This is the age of the newest cached event, not of the cache. With the default 10000 ms,
        // an event 4 s old gets a gap fetch and one 15 s old gets a full reload. An empty cache
        // leaves firstPortionTime at 0, which also forces a full reload.
        long lifeTime = now - firstPortionTime;

        if (lifeTime < refreshLifetime) {
            Timber.d("заполняю пробел перед кэшем событий %s", TimeInterval.create(now, firstPortionTime).toString());
            // A large limit so the whole gap is fetched in one request; the newest cached event is
            // left out.
            return nextPortionInternal(now, firstPortionTime + 1, 100500);
        }

        Timber.d("обновляю список событий");
        return refreshToTime(now);
    }

    @DebugLog
    public Observable<AlarmEvent> nextPortion() {
        if (lastPortionTime == 0)
            lastPortionTime = System.currentTimeMillis();
        return nextPortionInternal(lastPortionTime, distantPast, portionSize);
    }

    @DebugLog
    public Observable<AlarmEvent> refreshToTime(long time){
        mEventItemsAll.clear();
        lastPortionTime = time;

        return nextPortion();
    }

    public Observable<AlarmEvent> getCachedEvents(){
        return Observable.fromIterable(mEventItemsAll);
    }

    private Observable<AlarmEvent> nextPortionInternal(long time, long until, int limit){
        if (null == client)
            return Observable.empty();

        // retry(3) resubscribes up to three times after an error; take(limit) plus toList turn the
        // stream into one page.
        return client.events(time, until, 0, limit).subscribeOn(Schedulers.io())
                .doOnSubscribe(__ -> Timber.d("старт загрузки очередной порции событий с %s", AxxonNextDateTime.from(time).toLocalTimeWithSecString()))
                .doOnError(throwable -> Timber.e("ошибка при загрузке событий. %s", throwable.getMessage()))
                .retry(3)
                .take(limit)
                .toList()
                .toObservable()
                .flatMap(list -> {
                    if (list.isEmpty()) {
                        Timber.d("получен пустой список");
                        // An empty page leaves the cache and both boundary times unchanged.
                        return Observable.fromIterable(mEventItemsAll);
                    } else {
                        Timber.d("получено %d событий. От %s до %s", list.size(), AxxonNextDateTime.from(list.get(0).dateUtc).toLocalTimeWithSecString(), AxxonNextDateTime.from(list.get(list.size() - 1).dateUtc).toLocalTimeWithSecString());
                    }

                    // Events newer than the cache (a gap filled by refresh) go before it.
                    mEventItemsAll.addAll(!mEventItemsAll.isEmpty() && time > firstPortionTime ? 0 : mEventItemsAll.size(), list);

                    firstPortionTime = mEventItemsAll.get(0).dateUtc;
                    lastPortionTime = mEventItemsAll.get(mEventItemsAll.size() - 1).dateUtc;
                    // The minus one makes the next page start just below the oldest event already
                    // held.
                    lastPortionTime = lastPortionTime - 1L;

                    // A gap fetch uses limit 100500, so it nearly always counts as short and is
                    // followed by one older page.
                    if (list.size() < limit && !continuedLoading) {
                        Timber.d("загрузилось маловато событий (%d), грузим ещё", list.size());
                        continuedLoading = true;
                        return nextPortion();
                    } else {
                        Timber.d("загрузилось достаточно событий (%d)", list.size());
                        return Observable.fromIterable(mEventItemsAll);
                    }
                });
    }

    public void setPortionSize(int portionSize) {
        this.portionSize = portionSize;
    }

    public int getPortionSize() { return portionSize; }

    public void setRefreshLifetime(long refreshLifetime) {
        this.refreshLifetime = refreshLifetime;
    }

}
