/*
 * Builds a BIRT chart that has a text category axis and a linear value axis, and leaves the kind
 * of value series to subclasses through createSeries. createChart fills the xAxis and yAxis
 * fields. buildXSeries and buildYSeries then hang one series definition on each axis.
 * setDatasetSeries or setQueries feed the two series, so calls must come in that order or the
 * fields they read are still null.
 */
package brilato.birt.builder;

import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithAxesImpl;

public abstract class AbstractChartWithAxisBuilder extends AbstractChartBuilder {

	// X and Y axis settings 
	protected String xTitle = null;
	/**
	 * Set by the constructor and copied into the axis captions only when createChart runs, so
	 * changing it later has no effect on an already created chart.
	 */
	protected String yTitle = null;
	protected Axis xAxis = null;
	protected Axis yAxis = null; 
	
	/**
	 * Passed unchanged to the chart model's setType in createChart.
	 */
	private final String type;
	private Series seCategory;
	private Series seValues;
	
	protected AbstractChartWithAxisBuilder(String type, String title, String xTitle, String yTitle) {
		this.type = type;
		this.title = title;
		this.xTitle = xTitle;
		this.yTitle = yTitle;
	}
	
	@Override
	protected void createChart() {	
		this.chart = ChartWithAxesImpl.create();
		this.chart.setType(type);
		chart.getBlock().setBounds(BoundsImpl.create(0,0,1,1));
		// X-Axis: categories
		xAxis = ((ChartWithAxes) this.chart).getPrimaryBaseAxes()[0];
		xAxis.setType(AxisType.TEXT_LITERAL);
		xAxis.getTitle().getCaption().setValue(xTitle);
		xAxis.getTitle().setVisible(true);
		// Y-Axis: values
		yAxis = ((ChartWithAxes) this.chart).getPrimaryOrthogonalAxis(xAxis);
		yAxis.setType(AxisType.LINEAR_LITERAL);
		yAxis.getTitle().getCaption().setValue(yTitle);
		yAxis.getTitle().setVisible(true);
	}
	
	/**
	 * Creation of the value series drawn on the axes.
	 *
	 * @return {@link Series}
	 */
	protected abstract Series createSeries();
	
	@Override
	protected void buildXSeries() {
		seCategory = SeriesImpl.create();
		SeriesDefinition sdX = SeriesDefinitionImpl.create();
		sdX.getSeries().add(seCategory);
		xAxis.getSeriesDefinitions().add(sdX);
	}
	
	@Override
	protected void buildYSeries() {
		// The concrete series comes from the subclass, which sets how values are drawn; it is
		// attached to the value axis.
		seValues = createSeries();
		SeriesDefinition sdY = SeriesDefinitionImpl.create();
		sdY.getSeries().add(seValues);
		yAxis.getSeriesDefinitions().add(sdY);
	}
	
	@Override
	public void setDatasetSeries(String[] categoryDataset, double[] serieDataset) {
		// Replaces the data set on both series, and needs buildXSeries and buildYSeries to have
		// run first.
		seCategory.setDataSet(TextDataSetImpl.create(categoryDataset));
		seValues.setDataSet(NumberDataSetImpl.create(serieDataset));
	}
	
	@Override
	public void setQueries(String categoryQuery, String chartSeriesQuery) {
		// The lists grow with add, so calling this more than once keeps the earlier queries
		// alongside the new ones.
		seCategory.getDataDefinition().add(QueryImpl.create(categoryQuery));
		seValues.getDataDefinition().add(QueryImpl.create(chartSeriesQuery));
	}
	
}
