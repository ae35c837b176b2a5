/*
 * Binds the views of the fragment_phone_login_start layout, whose root is a FrameLayout, to typed
 * fields. inflate creates the tree from the layout and passes its root to bind, which also accepts
 * a tree that already exists. bind requires every listed ID, including hint_view, phone_layout and
 * title_layout, and builds the binding only when all are found; otherwise it throws a
 * NullPointerException naming the first missing ID.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.midero.homeschool.view.EditTextWithDel;

import net.yiqijiao.ctb.R;

public final class PhoneLoginStartBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout btnContinueLayout;

  @NonNull
  public final TextView btnContinueView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final View maskView;

  @NonNull
  public final EditTextWithDel phoneNumberView;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Performs no checks; bind passes only views it has already found.
   */
  private PhoneLoginStartBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout btnContinueLayout, @NonNull TextView btnContinueView,
      @NonNull TextView hintView, @NonNull ProgressBar loadingView, @NonNull View maskView,
      @NonNull LinearLayout phoneLayout, @NonNull EditTextWithDel phoneNumberView,
      @NonNull ScrollView scrollView, @NonNull LinearLayout titleLayout) {
    this.rootView = rootView;
    this.btnContinueLayout = btnContinueLayout;
    this.btnContinueView = btnContinueView;
    this.loadingView = loadingView;
    this.maskView = maskView;
    this.phoneNumberView = phoneNumberView;
    this.scrollView = scrollView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false so parent only supplies layout parameters, then adds the root
   * itself when attachToParent is true, which needs a non-null parent.
   */
  @NonNull
  public static PhoneLoginStartBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_phone_login_start, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PhoneLoginStartBinding bind(@NonNull View rootView) {
    int id;
    // Any failed lookup breaks out of this block to the throw, with id still holding the ID that
    // was not found.
    missingId: {
      id = R.id.btnContinueLayout;
      FrameLayout btnContinueLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueLayout == null) {
        break missingId;
      }

      id = R.id.btnContinueView;
      TextView btnContinueView = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueView == null) {
        break missingId;
      }

      id = R.id.hint_view;
      TextView hintView = ViewBindings.findChildViewById(rootView, id);
      if (hintView == null) {
        break missingId;
      }

      id = R.id.loadingView;
      ProgressBar loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.maskView;
      View maskView = ViewBindings.findChildViewById(rootView, id);
      if (maskView == null) {
        break missingId;
      }

      id = R.id.phone_layout;
      LinearLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.phoneNumberView;
      EditTextWithDel phoneNumberView = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberView == null) {
        break missingId;
      }

      // Uses the scrollView ID from com.daasuu.bl.R instead of the app's R.
      id = com.daasuu.bl.R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.title_layout;
      LinearLayout titleLayout = ViewBindings.findChildViewById(rootView, id);
      if (titleLayout == null) {
        break missingId;
      }

      // Reached only when all lookups succeeded; the cast throws ClassCastException if rootView is
      // not a FrameLayout.
      return new PhoneLoginStartBinding((FrameLayout) rootView, btnContinueLayout,
          btnContinueView, hintView, loadingView, maskView, phoneLayout, phoneNumberView,
          scrollView, titleLayout);
    }
    // Example: if btnContinueLayout and btnContinueView are found but hint_view is not, id holds
    // R.id.hint_view and the message ends with its package:id/hint_view resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
