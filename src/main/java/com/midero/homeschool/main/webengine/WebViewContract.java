package com.midero.homeschool.main.webengine;

import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.JsonObject;

import java.util.HashMap;
import java.util.Map;

/**
 * What the app and its H5 pages agree on: the options a page is opened with, the title info a page
 * reports, and the callbacks through which a page's bridge calls reach the screen that hosts it.
 */
public final class WebViewContract {

    private WebViewContract() {
    }

    /**
     * Options of a web page to open (WebViewActivity's "_DATA" extra). Public fields, with getX/isX/setX
     * over the same fields, since callers use both forms.
     */
    public static class OpenNewWebPage implements Parcelable {
        public String url;
        public String name;
        /** Close the opening page once this one is started. */
        public boolean clozeLastPage;
        /** The page hides the loading overlay itself (by its title info); a 10 s fallback hides it otherwise. */
        public boolean closeLoadAnimByH5 = true;
        public boolean fullScreen;
        /** ActivityInfo.SCREEN_ORIENTATION_*; only LANDSCAPE is honoured, and only in full screen. */
        public int screenOrientation = -1;
        public boolean headBarTransparent;
        public Map<String, String> headersMap;
        /** Refresh the page (code 7) when it is shown again. */
        public boolean refresh;
        public boolean titleBarVisible = true;

        public OpenNewWebPage() {
        }

        protected OpenNewWebPage(Parcel in) {
            url = in.readString();
            name = in.readString();
            clozeLastPage = in.readByte() != 0;
            closeLoadAnimByH5 = in.readByte() != 0;
            fullScreen = in.readByte() != 0;
            screenOrientation = in.readInt();
            headBarTransparent = in.readByte() != 0;
            int headerCount = in.readInt();
            if (headerCount >= 0) {
                headersMap = new HashMap<>();
                for (int i = 0; i < headerCount; i++) {
                    headersMap.put(in.readString(), in.readString());
                }
            }
            refresh = in.readByte() != 0;
            titleBarVisible = in.readByte() != 0;
        }

        @Override
        public void writeToParcel(Parcel dest, int flags) {
            dest.writeString(url);
            dest.writeString(name);
            dest.writeByte((byte) (clozeLastPage ? 1 : 0));
            dest.writeByte((byte) (closeLoadAnimByH5 ? 1 : 0));
            dest.writeByte((byte) (fullScreen ? 1 : 0));
            dest.writeInt(screenOrientation);
            dest.writeByte((byte) (headBarTransparent ? 1 : 0));
            if (headersMap == null) {
                dest.writeInt(-1);
            } else {
                dest.writeInt(headersMap.size());
                for (Map.Entry<String, String> entry : headersMap.entrySet()) {
                    dest.writeString(entry.getKey());
                    dest.writeString(entry.getValue());
                }
            }
            dest.writeByte((byte) (refresh ? 1 : 0));
            dest.writeByte((byte) (titleBarVisible ? 1 : 0));
        }

        @Override
        public int describeContents() {
            return 0;
        }

        public static final Creator<OpenNewWebPage> CREATOR = new Creator<OpenNewWebPage>() {
            @Override
            public OpenNewWebPage createFromParcel(Parcel in) {
                return new OpenNewWebPage(in);
            }

            @Override
            public OpenNewWebPage[] newArray(int size) {
                return new OpenNewWebPage[size];
            }
        };

        public String getUrl() {
            return url;
        }

        public void setUrl(String url) {
            this.url = url;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }

        public boolean isClozeLastPage() {
            return clozeLastPage;
        }

        public void setClozeLastPage(boolean clozeLastPage) {
            this.clozeLastPage = clozeLastPage;
        }

        public boolean isCloseLoadAnimByH5() {
            return closeLoadAnimByH5;
        }

        public void setCloseLoadAnimByH5(boolean closeLoadAnimByH5) {
            this.closeLoadAnimByH5 = closeLoadAnimByH5;
        }

        public boolean isFullScreen() {
            return fullScreen;
        }

        public void setFullScreen(boolean fullScreen) {
            this.fullScreen = fullScreen;
        }

        public int getScreenOrientation() {
            return screenOrientation;
        }

        public void setScreenOrientation(int screenOrientation) {
            this.screenOrientation = screenOrientation;
        }

        public boolean isHeadBarTransparent() {
            return headBarTransparent;
        }

        public void setHeadBarTransparent(boolean headBarTransparent) {
            this.headBarTransparent = headBarTransparent;
        }

        public Map<String, String> getHeadersMap() {
            return headersMap;
        }

        public void setHeadersMap(Map<String, String> headersMap) {
            this.headersMap = headersMap;
        }

        public boolean isRefresh() {
            return refresh;
        }

        public void setRefresh(boolean refresh) {
            this.refresh = refresh;
        }

        public boolean isTitleBarVisible() {
            return titleBarVisible;
        }

        public void setTitleBarVisible(boolean titleBarVisible) {
            this.titleBarVisible = titleBarVisible;
        }
    }

    /** Title info a page reports through the bridge (setTitleInfo, JSON with these keys). */
    public static class WebTitleInfo {
        public String title;
        public String labelName;
        /** The opening page refreshes when this one is left. */
        public boolean backRefresh;
        public boolean forceInvisibleTitleBar;
        public Object feedbackData;
        public int titleShowMode;
        /** Back is handed to the page (code 12) instead of closing the screen. */
        public boolean interceptBack;
    }

    /**
     * The hosting screen's side of the bridge. passDataToApp is called on the bridge's thread (the
     * page waits for its answer); setTitleInfo, setOnResumeRefreshH5 and the page-load callbacks on
     * the main thread.
     */
    public interface IEventUIHandler {
        default void onPageStartedLoad(String url) {
        }

        default void onPageFinishedLoad(String url) {
        }

        /** A code from the page, with its JSON object (null when the page sent none); the answer goes back to the page. */
        default String passDataToApp(int what, JsonObject data) {
            return "";
        }

        default void setTitleInfo(WebTitleInfo info) {
        }

        default void setOnResumeRefreshH5(boolean refresh) {
        }
    }

    /** Load progress of the page (main thread). */
    public interface PageLoadListener {
        void onProgressChanged(int newProgress);

        default void onReceivedTitle(String title) {
        }
    }
}
