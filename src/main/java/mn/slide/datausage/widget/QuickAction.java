/*
 * Small popup shown under an anchor view, holding one tappable text row per ActionItem
 * (stacked when the orientation is 1, side by side otherwise). A tap reports the item to the
 * click listener and closes the popup; the dismiss listener hears every close, including taps
 * outside and the back key.
 */
package mn.slide.datausage.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

public class QuickAction {

	public interface OnActionItemClickListener {
		void onItemClick(QuickAction source, int pos, int actionId);
	}

	public interface OnDismissListener {
		void onDismiss();
	}

	private final Context mContext;
	private final LinearLayout mTrack;
	private final PopupWindow mWindow;
	private int mItemCount = 0;
	private OnActionItemClickListener mItemClickListener;
	private OnDismissListener mDismissListener;

	public QuickAction(Context context, int orientation) {
		mContext = context;
		int padding = dp(4);
		mTrack = new LinearLayout(context);
		mTrack.setOrientation(orientation == 1 ? LinearLayout.VERTICAL
				: LinearLayout.HORIZONTAL);
		mTrack.setBackgroundColor(0xFFFAFAFA);
		mTrack.setPadding(padding, padding, padding, padding);

		mWindow = new PopupWindow(mTrack, ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, true);
		// A background drawable is what lets outside taps and back close the popup.
		mWindow.setBackgroundDrawable(new ColorDrawable(0xFFFAFAFA));
		mWindow.setOutsideTouchable(true);
		mWindow.setFocusable(true);
		mWindow.setOnDismissListener(new PopupWindow.OnDismissListener() {

			@Override
			public void onDismiss() {
				if (mDismissListener != null) {
					mDismissListener.onDismiss();
				}
			}
		});
	}

	public void addActionItem(final ActionItem action) {
		final int pos = mItemCount++;
		TextView text = new TextView(mContext);
		text.setText(action.getTitle());
		text.setTextColor(0xFF212121);
		text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
		text.setPadding(dp(16), dp(12), dp(16), dp(12));
		text.setClickable(true);
		text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (mItemClickListener != null) {
					mItemClickListener.onItemClick(QuickAction.this, pos, action.getActionId());
				}
				dismiss();
			}
		});
		mTrack.addView(text);
	}

	public void setOnActionItemClickListener(OnActionItemClickListener listener) {
		mItemClickListener = listener;
	}

	public void setOnDismissListener(OnDismissListener listener) {
		mDismissListener = listener;
	}

	public void show(View anchor) {
		if (anchor == null || mWindow.isShowing()) {
			return;
		}
		mWindow.showAsDropDown(anchor);
	}

	public void dismiss() {
		mWindow.dismiss();
	}

	private int dp(int value) {
		return Math.round(value * mContext.getResources().getDisplayMetrics().density);
	}
}
