/*
 * Holds the three child views of activity_main, found under its LinearLayout root. bind looks them
 * up in the order tab bar, pager, shadow and stops at the first one absent, throwing an error that
 * carries its resource name. The inflate overloads only create the tree and pass it to bind.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.tabs.TabLayout;
import com.midero.homeschool.main.ui.view.NoScrollViewPager;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.activity_main: the no-swipe pager, the shadow strip and the bottom tab bar.
 */
public final class ActivityMainBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Looked up as R.id.bootomTabLayout, spelled the same way as the layout id. Renaming the id in
   * the layout without changing it here stops this from compiling.
   */
  @NonNull
  public final TabLayout bootomTabLayout;

  @NonNull
  public final NoScrollViewPager mainViewLayout;

  @NonNull
  public final View shadowView;

  private ActivityMainBinding(@NonNull LinearLayout rootView,
      @NonNull TabLayout bootomTabLayout,
      @NonNull NoScrollViewPager mainViewLayout,
      @NonNull View shadowView) {
    this.rootView = rootView;
    this.bootomTabLayout = bootomTabLayout;
    this.mainViewLayout = mainViewLayout;
    this.shadowView = shadowView;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityMainBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Passing parent with attach false only shapes the layout params; attaching happens below, and
    // parent must be non-null if it is requested.
    View root = inflater.inflate(R.layout.activity_main, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityMainBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.bootomTabLayout;
      TabLayout bootomTabLayout = ViewBindings.findChildViewById(rootView, id);
      if (bootomTabLayout == null) {
        break missingId;
      }

      id = R.id.mainViewLayout;
      // The assignment checks the type, so a view with this id that is not a NoScrollViewPager
      // throws a ClassCastException instead of the missing-view error.
      NoScrollViewPager mainViewLayout = ViewBindings.findChildViewById(rootView, id);
      if (mainViewLayout == null) {
        break missingId;
      }

      id = R.id.shadowView;
      View shadowView = ViewBindings.findChildViewById(rootView, id);
      if (shadowView == null) {
        break missingId;
      }

      // Assumes the layout's root is a LinearLayout; any other root type fails this cast.
      return new ActivityMainBinding((LinearLayout) rootView, bootomTabLayout, mainViewLayout, shadowView);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
