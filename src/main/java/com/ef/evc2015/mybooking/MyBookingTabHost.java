/*
 * Drives a ViewPager with one page per class type the mode allows. In PLGL mode, PL is at index 0
 * and GL at index 1; a single mode has one page at index 0. getTab turns an index into a tab and
 * is used by the adapter, the page listener and tab highlighting. The adapter records the
 * fragments the pager creates or restores in fragmentHolder and glFragment. The refresh, survey
 * and back methods forward to those fragments and return quietly while they are null. init must
 * run before any other method.
 */
package com.ef.evc2015.mybooking;

import android.content.Context;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.ef.evc.classroom.tracking.AdobeTrackManager;
import com.ef.evc2015.R;
import com.ef.evc2015.utils.Logger;

import java.util.ArrayList;

public class MyBookingTabHost implements View.OnClickListener {
    private static final String TAG = MyBookingTabHost.class.getSimpleName();

    enum TabMode { PLGL, OnlyPL, OnlyGL };

    /**
     * None is returned for any index the current mode has no page for.
     */
    enum Tab { PL, GL, None }

    private TabMode mode;

    private TextView plTabView;
    private TextView glTabView;
    private ViewPager viewPager;

    private FragmentManager fragmentManager;

    /**
     * Filled with PL then GL, so list positions match pager indexes in PLGL mode.
     */
    private ArrayList<View> tabViews = new ArrayList<>();
    private FragmentPagerAdapter pagerAdapter;

    private FragmentHolder fragmentHolder;
    private PLFragment plFragment;
    private GLFragment glFragment;

    public MyBookingTabHost(TabMode mode) {
        this.mode = mode;
    }

