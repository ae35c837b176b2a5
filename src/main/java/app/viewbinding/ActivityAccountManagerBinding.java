/*
 * Wraps an inflated activity_account_manager layout so callers reach its eleven child views
 * through final fields, with no findViewById calls or casts. The inflate overloads create the view
 * tree and pass it to bind. bind looks up every child by id in a fixed order and either builds the
 * binding or throws, naming the first id it could not find. Lookups happen once, in bind, and the
 * fields are final, so a view replaced later in the tree is not seen here.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.activity_account_manager. flFragment overlays the rows and hosts the edit fragments.
 */
public final class ActivityAccountManagerBinding {
  /**
   * Private: getRoot() is the only way to reach it, and it returns the same FrameLayout that bind
   * received.
   */
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final View bindPhoneView;

  @NonNull
  public final FrameLayout flFragment;

  @NonNull
  public final View modifyPasswordView;

  @NonNull
  public final View modifyPhoneView;

  @NonNull
  public final View phoneUnboundView;

  @NonNull
  public final TextView tvBindQQ;

  @NonNull
  public final TextView tvBindWeChat;

  @NonNull
  public final TextView tvPhone;

  @NonNull
  public final TextView tvUid;

  @NonNull
  public final TextView tvUnBindQQ;

  @NonNull
  public final TextView tvUnBindWeChat;

  private ActivityAccountManagerBinding(@NonNull FrameLayout rootView,
      @NonNull View bindPhoneView,
      @NonNull FrameLayout flFragment,
      @NonNull View modifyPasswordView,
      @NonNull View modifyPhoneView,
      @NonNull View phoneUnboundView,
      @NonNull TextView tvBindQQ,
      @NonNull TextView tvBindWeChat,
      @NonNull TextView tvPhone,
      @NonNull TextView tvUid,
      @NonNull TextView tvUnBindQQ,
      @NonNull TextView tvUnBindWeChat) {
    this.rootView = rootView;
    this.bindPhoneView = bindPhoneView;
    this.flFragment = flFragment;
    this.modifyPasswordView = modifyPasswordView;
    this.modifyPhoneView = modifyPhoneView;
    this.phoneUnboundView = phoneUnboundView;
    this.tvBindQQ = tvBindQQ;
    this.tvBindWeChat = tvBindWeChat;
    this.tvPhone = tvPhone;
    this.tvUid = tvUid;
    this.tvUnBindQQ = tvUnBindQQ;
    this.tvUnBindWeChat = tvUnBindWeChat;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  /**
   * With a null parent the inflater has no container to build layout params from, so the root's
   * layout_width and layout_height are not applied until the root is added somewhere.
   */
  @NonNull
  public static ActivityAccountManagerBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivityAccountManagerBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflates with attach false even when the caller asks to attach. Passing parent still lets
    // the inflater build layout params that suit it, and adding the view by hand keeps root as the
    // layout's own view; inflate would return the parent instead if it attached.
    View root = inflater.inflate(R.layout.activity_account_manager, parent, false);
    // Precondition: parent must be non-null when attachToParent is true, or addView throws a
    // NullPointerException.
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivityAccountManagerBinding bind(@NonNull View rootView) {
    // id is set just before each lookup, so after a break it still holds the id that was not
    // found.
    int id;
    // Labeled block: a missing view breaks out past the return to the throw below, so only a
    // complete set reaches the constructor.
    missingId: {
      id = R.id.bindPhoneView;
      View bindPhoneView = ViewBindings.findChildViewById(rootView, id);
      if (bindPhoneView == null) {
        break missingId;
      }

      id = R.id.flFragment;
      // The assignment checks the type, so a view with this id that is not a FrameLayout throws a
      // ClassCastException rather than the missing-view error.
      FrameLayout flFragment = ViewBindings.findChildViewById(rootView, id);
      if (flFragment == null) {
        break missingId;
      }

      id = R.id.modifyPasswordView;
      View modifyPasswordView = ViewBindings.findChildViewById(rootView, id);
      if (modifyPasswordView == null) {
        break missingId;
      }

      id = R.id.modifyPhoneView;
      View modifyPhoneView = ViewBindings.findChildViewById(rootView, id);
      if (modifyPhoneView == null) {
        break missingId;
      }

      id = R.id.phoneUnboundView;
      View phoneUnboundView = ViewBindings.findChildViewById(rootView, id);
      if (phoneUnboundView == null) {
        break missingId;
      }

      id = R.id.tvBindQQ;
      TextView tvBindQQ = ViewBindings.findChildViewById(rootView, id);
      if (tvBindQQ == null) {
        break missingId;
      }

      id = R.id.tvBindWeChat;
      TextView tvBindWeChat = ViewBindings.findChildViewById(rootView, id);
      if (tvBindWeChat == null) {
        break missingId;
      }

      id = R.id.tvPhone;
      TextView tvPhone = ViewBindings.findChildViewById(rootView, id);
      if (tvPhone == null) {
        break missingId;
      }

      id = R.id.tvUid;
      TextView tvUid = ViewBindings.findChildViewById(rootView, id);
      if (tvUid == null) {
        break missingId;
      }

      id = R.id.tvUnBindQQ;
      TextView tvUnBindQQ = ViewBindings.findChildViewById(rootView, id);
      if (tvUnBindQQ == null) {
        break missingId;
      }

      id = R.id.tvUnBindWeChat;
      TextView tvUnBindWeChat = ViewBindings.findChildViewById(rootView, id);
      if (tvUnBindWeChat == null) {
        break missingId;
      }

      // The cast assumes the layout's root is a FrameLayout; any other root type throws a
      // ClassCastException here.
      return new ActivityAccountManagerBinding((FrameLayout) rootView, bindPhoneView, flFragment, modifyPasswordView, modifyPhoneView, phoneUnboundView, tvBindQQ, tvBindWeChat, tvPhone, tvUid, tvUnBindQQ, tvUnBindWeChat);
    }
    // getResourceName turns the numeric id into a readable name of the form package:id/tvUid, so
    // the message names the absent view.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
