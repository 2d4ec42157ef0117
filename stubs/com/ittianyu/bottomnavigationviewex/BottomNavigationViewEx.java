/*
 * Stand-in for BottomNavigationViewEx (not served): the support library's BottomNavigationView with the
 * calls the home screen makes - no animation or shifting, item height, icon sizes and margins, and a
 * ViewPager kept in step with the selected item.
 */
package com.ittianyu.bottomnavigationviewex;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.design.bottomnavigation.LabelVisibilityMode;
import android.support.design.internal.BottomNavigationMenuView;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class BottomNavigationViewEx extends BottomNavigationView {
    private int itemHeight;
    private ViewPager viewPager;
    private boolean smoothScroll;
    private OnNavigationItemSelectedListener listener;

    public BottomNavigationViewEx(Context context, AttributeSet attrs) {
        super(context, attrs);
        super.setOnNavigationItemSelectedListener(new OnNavigationItemSelectedListener() {
            @Override
            public boolean onNavigationItemSelected(@NonNull MenuItem item) {
                if (viewPager != null) {
                    viewPager.setCurrentItem(indexOf(item), smoothScroll);
                }
                return listener == null || listener.onNavigationItemSelected(item);
            }
        });
    }

    private int indexOf(MenuItem item) {
        for (int i = 0; i < getMenu().size(); i++) {
            if (getMenu().getItem(i) == item) return i;
        }
        return -1;
    }

    public void enableAnimation(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void enableShiftingMode(boolean enable) {
        setLabelVisibilityMode(enable ? LabelVisibilityMode.LABEL_VISIBILITY_AUTO : LabelVisibilityMode.LABEL_VISIBILITY_LABELED);
    }

    public void enableItemShiftingMode(boolean enable) {
        setItemHorizontalTranslationEnabled(enable);
    }

    public void setItemHeight(int height) {
        itemHeight = height;
        BottomNavigationMenuView menuView = (BottomNavigationMenuView) getChildAt(0);
        for (int i = 0; i < menuView.getChildCount(); i++) {
            ViewGroup.LayoutParams params = menuView.getChildAt(i).getLayoutParams();
            params.height = height;
        }
        menuView.getLayoutParams().height = height;
        menuView.requestLayout();
    }

    public int getItemHeight() {
        return itemHeight;
    }

    private View iconAt(int position) {
        ViewGroup item = (ViewGroup) ((BottomNavigationMenuView) getChildAt(0)).getChildAt(position);
        return item.findViewById(android.support.design.R.id.icon);
    }

    public void setIconsMarginTop(int marginTop) {
        for (int i = 0; i < getMenu().size(); i++) {
            ((FrameLayout.LayoutParams) iconAt(i).getLayoutParams()).topMargin = marginTop;
        }
    }

    public void setIconSizeAt(int position, float width, float height) {
        View icon = iconAt(position);
        icon.getLayoutParams().width = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, width, getResources().getDisplayMetrics());
        icon.getLayoutParams().height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, height, getResources().getDisplayMetrics());
        icon.requestLayout();
    }

    public void setupWithViewPager(ViewPager pager, boolean smoothScroll) {
        this.viewPager = pager;
        this.smoothScroll = smoothScroll;
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                getMenu().getItem(position).setChecked(true);
            }
        });
    }

    @Override
    public void setOnNavigationItemSelectedListener(OnNavigationItemSelectedListener listener) {
        this.listener = listener;
    }
}
