/*
 * Loads and caches the recorded-archive intervals of one camera through CommonApi.Archive, and
 * finds the neighbouring recorded moment before or after the current position. depth() fetches the
 * archive's extent and caches it under ThresholdLevel.Year. load() then requests day, hour and
 * minute lists around an instant, and every list lands in the shared cache. prev() and next() step
 * from currentPositionUtc to a 10-minute grid point. They pass it through Day, Hour, Minute and
 * Second levels, loading a short span where the cache lacks it and snapping to the nearest cached
 * interval. Every request reports its span on the loading, loaded and loadFailed subjects.
 */
package com.pelrafen.an.api.common;

import com.pelrafen.an.model.archive.TimeInterval;
import com.pelrafen.an.model.archive.TimeIntervalList;

import hirondelle.date4j.DateTime;

import io.reactivex.Observable;
import io.reactivex.disposables.Disposable;
import io.reactivex.subjects.PublishSubject;

import java.util.ArrayList;
import java.util.TimeZone;

public class ArchiveIntervalsLoaderImpl implements ArchiveIntervalsLoader {
	private static int minimalDistance = 200;
	/**
	 * Width in minutes of the grid that prev and next step along.
	 */
	private static int step = 10;
	/**
	 * Shared by every load path: the depth sits under Year, fetched lists under their own level,
	 * and later contains, get and depth calls read it back.
	 */
	private final ArchiveIntervalsCache cache = new ArchiveIntervalsCache();
	private final CommonApi.Archive archiveApi;
	private final String camId;
	/**
	 * Every DateTime conversion uses this zone, so all millisecond values here are UTC epoch
	 * times.
	 */
	private static TimeZone utc = TimeZone.getTimeZone("UTC");
	/**
	 * The three subjects get an interval on subscribe, on completion and on error of each request;
	 * as PublishSubjects they replay nothing to late subscribers.
	 */
	private final PublishSubject<TimeInterval> loading = PublishSubject.create();
	private final PublishSubject<TimeInterval> loaded = PublishSubject.create();
	private final PublishSubject<TimeInterval> loadFailed = PublishSubject.create();

	public ArchiveIntervalsLoaderImpl(CommonApi.Archive archiveApi, String camId) {
		this.archiveApi = archiveApi;
		this.camId = camId;
	}

	/**
	 * Takes the wall clock in UTC and returns it as epoch milliseconds.
	 */
	private long nowUtc() {
		DateTime now = DateTime.now(utc);
		return now.getMilliseconds(utc);
	}

	@Override
	public Observable<Boolean> load(ThresholdLevel level) {
		return load(level, nowUtc());
	}

	@Override
	public Observable<Boolean> load(ThresholdLevel level, long utcMillis) {
		return depth().flatMap(depth -> {
			if (depth.isEmpty()) {
				return Observable.just(true);
			}
			// Each merged list is cached before being mapped to true; a failing cache.add is
			// printed and swallowed so the stream goes on.
			Observable<Boolean> daysObservable = loadDays(utcMillis).doOnNext(list -> {
				try {
					cache.add(ThresholdLevel.Day, list);
				} catch (Exception e) {
					System.out.print(e);
				}
			}).map(tArchiveIntervals -> true);
			Observable<Boolean> hoursObservable = loadHours(utcMillis).doOnNext(list -> {
				try {
					cache.add(ThresholdLevel.Hour, list);
				} catch (Exception e) {
					System.out.print(e);
				}
			}).map(tArchiveIntervals -> true);
			Observable<Boolean> minutesObservable = loadMinutes(utcMillis).doOnNext(list -> {
				try {
					cache.add(ThresholdLevel.Minute, list);
				} catch (Exception e) {
					System.out.print(e);
				}
			}).map(tArchiveIntervals -> true);
			// combineLatest emits nothing until all three levels have emitted at least once, then
			// once more for each later emission of any of them.
			return Observable.combineLatest(daysObservable, hoursObservable, minutesObservable, (a, b, c) -> {
				System.out.print(cache.depth());
				return true;
			});
		});
	}

