/*
 * Shows alarm events in a sticky-header grid, one section per local day with the newest day first,
 * in list, table or tile form. setItems stores the full list and reapplies the last filters.
 * applyFilters builds the filtered list, and onContentUpdated regroups it into sections and
 * refreshes the grid. Binding a row fetches a snapshot frame for the event's time, decodes it,
 * marks the detector bounds and keeps the bitmap in a bounded cache. Click callbacks report
 * indices in the filtered list.
 */
package com.pelrafen.an.adapter;

import android.graphics.Bitmap;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.ViewHolders.events.EventsViewHolderBase;
import com.pelrafen.an.adapter.ViewHolders.events.EventsViewHolderBuilder;
import com.pelrafen.an.adapter.ViewHolders.events.EventsViewHolderHeader;
import com.pelrafen.an.api.intellect.IntellectClient;
import com.pelrafen.an.model.AlarmEvent;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.model.axxonnext.AxxonNextDateTime;
import com.pelrafen.an.model.intellect.Entity;
import com.pelrafen.an.util.BitmapUtils;
import com.pelrafen.an.util.OnItemListener;
import com.pelrafen.an.util.video.BitmapVideoFrame;
import com.pelrafen.an.util.video.Decoder;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

import io.reactivex.Observable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.jetbrains.annotations.NotNull;

import timber.log.Timber;

public class EventsAdapter extends StickyHeaderGridAdapter {

    /**
     * Filtered events, in the order the filters produced; getItem and click callbacks index into
     * this list, not into the sections.
     */
    private ArrayList<AlarmEvent> mEventItemsFiltered = new ArrayList<>();
    private ArrayList<AlarmEvent> mEventItemsAll = new ArrayList<>();
    /**
     * The last filters applied, kept so that setItems can reapply them to new data.
     */
    private List<String> filtersByEntityId = new ArrayList<>();
    private List<String> filtersByType = new ArrayList<>();
    private List<String> filtersByTag = new ArrayList<>();
    private List<Section> sections = new ArrayList<>();
    private OnItemListener listener;
    /**
     * Snapshots keyed by the event's hashCode. The sorted map lets eviction drop the smallest
     * keys, which says nothing about age or use.
     */
    private TreeMap<Integer, Bitmap> tinySnapshotCache = new TreeMap<>();
    private static final int imageCacheMaxSize = 100;
    private Appearance mAppearance;

    /**
     * One day of filtered events plus its header text; the field named servers holds that day's
     * events.
     */
    private class Section {

        String name;
        List<AlarmEvent> servers;

        Section(String name, List<AlarmEvent> a) {
            this.name = name;
            this.servers = a;
        }

        public AlarmEvent get(int i) {
            return servers.get(i);
        }

        public int size() {
            return servers.size();
        }

    }


    public enum Appearance {LIST, TABLE, TILE}


    public EventsAdapter(Appearance appearance) {
        mAppearance = appearance;
    }

