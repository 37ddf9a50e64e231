package com.renleren.common;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.View;
import android.widget.TabHost;

import java.util.HashMap;

/**
 * An activity whose TabHost tabs swap fragments in a container view; each fragment is added with
 * its tab's tag.
 */
public class CFTabFragmentActivity extends CFActivity implements TabHost.OnTabChangeListener {

    /** A tab's fragment class and arguments. */
    public static class TabInfo {
        private final String tag;
        private final Class<?> fragmentClass;
        private final Bundle args;
        private Fragment fragment;

        public TabInfo(String tag, Class<?> fragmentClass, Bundle args) {
            this.tag = tag;
            this.fragmentClass = fragmentClass;
            this.args = args;
        }
    }

    /** Tab content stand-in: the real content is the fragment in the container. */
    private static class EmptyTabContent implements TabHost.TabContentFactory {
        private final Context context;

        EmptyTabContent(Context context) {
            this.context = context;
        }

        @Override
        public View createTabContent(String tag) {
            View v = new View(context);
            v.setMinimumWidth(0);
            v.setMinimumHeight(0);
            return v;
        }
    }

    protected TabHost mTabHost;
    private final HashMap<String, TabInfo> tabs = new HashMap<>();
    private TabInfo currentTab;
    private int realTabContentId;

    /** Sets up android.R.id.tabhost; fragments go into realTabContentId. */
    protected void initialiseTabHost(int realTabContentId) {
        this.realTabContentId = realTabContentId;
        mTabHost = (TabHost) findViewById(android.R.id.tabhost);
        mTabHost.setup();
        mTabHost.setOnTabChangedListener(this);
    }

    protected static void addTab(CFTabFragmentActivity activity, TabHost tabHost, TabHost.TabSpec spec, TabInfo info) {
        spec.setContent(new EmptyTabContent(activity));
        String tag = spec.getTag();
        // A fragment restored with the activity stays detached until its tab is chosen.
        FragmentManager fm = activity.getSupportFragmentManager();
        info.fragment = fm.findFragmentByTag(tag);
        if (info.fragment != null && !info.fragment.isDetached()) {
            fm.beginTransaction().detach(info.fragment).commit();
            fm.executePendingTransactions();
        }
        activity.tabs.put(tag, info);
        // The first tab would select itself here; the activity chooses its first tab itself.
        tabHost.setOnTabChangedListener(null);
        tabHost.addTab(spec);
        tabHost.setOnTabChangedListener(activity);
    }

    @Override
    public void onTabChanged(String tag) {
        TabInfo newTab = tabs.get(tag);
        if (newTab == null || newTab == currentTab) return;
        FragmentManager fm = getSupportFragmentManager();
        FragmentTransaction ft = fm.beginTransaction();
        if (currentTab != null && currentTab.fragment != null) ft.detach(currentTab.fragment);
        if (newTab.fragment == null) {
            newTab.fragment = Fragment.instantiate(this, newTab.fragmentClass.getName(), newTab.args);
            ft.add(realTabContentId, newTab.fragment, newTab.tag);
        } else {
            ft.attach(newTab.fragment);
        }
        currentTab = newTab;
        ft.commit();
        fm.executePendingTransactions();
    }
}