	/**
	 * Builds a window around the day of utcMillis, split at that day's start into a left and a
	 * right half, and requests each half separately.
	 */
	private Observable<TimeIntervalList> loadDays(long utcMillis) {
		DateTime old = DateTime.forInstant(utcMillis, utc);
		TimeInterval depth = cache.depth();
		long depthBegin = depth.getBeginDateUtc();
		long depthEnd = depth.getEndDateUtc();
		DateTime dateIntervalBegin = DateTime.forInstant(depthBegin, utc);
		DateTime dateIntervalEnd = DateTime.forInstant(depthEnd, utc);
		// The cached depth is widened to whole days: its begin drops to that day's start, and its
		// end moves to the start of the following day.
		long listIntervalBegin = dateIntervalBegin.getStartOfDay().getMilliseconds(utc);
		long listIntervalEnd = dateIntervalEnd.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long mostPossiblyUseful = old.getStartOfDay().getMilliseconds(utc);
		long minRange = old.getStartOfDay().minusDays(365).getMilliseconds(utc);
		long maxRange = old.getStartOfDay().plusDays(365).getMilliseconds(utc);
		long possiblyUsefulDiapasonBegin = old.getStartOfDay().minusDays(1).getMilliseconds(utc);
		long possiblyUsefulDiapasonEnd = old.getStartOfDay().plusDays(1).getMilliseconds(utc);
		// Example with day start D and depth from D-400 to D-10: realBegin = min(D-1, max(D-365,
		// D-400)) = D-365 and realEnd = max(D+1, min(D+365, D-9)) = D+1. The window thus always
		// covers one day each side, stretched toward the depth but no further than 365 days.
		long realBegin = Math.min(possiblyUsefulDiapasonBegin, Math.max(minRange, listIntervalBegin));
		long realEnd = Math.max(possiblyUsefulDiapasonEnd, Math.min(maxRange, listIntervalEnd));
		TimeInterval leftInterval = TimeInterval.create(realBegin, mostPossiblyUseful);
		TimeInterval rightInterval = TimeInterval.create(mostPossiblyUseful, realEnd);
		// Both calls pass the day start first and the far border second. zip pairs their first
		// lists and joins them with mergeTouchedLists, and it fails if either call fails.
		return Observable.zip(
				archiveApi.days(camId, mostPossiblyUseful, realBegin)
						.doOnSubscribe(subscription -> loading.onNext(leftInterval))
						.doOnError(e -> loadFailed.onNext(leftInterval))
						.doOnComplete(() -> loaded.onNext(leftInterval)),
				archiveApi.days(camId, mostPossiblyUseful, realEnd)
						.doOnSubscribe(subscription -> loading.onNext(rightInterval))
						.doOnError(e -> loadFailed.onNext(rightInterval))
						.doOnComplete(() -> loaded.onNext(rightInterval)),
				TimeIntervalList::mergeTouchedLists
		);
	}

	/**
	 * Same window rule as loadDays, but the reach toward the depth is capped at 14 days each side.
	 */
	private Observable<TimeIntervalList> loadHours(long utcMillis) {
		DateTime old = DateTime.forInstant(utcMillis, utc);
		TimeInterval depth = cache.depth();
		long depthBegin = depth.getBeginDateUtc();
		long depthEnd = depth.getEndDateUtc();
		DateTime dateIntervalBegin = DateTime.forInstant(depthBegin, utc);
		DateTime dateIntervalEnd = DateTime.forInstant(depthEnd, utc);
		long listIntervalBegin = dateIntervalBegin.getStartOfDay().getMilliseconds(utc);
		long listIntervalEnd = dateIntervalEnd.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long mostPossiblyUseful = old.getStartOfDay().getMilliseconds(utc);
		long minRange = old.getStartOfDay().minusDays(14).getMilliseconds(utc);
		long maxRange = old.getStartOfDay().plusDays(14).getMilliseconds(utc);
		long possiblyUsefulDiapasonBegin = old.getStartOfDay().minusDays(1).getMilliseconds(utc);
		long possiblyUsefulDiapasonEnd = old.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long realBegin = Math.min(possiblyUsefulDiapasonBegin, Math.max(minRange, listIntervalBegin));
		long realEnd = Math.max(possiblyUsefulDiapasonEnd, Math.min(maxRange, listIntervalEnd));
		TimeInterval leftInterval = TimeInterval.create(realBegin, mostPossiblyUseful);
		TimeInterval rightInterval = TimeInterval.create(mostPossiblyUseful, realEnd);
		return Observable.zip(
				archiveApi.hours(camId, mostPossiblyUseful, realBegin)
						.doOnSubscribe(subscription -> loading.onNext(leftInterval))
						.doOnError(e -> loadFailed.onNext(leftInterval))
						.doOnComplete(() -> loaded.onNext(leftInterval)),
				archiveApi.hours(camId, mostPossiblyUseful, realEnd)
						.doOnSubscribe(subscription -> loading.onNext(rightInterval))
						.doOnError(e -> loadFailed.onNext(rightInterval))
						.doOnComplete(() -> loaded.onNext(rightInterval)),
				TimeIntervalList::mergeTouchedLists
		);
	}

