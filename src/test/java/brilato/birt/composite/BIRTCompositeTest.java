/*
 * Drives a BIRT composite built by ExampleApplication in a shell and checks how its chart children
 * follow the 'charts' preference and the topics posted on the event broker. Setup starts the
 * shared context, stores barChart;pieChart as the preference, builds the composite and waits until
 * both charts show the values their functions give. Charts are found by title, and hold overwrites
 * a chart's data with HELD first, so that a later match with PIE_UPDATE or BAR_UPDATE can only
 * come from the chart's function running again. Every wait pumps the SWT event loop through
 * dispatchUntil.
 */
package brilato.birt.composite;

import static brilato.birt.example.ExampleApplication.dispatchUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import brilato.birt.builder.ChartCanvas;
import brilato.birt.example.ExampleApplication;
import brilato.birt.service.IBIRTService;

import java.util.Arrays;
import java.util.Map;

import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.core.runtime.preferences.BundleDefaultsScope;
import org.eclipse.core.runtime.preferences.IEclipsePreferences;
import org.eclipse.core.runtime.preferences.InstanceScope;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.core.services.events.IEventBroker;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.e4.ui.model.application.ui.advanced.MPerspective;
import org.eclipse.e4.ui.model.application.ui.advanced.impl.AdvancedFactoryImpl;
import org.eclipse.e4.ui.workbench.modeling.EModelService;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

public class BIRTCompositeTest {

	/**
	 * Values the pieChart and barChart functions give; HELD differs from both, so matching either
	 * one shows an update took place.
	 */
	private static final double[] PIE_UPDATE = { 40, 25, 20, 15 };
	private static final double[] BAR_UPDATE = { 12, 18, 9, 15 };
	private static final double[] HELD = { 1, 1, 1, 1 };

	private IEclipseContext context;
	private IBIRTService service;
	private IEventBroker broker;
	/**
	 * The instance-scope node under the same NODE that createComposite hands to the composite, so
	 * writes here change the preference it follows.
	 */
	private IEclipsePreferences preferences = InstanceScope.INSTANCE.getNode(ExampleApplication.NODE);
	private Shell shell;
	private BIRTComposite composite;

	@Before
	public void start() throws Exception {
		context = ExampleApplication.start();
		service = context.get(IBIRTService.class);
		broker = context.get(IEventBroker.class);
		// Set before the composite is built, so it starts with both charts.
		preferences.put(ExampleApplication.KEY, ExampleApplication.CHARTS);
		shell = new Shell();
		shell.setLayout(new FillLayout());
		shell.setSize(800, 300);
		ExampleApplication.createComposite(service, shell);
		composite = (BIRTComposite) shell.getChildren()[0];
		shell.open();
		// Setup waits up to 3 s per chart until no job is pending and the chart holds its
		// function's values.
		assertTrue(updated("barChart", BAR_UPDATE) && updated("pieChart", PIE_UPDATE));
	}

	@After
	public void dispose() {
		shell.dispose();
	}

	@Test
	public void oneChartPerFunctionOfThePreference() throws Exception {
		assertEquals(2, composite.getChildren().length);
		Control[] charts = composite.getChildren();

		preferences.put(ExampleApplication.KEY, "barChart;unknown;pieChart");
		// Reading back gives CHARTS and not the list just put, so a list naming an unknown
		// function does not stay stored.
		assertEquals(ExampleApplication.CHARTS, preferences.get(ExampleApplication.KEY, null));
		preferences.put(ExampleApplication.KEY, "pieChart");
		// charts[0] is the bar chart, listed first in CHARTS; dropping barChart from the
		// preference disposes that control.
		assertTrue(charts[0].isDisposed());
		assertEquals(1, composite.getChildren().length);
		preferences.put(ExampleApplication.KEY, ExampleApplication.CHARTS);
		assertEquals(2, composite.getChildren().length);
		// The bar chart is created again, so it must again be filled by its function.
		assertTrue(updated("barChart", BAR_UPDATE));

		// With the instance value removed, the read falls back to this bundle default, and the
		// composite follows it to one chart.
		BundleDefaultsScope.INSTANCE.getNode(ExampleApplication.NODE).put(ExampleApplication.KEY, "barChart");
		preferences.remove(ExampleApplication.KEY);
		assertEquals("barChart", preferences.get(ExampleApplication.KEY, null));
		assertEquals(1, composite.getChildren().length);
		// The default is removed again so it does not carry into other tests.
		BundleDefaultsScope.INSTANCE.getNode(ExampleApplication.NODE).remove(ExampleApplication.KEY);

		Control chart = composite.getChildren()[0];
		// Disposing the composite also disposes its remaining chart child.
		composite.dispose();
		assertTrue(chart.isDisposed());
	}

