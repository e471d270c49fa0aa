/*
 * Round usage gauge on the data-usage screen: a grey ring with an arc filled to dataUsagePercent
 * in the package colour (colorIndex 1 open, 2 limited, 4 unlimited), usageData in the middle and,
 * when set, dataUsagePercent1 and the secondary text in smaller type below it.
 */
package mn.slide.datausage.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

public class RadialProgressWidget extends View {

	public int colorIndex = 1;
	public String usageData;
	public String dataUsagePercent;
	public String dataUsagePercent1;
	private String mSecondaryText;

	private final Paint mRingPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mArcPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint mTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF mRect = new RectF();

	public RadialProgressWidget(Context context) {
		super(context);
		init();
	}

	public RadialProgressWidget(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	private void init() {
		mRingPaint.setStyle(Paint.Style.STROKE);
		mRingPaint.setColor(0xFFDDDDDD);
		mArcPaint.setStyle(Paint.Style.STROKE);
		mArcPaint.setStrokeCap(Paint.Cap.ROUND);
		mTextPaint.setColor(0xFF333333);
		mTextPaint.setTextAlign(Paint.Align.CENTER);
	}

	public void setmSecondaryText(String text) {
		mSecondaryText = text;
		invalidate();
	}

	// 1 blue for open packages, 2 orange for limited ones, 4 purple for unlimited ones.
	private int arcColor() {
		switch (colorIndex) {
		case 2:
			return 0xFFFF8F00;
		case 4:
			return 0xFF8E24AA;
		default:
			return 0xFF1E88E5;
		}
	}

	// " 35 %" gives 35; anything unparsable gives 0, and the result is kept within 0..100.
	private float percent() {
		if (dataUsagePercent == null) {
			return 0;
		}
		try {
			float value = Float.parseFloat(dataUsagePercent.replaceAll("[^0-9.]", ""));
			return Math.max(0, Math.min(100, value));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int width = getWidth() - getPaddingLeft() - getPaddingRight();
		int height = getHeight() - getPaddingTop() - getPaddingBottom();
		float size = Math.min(width, height);
		if (size <= 0) {
			return;
		}
		float stroke = size * 0.08f;
		float cx = getPaddingLeft() + width / 2f;
		float cy = getPaddingTop() + height / 2f;
		float radius = (size - stroke) / 2f;
		mRect.set(cx - radius, cy - radius, cx + radius, cy + radius);

		mRingPaint.setStrokeWidth(stroke);
		canvas.drawCircle(cx, cy, radius, mRingPaint);
		mArcPaint.setStrokeWidth(stroke);
		mArcPaint.setColor(arcColor());
		canvas.drawArc(mRect, -90, 360f * percent() / 100f, false, mArcPaint);

		// The main text sits on the centre line; the smaller lines follow below it.
		mTextPaint.setTextSize(size * 0.14f);
		mTextPaint.setFakeBoldText(true);
		if (usageData != null) {
			canvas.drawText(usageData, cx, cy, mTextPaint);
		}
		mTextPaint.setFakeBoldText(false);
		mTextPaint.setTextSize(size * 0.08f);
		float y = cy + size * 0.12f;
		if (dataUsagePercent1 != null && dataUsagePercent1.length() > 0) {
			canvas.drawText(dataUsagePercent1, cx, y, mTextPaint);
			y += size * 0.1f;
		}
		if (mSecondaryText != null && mSecondaryText.length() > 0) {
			canvas.drawText(mSecondaryText, cx, y, mTextPaint);
		}
	}
}