	/**
	 * Same window rule as loadDays, but the reach toward the depth is capped at 3 days each side.
	 */
	private Observable<TimeIntervalList> loadMinutes(long utcMillis) {
		DateTime old = DateTime.forInstant(utcMillis, utc);
		TimeInterval depth = cache.depth();
		long depthBegin = depth.getBeginDateUtc();
		long depthEnd = depth.getEndDateUtc();
		DateTime dateIntervalBegin = DateTime.forInstant(depthBegin, utc);
		DateTime dateIntervalEnd = DateTime.forInstant(depthEnd, utc);
		long listIntervalBegin = dateIntervalBegin.getStartOfDay().getMilliseconds(utc);
		long listIntervalEnd = dateIntervalEnd.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long mostPossiblyUseful = old.getStartOfDay().getMilliseconds(utc);
		long minRange = old.getStartOfDay().minusDays(3).getMilliseconds(utc);
		long maxRange = old.getStartOfDay().plusDays(3).getMilliseconds(utc);
		long posiblyUsefulDiapasonBegin = old.getStartOfDay().minusDays(1).getMilliseconds(utc);
		long posiblyUsefulDiapasonEnd = old.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long realBegin = Math.min(posiblyUsefulDiapasonBegin, Math.max(minRange, listIntervalBegin));
		long realEnd = Math.max(posiblyUsefulDiapasonEnd, Math.min(maxRange, listIntervalEnd));
		TimeInterval leftInterval = TimeInterval.create(realBegin, mostPossiblyUseful);
		TimeInterval rightInterval = TimeInterval.create(mostPossiblyUseful, realEnd);
		return Observable.zip(
				archiveApi.minutes(camId, mostPossiblyUseful, realBegin)
						.doOnSubscribe(subscription -> loading.onNext(leftInterval))
						.doOnError(e -> loadFailed.onNext(leftInterval))
						.doOnComplete(() -> loaded.onNext(leftInterval)),
				archiveApi.minutes(camId, mostPossiblyUseful, realEnd)
						.doOnSubscribe(subscription -> loading.onNext(rightInterval))
						.doOnError(e -> loadFailed.onNext(rightInterval))
						.doOnComplete(() -> loaded.onNext(rightInterval)),
				TimeIntervalList::mergeTouchedLists
		);
	}

