package android.support.v4.app;

/**
 * A fragment state pager adapter: pages are fragments whose state is saved when they leave and
 * restored when they come back.
 */
public abstract class FixedFragmentStatePagerAdapter extends FragmentStatePagerAdapter {

    public FixedFragmentStatePagerAdapter(FragmentManager fm) {
        super(fm);
    }
}
