/*
 * Binds the views of the add-phone-number fragment layout to typed fields. inflate inflates the
 * layout and hands the root to bind, and bind looks up every required ID in order, building the
 * binding only when all are found. A missing view ends the lookups at once and raises a
 * NullPointerException naming that ID, so a layout edit that drops or renames one of these IDs
 * fails when bind runs rather than at a later field access.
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

/**
 * Typed view references for R.layout.fragment_account_add_phone_number. The root must be a
 * FrameLayout.
 */
public final class AddPhoneNumberBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnOk;

  @NonNull
  public final FrameLayout btnOkLayout;

  @NonNull
  public final TextView btnVerify;

  @NonNull
  public final EditTextWithDel etVerifyView;

  @NonNull
  public final LinearLayout llVerifyView;

  @NonNull
  public final ProgressBar loadingView;

  /**
   * The ID here is maskView, while AccountPasswordBinding looks up mask, so the two layouts cannot
   * be bound by each other's classes.
   */
  @NonNull
  public final View maskView;

  @NonNull
  public final TextView pageTitleView;

  @NonNull
  public final LinearLayout phoneLayout;

  @NonNull
  public final EditTextWithDel phoneNumberView;

  @NonNull
  public final ScrollView scrollView;

  /**
   * Private, so bind is the only caller, and it passes only views it has already found.
   */
  private AddPhoneNumberBinding(@NonNull FrameLayout rootView, @NonNull TextView btnOk,
      @NonNull FrameLayout btnOkLayout, @NonNull TextView btnVerify,
      @NonNull EditTextWithDel etVerifyView, @NonNull LinearLayout llVerifyView,
      @NonNull ProgressBar loadingView, @NonNull View maskView, @NonNull TextView pageTitleView,
      @NonNull LinearLayout phoneLayout, @NonNull EditTextWithDel phoneNumberView,
      @NonNull ScrollView scrollView) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.btnOkLayout = btnOkLayout;
    this.btnVerify = btnVerify;
    this.etVerifyView = etVerifyView;
    this.llVerifyView = llVerifyView;
    this.loadingView = loadingView;
    this.maskView = maskView;
    this.pageTitleView = pageTitleView;
    this.phoneLayout = phoneLayout;
    this.phoneNumberView = phoneNumberView;
    this.scrollView = scrollView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates without attaching, so parent serves only to produce layout parameters, then attaches
   * the root by hand when attachToParent is true, which requires parent to be non-null in that
   * case.
   */
  @NonNull
  public static AddPhoneNumberBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_account_add_phone_number, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AddPhoneNumberBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup jumps past the return to the throw, with id left at the ID that was not
    // found.
    missingId: {
      id = R.id.btnOk;
      TextView btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.btnOkLayout;
      FrameLayout btnOkLayout = ViewBindings.findChildViewById(rootView, id);
      if (btnOkLayout == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      TextView btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.et_verify_view;
      EditTextWithDel etVerifyView = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyView == null) {
        break missingId;
      }

      id = R.id.llVerifyView;
      LinearLayout llVerifyView = ViewBindings.findChildViewById(rootView, id);
      if (llVerifyView == null) {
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

      id = R.id.pageTitleView;
      TextView pageTitleView = ViewBindings.findChildViewById(rootView, id);
      if (pageTitleView == null) {
        break missingId;
      }

      // Looked up as phone_layout, whereas the field of the same name in BaseAccountBinding uses
      // the phoneLayout ID.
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

      // The scrollView ID comes from com.daasuu.bl.R, not from the app's R class.
      id = com.daasuu.bl.R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      // Only reached when all lookups succeeded; a root that is not a FrameLayout makes the cast
      // throw ClassCastException.
      return new AddPhoneNumberBinding((FrameLayout) rootView, btnOk, btnOkLayout, btnVerify,
          etVerifyView, llVerifyView, loadingView, maskView, pageTitleView, phoneLayout,
          phoneNumberView, scrollView);
    }
    // Example: with btnOk present and btnOkLayout absent, the block exits at the second check, id
    // equals R.id.btnOkLayout, and getResourceName turns it into the full package:id/btnOkLayout
    // name used in the message.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