	@SuppressWarnings("unused")
	private Observable<TimeIntervalList> loadSeconds(long utcMillis) {
		DateTime old = DateTime.forInstant(utcMillis, utc);
		TimeInterval depth = cache.depth();
		long depthBegin = depth.getBeginDateUtc();
		long depthEnd = depth.getEndDateUtc();
		DateTime dateIntervalBegin = DateTime.forInstant(depthBegin, utc);
		DateTime dateIntervalEnd = DateTime.forInstant(depthEnd, utc);
		long listIntervalBegin = dateIntervalBegin.getStartOfDay().getMilliseconds(utc);
		long listIntervalEnd = dateIntervalEnd.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long mostPossiblyUseful = old.getStartOfDay().getMilliseconds(utc);
		long minRange = old.getStartOfDay().minusDays(1).getMilliseconds(utc);
		long maxRange = old.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long possiblyUsefulDiapasonBegin = old.getStartOfDay().minusDays(1).getMilliseconds(utc);
		long possiblyUsefulDiapasonEnd = old.getStartOfDay().plusDays(1).getMilliseconds(utc);
		long realBegin = Math.min(possiblyUsefulDiapasonBegin, Math.max(minRange, listIntervalBegin));
		long realEnd = Math.max(possiblyUsefulDiapasonEnd, Math.min(maxRange, listIntervalEnd));
		TimeInterval leftInterval = TimeInterval.create(realBegin, mostPossiblyUseful);
		TimeInterval rightInterval = TimeInterval.create(mostPossiblyUseful, realEnd);
		return Observable.zip(
				archiveApi.intervals(camId, mostPossiblyUseful, realBegin, 1000, 0, 5)
						.doOnSubscribe(subscription -> loading.onNext(leftInterval))
						.doOnError(e -> loadFailed.onNext(leftInterval))
						.doOnComplete(() -> loaded.onNext(leftInterval)),
				archiveApi.intervals(camId, mostPossiblyUseful, realEnd, 1000, 0, 5)
						.doOnSubscribe(subscription -> loading.onNext(rightInterval))
						.doOnError(e -> loadFailed.onNext(rightInterval))
						.doOnComplete(() -> loaded.onNext(rightInterval)),
				TimeIntervalList::mergeTouchedLists
		);
	}

	@Override
	public void clear(ThresholdLevel level) {
		cache.clear(level);
	}

	private long screenVisibleMilliSeconds;
	private long pointVisibleMilliSeconds;
	private long collapseToGapMilliSeconds;

	@SuppressWarnings("unused")
	@Override
	public void setScreenVisibleMilliSeconds(long screenVisibleMilliSeconds) {
		this.screenVisibleMilliSeconds = screenVisibleMilliSeconds;
	}

	@SuppressWarnings("unused")
	@Override
	public void setPointVisibleMilliSeconds(long pointVisibleMilliSeconds) {
		this.pointVisibleMilliSeconds = pointVisibleMilliSeconds;
	}

	@SuppressWarnings("unused")
	@Override
	public void setCollapseToGapMilliSeconds(long collapseToGapMilliSeconds) {
		this.collapseToGapMilliSeconds = collapseToGapMilliSeconds;
	}

	@Override
	public Observable<TimeInterval> loadingIntervals() {
		return loading;
	}

	@Override
	public Observable<TimeInterval> loadedIntervals() {
		return loaded;
	}

	@Override
	public Observable<TimeInterval> loadFailedIntervals() {
		return loadFailed;
	}

	@Override
	public Observable<Boolean> hasArchive() {
		return depth().map(interval -> !interval.isEmpty());
	}

	@Override
	public Observable<TimeInterval> depth() {
		return depth(false);
	}

	@Override
	public Observable<TimeInterval> depth(boolean reload) {
		if (reload || cache.isEmpty()) {
			return archiveApi
					.depth(camId)
					.retry(3)
					.map(timeInterval -> timeInterval.moveBeginDate(5000)) // shift the archive begin by 5 seconds
					.doOnNext(newDepth -> cache.add(ThresholdLevel.Year, newDepth))
					.doOnSubscribe(subscription -> loading.onNext(TimeInterval.infinity()))
					.doOnError(e -> loadFailed.onNext(TimeInterval.infinity()))
					.doOnComplete(() -> loaded.onNext(TimeInterval.infinity()));
		}
		return Observable.just(cache.depth());
	}


	@Override
	public Observable<Long> first() {
		return depth()
				.map(TimeInterval::getBeginDateUtc);
	}

	@Override
	public Observable<Long> last() {
		return depth()
				.map(TimeInterval::getEndDateUtc);
	}

