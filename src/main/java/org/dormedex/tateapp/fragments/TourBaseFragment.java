package org.dormedex.tateapp.fragments;

import android.content.res.Resources;
import android.support.v4.app.Fragment;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import java.lang.reflect.Field;

import org.dormedex.tateapp.TateApplication;
import org.dormedex.tateapp.utils.AnalyticsHelper;

/**
 * Base for tour fragments. It keeps child fragments visible during a parent's exit and offers
 * analytics helpers.
 */
public abstract class TourBaseFragment extends Fragment {
  private final static int DEFAULT_CHILD_ANIMATION_DURATION =
      android.R.integer.config_mediumAnimTime;

  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    Fragment parent = getParentFragment();
    // Only for a child leaving because its parent is being removed. Every other case uses the
    // default animation.
    if (!enter && parent != null && parent.isRemoving()) {
      // A child fragment removed together with its parent stays fully visible
      // for as long as the parent's exit animation runs.
      Animation animation = new AlphaAnimation(1, 1);
      animation.setDuration(getNextAnimationDuration(parent, getResources().getInteger(DEFAULT_CHILD_ANIMATION_DURATION)));

      return animation;

    }
    return super.onCreateAnimation(transit, enter, nextAnim);
  }

  /**
   * Reads the support Fragment's private mNextAnim field by reflection. If the field is missing,
   * inaccessible or not an animation resource, defValue is returned.
   */
  private static long getNextAnimationDuration(Fragment fragment, long defValue) {
    try {
      // Attempt to get the resource ID of the next animation that
      // will be applied to the given fragment.
      Field nextAnimField =
          Fragment.class.getDeclaredField("mNextAnim");
      nextAnimField.setAccessible(true);
      int nextAnimResource = nextAnimField.getInt(fragment);
      // An id with no animation resource, such as 0, throws Resources.NotFoundException, which is
      // caught below.
      Animation nextAnim = AnimationUtils.loadAnimation(fragment.getActivity(), nextAnimResource);

      // ...and if it can be loaded, return that animation's duration
      return (nextAnim == null) ? defValue : nextAnim.getDuration();
    } catch (NoSuchFieldException | IllegalAccessException | Resources.NotFoundException ex) {

      // If the animation can't be loaded then return the given default instead.
      return defValue;
    }
  }

  /**
   * Needs an attached fragment, since getActivity() is dereferenced. The application must be a
   * TateApplication.
   */
  public void recordAnalyticsScreen() {
    TateApplication application = (TateApplication) getActivity().getApplication();
    AnalyticsHelper.recordScreenName(application.getDefaultTracker(), getAnalyticsScreenName());
  }

  public void recordAnalyticsAction(String category, String action) {
    TateApplication application = (TateApplication) getActivity().getApplication();
    AnalyticsHelper.recordAction(application.getDefaultTracker(), category, action);
  }

  public void recordAnalyticsAction(String category, String action, String label) {
    TateApplication application = (TateApplication) getActivity().getApplication();
    AnalyticsHelper.recordAction(application.getDefaultTracker(), category, action, label);
  }

  public String getAnalyticsScreenName() {
    return "NOT_IMPLEMENTED";
  }
}
