/*
 * Builds a BIRT pie chart, which has no axes. The category series definition is attached straight
 * to the chart, and the pie value series definition is nested inside that category definition.
 * buildXSeries stores the category definition in sdX so that buildYSeries can nest under it.
 * createChart, buildXSeries and buildYSeries must therefore run before setDatasetSeries or
 * setQueries, which write into seCategory and ps.
 */
package brilato.birt.builder;

import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.LegendItemType;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.component.impl.SeriesImpl;
import org.eclipse.birt.chart.model.data.NumberDataSet;
import org.eclipse.birt.chart.model.data.Query;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.model.data.TextDataSet;
import org.eclipse.birt.chart.model.data.impl.NumberDataSetImpl;
import org.eclipse.birt.chart.model.data.impl.QueryImpl;
import org.eclipse.birt.chart.model.data.impl.SeriesDefinitionImpl;
import org.eclipse.birt.chart.model.data.impl.TextDataSetImpl;
import org.eclipse.birt.chart.model.impl.ChartWithoutAxesImpl;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.model.type.impl.PieSeriesImpl;

public class PieChartBuilder extends AbstractChartBuilder {
	
	private PieSeries ps;
	private Series seCategory;
	/**
	 * Kept between calls only because buildYSeries nests the value definition inside it.
	 */
	private SeriesDefinition sdX; 
	
	public PieChartBuilder(String title) {
		this.title = title;
	}
	
	@Override
	protected void createChart() {
		this.chart = ChartWithoutAxesImpl.create();
		// A fixed chart type string, unlike the axis builder, which takes its type from the
		// constructor.
		this.chart.setType("Pie Chart");
		chart.getBlock().setBounds(BoundsImpl.create(0,0,1,1));
	}
	
	@Override
	protected void buildLegend() {
		// LEGEND 
		this.chart.getLegend().setItemType(LegendItemType.CATEGORIES_LITERAL);
		this.chart.getLegend().setVisible(true);
		this.chart.getLegend().getText().getFont().setSize(7);
	}
	
	@Override
	protected void buildXSeries() {
		// X-Axis 
		seCategory = SeriesImpl.create();
		// A pie keeps its series definitions on the chart itself, not on an axis.
		sdX = SeriesDefinitionImpl.create();
		sdX.getSeries().add(seCategory);
		((ChartWithoutAxes) this.chart).getSeriesDefinitions().add(sdX); 
	}

	@Override
	protected void buildYSeries() {
		// Y-Axis
		ps = (PieSeries) PieSeriesImpl.create();
		SeriesDefinition sdY = SeriesDefinitionImpl.create();
		sdY.getSeries().add(ps);
		// Nesting under sdX ties each pie value to a category; this fails if buildXSeries has not
		// run, because sdX is still null.
		sdX.getSeriesDefinitions().add(sdY);
	}
	
	@Override
	public void setDatasetSeries(String[] categoryDataset, double[] serieDataset){
		// Set the category dataset (x values)
		TextDataSet categoryValues = TextDataSetImpl.create(categoryDataset);
		// Category labels and pie values are set on separate series and are paired by the chart
		// model.
		seCategory.setDataSet(categoryValues);
		// Set the series dataset (y values)
		NumberDataSet seriesOneValues = NumberDataSetImpl.create(serieDataset);
		ps.setDataSet(seriesOneValues);
	}
	
	@Override
	public void setQueries(String categoryQuery, String chartSeriesQuery) {
		// Query for x values
		Query queryC = QueryImpl.create(categoryQuery);
		// Bind the query to the category series
		seCategory.getDataDefinition().add(queryC);
		// Query for series values
		Query queryS = QueryImpl.create(chartSeriesQuery);
		// Bind the query to the pie series
		ps.getDataDefinition().add(queryS);
	}
		

}