	@Test
	public void eventsRegenerateTheirCharts() throws Exception {
		// Both charts are held, so each post below only passes if it makes the matching function
		// run again.
		hold("pieChart");
		hold("barChart");
		broker.post("ASE/FUNCTION/CODE", Map.of("name", "pieChart.js"));
		assertTrue(updated("pieChart", PIE_UPDATE));
		// costs is one of the bindings the composite gets from setModuleBindingStructure; an
		// update to it reruns barChart.
		broker.post("ASE/BINDING/UPDATED", Map.of("name", "costs"));
		assertTrue(updated("barChart", BAR_UPDATE));

		hold("pieChart");
		// While updates are grouped, the code change gives no update within 3 s; ungrouping lets
		// the pie chart catch up without another code event.
		broker.post("ASE/GROUP_UPDATES", Map.of("grouped", "true"));
		broker.post("ASE/FUNCTION/CODE", Map.of("name", "pieChart.js"));
		assertFalse(updated("pieChart", PIE_UPDATE));
		broker.post("ASE/GROUP_UPDATES", Map.of("grouped", "false"));
		assertTrue(updated("pieChart", PIE_UPDATE));

		hold("pieChart");
		// Selecting a perspective other than the example one holds updates back in the same way;
		// selecting the active perspective of the first window lets them through again.
		MPerspective other = AdvancedFactoryImpl.eINSTANCE.createPerspective();
		other.setElementId("other");
		broker.post("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/SET", Map.of("NewValue", other));
		broker.post("ASE/FUNCTION/CODE", Map.of("name", "pieChart.js"));
		assertFalse(updated("pieChart", PIE_UPDATE));
		MPerspective perspective = context.get(EModelService.class)
				.getActivePerspective(context.get(MApplication.class).getChildren().get(0));
		broker.post("org/eclipse/e4/ui/model/ui/ElementContainer/selectedElement/SET", Map.of("NewValue", perspective));
		assertTrue(updated("pieChart", PIE_UPDATE));

		broker.post("WORKSPACE/CHANGED", Map.of("STATUS", "PRE"));
		// IEventBroker.post delivers asynchronously, so dispatching for half a second lets PRE
		// arrive before the preference changes.
		dispatchUntil(() -> false, 500);
		preferences.put(ExampleApplication.KEY, "pieChart");
		// Between PRE and POST the preference change leaves both charts in place; only after POST
		// does the count drop to 1.
		assertEquals(2, composite.getChildren().length);
		broker.post("WORKSPACE/CHANGED", Map.of("STATUS", "POST"));
		assertTrue(dispatchUntil(() -> composite.getChildren().length == 1, 10000));

		broker.post("ASE/BINDING_STRUCTURE", "costs");
		dispatchUntil(() -> false, 500);
		broker.post("ASE/FUNCTION/CODE", Map.of("name", "pieChart.js"));
		// After the costs structure change and a pieChart code event, the test expects the pie
		// chart's composite to be hidden within 3 s.
		assertTrue(dispatchUntil(() -> !composite("pieChart").getVisible(), 3000));
	}

	/**
	 * Sets other values on the chart, that only its function's 'update' replaces.
	 */
	private void hold(String chart) {
		// Four categories, against the three or more the functions give, with values of 1.
		service.updateDataset(new String[] { "A", "B", "C", "D" }, HELD, composite(chart));
	}

	private boolean updated(String chart, double[] values) throws InterruptedException {
		// True once the job manager has no running or waiting job and the chart's first series
		// holds the values; false after 3 s.
		return dispatchUntil(() -> Job.getJobManager().isIdle()
				&& Arrays.equals(values, values(composite(chart))), 3000);
	}

	/**
	 * @return the composite of the chart, known by the title that its function gives
	 */
	private Composite composite(String chart) {
		// Titles are those the functions give; any name other than pieChart maps to the bar
		// chart's title.
		String title = chart.equals("pieChart") ? "Sales by region" : "Costs by quarter";
		// findFirst().get() throws NoSuchElementException when no child has the title.
		return (Composite) Arrays.stream(composite.getChildren())
				.filter(child -> title.equals(canvas((Composite) child).getChart().getChart().getTitle().getLabel()
						.getCaption().getValue()))
				.findFirst().get();
	}

	private static ChartCanvas canvas(Composite chart) {
		// Each chart composite holds its ChartCanvas as its first child.
		return (ChartCanvas) chart.getChildren()[0];
	}

	private static double[] values(Composite chart) {
		// Values of the first series of the first orthogonal definition, the series the updates
		// replace.
		return (double[]) ChartUtil.getAllOrthogonalSeriesDefinitions(canvas(chart).getChart().getChart()).get(0).getSeries()
				.get(0).getDataSet().getValues();
	}
}
