/*
 * Bar variant of the axis chart builder: passes the label "Bar Chart" and three titles up, and
 * supplies a BIRT bar series.
 */
package brilato.birt.builder;

import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.impl.BarSeriesImpl;

public class BarChartBuilder extends AbstractChartWithAxisBuilder {

	public BarChartBuilder(String title, String xTitle, String yTitle) {
		super("Bar Chart", title, xTitle, yTitle);
	}

	@Override
	protected Series createSeries() {
		return BarSeriesImpl.create();
	}
}
