/*
 * Binds activity_set_not_login_grade: a continue control and twelve grade check boxes, cbGrade1 to
 * cbGrade12, under a LinearLayout root. bind looks up all thirteen children by id, the button
 * first and then the boxes in ascending number. It builds the binding only when every one is
 * present; the first gap ends the search and is reported by its resource name. The boxes are
 * separate fields rather than a list, so code that treats them as a group must collect them
 * itself. A thirteenth grade would need a new layout id, field, constructor parameter and lookup.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.activity_set_not_login_grade.
 */
public final class ActivitySetNotLoginGradeBinding {
  @NonNull
  private final LinearLayout rootView;

  /**
   * Declared as a TextView, so the layout may use any TextView subclass, such as a Button, for
   * this id; a non-TextView with this id throws a ClassCastException in bind.
   */
  @NonNull
  public final TextView btnContinueView;

  /**
   * Each cbGradeN field matches the id of the same name one-to-one; the number in the name is the
   * only ordering the code gives the boxes.
   */
  @NonNull
  public final CheckBox cbGrade1;

  @NonNull
  public final CheckBox cbGrade2;

  @NonNull
  public final CheckBox cbGrade3;

  @NonNull
  public final CheckBox cbGrade4;

  @NonNull
  public final CheckBox cbGrade5;

  @NonNull
  public final CheckBox cbGrade6;

  @NonNull
  public final CheckBox cbGrade7;

  @NonNull
  public final CheckBox cbGrade8;

  @NonNull
  public final CheckBox cbGrade9;

  @NonNull
  public final CheckBox cbGrade10;

  @NonNull
  public final CheckBox cbGrade11;

  @NonNull
  public final CheckBox cbGrade12;

  /**
   * Private, so the only way to get an instance is through bind, after all thirteen lookups
   * succeed.
   */
  private ActivitySetNotLoginGradeBinding(@NonNull LinearLayout rootView, @NonNull TextView btnContinueView,
      @NonNull CheckBox cbGrade1, @NonNull CheckBox cbGrade2, @NonNull CheckBox cbGrade3, @NonNull CheckBox cbGrade4, @NonNull CheckBox cbGrade5, @NonNull CheckBox cbGrade6, @NonNull CheckBox cbGrade7, @NonNull CheckBox cbGrade8, @NonNull CheckBox cbGrade9, @NonNull CheckBox cbGrade10, @NonNull CheckBox cbGrade11, @NonNull CheckBox cbGrade12) {
    this.rootView = rootView;
    this.btnContinueView = btnContinueView;
    this.cbGrade1 = cbGrade1;
    this.cbGrade2 = cbGrade2;
    this.cbGrade3 = cbGrade3;
    this.cbGrade4 = cbGrade4;
    this.cbGrade5 = cbGrade5;
    this.cbGrade6 = cbGrade6;
    this.cbGrade7 = cbGrade7;
    this.cbGrade8 = cbGrade8;
    this.cbGrade9 = cbGrade9;
    this.cbGrade10 = cbGrade10;
    this.cbGrade11 = cbGrade11;
    this.cbGrade12 = cbGrade12;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static ActivitySetNotLoginGradeBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static ActivitySetNotLoginGradeBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only for layout params and never attached here; a true
    // attachToParent with a null parent fails at addView.
    View root = inflater.inflate(R.layout.activity_set_not_login_grade, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static ActivitySetNotLoginGradeBinding bind(@NonNull View rootView) {
    // Holds the id currently being looked up, so after a break it identifies the view that was
    // missing.
    int id;
    // Any failed lookup breaks out of this block and skips the constructor call, going straight to
    // the throw.
    missingId: {
      id = R.id.btnContinueView;
      TextView btnContinueView = ViewBindings.findChildViewById(rootView, id);
      if (btnContinueView == null) {
        break missingId;
      }
      // id is reassigned before each lookup. If cbGrade7 and cbGrade9 are both missing, id still
      // equals R.id.cbGrade7 at the break, so only cbGrade7 is named.
      id = R.id.cbGrade1;
      CheckBox cbGrade1 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade1 == null) {
        break missingId;
      }
      id = R.id.cbGrade2;
      CheckBox cbGrade2 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade2 == null) {
        break missingId;
      }
      id = R.id.cbGrade3;
      CheckBox cbGrade3 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade3 == null) {
        break missingId;
      }
      id = R.id.cbGrade4;
      CheckBox cbGrade4 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade4 == null) {
        break missingId;
      }
      id = R.id.cbGrade5;
      CheckBox cbGrade5 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade5 == null) {
        break missingId;
      }
      id = R.id.cbGrade6;
      CheckBox cbGrade6 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade6 == null) {
        break missingId;
      }
      id = R.id.cbGrade7;
      CheckBox cbGrade7 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade7 == null) {
        break missingId;
      }
      id = R.id.cbGrade8;
      CheckBox cbGrade8 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade8 == null) {
        break missingId;
      }
      id = R.id.cbGrade9;
      CheckBox cbGrade9 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade9 == null) {
        break missingId;
      }
      id = R.id.cbGrade10;
      CheckBox cbGrade10 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade10 == null) {
        break missingId;
      }
      id = R.id.cbGrade11;
      CheckBox cbGrade11 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade11 == null) {
        break missingId;
      }
      id = R.id.cbGrade12;
      CheckBox cbGrade12 = ViewBindings.findChildViewById(rootView, id);
      if (cbGrade12 == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new ActivitySetNotLoginGradeBinding((LinearLayout) rootView, btnContinueView,
          cbGrade1, cbGrade2, cbGrade3, cbGrade4, cbGrade5, cbGrade6, cbGrade7, cbGrade8, cbGrade9, cbGrade10, cbGrade11, cbGrade12);
    }
    // Turns the numeric id into its resource name of the form package:id/cbGrade7 for the
    // exception text.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
