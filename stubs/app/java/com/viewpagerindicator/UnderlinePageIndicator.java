/*
 * Stand-in for ViewPagerIndicator's UnderlinePageIndicator (served only as source, without
 * setThumbWidth): draws an underline of the selected colour and thumb width under the current
 * page of its ViewPager, and passes the pager's page changes on to its listener.
 */
package com.viewpagerindicator;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

public class UnderlinePageIndicator extends View implements ViewPager.OnPageChangeListener {
	private final Paint paint = new Paint();
	private ViewPager pager;
	private ViewPager.OnPageChangeListener listener;
	private int thumbWidth;
	private int currentPage;
	private float offset;

	/**
	 * Attributes are ignored here, unlike the library, which reads colour and fade settings from
	 * them.
	 */
	public UnderlinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Unlike the library, which throws IllegalStateException for a pager without an adapter, this
	 * accepts one, and onDraw then draws nothing.
	 */
	public void setViewPager(ViewPager pager) {
		this.pager = pager;
		pager.addOnPageChangeListener(this);
		invalidate();
	}

	public void setThumbWidth(int thumbWidth) {
		this.thumbWidth = thumbWidth;
		invalidate();
	}

	public void setSelectedColor(int color) {
		paint.setColor(color);
		invalidate();
	}

	public void setCurrentItem(int item) {
		pager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = pager == null || pager.getAdapter() == null ? 0 : pager.getAdapter().getCount();
		if (count == 0) {
			return;
		}
		float pageWidth = (float) getWidth() / count;
		float left = pageWidth * (currentPage + offset) + Math.max(0, pageWidth - thumbWidth) / 2;
		canvas.drawRect(left, 0, left + Math.min(thumbWidth, pageWidth), getHeight(), paint);
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		currentPage = position;
		offset = positionOffset;
		invalidate();
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		offset = 0;
		invalidate();
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
