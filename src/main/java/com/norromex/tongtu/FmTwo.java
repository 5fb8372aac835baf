/*
 * Hosts a ViewPager holding a single FmTwoView page. The view and adapter are built only on the
 * first onCreateView, and the cached view is returned after that.
 */
package com.norromex.tongtu;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

public class FmTwo extends Fragment {
    private ViewPager vp_;      // viewpager
    private View view;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Later calls return the first inflation, so the page list and adapter are created once
        // per fragment instance.
        if(view == null){
            view = inflater.inflate(R.layout.fm_two, container, false);

            vp_ = view.findViewById(R.id.fm_two_viewPager);

            List<Fragment> list = new ArrayList<Fragment>();
            list.add(new FmTwoView());

            // The page is a child of this fragment, so the child fragment manager keeps it.
            FmOneAdapter adapter = new FmOneAdapter(getChildFragmentManager(), list);
            vp_.setAdapter(adapter);
            vp_.setCurrentItem(0);
        }

        return view;
    }
}
