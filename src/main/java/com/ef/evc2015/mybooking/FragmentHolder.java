/*
 * Hosts a stack of PLFragment pages in its child fragment manager and keeps MyBookingActivity's
 * title and frame info in step with the top page. onViewCreated clears any restored stack and adds
 * a home page. Each page gets the listener built in onCreate and uses it to push a new page on
 * top, with a back stack entry named by that page's tag. plFragment tracks the top page.
 * backPressHandled and backToHome pop entries and then find the new top page through that shared
 * name.
 */
package com.ef.evc2015.mybooking;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.ef.evc2015.R;

public class FragmentHolder extends Fragment {
    /**
     * The page currently on top, or null until onViewCreated runs.
     */
    private PLFragment plFragment;
    /**
     * Tag of the home page, the back stack entry that backToHome pops down to.
     */
    private int homePageTag;

    private OnNewInnerFragmentListener newInnerFragmentListener;

    public interface OnNewInnerFragmentListener{
        void onNewPLFragment(String url, String title, boolean swipeRefreshDisabled, boolean selfRefresh);
    }

    public FragmentHolder() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Created before the view exists so the home page can receive it. It hands itself to each
        // new page, so pushed pages can push further pages.
        newInnerFragmentListener = new OnNewInnerFragmentListener() {
            @Override
            public void onNewPLFragment(String url, String title, boolean swipeRefreshDisabled, boolean selfRefresh) {
                PLFragment plFragment = PLFragment.newInstance(url, title, swipeRefreshDisabled, selfRefresh, newInnerFragmentListener);
                FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
                // The entry name and the fragment tag are the same string, which lets the back
                // methods turn the top entry back into its fragment.
                transaction.addToBackStack(String.valueOf(plFragment.getCurrentPageTag()));
                // Using add rather than replace keeps the lower pages in the container underneath.
                transaction.add(R.id.frameLayout_holder, plFragment, String.valueOf(plFragment.getCurrentPageTag()))
                        .commit();

                MyBookingActivity myBookingActivity = ((MyBookingActivity) getActivity());
                myBookingActivity.setPageTitle(plFragment.getCurrentPageTitle());
                // Pushed pages report false here, while the home page reports true.
                myBookingActivity.updateFrameInfo(false);

                // The old top page loses its top-layer flag before the reference moves to the new
                // page.
                if (null != FragmentHolder.this.plFragment) {
                    FragmentHolder.this.plFragment.setIsTopLayer(false);
                }

                FragmentHolder.this.plFragment = plFragment;
            }
        };
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_holder, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Pages restored into the child fragment manager have lost their url and listener, so
        // they are dropped and the stack starts again from a new home page.
        getChildFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);

        plFragment = PLFragment.newInstance(newInnerFragmentListener);
        // Kept so backToHome can pop back to this entry.
        homePageTag = plFragment.getCurrentPageTag();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.addToBackStack(String.valueOf(plFragment.getCurrentPageTag()));
        transaction.add(R.id.frameLayout_holder, plFragment, String.valueOf(plFragment.getCurrentPageTag()))
                .commit();

        MyBookingActivity myBookingActivity = ((MyBookingActivity) getActivity());
        // The home page takes over the activity's current title instead of setting a new one.
        plFragment.persistActivityPageTitle(myBookingActivity.getPageTitle());
        myBookingActivity.updateFrameInfo(true);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns false when only one entry is left, so the home page is never popped here and the
     * caller handles the back press. With [home, A, B], it pops B, reads A's name from the new top
     * entry, makes A the top page and refreshes it.
     */
    public boolean backPressHandled(){
        boolean backPressHandled = false;

        if (getChildFragmentManager().getBackStackEntryCount() > 1) {
            FragmentManager fragmentManager = getChildFragmentManager();
            // The immediate pop updates the stack before the top entry is read on the next line.
            backPressHandled = fragmentManager.popBackStackImmediate();
            plFragment = (PLFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
            MyBookingActivity myBookingActivity = ((MyBookingActivity) getActivity());
            myBookingActivity.setPageTitle(plFragment.getCurrentPageTitle());
            myBookingActivity.updateFrameInfo(isOnPrimaryFrame());
            plFragment.setIsTopLayer(true);
            plFragment.backRefresh();
        }

        return backPressHandled;
    }

    public boolean backToHome(){
        boolean backPressHandled = false;

        if (getChildFragmentManager().getBackStackEntryCount() > 1){
            FragmentManager fragmentManager = getChildFragmentManager();
            // Flag 0 pops the entries above the named one and keeps that entry, so [home, A, B]
            // becomes [home]. A false result, such as when the tag is not found, leaves the state
            // unchanged.
            backPressHandled = fragmentManager.popBackStackImmediate(String.valueOf(homePageTag), 0);

            if (backPressHandled) {
                plFragment = (PLFragment) fragmentManager.findFragmentByTag(fragmentManager.getBackStackEntryAt(fragmentManager.getBackStackEntryCount() - 1).getName());
                MyBookingActivity myBookingActivity = ((MyBookingActivity) getActivity());
                myBookingActivity.setPageTitle(plFragment.getCurrentPageTitle());
                myBookingActivity.updateFrameInfo(isOnPrimaryFrame());
                plFragment.setIsTopLayer(true);
                plFragment.backRefresh();
            }
        }
        return backPressHandled;
    }

    PLFragment getPLFragment() {
        return plFragment;
    }

    public boolean isOnPrimaryFrame(){
        // Before any page exists, this reports true.
        if (null == plFragment) return true;

        return plFragment.getIsPrimary();
    }
}
