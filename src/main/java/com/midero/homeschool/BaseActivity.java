package com.midero.homeschool;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import androidx.annotation.LayoutRes;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.midero.homeschool.mediaplayer.FloatingDragger;
import com.midero.homeschool.util.StatusBarHelper;
import com.midero.homeschool.view.HeadBarView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.lang.reflect.Method;

/**
 * Base of every screen. The content is wrapped in a FloatingDragger, so the app's mini player can
 * float over any page; the page's head bar is its view with id defineHeadBarView (a HeadBarView).
 */
public class BaseActivity extends AppCompatActivity {
    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private FloatingDragger floatingDragger;
    private View contentRootView;
    private Dialog loadingDialog;
    private String pageName;
    private String pageTitle;
    private String activityLabel;
    private boolean headBarVisible = true;
    private boolean useDefaultStatusBar = true;
    private boolean swipeBackEnabled = true;
    private boolean layoutCompleted;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (useDefaultStatusBar) {
            StatusBarHelper.INSTANCE.setup(this);
        }
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        View content = getLayoutInflater().inflate(layoutResID, new FrameLayout(this), false);
        setContentView(content);
    }

    @Override
    public void setContentView(View view) {
        contentRootView = view;
        floatingDragger = new FloatingDragger(this, view);
        // The mini player stays hidden until onStart finds the app's player in use.
        floatingDragger.hideCloseView();
        super.setContentView(floatingDragger.getFloatingDraggedView());
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (!layoutCompleted) {
                    layoutCompleted = true;
                    onGlobalLayoutComplete(view);
                }
            }
        });
        refreshUi();
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        view.setLayoutParams(params);
        setContentView(view);
    }

    /** Runs once, after the content's first layout (sizes are known). */
    public void onGlobalLayoutComplete(View rootView) {
    }

    @Override
    protected void onStart() {
        super.onStart();
        onPlayerVisibilityChanged(((App) getApplication()).isPlayerInUse());
    }

    @Override
    protected void onDestroy() {
        hideLoading();
        uiHandler.removeCallbacksAndMessages(null);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    public Handler uiHandler() {
        return uiHandler;
    }

    @Nullable
    public FloatingDragger getFloatingDragger() {
        return floatingDragger;
    }

    /** Shows the mini player while the app's player is in use, hides it otherwise. */
    public void onPlayerVisibilityChanged(boolean visible) {
        if (visible) {
            showFloatingView();
        } else if (floatingDragger != null) {
            floatingDragger.hideCloseView();
        }
    }

    /** Shows the mini player bound to the app's media session, if the player is in use. */
    public void showFloatingView() {
        if (floatingDragger == null) {
            return;
        }
        App app = (App) getApplication();
        if (!app.isPlayerInUse()) {
            floatingDragger.hideCloseView();
            return;
        }
        if (app.getSessionToken() != null) {
            floatingDragger.setSessionToken(app.getSessionToken());
        }
        floatingDragger.showCloseView();
    }

    /** Re-syncs the mini player before the page resumes. */
    public void prepareResume() {
        onPlayerVisibilityChanged(((App) getApplication()).isPlayerInUse());
    }

    public void refreshOnStart() {
        showFloatingView();
    }

    /** Re-applies the head bar's title, label and visibility. */
    public void refreshUi() {
        View headBar = baseHeadBarView();
        if (headBar == null) {
            return;
        }
        headBar.setVisibility(headBarVisible ? View.VISIBLE : View.GONE);
        if (headBar instanceof HeadBarView) {
            if (pageTitle != null) {
                ((HeadBarView) headBar).setTitle(pageTitle);
            }
            if (activityLabel != null) {
                ((HeadBarView) headBar).setLabel(activityLabel);
            }
        }
    }

    public void updateTitle() {
        refreshUi();
    }

    /** Closes the loading dialog and the keyboard left from an interrupted action. */
    public void resetState() {
        hideLoading();
        hideKeyboard();
    }

    @Override
    public void onBackPressed() {
        goBack();
    }

    /** Back: pops the fragment back stack, else closes the page. */
    public void goBack() {
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
        }
    }

    public Dialog loadingDialog() {
        if (loadingDialog == null) {
            loadingDialog = new Dialog(this);
            loadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadingDialog.setContentView(new ProgressBar(this));
            loadingDialog.setCanceledOnTouchOutside(false);
            if (loadingDialog.getWindow() != null) {
                loadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            }
        }
        return loadingDialog;
    }

    public void showLoading() {
        if (isFinishing() || isDestroyed()) {
            return;
        }
        Dialog dialog = loadingDialog();
        if (!dialog.isShowing()) {
            dialog.show();
        }
    }

    public void hideLoading() {
        if (loadingDialog != null && loadingDialog.isShowing()) {
            loadingDialog.dismiss();
        }
    }

    public void setPageTitle(String title) {
        pageTitle = title;
        setTitle(title);
        refreshUi();
    }

    public void setActivityLabel(@Nullable String label) {
        activityLabel = label;
        refreshUi();
    }

    /** May be called before super.onCreate: stored, applied once the head bar exists. */
    public void setHeadBarVisible(boolean visible) {
        headBarVisible = visible;
        if (contentRootView != null) {
            refreshUi();
        }
    }

    @Nullable
    public View baseHeadBarView() {
        if (contentRootView == null) {
            return null;
        }
        return contentRootView.findViewById(R.id.defineHeadBarView);
    }

    /** The page's own layout root (inside the mini-player frame). */
    public View getContentRootView() {
        return contentRootView;
    }

    /** false (before super.onCreate): the page styles the status bar itself. */
    public void setUseDefaultStatusBar(boolean use) {
        useDefaultStatusBar = use;
    }

    public void setSwipeBackEnabled(boolean enabled) {
        swipeBackEnabled = enabled;
    }

    public boolean isSwipeBackEnabled() {
        return swipeBackEnabled;
    }

    /** Called from subclass init blocks, so it only stores the name. */
    public void setPageName(@Nullable String name) {
        pageName = name;
    }

    public String getPageName() {
        return pageName != null ? pageName : getClass().getSimpleName();
    }

    /** Registers this page's @Subscribe methods on the event bus (once; unregistered in onDestroy). */
    public void registerEventBus() {
        if (!EventBus.getDefault().isRegistered(this) && hasSubscribeMethods()) {
            EventBus.getDefault().register(this);
        }
    }

    private boolean hasSubscribeMethods() {
        for (Class<?> c = getClass(); c != null && c != BaseActivity.class; c = c.getSuperclass()) {
            for (Method m : c.getDeclaredMethods()) {
                if (m.isAnnotationPresent(Subscribe.class)) {
                    return true;
                }
            }
        }
        return false;
    }

    public void hideKeyboard() {
        View focus = getCurrentFocus();
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            View target = focus != null ? focus : getWindow().getDecorView();
            imm.hideSoftInputFromWindow(target.getWindowToken(), 0);
        }
    }

    /** A login finished on this page: the caller gets RESULT_OK. */
    public void onLoginSuccess() {
        setResult(Activity.RESULT_OK);
    }
}
