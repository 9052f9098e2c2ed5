/*
 * Builds a chart model in a fixed order: build() saves the previous chart, calls createChart, then
 * the title, legend, X-series and Y-series steps, and finally copies data sets from the saved
 * chart into the new one. Subclasses supply chart creation, series building, data and queries. The
 * chart field is shared state that createChart must set before the later steps read it.
 */
package brilato.birt.builder;

import java.util.List;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.data.SeriesDefinition;
import org.eclipse.birt.chart.util.ChartUtil;

public abstract class AbstractChartBuilder {

	protected String title = null;
	protected Chart chart = null;

	/**
	 * Build of the whole chart model, keeping the data of the chart built before.
	 */
	public void build() {
		// Saved before createChart replaces the field, so a rebuild keeps the data already loaded
		// into the earlier model.
		Chart previousChart = chart;
		createChart();
		buildTitle();
		buildLegend();
		buildXSeries();
		buildYSeries();
		if (previousChart != null) {
			// Category (base) and value (orthogonal) definitions are matched separately, each list
			// by position.
			keepDataSets(ChartUtil.getBaseSeriesDefinitions(previousChart), ChartUtil.getBaseSeriesDefinitions(chart));
			keepDataSets(ChartUtil.getAllOrthogonalSeriesDefinitions(previousChart),
					ChartUtil.getAllOrthogonalSeriesDefinitions(chart));
		}
	}

	private void keepDataSets(List<SeriesDefinition> previous, List<SeriesDefinition> current) {
		// Pairs definitions by index up to the shorter list; 3 previous and 2 current copy only
		// the first two. Only the first series of each definition gets the data set.
		for (int i = 0; i < Math.min(previous.size(), current.size()); i++) {
			current.get(i).getSeries().get(0).setDataSet(previous.get(i).getSeries().get(0).getDataSet());
		}
	}

	protected abstract void createChart();

	/**
	 * Caption is the title field, which is null unless setTitle was called before build.
	 */
	protected void buildTitle() {
		// TITLE
		this.chart.getTitle().getLabel().getCaption().setValue(title);
	}

	protected void buildLegend() {
		// LEGEND: hidden, a chart that needs one shows it
		this.chart.getLegend().setVisible(false);
	}

	protected abstract void buildXSeries();

	protected abstract void buildYSeries();

	public abstract void setDatasetSeries(String[] categoryDataset, double[] serieDataset);

	public abstract void setQueries(String categoryQuery, String chartSeriesQuery);

	public Chart getChart() {
		return chart;
	}

	public void setTitle(String title) {
		this.title = title;
	}
}
