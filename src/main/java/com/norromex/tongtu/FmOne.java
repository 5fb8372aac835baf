/*
 * Builds a top tab strip and a ViewPager from the same list returned by TabTopDb(0).getSelected():
 * one radio button and one FmWeb page per entry, each page given its entry as the name argument.
 * Tapping a tab moves the pager. Swiping the pager checks the matching tab and scrolls the strip
 * to centre it, and the checked tab is styled larger and black. The inflated root view is kept
 * across onCreateView calls, and InfoSync notifications make the pager adapter refresh.
 */
package com.norromex.tongtu;

import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

public class FmOne extends Fragment implements Observer{

    private ViewPager vp_;
    private RadioGroup rg_;
    private HorizontalScrollView hv_;
    /**
     * Index of the currently styled tab; it is -1 before the first check, so there is no earlier
     * button to restyle.
     */
    private int lastIdx = -1;
    /**
     * Cached root view, built once, so tabs and pages are not rebuilt when the fragment's view is
     * created again.
     */
    private View view;
    private TabTopDb tabDb = new TabTopDb(0);
    /**
     * Registers in the constructor, so updates can arrive before the view exists; update guards on
     * vp_ for that case.
     */
    public FmOne(){
        InfoSync.getInstance().addObserver(this);
    }
    public void update(Observable o, Object arg) {
        if (vp_ != null) //还没有创建视图时不需要刷新
            vp_.getAdapter().notifyDataSetChanged();
    }
    @Override
    public void onDestroy() {
        InfoSync.getInstance().deleteObserver(this);
        super.onDestroy();
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        if (view == null){
            view = inflater.inflate(R.layout.fm_one, container, false);
            vp_ = view.findViewById(R.id.fm_one_viewPager);
            vp_.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
                @Override
                public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

                }
                @Override
                public void onPageSelected(int position) {
                    setTab(position);
                }
                @Override
                public void onPageScrollStateChanged(int state) {
                }
            });
            hv_ = view.findViewById(R.id.fm_one_hv);

            rg_ = view.findViewById(R.id.fm_one_rg);
            rg_.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
                public void onCheckedChanged(RadioGroup group, int checkedId) {
                    // Button ids equal their tab index (set in initTab), so checkedId serves both
                    // as the child position and as the pager item. Styling changes only when the
                    // tab differs, but the pager always moves.
                    if (checkedId != lastIdx){
                        if (lastIdx>=0) {
                            RadioButton lastButton = (RadioButton) rg_.getChildAt(lastIdx);
                            lastButton.setTextSize(18);
                            lastButton.setTextColor(getResources().getColor(R.color.gray));
                        }
                        RadioButton currentBtn = (RadioButton)rg_.getChildAt(checkedId);
                        currentBtn.setTextSize(20);
                        currentBtn.setTextColor(Color.BLACK);
                        lastIdx = checkedId;
                    }
                    vp_.setCurrentItem(checkedId);
                }
            });
            initTab(inflater);
            initView();
        }
        //缓存的rootView需要判断是否已经被加过parent，
        // 如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup)view.getParent();
        if (parent != null){
            parent.removeView(view);
        }
        return view;
    }

    private void initView(){

        // Pages are created in the same order as the tabs, so index i means the same entry in
        // both.
        List<Fragment> fmList = new ArrayList<>();
        List<String> tabList = tabDb.getSelected();
        for (int i=0;i<tabList.size();i++){
            FmWeb fmWeb = new FmWeb();
            Bundle bundle=new Bundle();
            bundle.putString("name",tabList.get(i));
            fmWeb.setArguments(bundle);
            fmList.add(fmWeb);
        }

        FmOneAdapter adapter = new FmOneAdapter(getChildFragmentManager(), fmList);
        vp_.setAdapter(adapter);

        // Keeps up to two pages on each side of the current one alive.
        vp_.setOffscreenPageLimit(2);//2个页面不会被销毁
        vp_.setCurrentItem(0);
    }
    private void initTab(LayoutInflater inflater){
        List<String> tabList = tabDb.getSelected();
        for(int i=0;i<tabList.size();i++){
            RadioButton radioButton = (RadioButton)inflater.inflate(R.layout.tab_top_title,null);
            // Using the index as the id lets the check listener and setTab treat it as a child
            // position. The check(0) below fires the listener, which styles the first tab.
            radioButton.setId(i);
            radioButton.setText(tabList.get(i));
            RadioGroup.LayoutParams lp = new RadioGroup.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rg_.addView(radioButton,lp);
        }
        rg_.check(0);
    }
   /**
    * Centres tab i by scrolling to the tab's middle minus half the screen width. For example, left
    * 600, width 200 and screen 1080 give 600 + 100 - 540 = 160; negative results are clamped by
    * the scroll view to the start.
    */
   private void setTab(int i){
       RadioButton rb = (RadioButton)rg_.getChildAt(i);
       rb.setChecked(true);
       int left = rb.getLeft();
       int width = rb.getMeasuredWidth();
       DisplayMetrics outMetrics = new DisplayMetrics();
       getActivity().getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
       int screenWidth = outMetrics.widthPixels;
       int len = left + width/2 - screenWidth/2;
       hv_.smoothScrollTo(len,0);
   }

}
