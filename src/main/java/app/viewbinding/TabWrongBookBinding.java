/*
 * Binds fragment_tab_wrong_book: a Lottie loading animation, a PullRefreshView and a CustomWebView
 * under a FrameLayout root. bind looks them up in the order loading view, refresh view, web view.
 * It returns a binding only when all three are found and otherwise throws, naming the first that
 * is missing. Both inflate overloads create the tree and go through bind.
 */
package app.viewbinding;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.viewbinding.ViewBindings;

import com.airbnb.lottie.LottieAnimationView;
import com.midero.homeschool.main.ui.view.CustomWebView;
import com.midero.homeschool.view.PullRefreshView;

import net.yiqijiao.ctb.R;

/**
 * Typed view references for R.layout.fragment_tab_wrong_book: the web view inside the pull-refresh view and the loading animation.
 */
public final class TabWrongBookBinding {
  @NonNull
  private final FrameLayout rootView;

  /**
   * Typed as the library's LottieAnimationView, so a plain ImageView with this id fails the
   * assignment in bind.
   */
  @NonNull
  public final LottieAnimationView loadingView;

  @NonNull
  public final PullRefreshView refreshView;

  @NonNull
  public final CustomWebView webContent;

  private TabWrongBookBinding(@NonNull FrameLayout rootView,
      @NonNull LottieAnimationView loadingView,
      @NonNull PullRefreshView refreshView,
      @NonNull CustomWebView webContent) {
    this.rootView = rootView;
    this.loadingView = loadingView;
    this.refreshView = refreshView;
    this.webContent = webContent;
  }

  @NonNull
  public FrameLayout getRoot() {
    return rootView;
  }

  @NonNull
  public static TabWrongBookBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, null, false);
  }

  @NonNull
  public static TabWrongBookBinding inflate(@NonNull LayoutInflater inflater,
      @Nullable ViewGroup parent, boolean attachToParent) {
    // parent only supplies layout params here; attaching is done afterwards and then requires
    // parent to be non-null.
    View root = inflater.inflate(R.layout.fragment_tab_wrong_book, parent, false);
    if (attachToParent) {
      parent.addView(root);
    }
    return bind(root);
  }

  @NonNull
  public static TabWrongBookBinding bind(@NonNull View rootView) {
    int id;
    missingId: {
      id = R.id.loadingView;
      LottieAnimationView loadingView = ViewBindings.findChildViewById(rootView, id);
      if (loadingView == null) {
        break missingId;
      }

      id = R.id.refreshView;
      // Finds the refresh view anywhere below the root; a PullRefreshView subclass also passes the
      // typed assignment.
      PullRefreshView refreshView = ViewBindings.findChildViewById(rootView, id);
      if (refreshView == null) {
        break missingId;
      }

      id = R.id.webContent;
      // The assignment checks the type: a view with this id that is not a CustomWebView throws a
      // ClassCastException instead of the missing-view NullPointerException.
      CustomWebView webContent = ViewBindings.findChildViewById(rootView, id);
      if (webContent == null) {
        break missingId;
      }

      // The root must be a FrameLayout, or this cast throws a ClassCastException.
      return new TabWrongBookBinding((FrameLayout) rootView, loadingView, refreshView, webContent);
    }
    String missingId = rootView.getResources().getResourceName(id);
    throw new NullPointerException("Missing required view with ID: ".concat(missingId));
  }
}
