/*
 * Wraps the inflated activity_login layout. Its only referenced view is its FrameLayout root, so
 * bind looks up no children and has no missing-id case.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.activity_login. The root itself (id rootView) is the fragment container.
 */
public final class ActivityLoginBinding {
  @NonNull
  private final FrameLayout rootView;

  private ActivityLoginBinding(@NonNull FrameLayout rootView) {
    this.rootView = rootView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityLoginBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_login, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityLoginBinding bind(@NonNull View rootView) {
    // The cast is the only check. A root that is not a FrameLayout throws a ClassCastException
    // here, not the missing-view NullPointerException the other bindings use.
    return new ActivityLoginBinding((FrameLayout) rootView);
  }
}
