/*
 * Stand-in for AChartEngine's point styles.
 */
package org.achartengine.chart;

public enum PointStyle {
	POINT
}
