package com.midero.homeschool;

/**
 * A board page that slides over the previous screen: closing it (Back, or dragging the board out)
 * finishes without a window animation, the board having already moved away.
 */
public class BaseBoardActivity extends BaseActivity {

    public void closeBoard() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void goBack() {
        closeBoard();
    }
}
