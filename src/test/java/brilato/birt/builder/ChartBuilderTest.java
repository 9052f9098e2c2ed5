/*
 * Checks the chart builders of this package: the area, bar and line builders each give an axis
 * chart of their type with a value series of their kind, a text category axis and the given axis
 * titles, while the pie builder gives a chart without axes and a pie series. The build helper
 * calls build, then setDatasetSeries on the built chart, then reads the data back, so every case
 * also checks that data set after building lands in the first base and first orthogonal series.
 * The second test checks that a new title and a second build leave that data in place.
 */
package brilato.birt.builder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.eclipse.birt.chart.model.Chart;
import org.eclipse.birt.chart.model.ChartWithAxes;
import org.eclipse.birt.chart.model.ChartWithoutAxes;
import org.eclipse.birt.chart.model.attribute.AxisType;
import org.eclipse.birt.chart.model.component.Axis;
import org.eclipse.birt.chart.model.component.Series;
import org.eclipse.birt.chart.model.type.AreaSeries;
import org.eclipse.birt.chart.model.type.BarSeries;
import org.eclipse.birt.chart.model.type.LineSeries;
import org.eclipse.birt.chart.model.type.PieSeries;
import org.eclipse.birt.chart.util.ChartUtil;
import org.junit.Test;

public class ChartBuilderTest {

	/**
	 * Fixed data given to every builder by build and compared back by assertData.
	 */
	private static final String[] CATEGORIES = { "A", "B", "C" };
	private static final double[] VALUES = { 1, 2, 3 };

	@Test
	public void eachKindBuildsItsChartOnTitledAxes() {
		assertAxisChart(new AreaChartBuilder("Area", "X", "Y"), "Area Chart", AreaSeries.class);
		assertAxisChart(new BarChartBuilder("Bar", "X", "Y"), "Bar Chart", BarSeries.class);
		assertAxisChart(new LineChartBuilder("Line", "X", "Y"), "Line Chart", LineSeries.class);
		Chart pie = build(new PieChartBuilder("Pie"));
		assertTrue(pie instanceof ChartWithoutAxes);
		assertTrue(valueSeries(pie) instanceof PieSeries);
	}

	@Test
	public void titleUpdateKeepsTheData() {
		AbstractChartBuilder builder = new BarChartBuilder("Bar", "X", "Y");
		build(builder);
		builder.setTitle("Other");
		// This second build runs after the data was set; assertData below checks that it keeps the
		// series data.
		builder.build();
		assertEquals("Other", builder.getChart().getTitle().getLabel().getCaption().getValue());
		assertData(builder.getChart());
	}

	private static void assertAxisChart(AbstractChartBuilder builder, String type, Class<?> seriesType) {
		Chart chart = build(builder);
		assertEquals(type, chart.getType());
		// The message is the class name of the series actually built, so a failure shows which
		// kind came out.
		assertTrue(valueSeries(chart).getClass().getName(), seriesType.isInstance(valueSeries(chart)));
		// Only the primary pair is checked: the first base axis, and the orthogonal axis looked up
		// from it.
		Axis xAxis = ((ChartWithAxes) chart).getPrimaryBaseAxes()[0];
		Axis yAxis = ((ChartWithAxes) chart).getPrimaryOrthogonalAxis(xAxis);
		assertEquals(AxisType.TEXT_LITERAL, xAxis.getType());
		assertEquals("X", xAxis.getTitle().getCaption().getValue());
		assertEquals("Y", yAxis.getTitle().getCaption().getValue());
	}

	/**
	 * Builds first and then sets the data on the chart that build made, checking it before
	 * returning getChart().
	 */
	private static Chart build(AbstractChartBuilder builder) {
		builder.build();
		builder.setDatasetSeries(CATEGORIES, VALUES);
		assertData(builder.getChart());
		return builder.getChart();
	}

	private static void assertData(Chart chart) {
		// Categories come back from the first series of the first base series definition as a
		// String array.
		assertArrayEquals(CATEGORIES, (String[]) ChartUtil.getBaseSeriesDefinitions(chart).get(0).getSeries().get(0)
				.getDataSet().getValues());
		// A delta of 0 asks for exactly equal values.
		assertArrayEquals(VALUES, (double[]) valueSeries(chart).getDataSet().getValues(), 0);
	}

	private static Series valueSeries(Chart chart) {
		// Only the first series of the first orthogonal definition is looked at, here and in
		// assertData.
		return ChartUtil.getAllOrthogonalSeriesDefinitions(chart).get(0).getSeries().get(0);
	}
}
