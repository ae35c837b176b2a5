/*
 * Binds the FrameLayout root of the fragment_login_start layout and its btnPhone and btnWechat
 * children, built either by inflate or from an existing tree passed to bind.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.yiqijiao.ctb.R;

public final class LoginStartBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final LinearLayout btnPhone;

  @NonNull
  public final LinearLayout btnWechat;

  private LoginStartBinding(@NonNull FrameLayout rootView, @NonNull LinearLayout btnPhone,
      @NonNull LinearLayout btnWechat, @NonNull LinearLayout titleLayout) {
    this.rootView = rootView;
    this.btnPhone = btnPhone;
    this.btnWechat = btnWechat;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * parent is used only for layout parameters during inflation; when attachToParent is true the
   * root is added to parent here, so parent must then be non-null.
   */
  @NonNull
  public static LoginStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_login_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  /**
   * Requires btnPhone, btnWechat and title_layout, checked in that order; the first one missing
   * stops the checks and its resource name goes into the NullPointerException.
   */
  @NonNull
  public static LoginStartBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnPhone;
      LinearLayout btnPhone = ViewBindings.findChildViewById(rootView, id);
      if (btnPhone == null) {
        break missingId;
      }

      id = R.id.btnWechat;
      LinearLayout btnWechat = ViewBindings.findChildViewById(rootView, id);
      if (btnWechat == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a FrameLayout.
      return new LoginStartBinding((FrameLayout) rootView, btnPhone, btnWechat, titleLayout);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
