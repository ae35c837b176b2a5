/*
 * Binds activity_person_info: the photo, name and class rows, the head image, the grade and name
 * texts, and a fragment container, all under a FrameLayout root. bind finds each child by id in a
 * fixed order and returns a binding only if all seven are present; otherwise it throws, naming the
 * first one missing. The inflate overloads build the tree and then call bind.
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

import com.midero.toolkit.thirdparty.fresco.FrescoImageView;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.activity_person_info. fl_fragment overlays the rows and hosts the name editor.
 */
public final class PersonInfoBinding {
  @NonNull
  private final FrameLayout rootView;

  @NonNull
  public final FrameLayout flFragment;

  /**
   * Typed as FrescoImageView, so a plain ImageView with this id makes bind throw a
   * ClassCastException.
   */
  @NonNull
  public final FrescoImageView ivHead;

  /**
   * These rows are kept as plain View, so any layout type can serve as a row; the fields give no
   * access to their own children.
   */
  @NonNull
  public final View rlFollowClass;

  @NonNull
  public final View rlName;

  @NonNull
  public final View rlPhoto;

  @NonNull
  public final TextView tvGrade;

  @NonNull
  public final TextView tvName;

  private PersonInfoBinding(@NonNull FrameLayout rootView,
      @NonNull FrameLayout flFragment,
      @NonNull FrescoImageView ivHead,
      @NonNull View rlFollowClass,
      @NonNull View rlName,
      @NonNull View rlPhoto,
      @NonNull TextView tvGrade,
      @NonNull TextView tvName) {
    this.rootView = rootView;
    this.flFragment = flFragment;
    this.ivHead = ivHead;
    this.rlFollowClass = rlFollowClass;
    this.rlName = rlName;
    this.rlPhoto = rlPhoto;
    this.tvGrade = tvGrade;
    this.tvName = tvName;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static PersonInfoBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static PersonInfoBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated with parent for layout params but attach false; a requested attach is done by hand
    // below, and then parent must not be null.
    View root = inflater.inflate(R.layout.activity_person_info, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static PersonInfoBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      // The layout id is fl_fragment, in snake case, unlike the camel-case field flFragment and
      // the other ids here; a lookup by R.id.flFragment would not find it.
      id = R.id.fl_fragment;
      FrameLayout flFragment = ViewBindings.findChildViewById(rootView, id);
      if (flFragment == null) {
        break missingId;
      }

      id = R.id.ivHead;
      // The assignment checks the type: a view with this id that is not a FrescoImageView throws a
      // ClassCastException, not the missing-view error.
      FrescoImageView ivHead = ViewBindings.findChildViewById(rootView, id);
      if (ivHead == null) {
        break missingId;
      }

      id = R.id.rlFollowClass;
      View rlFollowClass = ViewBindings.findChildViewById(rootView, id);
      if (rlFollowClass == null) {
        break missingId;
      }

      id = R.id.rlName;
      View rlName = ViewBindings.findChildViewById(rootView, id);
      if (rlName == null) {
        break missingId;
      }

      id = R.id.rlPhoto;
      View rlPhoto = ViewBindings.findChildViewById(rootView, id);
      if (rlPhoto == null) {
        break missingId;
      }

      id = R.id.tvGrade;
      TextView tvGrade = ViewBindings.findChildViewById(rootView, id);
      if (tvGrade == null) {
        break missingId;
      }

      id = R.id.tvName;
      TextView tvName = ViewBindings.findChildViewById(rootView, id);
      if (tvName == null) {
        break missingId;
      }

      // The root must be a FrameLayout; any other root type throws a ClassCastException at this
      // cast.
      return new PersonInfoBinding((FrameLayout) rootView, flFragment, ivHead, rlFollowClass, rlName, rlPhoto, tvGrade, tvName);
    }
    // id still holds the first id that was not found, so the message names that view by its
    // resource name.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
