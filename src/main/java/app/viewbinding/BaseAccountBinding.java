/*
 * Binds the views of the fragment_base_account layout, whose root is a LinearLayout, to typed
 * fields. inflate creates the tree and passes its root to bind, and bind can also be called on a
 * tree that already exists. bind checks each required ID in turn and builds the binding only when
 * all are found, so a caller holding a BaseAccountBinding can use every field without null checks.
 * The first ID that is missing stops the checks and is named in the NullPointerException that bind
 * throws.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.midero.homeschool.view.EditTextWithDel;

import net.yiqijiao.ctb.R;

/**
 * Created only through bind, since the constructor is private; its fields are final and never
 * reassigned.
 */
public final class BaseAccountBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final FrameLayout btnContinueLayout;

  @NonNull
  public final TextView btnContinueView;

  @NonNull
  public final TextView btnVerify;

  /**
   * A CheckBox, so it carries a checked state that callers can read.
   */
  @NonNull
  public final CheckBox cbView;

  @NonNull
  public final EditTextWithDel codeView;

  @NonNull
  public final LinearLayout passwordLayout;

  @NonNull
  public final EditTextWithDel passwordView;

  @NonNull
  public final LinearLayout phoneLayout;

  @NonNull
  public final EditTextWithDel phoneNumberView;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvTitle;

  @NonNull
  public final TextView currentPhoneLabel;

  /**
   * Performs no checks of its own and relies on bind to pass only views it has found.
   */
  private BaseAccountBinding(@NonNull LinearLayout rootView,
      @NonNull FrameLayout btnContinueLayout, @NonNull TextView btnContinueView,
      @NonNull TextView btnVerify, @NonNull CheckBox cbView,
      @NonNull LinearLayout codeLayout, @NonNull EditTextWithDel codeView,
      @NonNull LinearLayout passwordLayout, @NonNull EditTextWithDel passwordView,
      @NonNull LinearLayout phoneLayout, @NonNull EditTextWithDel phoneNumberView,
      @NonNull TextView tvPhone, @NonNull TextView tvTitle, @NonNull TextView currentPhoneLabel) {
    this.rootView = rootView;
    this.btnContinueLayout = btnContinueLayout;
    this.btnContinueView = btnContinueView;
    this.btnVerify = btnVerify;
    this.cbView = cbView;
    this.codeView = codeView;
    this.passwordLayout = passwordLayout;
    this.passwordView = passwordView;
    this.phoneLayout = phoneLayout;
    this.phoneNumberView = phoneNumberView;
    this.tvPhone = tvPhone;
    this.tvTitle = tvTitle;
    this.currentPhoneLabel = currentPhoneLabel;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * attachToRoot is always false in the inflater call, so parent contributes only layout
   * parameters; the root is added by hand when attachToParent is true, which requires a non-null
   * parent.
   */
  @NonNull
  public static BaseAccountBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_base_account, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static BaseAccountBinding bind(@NonNull View rootView) {
    int id;
    // Each failed lookup breaks to the code after this block with id still set to the ID that
    // failed.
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

      id = R.id.btnVerify;
      TextView btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.cbView;
      CheckBox cbView = ViewBindings.findChildViewById(rootView, id);
      if (cbView == null) {
        break missingId;
      }

      // bind requires codeLayout as well, so a layout without it fails at this check.
      id = R.id.codeLayout;
      LinearLayout codeLayout = ViewBindings.findChildViewById(rootView, id);
      if (codeLayout == null) {
        break missingId;
      }

      id = R.id.codeView;
      EditTextWithDel codeView = ViewBindings.findChildViewById(rootView, id);
      if (codeView == null) {
        break missingId;
      }

      id = R.id.passwordLayout;
      LinearLayout passwordLayout = ViewBindings.findChildViewById(rootView, id);
      if (passwordLayout == null) {
        break missingId;
      }

      id = R.id.passwordView;
      EditTextWithDel passwordView = ViewBindings.findChildViewById(rootView, id);
      if (passwordView == null) {
        break missingId;
      }

      id = R.id.phoneLayout;
      LinearLayout phoneLayout = ViewBindings.findChildViewById(rootView, id);
      if (phoneLayout == null) {
        break missingId;
      }

      id = R.id.phoneNumberView;
      EditTextWithDel phoneNumberView = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberView == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvTitle;
      TextView tvTitle = ViewBindings.findChildViewById(rootView, id);
      if (tvTitle == null) {
        break missingId;
      }

      // currentPhoneLabel is checked last, so it is reported only when every other ID was found.
      id = R.id.currentPhoneLabel;
      TextView currentPhoneLabel = ViewBindings.findChildViewById(rootView, id);
      if (currentPhoneLabel == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout, for example when
      // bind is given the root of a different layout.
      return new BaseAccountBinding((LinearLayout) rootView, btnContinueLayout, btnContinueView,
          btnVerify, cbView, codeLayout, codeView, passwordLayout, passwordView, phoneLayout,
          phoneNumberView, tvPhone, tvTitle, currentPhoneLabel);
    }
    // Example: if every ID up to codeView is found but passwordLayout is not, id holds
    // R.id.passwordLayout and the message reads Missing required view with ID: followed by its
    // package:id/passwordLayout name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
