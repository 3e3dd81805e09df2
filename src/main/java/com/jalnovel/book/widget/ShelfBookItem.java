/*
 * Shows one bookshelf row inflated from book_shelf_item, with the title, author and reading state,
 * a checkbox that opens a bar of action buttons, and a circular progress indicator for downloads.
 * setBookParams binds a Bookinfo at a list position, choosing which buttons show, whether buying
 * is enabled, whether the bar is open and what download status appears. The static curSelectedItem
 * and curSelectedPosition track the one row with an open bar across all instances, so opening one
 * row closes another, and a reused view reopens only when rebound to the recorded position. Button
 * clicks call OnShelfBookItemClickListener with the row position after casting it to
 * BookShelfActivityTest to set isrun, so any other listener type throws ClassCastException.
 */
package com.jalnovel.book.widget;

import android.content.Context;
import android.content.res.Resources;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.jalnovel.book.activity.BookShelfActivityTest;
import com.jalnovel.book.activity.R;
import com.jalnovel.book.entity.Bookinfo;
import com.jalnovel.book.entity.DownloadInfo;

public class ShelfBookItem extends LinearLayout {
    public int id;
    public int position;

    /**
     * Shared by all rows; -1 means no row's action bar is open.
     */
    private static ShelfBookItem curSelectedItem = null;
    private static int curSelectedPosition = -1;
    public DownloadInfo downloadInfo;
    public ImageView img;
    private TextView txt_title;
    private TextView txt_author;
    private TextView txt_state;
    private TextView download_state;

    /**
     * Static labels that every constructor reloads, shared by all rows.
     */
    private static String finish;
    private static String downloading;
    private static String wait;
    private Button btn_download;
    private Button btn_buy;
    private Button btn_update;
    private Button btn_delete;
    private Button btn_syn;
    private LinearLayout op;
    private CheckBox checkbox;
    private CircleProgress circleProgress;

    private OnShelfBookItemClickListener mOnShelfBookItemClickListener;

    public ShelfBookItem(Context context) {
        this(context, null);
    }

    public ShelfBookItem(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.book_shelf_item, this);

        img = (ImageView) findViewById(R.id.shelf_item_img);
        download_state=(TextView) findViewById(R.id.shelf_item_download_state);
        txt_title = (TextView) findViewById(R.id.shelf_item_title);
        txt_author = (TextView) findViewById(R.id.shelf_item_author);
        txt_state = (TextView) findViewById(R.id.shelf_item_state);
        circleProgress = (CircleProgress) findViewById(R.id.shelf_item_progress);
        checkbox = (CheckBox) findViewById(R.id.shelf_item_menu_toggle_open);
        checkbox.setOnClickListener(clickListener);
        op = (LinearLayout) findViewById(R.id.shelf_item_op);
        btn_update = (Button) findViewById(R.id.item_update);
        btn_update.setOnClickListener(clickListener);

        btn_delete = (Button) findViewById(R.id.item_delete);
        btn_delete.setOnClickListener(clickListener);

        btn_download = (Button) findViewById(R.id.item_download);
        btn_download.setOnClickListener(clickListener);

        btn_syn = (Button) findViewById(R.id.item_syn);
        btn_syn.setOnClickListener(clickListener);

