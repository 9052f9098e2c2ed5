/*
 * Line variant of the axis chart builder: passes the label "Line Chart" and three titles up, and
 * supplies a BIRT line series.
 */
package brilato.birt.builder;

import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.impl.LineSeriesImpl;

public class LineChartBuilder extends AbstractChartWithAxisBuilder {

	public LineChartBuilder(String title, String xTitle, String yTitle) {
		super("Line Chart", title, xTitle, yTitle);
	}

	@Override
	protected Series createSeries() {
		return LineSeriesImpl.create();
	}
}