    @Override public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.event_list_header, parent, false);
        return new EventsViewHolderHeader(view);
    }

    @Override public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int viewType) {
        return EventsViewHolderBuilder.create(mAppearance, parent);
    }

    @Override public void onBindItemViewHolder(ItemViewHolder holder, int sectionIndex, final int itemIndex) {
        final AlarmEvent event = sections.get(sectionIndex).get(itemIndex);
        final EventsViewHolderBase holder1 = (EventsViewHolderBase) holder;
        holder1.bind(event);
        holder1.getInfoClickableView().setOnClickListener(v -> {
            // Reports the event's position in the filtered list, the one getItem takes.
            if (listener != null) listener.onClk(mEventItemsFiltered.indexOf(event));
        });

        // Equal hash codes share one cached bitmap, so a collision would show another event's
        // image.
        int hash = event.hashCode();
        Bitmap cache = tinySnapshotCache.get(hash);
        if (cache != null) {
            holder1.setImage(cache);
        } else {
            // The frame is fetched on the io scheduler and decoded on the computation scheduler.
            // Frames without a bitmap are dropped. The holder shows an hourglass while loading and
            // a warning icon on error.
            holder1.setLoading(App.getClient().media(event.entityId).frame(holder1.getImageSize(), event.dateUtc)
                    .subscribeOn(Schedulers.io())
                    .flatMap(Decoder::decodeMjpeg)
                    .subscribeOn(Schedulers.computation())
                    .filter(frame -> (frame != null) && (frame.getBitmap() != null))
                    .map(BitmapVideoFrame::getBitmap)
                    .map(bitmap -> BitmapUtils.curveObjectBounds(bitmap, event.getDetectorBounds()))
                    .observeOn(AndroidSchedulers.mainThread())
                    .doOnSubscribe(d -> holder1.setImage(R.drawable.ic_hourglass_empty_48dp))
                    .subscribe(bitmap -> {
                        holder1.setImage(bitmap);
                        cacheImage(hash, bitmap);
                    }, error -> holder1.setImage(R.drawable.ic_warning_48dp)));
        }
    }

    /**
     * When a put takes the cache past 100 entries, the 14 lowest keys are removed. Example: the
     * 101st entry leaves 87.
     */
    private void cacheImage(int key, Bitmap bitmap) {
        tinySnapshotCache.put(key, bitmap);
        if (tinySnapshotCache.size() > imageCacheMaxSize)
            for (int i=14; i>0; i--) {
                Integer firstKey = tinySnapshotCache.firstKey();
                tinySnapshotCache.remove(firstKey);
            }
    }

    @Override public void onBindHeaderViewHolder(HeaderViewHolder holder, int sectionIndex) {
        final String name = sections.get(sectionIndex).name;
        EventsViewHolderHeader headerHolder = (EventsViewHolderHeader) holder;
        headerHolder.bind(name);
    }

    @Override public int getSectionCount() {
        return sections.size();
    }

    @Override public int getSectionItemCount(int section) {
        return sections.get(section).size();
    }

    /**
     * Keeps the stored filters, so the next setItems filters the new data the same way.
     */
    public void clear() {
        mEventItemsAll.clear();
        mEventItemsFiltered.clear();
        onContentUpdated();
    }

    public void setItems(List<AlarmEvent> items) {
        mEventItemsAll.clear();
        mEventItemsAll.addAll(items);
        applyFilters(filtersByEntityId, filtersByType, filtersByTag);
    }

    public AlarmEvent getItem(int position) {
        return mEventItemsFiltered.get(position);
    }

    /**
     * Hash of the event's local date string, so all events of one local day share an id.
     */
    public long getSectionId(AlarmEvent item) {
        return AxxonNextDateTime.from(item.dateUtc).toLocalDateString().hashCode();
    }

    private void onContentUpdated() {

        // Each section is named from its first event's local date, which matches the whole group
        // by construction; groupBy keeps no order, so the newest day comes first by sorting.
        sections = Stream.of(mEventItemsFiltered).groupBy(item -> getSectionId(item)).map(Map.Entry::getValue)
                .sortBy(e -> -e.get(0).dateUtc)
                .map(e -> new Section(
                        AxxonNextDateTime.from(e.get(0).dateUtc).toLocalDateString(),
                        e))
                .toList();
        notifyAllSectionsDataSetChanged();
    }

    public void clearFilter() {
        applyFilters(Collections.emptyList(), Collections.emptyList(), Collections.emptyList());
    }

    /**
     * An empty list disables its filter; non-empty filters must all match. With tags, the source
     * is the events stored in the local database for those lists, not the items given to setItems.
     */
    public void applyFilters(@NotNull List<String> entityIdlist, @NotNull List<String> typelist, @NotNull List<String> tagList) {

        String f = "applyFilters";
        Timber.d(f);
        for (String s : entityIdlist)
            Timber.d("\t filter %s", s);
        for (String s : typelist)
            Timber.d("\t filter %s", s);
        for (String s : tagList)
            Timber.d("\t filter %s", s);

        filtersByEntityId = entityIdlist;
        filtersByType = typelist;
        filtersByTag = tagList;

        List<String> realObjectsFilter = makeFiltersList(entityIdlist);

        List<AlarmEvent> withListTagsFiltered = tagList.isEmpty() ? mEventItemsAll : new ArrayList<>();
        if (!tagList.isEmpty())
            for (String listId : tagList) {
                withListTagsFiltered.addAll(App.getDB().getEventsFromList(listId));
            }

        List<AlarmEvent> list = Stream.of(withListTagsFiltered)
                .filter((AlarmEvent ev) -> realObjectsFilter.isEmpty() || realObjectsFilter.contains(ev.entityId) || realObjectsFilter.contains(ev.sourceId))
                .filter(item -> typelist.isEmpty() || typelist.contains(item.type))
                .toList();
        mEventItemsFiltered.clear();
        mEventItemsFiltered.addAll(list);
        onContentUpdated();
    }

    private List<String> makeFiltersList(List<String> entityIdlist) {

        // For other server kinds the ids are used unchanged.
        List<String> realObjectsFilter = entityIdlist;
        // For Intellect, expand the filter to all objects of the same region
        if (App.hasClient() && App.getClient().serverKind() == ServerKind.Intellect) {
            // This observable is subscribed once for the outer filter and again for each matching
            // object inside flatMap.
            Observable <Entity> objects = ((IntellectClient)App.getClient().realClient()).objects();
            // Blocks until the object list completes. Each matching object is expanded
            // to its region; a null region matches only that object itself.
            realObjectsFilter = objects.filter(ent -> entityIdlist.contains(ent.id))
                    .flatMap(filteredObj -> objects.filter(obj -> (filteredObj.regionId != null) && StringUtils.equals(filteredObj.regionId, obj.regionId)  ||  StringUtils.equals(filteredObj.id, obj.id)))
                    .map(ent -> ent.id)
                    .toList().blockingGet();
        }
        return realObjectsFilter;
    }

    public void setItemLsr(@NonNull OnItemListener l) {
        listener = l;
    }

    /**
     * Lets event holders release their own state when they are reused.
     */
    @Override public void onViewRecycled(ViewHolder holder) {
        super.onViewRecycled(holder);

        if (holder instanceof EventsViewHolderBase)
            ((EventsViewHolderBase)holder).onRecycled();
    }
}
