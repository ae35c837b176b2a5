/*
 * Binds activity_session_overdue, whose only child reference is the btnLoginOut TextView under a
 * LinearLayout root. bind looks up that one id and either wraps the tree or throws with the id's
 * resource name.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.activity_session_overdue.
 */
public final class SessionOverdueBinding {
  @NonNull
  private final LinearLayout rootView;

  @NonNull
  public final TextView btnLoginOut;

  private SessionOverdueBinding(@NonNull LinearLayout rootView,
      @NonNull TextView btnLoginOut) {
    this.rootView = rootView;
    this.btnLoginOut = btnLoginOut;
  }

  @NonNull
  public LinearLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static SessionOverdueBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static SessionOverdueBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // Inflated against parent only for layout params; attaching is done separately and needs a
    // non-null parent.
    View root = inflater.inflate(R.layout.activity_session_overdue, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static SessionOverdueBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.btnLoginOut;
      // Searches below the root; a view of any TextView subclass, such as a Button, satisfies the
      // typed assignment.
      TextView btnLoginOut = ViewBindings.findChildViewById(rootView, id);
      if (btnLoginOut == null) {
        break missingId;
      }

      // The root must be a LinearLayout, or this cast throws a ClassCastException.
      return new SessionOverdueBinding((LinearLayout) rootView, btnLoginOut);
    }
    // The only id that can be missing here is btnLoginOut, so the message always names it.
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
