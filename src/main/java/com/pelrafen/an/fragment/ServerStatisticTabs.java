/*
 * Builds the statistics screen as a ViewPager of three child fragments, with a TabLayout that
 * takes its tabs from the same pager adapter. The view is inflated and bound in onCreateView, and
 * the pager and tabs are wired in onViewCreated, which needs the bound fields. The adapter works
 * through the child fragment manager, so the tab fragments are nested in this screen and go away
 * with it. Each resume calls setupArrowButton.
 */
package com.pelrafen.an.fragment;

import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.pelrafen.an.App;
import com.pelrafen.an.R;

/**
 * Server statistics screen: summary, audit journal and push notification tabs. All three tabs
 * stay alive together, because the audit tab gets its host list from the summary tab over the Rx
 * event bus (HostsLoadedEvent).
 */
public class ServerStatisticTabs extends BaseFragment {

    @BindView(R.id.tabs)
    TabLayout tabs;
    @BindView(R.id.pager)
    ViewPager pager;

    /**
     * Every screen made through this factory is reported to analytics as shown.
     */
    public static ServerStatisticTabs newInstance() {
        ServerStatisticTabs fragment = new ServerStatisticTabs();
        App.getAnalytics().screenShown(fragment);
        return fragment;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_server_statistic_tabs, container, false);
        // The unbinder is stored so that the base class can clear these bindings when the view is
        // destroyed.
        unbinder = ButterKnife.bind(this, view);
        return view;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The child fragment manager, not the activity's, keeps the tab fragments nested in this
        // screen.
        pager.setAdapter(new TabsAdapter(getChildFragmentManager()));
        // Keeps the pages on both sides of the current one, that is all of them.
        pager.setOffscreenPageLimit(TabsAdapter.TAB_COUNT - 1);
        // Called after setAdapter, so the tabs are built from this adapter's page count and
        // titles.
        tabs.setupWithViewPager(pager);
    }

    @Override
    public void onResume() {
        super.onResume();
        setupArrowButton();
    }

    @Override
    protected String getSubtitle() {
        return getString(R.string.server_statistics);
    }

    /**
     * The tabs show the macro actions menu themselves, the current tab only.
     */
    @Override
    protected boolean isMacroActionsMenuAvailable() {
        return false;
    }

    /**
     * The pager calls getItem only for a page that has no fragment yet. The class is inner, not
     * static, so getPageTitle can use the outer fragment's getString.
     */
    private class TabsAdapter extends FragmentPagerAdapter {
        static final int TAB_COUNT = 3;

        TabsAdapter(FragmentManager fragmentManager) {
            super(fragmentManager);
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    return ServerStatisticSummaryTab.newInstance();
                case 1:
                    return ServerStatisticAuditTab.newInstance();
                // getCount is 3, so positions run from 0 to 2 and the default branch serves
                // position 2, the push tab.
                default:
                    return ServerStatisticPushTab.newInstance();
            }
        }

        @Override
        public int getCount() {
            return TAB_COUNT;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getString(R.string.server_statistics_tab_summary);
                case 1:
                    return getString(R.string.server_statistics_tab_audit);
                // As in getItem, position 2 reaches the default branch, keeping each title at the
                // same position as its tab.
                default:
                    return getString(R.string.push_notifications);
            }
        }
    }
}
