/*
 * Gives code typed, non-null references to the views of the fragment_account_password_layout
 * layout, whose root is a FrameLayout. inflate builds the view tree from that layout and passes
 * its root to bind, and callers that already hold such a tree call bind directly. bind looks up
 * each required child ID in a fixed order and constructs the binding only when all of them are
 * present; otherwise it throws a NullPointerException that names the first missing ID. Once built,
 * the binding keeps its references in final fields, so it always refers to the same views.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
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
 * Instances come only from bind, because the constructor is private; getRoot exposes the root and
 * the public fields expose the children.
 */
public final class AccountPasswordBinding {
  /**
   * Kept private so the root is reached through getRoot, which returns it typed as FrameLayout.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final TextView btnOk;

  @NonNull
  public final FrameLayout btnOkLayout;

  /**
   * Typed as CheckBox, so it carries a checked state in addition to click handling.
   */
  @NonNull
  public final CheckBox btnPwdEye;

  @NonNull
  public final TextView btnVerify;

  @NonNull
  public final TextView codeFaqHintView;

  @NonNull
  public final EditTextWithDel etPwdView;

  @NonNull
  public final EditTextWithDel etVerifyView;

  @NonNull
  public final LinearLayout llPasswordView;

  @NonNull
  public final LinearLayout llVerifyView;

  @NonNull
  public final ProgressBar loadingView;

  @NonNull
  public final View mask;

  @NonNull
  public final TextView pageTitleView;

  @NonNull
  public final TextView phoneNumberView;

  @NonNull
  public final ScrollView scrollView;

  @NonNull
  public final LinearLayout subFunLayoutView;

  @NonNull
  public final TextView subFunTvLeftView;

  @NonNull
  public final TextView subFunTvRightView;

  /**
   * Stores the arguments without checking them; the non-null guarantee rests on bind, which passes
   * only views it has found.
   */
  private AccountPasswordBinding(@NonNull FrameLayout rootView, @NonNull TextView btnOk,
      @NonNull FrameLayout btnOkLayout, @NonNull CheckBox btnPwdEye, @NonNull TextView btnVerify,
      @NonNull TextView codeFaqHintView, @NonNull EditTextWithDel etPwdView,
      @NonNull EditTextWithDel etVerifyView, @NonNull LinearLayout llPasswordView,
      @NonNull LinearLayout llVerifyView, @NonNull ProgressBar loadingView, @NonNull View mask,
      @NonNull TextView pageTitleView, @NonNull TextView phoneNumberView,
      @NonNull ScrollView scrollView, @NonNull LinearLayout subFunLayoutView,
      @NonNull TextView subFunTvLeftView, @NonNull TextView subFunTvRightView) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.btnOkLayout = btnOkLayout;
    this.btnPwdEye = btnPwdEye;
    this.btnVerify = btnVerify;
    this.codeFaqHintView = codeFaqHintView;
    this.etPwdView = etPwdView;
    this.etVerifyView = etVerifyView;
    this.llPasswordView = llPasswordView;
    this.llVerifyView = llVerifyView;
    this.loadingView = loadingView;
    this.mask = mask;
    this.pageTitleView = pageTitleView;
    this.phoneNumberView = phoneNumberView;
    this.scrollView = scrollView;
    this.subFunLayoutView = subFunLayoutView;
    this.subFunTvLeftView = subFunTvLeftView;
    this.subFunTvRightView = subFunTvRightView;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * Inflates with attachToRoot false, so LayoutInflater uses parent only to build layout
   * parameters for the new root, and then adds the root itself when attachToParent is true;
   * passing true therefore needs a non-null parent. The view that is bound is the inflated root,
   * not parent.
   */
  @NonNull
  public static AccountPasswordBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.fragment_account_password_layout, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static AccountPasswordBinding bind(@NonNull View rootView) {
    // Holds the ID currently being looked up; it is read after the labeled block to name the view
    // that was not found.
    int id;
    // Any failed lookup breaks out of this block, skipping the return and reaching the throw
    // below; the lookups follow the field order, so the first absent ID in that order is the one
    // reported.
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

      id = R.id.btnPwdEye;
      CheckBox btnPwdEye = ViewBindings.findChildViewById(rootView, id);
      if (btnPwdEye == null) {
        break missingId;
      }

      id = R.id.btn_verify;
      TextView btnVerify = ViewBindings.findChildViewById(rootView, id);
      if (btnVerify == null) {
        break missingId;
      }

      id = R.id.codeFaqHintView;
      TextView codeFaqHintView = ViewBindings.findChildViewById(rootView, id);
      if (codeFaqHintView == null) {
        break missingId;
      }

      id = R.id.etPwdView;
      EditTextWithDel etPwdView = ViewBindings.findChildViewById(rootView, id);
      if (etPwdView == null) {
        break missingId;
      }

      id = R.id.et_verify_view;
      EditTextWithDel etVerifyView = ViewBindings.findChildViewById(rootView, id);
      if (etVerifyView == null) {
        break missingId;
      }

      id = R.id.llPasswordView;
      LinearLayout llPasswordView = ViewBindings.findChildViewById(rootView, id);
      if (llPasswordView == null) {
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

      id = R.id.mask;
      View mask = ViewBindings.findChildViewById(rootView, id);
      if (mask == null) {
        break missingId;
      }

      id = R.id.pageTitleView;
      TextView pageTitleView = ViewBindings.findChildViewById(rootView, id);
      if (pageTitleView == null) {
        break missingId;
      }

      id = R.id.phoneNumberView;
      TextView phoneNumberView = ViewBindings.findChildViewById(rootView, id);
      if (phoneNumberView == null) {
        break missingId;
      }

      // This lookup uses the scrollView ID from com.daasuu.bl.R rather than the app's own R, so
      // the view in the layout must carry that ID.
      id = com.daasuu.bl.R.id.scrollView;
      ScrollView scrollView = ViewBindings.findChildViewById(rootView, id);
      if (scrollView == null) {
        break missingId;
      }

      id = R.id.subFunLayoutView;
      LinearLayout subFunLayoutView = ViewBindings.findChildViewById(rootView, id);
      if (subFunLayoutView == null) {
        break missingId;
      }

      id = R.id.subFunTvLeftView;
      TextView subFunTvLeftView = ViewBindings.findChildViewById(rootView, id);
      if (subFunTvLeftView == null) {
        break missingId;
      }

      id = R.id.subFunTvRightView;
      TextView subFunTvRightView = ViewBindings.findChildViewById(rootView, id);
      if (subFunTvRightView == null) {
        break missingId;
      }

      // Reached only when every lookup above succeeded; the cast throws ClassCastException if
      // rootView is not a FrameLayout.
      return new AccountPasswordBinding((FrameLayout) rootView, btnOk, btnOkLayout, btnPwdEye,
          btnVerify, codeFaqHintView, etPwdView, etVerifyView, llPasswordView, llVerifyView,
          loadingView, mask, pageTitleView, phoneNumberView, scrollView, subFunLayoutView,
          subFunTvLeftView, subFunTvRightView);
    }
    // Example: if btnOk, btnOkLayout and btnPwdEye are found but btn_verify is not, id still holds
    // R.id.btn_verify and the message ends with its resource name in the form
    // package:id/btn_verify.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