    public void init(Context context, ViewGroup myBookingTabHostContainer) {
        // Fragments need a FragmentActivity's support manager. Without one, init returns with no
        // views or adapter built.
        if ( !(context instanceof FragmentActivity) ) {
            Logger.e(TAG, "context must be a FragmentActivity!");
            return;
        }

        LayoutInflater inflater = LayoutInflater.from(context);
        // With a root given, inflate attaches the layout to the container and returns the
        // container, so the lookups below search inside it.
        View view = inflater.inflate(R.layout.view_tab_host_mybooking, myBookingTabHostContainer);

        View tabs = view.findViewById(R.id.layout_tabs);
        plTabView = (TextView) view.findViewById(R.id.tv_tab_pl);
        glTabView = (TextView) view.findViewById(R.id.tv_tab_gl);
        viewPager = (ViewPager) view.findViewById(R.id.viewPager);

        tabViews.add(plTabView);
        tabViews.add(glTabView);

        // The tab bar is shown and clickable only in PLGL mode; single-mode hosts show just the
        // page.
        if (mode == TabMode.PLGL) {
            tabs.setVisibility( View.VISIBLE );
            plTabView.setOnClickListener(this);
            glTabView.setOnClickListener(this);
        }
        else {
            tabs.setVisibility( View.GONE );
        }

        fragmentManager = ((FragmentActivity)context).getSupportFragmentManager();

        pagerAdapter = new FragmentPagerAdapter(fragmentManager) {

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // The superclass may hand back a fragment restored by the FragmentManager without
                // calling getItem. The fields are therefore captured here so they point at the
                // live instance. A GL fragment also learns at once whether it is on the current
                // page.
                Object item = super.instantiateItem(container, position);
                if (item instanceof FragmentHolder) {
                    fragmentHolder = (FragmentHolder) item;
                } else if (item instanceof GLFragment) {
                    glFragment = (GLFragment) item;
                    glFragment.setActive(getTab(viewPager.getCurrentItem()) == Tab.GL);
                }
                return item;
            }

            @Override
            public Fragment getItem(int i) {
                Logger.d(TAG, "getItem:" + i);
                // Reuses the cached fragment or creates one. An index mapped to None gives null.
                Tab tab = getTab(i);
                switch (tab) {
                    case PL:
                        return getHolderFragment();
                    case GL:
                        return getGLFragment();
                }
                return null;
            }

            @Override
            public int getCount() {
                // PLGL has two pages and each single mode has one.
                switch (mode) {
                    case PLGL:
                        return 2;
                    case OnlyPL:
                        return 1;
                    case OnlyGL:
                        return 1;
                }
                return 1;
            }
        };

        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int i) {
                Logger.d(TAG, "onPageSelected:" + i);
                // Highlighting and the GL active flag are updated before the tab switch is
                // tracked.
                updateTabSelection(i);
                Tab tab = getTab(i);
                switch (tab) {
                    case PL:
                        AdobeTrackManager.trackGLAction("action.ClassTypeSwitch", "PL");
                        break;
                    case GL:
                        AdobeTrackManager.trackGLAction("action.ClassTypeSwitch", "GL");
                        break;
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });

        // In OnlyGL mode, index 0 is the GL page.
        viewPager.setCurrentItem(0); // PL in id 0
        updateTabSelection(0);
    }

    public Tab getTab(int i) {
        // For example, OnlyGL with i = 0 gives GL, while i = 1 falls through to None.
        switch (mode) {
            case PLGL:
                if ( i == 0 )
                    return Tab.PL;
                else if (i == 1)
                    return Tab.GL;
                break;
            case OnlyPL:
                if ( i == 0 )
                    return Tab.PL;
                break;
            case OnlyGL:
                if ( i == 0 )
                    return Tab.GL;
                break;
        }
        return Tab.None;
    }

    private FragmentHolder getHolderFragment() {
        if ( fragmentHolder == null ) {
            fragmentHolder = new FragmentHolder();
        }
        return fragmentHolder;
    }

    private GLFragment getGLFragment() {
        if ( glFragment == null ) {
            glFragment = GLFragment.newInstance();
        }
        return glFragment;
    }

    @Override
    public void onClick(View v) {
        // A null fragmentManager means init returned early. Clicks are also ignored unless both
        // tabs exist.
        if ( fragmentManager == null )
            return;
        if ( mode != TabMode.PLGL )
            return;
        switch (v.getId()) {
            case R.id.tv_tab_pl:
                viewPager.setCurrentItem(0);
                break;
            case R.id.tv_tab_gl:
                viewPager.setCurrentItem(1);
                break;
        }
    }

    /**
     * Highlights the matching tab view. It also tells the GL fragment whether its page is active,
     * if that fragment exists yet.
     */
    private void updateTabSelection(int activeTabIndex) {
        for (int i = 0; i < tabViews.size(); i++) {
            tabViews.get(i).setSelected(i == activeTabIndex);
        }
        boolean glActive = getTab(activeTabIndex) == Tab.GL;
        if (glFragment != null)
            glFragment.setActive(glActive);
    }

    void refreshPage(boolean showLoading) {
        // The PL fragment is looked up again from the holder on every call, so it follows whatever
        // the holder currently holds.
        plFragment = fragmentHolder != null ? fragmentHolder.getPLFragment() : null;
        if (plFragment != null) {
            plFragment.reloadMyBooking(showLoading);
        }
    }

    public void onSurveyResult(int resultCode, Intent intent) {
        if (glFragment != null) {
            glFragment.onSurveyResult(resultCode, intent);
        }
    }

    public void finishPLSurvey(int classId) {
        plFragment = fragmentHolder != null ? fragmentHolder.getPLFragment() : null;
        if (plFragment != null) {
            plFragment.finishSurvey(classId);
        }
    }

    public void setCurrentTab(Tab tab) {
        // A request for a tab the mode does not have is ignored. GL maps to index 1 in PLGL and to
        // index 0 in OnlyGL.
        switch (tab) {
            case PL:
                if ( mode == TabMode.PLGL || mode == TabMode.OnlyPL)
                    viewPager.setCurrentItem(0);
                break;
            case GL:
                if ( mode == TabMode.PLGL )
                    viewPager.setCurrentItem(1);
                else if ( mode == TabMode.OnlyGL )
                    viewPager.setCurrentItem(0);
                break;
        }
    }

    public boolean backPressHandled() {
        // Returns false before the holder exists, which lets the activity fall back to the default
        // back handling.
        if ( fragmentHolder != null ) {
            return fragmentHolder.backPressHandled();
        }
        return false;
    }

    /**
     * Returns false before the holder exists; otherwise it returns the holder's own answer.
     */
    public boolean backToHome() {
        if (fragmentHolder != null) {
            return fragmentHolder.backToHome();
        }
        return false;
    }
}
