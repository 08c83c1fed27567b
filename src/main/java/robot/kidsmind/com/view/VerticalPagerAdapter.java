package robot.kidsmind.com.view;

import android.view.View;

/**
 * Supplies the pages of a VerticalViewPager: instantiateItem adds page position to the container
 * and returns its key object, destroyItem takes it out again.
 */
public abstract class VerticalPagerAdapter {

    public abstract int getCount();

    public abstract Object instantiateItem(View container, int position);

    public abstract void destroyItem(View container, int position, Object object);

    public abstract boolean isViewFromObject(View view, Object object);
}
