/*
 * Stand-in for AChartEngine's series renderer: it takes the app's settings and draws nothing.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.text.NumberFormat;

import org.achartengine.chart.PointStyle;

public class XYSeriesRenderer {

	/**
	 * Each setter here ignores its argument; AChartEngine keeps it for drawing.
	 */
	public void setColor(int color) {
	}

	public void setPointStyle(PointStyle style) {
	}

	public void setLineWidth(float width) {
	}

	public void setFillPoints(boolean fill) {
	}

	public void setDisplayChartValues(boolean display) {
	}

	public void setChartValuesTextAlign(Paint.Align align) {
	}

	public void setChartValuesTextSize(float size) {
	}

	public void setChartValuesFormat(NumberFormat format) {
	}

	public void setDisplayChartValuesDistance(int distance) {
	}

	public void setChartValuesSpacing(float spacing) {
	}
}
