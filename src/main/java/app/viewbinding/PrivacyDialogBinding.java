/*
 * Binds the views of the dialog_privacy_view layout, whose root is a ConstraintLayout, to typed
 * fields. inflate creates the tree and hands its root to bind; bind requires btnOk,
 * cbAgreeAgreement, cbAgreeAgreementBtn, contentView and tvAgreeAgreement, in that order, and
 * throws a NullPointerException naming the first one missing.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import com.google.android.material.checkbox.MaterialCheckBox;

import net.yiqijiao.ctb.R;

public final class PrivacyDialogBinding {
  @NonNull
  private final ConstraintLayout rootView;

  @NonNull
  public final TextView btnOk;

  /**
   * A MaterialCheckBox from the Material Components library, so its checked state is available to
   * callers.
   */
  @NonNull
  public final MaterialCheckBox cbAgreeAgreement;

  @NonNull
  public final RelativeLayout cbAgreeAgreementBtn;

  @NonNull
  public final TextView contentView;

  private PrivacyDialogBinding(@NonNull ConstraintLayout rootView, @NonNull TextView btnOk,
      @NonNull MaterialCheckBox cbAgreeAgreement, @NonNull RelativeLayout cbAgreeAgreementBtn,
      @NonNull TextView contentView, @NonNull TextView tvAgreeAgreement) {
    this.rootView = rootView;
    this.btnOk = btnOk;
    this.cbAgreeAgreement = cbAgreeAgreement;
    this.cbAgreeAgreementBtn = cbAgreeAgreementBtn;
    this.contentView = contentView;
  }

  @NonNull
  public ConstraintLayout getRoot() {
    return rootView;
  }

  /**
   * parent is used only for layout parameters during inflation; the root is added to parent here
   * only when attachToParent is true, and then parent must be non-null.
   */
  @NonNull
  public static PrivacyDialogBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    View root = inflater.inflate(R.layout.dialog_privacy_view, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PrivacyDialogBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnOk;
      TextView btnOk = ViewBindings.findChildViewById(rootView, id);
      if (btnOk == null) {
        break missingId;
      }

      id = R.id.cbAgreeAgreement;
      MaterialCheckBox cbAgreeAgreement = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeAgreement == null) {
        break missingId;
      }

      id = R.id.cbAgreeAgreementBtn;
      RelativeLayout cbAgreeAgreementBtn = ViewBindings.findChildViewById(rootView, id);
      if (cbAgreeAgreementBtn == null) {
        break missingId;
      }

      id = R.id.contentView;
      TextView contentView = ViewBindings.findChildViewById(rootView, id);
      if (contentView == null) {
        break missingId;
      }

      id = R.id.tvAgreeAgreement;
      TextView tvAgreeAgreement = ViewBindings.findChildViewById(rootView, id);
      if (tvAgreeAgreement == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a ConstraintLayout.
      return new PrivacyDialogBinding((ConstraintLayout) rootView, btnOk, cbAgreeAgreement,
          cbAgreeAgreementBtn, contentView, tvAgreeAgreement);
    }
    // Example: if btnOk is found but cbAgreeAgreement is not, id holds R.id.cbAgreeAgreement and
    // the message names it as package:id/cbAgreeAgreement.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
