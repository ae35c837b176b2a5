package com.midero.homeschool;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

/**
 * Base of the app's fragments: the content comes from onCreateContentView and is kept as rootView;
 * after the view exists the setup hooks run (setupViews, setupList, initListeners, onLoad), and
 * onGlobalLayoutComplete runs once after its first layout.
 */
public class BaseFragment extends Fragment {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private View rootView;

    @Nullable
    public View onCreateContentView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                    @Nullable Bundle savedInstanceState) {
        return null;
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                                   @Nullable Bundle savedInstanceState) {
        View view = onCreateContentView(inflater, container, savedInstanceState);
        if (view != null) {
            rootView = view;
        }
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        setupViews();
        setupList();
        initListeners();
        onLoad();
        view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                if (getView() == view) {
                    onGlobalLayoutComplete();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public void onGlobalLayoutComplete() {
    }

    public void setupViews() {
    }

    public void setupList() {
    }

    public void initListeners() {
    }

    public void onLoad() {
    }

    /** Whether the host shows a back button for this page. */
    public boolean isShowBack() {
        return true;
    }

    /** Takes the page back through its host (the host's goBack); true, the back press is consumed. */
    public boolean onBackPressed() {
        getBaseActivity().goBack();
        return true;
    }

    public BaseActivity getBaseActivity() {
        return (BaseActivity) requireActivity();
    }

    public Handler getHandler() {
        return handler;
    }

    public View getRootView() {
        return rootView;
    }

    public void setRootView(View rootView) {
        this.rootView = rootView;
    }
}