	/**
	 * Loads one short span next to utcMillis: 30 s for Second, 12 min for Minute, 5 h for Hour, 1
	 * day for Day. The span lies ahead for Forward and behind for Backward. Example: Hour,
	 * Backward, from 10:00 gives 05:00..10:00. Spillover lets the shift roll across day and month
	 * ends.
	 */
	private Observable<TimeIntervalList> loadFutureOrPast(long utcMillis, ThresholdLevel level, Direction direction) {
		DateTime old = DateTime.forInstant(utcMillis, utc);
		int days = 0;
		int hours = 0;
		int minutes = 0;
		int seconds = 0;
		switch (level) {
			case Second:
				seconds = 30;
				break;
			case Minute:
				minutes = 12;
				break;
			case Hour:
				hours = 5;
				break;
			case Day:
				days = 1;
				break;
		}
		DateTime probablyDesiredTime;
		if (direction == Direction.Forward) {
			probablyDesiredTime = old.plus(0, 0, days, hours, minutes, seconds, 0, DateTime.DayOverflow.Spillover);
		} else {
			probablyDesiredTime = old.minus(0, 0, days, hours, minutes, seconds, 0, DateTime.DayOverflow.Spillover);
		}
		// min and max put the borders in ascending order whatever the direction, so every API call
		// gets begin before end.
		long leftBorder = Math.min(old.getMilliseconds(utc), probablyDesiredTime.getMilliseconds(utc));
		long rightBorder = Math.max(old.getMilliseconds(utc), probablyDesiredTime.getMilliseconds(utc));
		TimeInterval interval = TimeInterval.create(leftBorder, rightBorder);
		Observable<TimeIntervalList> loader;
		switch (level) {
			case Second:
				loader = archiveApi.intervals(camId, leftBorder, rightBorder, 100, 0, 1);
				break;
			case Minute:
				loader = archiveApi.minutes(camId, leftBorder, rightBorder);
				break;
			case Hour:
				loader = archiveApi.hours(camId, leftBorder, rightBorder);
				break;
			case Day:
				loader = archiveApi.days(camId, leftBorder, rightBorder);
				break;
			default:
				// Any other level, such as Year, has a zero-width span and gets an empty list
				// instead of a request, and that list is still cached.
				loader = Observable.just(TimeIntervalList.create(0, 0, new ArrayList<>(), false));
		}
		// Each emitted list is cached under the requested level after the subject hooks have run.
		return loader
				.doOnSubscribe((Disposable disposable) -> loading.onNext(interval))
				.doOnError(e -> loadFailed.onNext(interval))
				.doOnComplete(() -> loaded.onNext(interval))
				.doOnNext(newList -> cache.add(level, newList));

	}

	/**
	 * One stage of the Day, Hour, Minute, Second chain in prev and next. A container that is
	 * already marked or whose time is cached passes on with success reset to false. Otherwise a
	 * span is loaded and the container is re-examined.
	 */
	private Observable<Container> loadIntervalIfNeed(ThresholdLevel level, Container container, Direction direction) {
		if (container.success || cache.contains(level, container.time)) {
			return Observable.zip(Observable.just(container.time), Observable.just(container.near), Observable.just(false), Container::create);
		}
		return loadFutureOrPast(container.time, level, direction)
				.flatMap(loadedList -> {
					// After the load, a cached time recurses once and leaves by the pass-through
					// branch, so this cannot loop.
					if (cache.contains(level, container.time)) {
						return loadIntervalIfNeed(level, container, direction);
					}
					// moveToNearest may set container.near before the values are read here; either
					// way success is true, so the next stage only passes it on, with the flag back
					// at false.
					if (moveToNearest(container, level, direction)) {
						return Observable.zip(Observable.just(container.time), Observable.just(container.near), Observable.just(true), Container::create);
					}
					return Observable.zip(Observable.just(container.time), Observable.just(container.near), Observable.just(true), Container::create);
				});
	}

	/**
	 * Looks for the cached interval just after c.time when going forward, taking its begin, or
	 * just before it when going backward, taking its end. nearTime stays 0 when none is found.
	 */
	private boolean moveToNearest(Container c, ThresholdLevel level, Direction direction) {
		long nearTime = 0;
		TimeInterval upper = null;
		if (direction == Direction.Forward && (upper = cache.get(level).higher(TimeInterval.moment(c.time))) != null) {
			nearTime = upper.getBeginDateUtc();
		}
		if (direction == Direction.Backward) {
			upper = cache.get(level).lower(TimeInterval.moment(c.time));
			if (upper != null) {
				nearTime = upper.getEndDateUtc();
			}
		}
		// Accepts only a candidate closer to time than the current near. With near 0, getDiff
		// equals time T, so N is taken only if it lies in (0, 2T). A missing candidate gives |T -
		// 0| = T, which is not less than T, so the result is false.
		if (Math.abs(c.time - nearTime) < c.getDiff()) {
			c.near = nearTime;
			return true;
		}
		return false;
	}

