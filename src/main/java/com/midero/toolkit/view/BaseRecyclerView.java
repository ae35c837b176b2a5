package com.midero.toolkit.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

/** A RecyclerView, with the list helpers the screens share: options, divider lines, grid spacing. */
public class BaseRecyclerView extends RecyclerView {
    /** Divider style flag: also draw a line under the last item. */
    public static final int STYLE_LINE_AFTER_LAST = 1;
    /** Spacing flags: the builder's height as a gap before the first item / after the last one. */
    public static final int spaceTop = 2;
    public static final int spaceBottom = 4;
    private static final int START_EDGE = 8;
    private static final int END_EDGE = 16;

    public BaseRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    /** Lines between items only. */
    public static int getDefaultStyle() {
        return 0;
    }

    /** Spacing flags: the builder's height as a margin at the start / end side of every item. */
    public static int startEdge() {
        return START_EDGE;
    }

    public static int endEdge() {
        return END_EDGE;
    }

    /** One row of a choice list: an int id (the key), shown text, its selected value, the checked state, a payload and a view type. */
    public static class SelectOption<K, V> {
        private int id;
        private K text;
        private V selected;
        private boolean checked;
        private Object data;
        private int type;

        public int getId() { return id; }
        public void setId(int id) { this.id = id; }
        public K getText() { return text; }
        public void setText(K text) { this.text = text; }
        public V getSelected() { return selected; }
        public void setSelected(V selected) { this.selected = selected; }
        public boolean getChecked() { return checked; }
        public void setChecked(boolean checked) { this.checked = checked; }
        public Object getData() { return data; }
        public void setData(Object data) { this.data = data; }
        public int getType() { return type; }
        public void setType(int type) { this.type = type; }
    }

    /** Builds a decoration drawing a line of the given dp height under the items of a vertical list. */
    public static class ItemDecorationBuilder {
        private final int height;
        private int color = Color.TRANSPARENT;

        public ItemDecorationBuilder(Context context, float heightDp) {
            height = Math.max(1, Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, heightDp,
                    context.getResources().getDisplayMetrics())));
        }

        /** The usual light grey line. */
        public ItemDecorationBuilder withDefaults() {
            color = Color.parseColor("#E5E5E5");
            return this;
        }

        public ItemDecoration build() {
            return build(getDefaultStyle());
        }

        public ItemDecoration build(final int style) {
            final Paint paint = new Paint();
            paint.setColor(color);
            return new ItemDecoration() {
                private boolean hasLine(View child, RecyclerView parent) {
                    int pos = parent.getChildAdapterPosition(child);
                    int count = parent.getAdapter() == null ? 0 : parent.getAdapter().getItemCount();
                    return pos != NO_POSITION && ((style & STYLE_LINE_AFTER_LAST) != 0 || pos < count - 1);
                }

                @Override
                public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
                    int pos = parent.getChildAdapterPosition(view);
                    boolean last = parent.getAdapter() != null && pos == parent.getAdapter().getItemCount() - 1;
                    outRect.set((style & START_EDGE) != 0 ? height : 0, pos == 0 && (style & spaceTop) != 0 ? height : 0,
                            (style & END_EDGE) != 0 ? height : 0,
                            (hasLine(view, parent) ? height : 0) + (last && (style & spaceBottom) != 0 ? height : 0));
                }

                @Override
                public void onDraw(@NonNull Canvas c, @NonNull RecyclerView parent, @NonNull State state) {
                    for (int i = 0; i < parent.getChildCount(); i++) {
                        View child = parent.getChildAt(i);
                        if (hasLine(child, parent)) {
                            c.drawRect(parent.getPaddingLeft(), child.getBottom(), parent.getWidth() - parent.getPaddingRight(),
                                    child.getBottom() + height, paint);
                        }
                    }
                }
            };
        }
    }

    /** Equal gaps of [space] px between the cells of a grid with [spanCount] columns; none at the outer edges. */
    public static class SpacingItemDecoration extends ItemDecoration {
        private final int space;
        private final int spanCount;

        public SpacingItemDecoration(Context context, int space, int spanCount) {
            this.space = space;
            this.spanCount = spanCount;
        }

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull State state) {
            int pos = parent.getChildAdapterPosition(view);
            if (pos == NO_POSITION) return;
            int column = pos % spanCount;
            outRect.left = column * space / spanCount;
            outRect.right = space - (column + 1) * space / spanCount;
            outRect.top = pos >= spanCount ? space : 0;
        }
    }
}
