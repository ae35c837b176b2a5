/*
 * Binds the views of the activity_setting layout, whose root is a LinearLayout, to typed fields.
 * The one-argument inflate delegates to the three-argument form with no parent, and that form
 * inflates the layout and passes its root to bind. bind requires every listed ID, including
 * itemFlowSwitchLayout and item_my_account_right_icon, and builds the binding only if all are
 * found; the first missing one is named in a NullPointerException.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SwitchCompat;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.viewbinding.ViewBindings;

import net.yiqijiao.ctb.R;

public final class SettingBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLoginOut;

  @NonNull
  public final RelativeLayout itemAbout;

  /**
   * A SwitchCompat from AppCompat, so it holds an on/off state.
   */
  @NonNull
  public final SwitchCompat itemFlowSwitch;

  /**
   * Typed as plain View, so only View methods are available on it without a cast.
   */
  @NonNull
  public final View itemFlowSwitchBtn;

  @NonNull
  public final RelativeLayout itemMyAccountManager;

  @NonNull
  public final RelativeLayout itemNotiSetting;

  @NonNull
  public final RelativeLayout itemResLockSetting;

  @NonNull
  public final TextView labelResLockSetting;

  /**
   * Does no checking; bind passes only views it has already found.
   */
  private SettingBinding(@NonNull LinearLayout rootView, @NonNull TextView btnLoginOut,
      @NonNull RelativeLayout itemAbout, @NonNull SwitchCompat itemFlowSwitch,
      @NonNull View itemFlowSwitchBtn, @NonNull ConstraintLayout itemFlowSwitchLayout,
      @NonNull RelativeLayout itemMyAccountManager, @NonNull ImageView itemMyAccountRightIcon,
      @NonNull RelativeLayout itemNotiSetting, @NonNull RelativeLayout itemResLockSetting,
      @NonNull TextView labelResLockSetting) {
    this.rootView = rootView;
    this.btnLoginOut = btnLoginOut;
    this.itemAbout = itemAbout;
    this.itemFlowSwitch = itemFlowSwitch;
    this.itemFlowSwitchBtn = itemFlowSwitchBtn;
    this.itemMyAccountManager = itemMyAccountManager;
    this.itemNotiSetting = itemNotiSetting;
    this.itemResLockSetting = itemResLockSetting;
    this.labelResLockSetting = labelResLockSetting;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  /**
   * With no parent, LayoutInflater has nothing to build layout parameters from, so the layout_
   * attributes on the root are not applied, and the root is never attached.
   */
  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  /**
   * Inflates with attachToRoot false so parent only supplies layout parameters, then adds the root
   * itself when attachToParent is true, which requires a non-null parent.
   */
  @NonNull
  public static SettingBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup parent,
      boolean attachToParent) {
    View root = inflater.inflate(R.layout.activity_setting, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SettingBinding bind(@NonNull View rootView) {
    int id;
    // A failed lookup breaks out of this block to the throw, leaving id at the ID that was not
    // found.
    missingId: {
      id = R.id.btnLoginOut;
      TextView btnLoginOut = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginOut == null) {
        break missingId;
      }

      id = R.id.itemAbout;
      RelativeLayout itemAbout = ViewBindings.findChildViewById(rootView, id);
      if (itemAbout == null) {
        break missingId;
      }

      id = R.id.itemFlowSwitch;
      SwitchCompat itemFlowSwitch = ViewBindings.findChildViewById(rootView, id);
      if (itemFlowSwitch == null) {
        break missingId;
      }

      id = R.id.itemFlowSwitchBtn;
      View itemFlowSwitchBtn = ViewBindings.findChildViewById(rootView, id);
      if (itemFlowSwitchBtn == null) {
        break missingId;
      }

      id = R.id.itemFlowSwitchLayout;
      ConstraintLayout itemFlowSwitchLayout = ViewBindings.findChildViewById(rootView, id);
      if (itemFlowSwitchLayout == null) {
        break missingId;
      }

      id = R.id.itemMyAccountManager;
      RelativeLayout itemMyAccountManager = ViewBindings.findChildViewById(rootView, id);
      if (itemMyAccountManager == null) {
        break missingId;
      }

      id = R.id.item_my_account_right_icon;
      ImageView itemMyAccountRightIcon = ViewBindings.findChildViewById(rootView, id);
      if (itemMyAccountRightIcon == null) {
        break missingId;
      }

      id = R.id.itemNotiSetting;
      RelativeLayout itemNotiSetting = ViewBindings.findChildViewById(rootView, id);
      if (itemNotiSetting == null) {
        break missingId;
      }

      id = R.id.itemResLockSetting;
      RelativeLayout itemResLockSetting = ViewBindings.findChildViewById(rootView, id);
      if (itemResLockSetting == null) {
        break missingId;
      }

      id = R.id.labelResLockSetting;
      TextView labelResLockSetting = ViewBindings.findChildViewById(rootView, id);
      if (labelResLockSetting == null) {
        break missingId;
      }

      // The cast throws ClassCastException if rootView is not a LinearLayout.
      return new SettingBinding((LinearLayout) rootView, btnLoginOut, itemAbout, itemFlowSwitch,
          itemFlowSwitchBtn, itemFlowSwitchLayout, itemMyAccountManager, itemMyAccountRightIcon,
          itemNotiSetting, itemResLockSetting, labelResLockSetting);
    }
    // Example: if btnLoginOut, itemAbout and itemFlowSwitch are found but itemFlowSwitchBtn is
    // not, id holds R.id.itemFlowSwitchBtn and the message ends with its
    // package:id/itemFlowSwitchBtn name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