	/**
	 * Rounds to the nearest multiple of precision through double division. By 1000, 12345 ms
	 * becomes 12000 and 12500 ms becomes 13000.
	 */
	private long roundTimeBy(long timeMillie, double precision) {
		return Math.round(Math.round(timeMillie / precision) * precision);
	}

	/**
	 * Carries the grid time, the snapped time (0 means none) and a success flag through the level
	 * chain; moveToNearest mutates it in place.
	 */
	private static class Container {
		public long time = 0;
		public long near = 0;
		public boolean success;

		public Container(long time, long near, boolean succsess) {
			this.time = time;
			this.success = succsess;
			this.near = near;
		}

		public static Container create(long time, long near, boolean success) {
			return new Container(time, near, success);
		}

		public long getDiff() {
			return Math.abs(this.time - this.near);
		}

		/**
		 * The snapped time wins when set; a result of 0 is dropped by the filter in prev and next.
		 */
		public long getTime() {
			return near != 0 ? near : time;
		}

		@Override
		public String toString() {
			return "time " + DateTime.forInstant(time, utc).format("YYYY.MM.DD hh:mm.ss") + ", near " + DateTime.forInstant(near, utc).format("YYYY.MM.DD hh:mm.ss");
		}
	}

	@Override
	public Observable<Long> prev() {
		final Direction direction = Direction.Backward;
		return depth()
				.map(depth -> {
					DateTime old = DateTime.forInstant(roundTimeBy(this.currentPositionUtc, 1000), utc);
					int n = step;
					int m = old.getMinute();
					// A position already on the grid goes back a full step. 10:37:20 gives o = 7
					// and lands on 10:30:00, while 10:30:45 gives o = 10 and lands on 10:20:00.
					int o = m % n == 0 ? n : m % n;
					DateTime newTime = old.minus(0, 0, 0, 0, o, old.getSecond(), old.getNanoseconds(), DateTime.DayOverflow.FirstDay);
					long result = newTime.getMilliseconds(utc);
					result = result < depth.getBeginDateUtc() ? depth.getBeginDateUtc() : result;
					return Container.create(result, 0, false);
				})
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Day, x, direction))
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Hour, x, direction))
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Minute, x, direction))
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Second, x, direction))
				.map(Container::getTime)
				.filter(d -> d != 0);
	}

	@Override
	public Observable<Long> next() {
		final Direction direction = Direction.Forward;
		return depth(true)
				.map(depth -> {
					DateTime old = DateTime.forInstant(roundTimeBy(this.currentPositionUtc, 1000), utc);
					// 10:37:20 loses 7 min and 20 s to reach 10:30:00, then gains one step to
					// 10:40:00. 10:30:00 also moves on to 10:40:00.
					DateTime newTime = old.minus(0, 0, 0, 0, old.getMinute() % step, old.getSecond(), old.getNanoseconds(), DateTime.DayOverflow.FirstDay);
					newTime = newTime.plus(0, 0, 0, 0, step, 0, 0, DateTime.DayOverflow.FirstDay);
					long result = newTime.getMilliseconds(utc);
					result = result > depth.getEndDateUtc() ? depth.getEndDateUtc() : result;
					return Container.create(result, 0, false);
				})
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Day, x, direction))
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Hour, x, direction))
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Minute, x, direction))
				.flatMap(x -> loadIntervalIfNeed(ThresholdLevel.Second, x, direction))
				.map(Container::getTime)
				.filter(d -> d != 0);
	}

	/**
	 * Picks which side loadFutureOrPast loads and which neighbour moveToNearest takes.
	 */
	private enum Direction {
		Forward, Backward
	}

	/**
	 * The starting point for prev and next; it stays 0 until updateCurrentPosition sets it.
	 */
	private long currentPositionUtc;

	/**
	 * Stores the position in epoch milliseconds that the next prev or next call steps from.
	 */
	@SuppressWarnings("unused")
	@Override
	public void updateCurrentPosition(long currentPosition) {
		this.currentPositionUtc = currentPosition;
	}

	@Override
	public long getCurrentPosition() {
		return this.currentPositionUtc;
	}
}