        btn_buy = (Button) findViewById(R.id.item_buy);
        btn_buy.setOnClickListener(clickListener);
        // The action bar starts closed; setSelectedState is the only place that opens it.
        op.setVisibility(View.GONE);
        Resources rs = getResources();
        finish = rs.getString(R.string.shelf_item_menu_finish);
        downloading = rs.getString(R.string.shelf_item_menu_downloading);
        wait=getResources().getString(R.string.shelf_item_menu_wait);

    }

    OnClickListener clickListener = new OnClickListener() {
        public void onClick(View v) {
            switch (v.getId()) {
                // The checkbox state after the click decides whether the bar opens or closes.
                case R.id.shelf_item_menu_toggle_open:
                    CheckBox checkBox = (CheckBox) v;
                    boolean checked = checkBox.isChecked();
                    toggleOpen(checked);
                    break;
                case R.id.item_syn:
                    if (mOnShelfBookItemClickListener != null) {
                        ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = true;
                        mOnShelfBookItemClickListener.onClickSyn(position);
                    }
                    break;
                case R.id.item_update:
                    if (mOnShelfBookItemClickListener != null) {
                        ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = true;
                        mOnShelfBookItemClickListener.onClickUpdate(position);
                    }
                    break;
                case R.id.item_download:
                    // The button's current label is its state: download all starts a download;
                    // pause changes the label to resume and clears isrun without calling the
                    // listener; resume changes it back to pause, sets isrun and calls onClickSyn.
                    if (mOnShelfBookItemClickListener != null) {
                        Button btn = (Button) v;
                        String text = btn.getText().toString();
                        // Labels are compared with resource strings, so any code that sets this
                        // label must use the same string resources.
                        if (text.equals(getResources().
                                getString(R.string.shelf_item_menu_download_all))) {
                            ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = true;
                            mOnShelfBookItemClickListener.onClickDownload(position);
                        } else if (text.equals(getResources().
                                getString(R.string.shelf_item_menu_download_pause))) {
                            btn.setText(getResources().
                                    getString(R.string.shelf_item_menu_download_resume));
                            ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = false;

                        } else if (text.equals(getResources().
                                getString(R.string.shelf_item_menu_download_resume))) {
                            btn.setText(getResources().
                                    getString(R.string.shelf_item_menu_download_pause));
                            ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = true;
                            mOnShelfBookItemClickListener.onClickSyn(position);
                        }
                    }
                    break;
                case R.id.item_delete:
                    if (mOnShelfBookItemClickListener != null) {
                        ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = true;
                        mOnShelfBookItemClickListener.onClickDelete(position);
                    }
                    break;
                case R.id.item_buy:
                    if (mOnShelfBookItemClickListener != null) {
                        ((BookShelfActivityTest) mOnShelfBookItemClickListener).isrun = true;
                        mOnShelfBookItemClickListener.onClickBuy(position);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    public void setBookParams(int position, Bookinfo book) {
        this.id = book.serverId;
        String no_reader = getResources().getString(R.string.shelf_item_no_reader);
        // The no_reader resource is used as a format pattern filled with book.state.
        no_reader = String.format(no_reader, book.state);

        this.position = position;
        txt_title.setText(book.name);
        txt_author.setText(book.author);
        txt_state.setText(no_reader);
        downloadInfo = book.downloadInfo;

        // For a downloaded book, the download button shows only while downloadState is 1, labelled
        // pause; otherwise the update button replaces it.
        if (book.isdownalod == 1) {
            if (downloadInfo != null && downloadInfo.downloadState == 1) {
                btn_download.setText(getResources().getString(R.string.shelf_item_menu_download_pause));
                btn_update.setVisibility(View.GONE);
                btn_download.setVisibility(View.VISIBLE);
            } else {
                btn_update.setVisibility(View.VISIBLE);
                btn_download.setVisibility(View.GONE);
            }
        } else {
            btn_download.setText(getResources().getString(R.string.shelf_item_menu_download_all));
            btn_update.setVisibility(View.GONE);
            btn_download.setVisibility(View.VISIBLE);
            circleProgress.recycle();
        }

        boolean isBuy = false;
        // Buying is disabled and greyed out when the book is already bought (buyState 1) or free
        // (price 0).
        if (book.buyState == 1 || book.price == 0) {
            isBuy = true;
        }
        if (isBuy) {
            btn_buy.setBackgroundResource(R.drawable.btn_gray);
        } else {
            btn_buy.setBackgroundResource(R.drawable.selector_button_operate);
        }
        btn_buy.setEnabled(!isBuy);

        // Open state is restored by comparing positions, so a view reused for another row closes
        // its bar.
        setSelectedState(position == curSelectedPosition);
        if(downloadInfo!=null) {
            // State 3 hides the progress, 0 shows it with the wait text and 1 shows it with the
            // downloading text; any other value leaves the progress display unchanged.
            switch (downloadInfo.downloadState) {
                case 3:
                    setUpdateState(false);
                    break;
                case 0:
                    setUpdateState(true);
                    showWaitState();
                    break;
                case 1:
                    setUpdateState(true);
                    showDownloadingState();
                    break;
            }
        }else{
            setUpdateState(false);
        }
    }

    private void setSelectedState(boolean isChecked) {
        if (isChecked) {
            // Selecting this row first closes the bar on any other row recorded as selected, which
            // keeps at most one bar open.
            if (curSelectedItem != null && curSelectedItem != this) {
                curSelectedItem.setSelectedState(false);
            }
            if (downloadInfo != null && downloadInfo.downloadState == 1) {
                btn_download.setText(getResources().getString(R.string.shelf_item_menu_download_pause));
            }

            op.setVisibility(View.VISIBLE);
            curSelectedItem = this;
            curSelectedPosition = position;
        } else {
            // Deselecting only hides the bar; the static selection is cleared separately by
            // toggleOpen or cancelOp.
            op.setVisibility(View.GONE);
        }
        // This keeps the checkbox in step when the state is set in code rather than by a click.
        checkbox.setChecked(isChecked);
    }

    /**
     * Closes whichever row's bar is open, from anywhere, and clears the shared selection.
     */
    public static void cancelOp() {
        if (curSelectedItem != null) {
            curSelectedItem.op.setVisibility(View.GONE);
            curSelectedItem.checkbox.setChecked(false);
            curSelectedItem = null;
            curSelectedPosition = -1;
        }
    }

    public void setUpdateState(boolean isUpdate) {
        if (isUpdate) {
            showCircleProgress();
        } else {
            hideCircleProgress();
        }
    }

    public void showWaitState() {
        download_state.setVisibility(View.VISIBLE);
        download_state.setText(wait);
    }
    public void showDownloadingState() {
        download_state.setVisibility(View.VISIBLE);
        download_state.setText(downloading);
    }
    public void showFinishState() {
        download_state.setVisibility(View.VISIBLE);
        download_state.setText(finish);
    }

    public void hideCircleProgress() {
        // The progress indicator and the menu checkbox take turns in the same row: hiding progress
        // brings back the checkbox and hides the download status text.
        circleProgress.recycle();
        circleProgress.setVisibility(View.GONE);
        checkbox.setVisibility(View.VISIBLE);
        download_state.setVisibility(View.GONE);
    }

    public void showCircleProgress() {
        circleProgress.setVisibility(View.VISIBLE);
        checkbox.setVisibility(View.GONE);
    }

    public void setProgress(int sumprogress, int cur_progress) {
        // Forwards the total and the current amount unchanged to CircleProgress.
        circleProgress.setCurProgress(sumprogress, cur_progress);
    }

    /**
     * This method, removeCurView and resetState each clear only the shared selection and leave
     * every view's bar as it is; removeCurView does so whatever id it is given.
     */
    public static void destroyState() {
        curSelectedItem = null;
        curSelectedPosition = -1;
    }

    public static void removeCurView( int id) {
        curSelectedItem = null;
        curSelectedPosition = -1;
    }

    public static void resetState() {
        curSelectedItem = null;
        curSelectedPosition = -1;
    }

    private void toggleOpen(boolean checked) {
        setSelectedState(checked);
        // Closing by hand also clears the shared selection, so a later rebind at this position
        // does not reopen the bar.
        if (!checked) {
            destroyState();
        }
    }

    public void openMenuBar() {
        // Opens this row's bar in code, closing any other open row, just as a checkbox click does.
        toggleOpen(true);
    }

    public void setOnShelfBookItemClickListener(OnShelfBookItemClickListener listener) {
        mOnShelfBookItemClickListener = listener;
    }

    public interface OnShelfBookItemClickListener {
        void onClickDownload(int position);

        void onClickBuy(int position);

        void onClickUpdate(int position);

        void onClickDelete(int position);

        void onClickSyn(int position);
    }
}
