package com.midero.homeschool;

/**
 * A board page that slides over the previous screen: closing it (Back, or dragging the board out)
 * finishes without a window animation, the board having already moved away. Its @Subscribe methods
 * (a row picked) are registered on start.
 */
public class BaseBoardActivity extends BaseActivity {

    @Override
    protected void onStart() {
        super.onStart();
        registerEventBus();
    }

    public void closeBoard() {
        finish();
        overridePendingTransition(0, 0);
    }

    @Override
    public void goBack() {
        closeBoard();
    }
}
