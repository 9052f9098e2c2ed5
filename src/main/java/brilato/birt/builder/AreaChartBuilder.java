/*
 * Area variant of the axis chart builder: passes the label "Area Chart" and three titles up, and
 * supplies a BIRT area series.
 */
package brilato.birt.builder;

import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.impl.AreaSeriesImpl;

public class AreaChartBuilder extends AbstractChartWithAxisBuilder {

	public AreaChartBuilder(String title, String xTitle, String yTitle) {
		super("Area Chart", title, xTitle, yTitle);
	}

	@Override
	protected Series createSeries() {
		return AreaSeriesImpl.create();
	}
}
