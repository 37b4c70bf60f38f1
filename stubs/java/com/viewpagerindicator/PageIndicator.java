// Stand-in for ViewPagerIndicator's PageIndicator: the served library takes the old support
// library's ViewPager, not androidx's.
package com.viewpagerindicator;

import androidx.viewpager.widget.ViewPager;

public interface PageIndicator {
	void setViewPager(ViewPager view);
}
