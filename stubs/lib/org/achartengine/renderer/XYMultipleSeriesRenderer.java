/*
 * Stand-in for AChartEngine's chart renderer: it keeps the series renderers, the axis ranges and
 * the x text labels, takes the other settings and draws nothing.
 */
package org.achartengine.renderer;

import android.graphics.Paint;

import java.util.ArrayList;
import java.util.List;

public class XYMultipleSeriesRenderer {

	public enum Orientation {
		HORIZONTAL
	}

	private final List<XYSeriesRenderer> renderers = new ArrayList<XYSeriesRenderer>();
	private final List<String> xTextLabels = new ArrayList<String>();
	private double yAxisMax;
	private boolean clickEnabled;

	public void addSeriesRenderer(XYSeriesRenderer renderer) {
		renderers.add(renderer);
	}

	public void addSeriesRenderer(int index, XYSeriesRenderer renderer) {
		renderers.add(index, renderer);
	}

	public int getSeriesRendererCount() {
		return renderers.size();
	}

	public XYSeriesRenderer getSeriesRendererAt(int index) {
		return renderers.get(index);
	}

	/**
	 * Keeps the text only and drops x, unlike AChartEngine, which stores each label under its x
	 * value.
	 */
	public void addXTextLabel(double x, String text) {
		xTextLabels.add(text);
	}

	public List<String> getXTextLabels() {
		return xTextLabels;
	}

	public void setYAxisMax(double max) {
		yAxisMax = max;
	}

	public double getYAxisMax() {
		return yAxisMax;
	}

	public void setClickEnabled(boolean enabled) {
		clickEnabled = enabled;
	}

	public boolean isClickEnabled() {
		return clickEnabled;
	}

	/**
	 * This and every other setter below ignore their argument, unlike AChartEngine, which keeps
	 * these settings for drawing.
	 */
	public void setXAxisMin(double min) {
	}

	public void setXAxisMax(double max) {
	}

	public void setYAxisMin(double min) {
	}

	public void setPointSize(float size) {
	}

	public void setAxisTitleTextSize(float size) {
	}

	public void setChartTitleTextSize(float size) {
	}

	public void setLabelsTextSize(float size) {
	}

	public void setLegendTextSize(float size) {
	}

	public void setBarWidth(float width) {
	}

	public void setBarSpacing(double spacing) {
	}

	public void setMargins(int[] margins) {
	}

	public void setMarginsColor(int color) {
	}

	public void setChartTitle(String title) {
	}

	public void setYTitle(String title) {
	}

	public void setXRoundedLabels(boolean rounded) {
	}

	public void setAxesColor(int color) {
	}

	public void setLabelsColor(int color) {
	}

	public void setXLabelsColor(int color) {
	}

	public void setYLabelsColor(int scale, int color) {
	}

	public void setXLabels(int labels) {
	}

	public void setYLabels(int labels) {
	}

	public void setShowGrid(boolean showGrid) {
	}

	public void setXLabelsAlign(Paint.Align align) {
	}

	public void setYLabelsAlign(Paint.Align align) {
	}

	public void setZoomButtonsVisible(boolean visible) {
	}

	public void setOrientation(Orientation orientation) {
	}
}
