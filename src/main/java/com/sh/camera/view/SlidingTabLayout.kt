/*
 * Builds a horizontally scrolling strip with one text tab for each page of a ViewPager's adapter
 * and keeps strip and pager in step both ways: tapping a tab sets the pager's current item, and
 * the pager's page-change callback recolors the tabs. setDistributeEvenly must be called before
 * setViewPager, since each tab's layout parameters are chosen when the tab is created.
 */
package com.sh.camera.view

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.viewpager.widget.ViewPager

import com.silence.hidden.camera.R

/** A row of tabs, one for each page title of a ViewPager; the tab of the shown page is marked. */
class SlidingTabLayout(context: Context, attrs: AttributeSet?) : HorizontalScrollView(context, attrs) {
    /**
     * The only child of the scroll view; it holds the tabs in page order, so child index i is page
     * i, which selectTab relies on.
     */
    private val tabStrip = LinearLayout(context)
    private var distributeEvenly = false

    init {
        // Stretches the strip to the scroll view's width when the tabs together are narrower, so
        // evenly distributed tabs fill the row.
        isFillViewport = true
        addView(tabStrip, LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
    }

    fun setDistributeEvenly(distributeEvenly: Boolean) {
        this.distributeEvenly = distributeEvenly
    }

    fun setViewPager(viewPager: ViewPager?) {
        tabStrip.removeAllViews()
        // With no pager or no adapter, the strip is left empty.
        val adapter = viewPager?.adapter ?: return
        for (i in 0 until adapter.count) {
            val tab = TextView(context)
            tab.text = adapter.getPageTitle(i)
            tab.gravity = Gravity.CENTER
            tab.setPadding(24, 0, 24, 0)
            tab.setOnClickListener { viewPager.currentItem = i }
            // Width 0 with weight 1 gives each tab an equal share of the row; otherwise each tab
            // is as wide as its title plus 24 px of padding on each side.
            val params = if (distributeEvenly) LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f)
            else LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT)
            tabStrip.addView(tab, params)
        }
        viewPager.addOnPageChangeListener(object : ViewPager.SimpleOnPageChangeListener() {
            override fun onPageSelected(position: Int) = selectTab(position)
        })
        // Marks the tab of the page already shown, since onPageSelected fires only on later
        // changes.
        selectTab(viewPager.currentItem)
    }

    private fun selectTab(position: Int) {
        for (i in 0 until tabStrip.childCount) {
            val tab = tabStrip.getChildAt(i) as TextView
            tab.isSelected = i == position
            tab.setTextColor(resources.getColor(if (i == position) R.color.color_selected else R.color.color_no_selected))
        }
    }
}
