/*
 * Holds the book beans in one list. Callers fill it page by page through addItems or addItem and
 * empty it with clearData. The no-more marker is appended as an ordinary bean, and getItemViewType
 * tells it apart from books by its id. Book rows show cover, title with searchKey highlighted in
 * the accent colour, and online status. Each holder's click handler is set once and reads the book
 * bound last.
 */
package com.midero.homeschool.main.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.midero.homeschool.BaseActivity;
import com.midero.homeschool.R;
import com.midero.homeschool.discovery.biz.DiscoveryBiz;
import com.midero.homeschool.main.bean.OnlineBookBean;
import com.midero.homeschool.main.viewmodel.SearchBookViewModel;
import com.midero.homeschool.view.AdmireImageView;

import java.util.ArrayList;
import java.util.List;

/**
 * Paged book list of one category (search within a category, past products). The last row may be
 * the "no more" marker: a bean whose id is {@link #noMoreItemId}. Tapping an online book opens its
 * product page; books that are not online are dimmed and disabled.
 */
public class BookSearchListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    /**
     * Any bean with this id is drawn as the no-more row, wherever it sits in the list.
     */
    public static final String noMoreItemId = "__no_more__";
    private static final int TYPE_BOOK = 0;
    private static final int TYPE_NO_MORE = 1;

    private final BaseActivity activity;
    private final List<OnlineBookBean> dataList = new ArrayList<>();
    /**
     * Read at bind time, so a change reaches only rows bound afterwards.
     */
    private String searchKey = "";

    public BookSearchListAdapter(BaseActivity activity) {
        this.activity = activity;
    }

    public String getSearchKey() {
        return searchKey;
    }

    public void setSearchKey(String searchKey) {
        this.searchKey = searchKey;
    }

    /**
     * Returns the live list, not a copy. Changes made through it send no notifications.
     */
    public List<OnlineBookBean> getDataList() {
        return dataList;
    }

    public void clearData() {
        dataList.clear();
        notifyDataSetChanged();
    }

    public void addItems(List<OnlineBookBean> items) {
        int start = dataList.size();
        dataList.addAll(items);
        // Only the appended range is notified. For example, 20 new rows on top of 20 existing ones
        // insert positions 20 to 39.
        notifyItemRangeInserted(start, items.size());
    }

    public void addItem(OnlineBookBean item) {
        dataList.add(item);
        notifyItemInserted(dataList.size() - 1);
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    @Override
    public int getItemViewType(int position) {
        return noMoreItemId.equals(dataList.get(position).getId()) ? TYPE_NO_MORE : TYPE_BOOK;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == TYPE_NO_MORE) {
            // The no-more row binds no data, so an empty anonymous holder is enough.
            return new RecyclerView.ViewHolder(inflater.inflate(R.layout.view_item_no_more, parent, false)) {
            };
        }
        return new BookHolder(inflater.inflate(R.layout.view_item_search_book, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // No-more holders need nothing bound.
        if (holder instanceof BookHolder) {
            ((BookHolder) holder).bind(dataList.get(position));
        }
    }

    private class BookHolder extends RecyclerView.ViewHolder {
        private final AdmireImageView coverView;
        private final TextView nameView;
        private final View statusView;
        /**
         * Resolved once per holder rather than on every bind.
         */
        private final int accentColor;
        private OnlineBookBean book;

        BookHolder(View itemView) {
            super(itemView);
            coverView = itemView.findViewById(R.id.book_cover_view);
            nameView = itemView.findViewById(R.id.book_name_view);
            statusView = itemView.findViewById(R.id.book_status_view);
            accentColor = itemView.getResources().getColor(R.color.colorAccent);
            // The listener is created once and reads book, which bind replaces when the holder is
            // reused. Offline rows are disabled by bind, so they don't click.
            itemView.setOnClickListener(v -> {
                if (book != null && book.getId() != null) {
                    DiscoveryBiz.Companion.openProductWebPage(activity, book.getId(), null, book.getCategoryType(), false);
                }
            });
        }

        void bind(OnlineBookBean bean) {
            book = bean;
            OnlineBookBean.BasicInfo info = bean.getBasicInfo();
            coverView.setImage(info == null ? null : info.getCover());
            // A missing basic info or title hands an empty string, not null, to the highlighter.
            String title = info == null || info.getTitle() == null ? "" : info.getTitle();
            nameView.setText(SearchBookViewModel.highlightKeyword(title, searchKey, accentColor));
            // Only the exact STATUS_ONLINE value counts as online. Any other value shows the
            // status view, dims cover and name to half and disables the row.
            boolean online = OnlineBookBean.STATUS_ONLINE == bean.getOnline();
            statusView.setVisibility(online ? View.GONE : View.VISIBLE);
            coverView.setAlpha(online ? 1f : 0.5f);
            nameView.setAlpha(online ? 1f : 0.5f);
            itemView.setEnabled(online);
        }
    }
}
