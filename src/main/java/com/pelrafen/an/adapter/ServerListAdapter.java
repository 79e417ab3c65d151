/*
 * Shows saved servers under sticky headers in up to three sections: cloud and local, both read
 * from the database, and demo, filtered from the adapter's own server list. The sections are built
 * lazily in refreshSections and cached behind sectionsIsActual. Every change goes through
 * invalidateSections, which clears the flag and notifies, so the next count query rebuilds the
 * sections. Binding picks the buttons by server kind and forwards clicks to the listener.
 */
package com.pelrafen.an.adapter;

import android.content.Context;
import android.graphics.Color;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.amulyakhare.textdrawable.TextDrawable;
import com.amulyakhare.textdrawable.util.ColorGenerator;
import com.annimon.stream.Stream;
import com.pelrafen.an.App;
import com.pelrafen.an.R;
import com.pelrafen.an.adapter.ViewHolders.ServerInfoViewHolder;
import com.pelrafen.an.adapter.ViewHolders.ServerListHeaderHolder;
import com.pelrafen.an.model.Server;
import com.pelrafen.an.model.ServerKind;
import com.pelrafen.an.util.NameHelper;
import com.pelrafen.an.view.SwipeLayout;
import com.codewaves.stickyheadergrid.StickyHeaderGridAdapter;

import java.util.ArrayList;
import java.util.List;

import net.danlew.android.joda.DateUtils;

import org.joda.time.LocalDateTime;

public class ServerListAdapter extends StickyHeaderGridAdapter {

	private List<Server> servers = new ArrayList<>();
	private List<Section> sections = new ArrayList<>();
	private OnClickListener listener;
	private boolean sectionsIsActual;
	/**
	 * Captured when an item view is created and used while binding for the unknown-version text.
	 */
	private Context context;

	public ServerListAdapter(OnClickListener listener) {
		this.listener = listener;
	}

	@Override
	public HeaderViewHolder onCreateHeaderViewHolder(ViewGroup parent, int headerType) {
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.server_list_header, parent, false);
		return new ServerListHeaderHolder(view);
	}

	@Override
	public ItemViewHolder onCreateItemViewHolder(ViewGroup parent, int position) {

		context = parent.getContext();
		View view = LayoutInflater.from(parent.getContext())
				.inflate(R.layout.server_list_item, parent, false);
		return new ServerInfoViewHolder(view);
	}

	@Override
	public void onBindHeaderViewHolder(HeaderViewHolder viewHolder, int sectionIndex) {
		int name = sections.get(sectionIndex).nameStrId;
		((ServerListHeaderHolder) viewHolder).bindItem(name);
	}

	@Override
	public void onBindItemViewHolder(ItemViewHolder viewHolder, int sectionIndex, int itemIndex) {

		ServerInfoViewHolder holder = (ServerInfoViewHolder) viewHolder;
		Server item = sections.get(sectionIndex).servers.get(itemIndex);

		boolean freeServer = App.getDB().isDemoServer(item);
		boolean cloudServer = App.getDB().isCloudServer(item);
		// Demo and cloud servers get a single label button instead of delete, edit and share;
		// tapping the label calls onLongClick, just as a long press does.
		boolean isNotCommonServer = freeServer || cloudServer;

		holder.btnUnchangable.setVisibility(isNotCommonServer ? View.VISIBLE : View.GONE);
		holder.btnDelete.setVisibility(isNotCommonServer ? View.GONE : View.VISIBLE);
		holder.btnEdit.setVisibility(isNotCommonServer ? View.GONE : View.VISIBLE);
		holder.btnShareQR.setVisibility(isNotCommonServer ? View.GONE : View.VISIBLE);

		if (isNotCommonServer) {
			holder.btnUnchangable.setText(freeServer ? R.string.demo : R.string.cloud);

			holder.btnUnchangable.setOnClickListener(v -> {
				if (listener != null) {
					listener.onLongClick(item.getId());
				}
			});
		} else {
			holder.btnDelete.setOnClickListener(v -> {
				if (listener != null) {
					// itemIndex is the index within the section, not within the servers list.
					listener.onDelete(item, itemIndex);
				}
			});

			holder.btnEdit.setOnClickListener(v -> {
				if (listener != null) {
					listener.onLongClick(item.getId());
				}
			});

			holder.btnShareQR.setOnClickListener(v -> {
				if (listener != null) {
					listener.onShareQR(item.getId());
				}
				// Collapses every swiped row after a share.
				SwipeLayout.resetAll();
			});
		}

		holder.server = item;
		holder.name.setText(item.getName() == null ? "" : item.getName());
		holder.version.setText(NameHelper.translateServerName(item.getServerVersionForDisplay()));

		// Used when the translated version string comes out empty.
		if (holder.version.length() == 0)
			holder.version.setText(context.getString(R.string.unknown_version));

		Long lastSeen = item.getLastSeen();

		// A null lastSeen means the server was never seen and -1 means it is offline; any other
		// value is read as epoch milliseconds and shown as relative time after the connected-at
		// label.
		String lastSeenDisplayTextVal = lastSeen == null
				? holder.lastSeen.getContext().getString(R.string.last_seen_never)
				: lastSeen == -1
				? holder.lastSeen.getContext().getString(R.string.offline)
				: holder.lastSeen.getContext().getString(R.string.last_seen_connected_at) + " " + DateUtils.getRelativeTimeSpanString(holder.lastSeen.getContext(), new LocalDateTime(lastSeen), true).toString();

		holder.lastSeen.setText(lastSeenDisplayTextVal);

		int imgRes = !"axxon2".toLowerCase().contains("axxon2") ? R.drawable.unconnected : item.getServerKind() == ServerKind.Intellect ? R.drawable.intellect_sign : item.getServerKind() == ServerKind.AxxonNext ? R.drawable.next_sign : R.drawable.unconnected;

		// An active server shows the connected sign whatever its kind.
		if (item.isActive())
			imgRes = R.drawable.connected;

		TextDrawable drawable = TextDrawable.builder().buildRound(" ", Color.WHITE);
		holder.imageMarkBack.setImageDrawable(drawable);


		// A failed server's mark is replaced by a red "--" circle, drawn over the plain white
		// circle set just above.
		if (item.isFailed()) {
			drawable = TextDrawable.builder().buildRound("--", Color.RED);
			holder.imageMark.setImageDrawable(drawable);
		} else {
			holder.imageMark.setImageResource(imgRes);
		}


		// An offline server (lastSeen -1) gets a grey avatar; otherwise the colour comes from the
		// server's generator string, so the same string always gives the same colour.
		int colorId = item.getLastSeen() != null && item.getLastSeen() == -1
				? holder.image.getResources().getColor(R.color.grey_500)
				: ColorGenerator.MATERIAL.getColor(item.getColorGeneratorString());

		drawable = TextDrawable.builder().buildRound(item.getShortName(), colorId);
		holder.image.setImageDrawable(drawable);

		holder.layout.setOnClickListener(v -> {
			if (listener != null) {
				listener.onClick(item.getId());
			}
		});

		holder.layout.setOnLongClickListener(v -> {
			if (listener != null) {
				listener.onLongClick(item.getId());
			}
			return true;
		});
	}

	@Override
	public int getSectionCount() {
		// Refreshing here means that the first count query after an invalidation rebuilds the
		// sections.
		refreshSections();
		return sections.size();
	}

	@Override
	public int getSectionItemCount(int sectionIndex) {
		refreshSections();
		// An index past the rebuilt sections yields 0 items.
		if (sections.size() > sectionIndex)
			return sections.get(sectionIndex).servers.size();
		return 0;
	}

	/**
	 * сброс всех кешей
	 */
	private void invalidateSections() {
		// The flag is cleared before notifying so that the counts the grid requests in response
		// are rebuilt.
		sectionsIsActual = false;
		notifyAllSectionsDataSetChanged();
	}

	private void refreshSections() {

		if (sectionsIsActual)
			return;

		sectionsIsActual = true;
		// Sections appear in the order cloud, local, demo, and empty ones are left out, so a
		// section's index depends on which sections are present.
		sections = new ArrayList<>();

		List<Server> cloudServers = App.getDB().getCloudServers();
		if (!cloudServers.isEmpty())
			sections.add(new Section(R.string.server_list_header_cloud, cloudServers));

		List<Server> commonServers = App.getDB().getLocalServers();
		if (!commonServers.isEmpty())
			sections.add(new Section(R.string.server_list_header_local, commonServers));

		List<Server> freeServers = Stream.of(servers)
				.filter(x -> App.getDB().isDemoServer(x))
				.toList();
		if (!freeServers.isEmpty())
			sections.add(new Section(R.string.server_list_header_demo, freeServers));
	}


	@Override
	public void onViewRecycled(ViewHolder holder) {
		// Recycling any view collapses every swiped row.
		SwipeLayout.resetAll();
	}

	public List<Server> getList() {
		return servers;
	}

	public void clear() {
		servers.clear();
		// sectionsIsActual stays set, so the sections stay empty until the next add, remove,
		// update or set.
		sections.clear();
		notifyAllSectionsDataSetChanged();
	}

	public void remove(final Server item) {
		// Both branches find the item with equals; the sections are rebuilt only if something was
		// actually removed.
		if (servers.size() > 1) {
			final int position = getItemPosition(item);
			if (position != -1) {
				servers.remove(position);
				invalidateSections();
			}
		} else if (servers.remove(item)) {
			invalidateSections();
		}
	}

	public void add(Server item, int position) {
		// A position past the end puts the item at the front, not the end.
		if (position <= servers.size()) {
			servers.add(position, item);
			invalidateSections();
		} else {
			add(item);
		}
	}

	public void add(Server item) {
		servers.add(0, item);

		invalidateSections();
	}

	public void update(Server server) {
		// Finds the entry by id and replaces it with the new object.
		int index = getItemPositionById(server.getId());

		if (index != -1) {
			servers.set(index, server);
			invalidateSections();
		}
	}


	public void set(List<Server> items) {
		servers.clear();
		servers.addAll(items);

		invalidateSections();
	}


	public int getItemPosition(Server item) {
		return servers.indexOf(item);
	}

	public int getItemPositionById(Long id) {
		for (int position = 0; position < servers.size(); position++) {
			// Comparing longValue lets two distinct Long instances with the same value match.
			if (servers.get(position).getId().longValue() == id.longValue())
				return position;
		}
		return -1;
	}

	public interface OnClickListener {
		void onClick(@NonNull Long id);

		void onDelete(Server server, int position);

		void onLongClick(@NonNull Long id);

		void onShareQR(Long id);
	}

	/**
	 * One header's string resource id together with the servers listed under it.
	 */
	private class Section {
		int nameStrId;
		List<Server> servers;

		Section(int nameStrId, List<Server> servers) {
			this.nameStrId = nameStrId;
			this.servers = servers;
		}

		// sorting by last_seen...
		private int compareByLastSeen(Server left, Server right) {
			final long last_seen_empty = 0;
			long lValue = left.getLastSeen() != null ? left.getLastSeen() : last_seen_empty;
			long rValue = right.getLastSeen() != null ? right.getLastSeen() : last_seen_empty;
			// Newer entries sort first: left 200 and right 100 gives -1. A null lastSeen counts as
			// 0 and so sorts last among non-negative values.
			return rValue < lValue ? -1 : rValue == lValue ? 0 : 1;
		}
	}

}
