/*
 * Tests the BIRT service from the shared example context: that it is the provider class set
 * locally on the application's context; that writeReport yields a design with a script data set
 * and a bar chart, and HTML whose embedded SVG shows the title and the four regions; and that a
 * pie chart canvas paints, repaints after data and title updates and is refused on a disposed
 * parent. Painting is checked by sampling the canvas pixels while dispatchUntil runs the event
 * loop.
 */
package brilato.birt.provider;

import static brilato.birt.example.ExampleApplication.dispatchUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import brilato.birt.builder.ChartCanvas;
import brilato.birt.example.ExampleApplication;
import brilato.birt.service.IBIRTService;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.birt.chart.util.ChartUtil;
import org.eclipse.e4.core.contexts.IEclipseContext;
import org.eclipse.e4.ui.model.application.MApplication;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class BIRTServiceProviderTest {

	/**
	 * Static because they are set once per class; start returns the same context to every class
	 * anyway.
	 */
	private static IEclipseContext context;
	private static IBIRTService service;

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@BeforeClass
	public static void start() throws Exception {
		context = ExampleApplication.start();
		service = context.get(IBIRTService.class);
	}

	@Test
	public void contextFunctionSetsTheServiceOnTheApplication() {
		assertTrue(service instanceof BIRTServiceProvider);
		// getLocal looks only at the application's own context, not its parents.
		assertSame(service, context.get(MApplication.class).getContext().getLocal(IBIRTService.class));
	}

	@Test
	public void reportWithScriptDataSetRendersItsChartToHTML() throws Exception {
		File html = ExampleApplication.writeReport(service, folder.getRoot());
		String design = Files.readString(new File(folder.getRoot(), "sales.rptdesign").toPath());
		assertTrue(design.contains("<script-data-set name=\"Data Set\""));
		assertTrue(design.contains("<extended-item extensionName=\"Chart\""));
		assertTrue(design.contains("<Type>Bar Chart</Type>"));
		// The fetch script's double quotes are escaped in the saved XML, hence &quot; around the
		// column names.
		assertTrue(design.contains("row[&quot;region&quot;]") && design.contains("row[&quot;sales&quot;]"));
		// (?s) lets the dot match line breaks, so the whole multi-line design is searched.
		assertTrue(design.matches("(?s).*</extended-item>.*") && design.contains("<property name=\"dataSet\">Data Set</property>"));

		// Group 1 is the path after 'file:' in the src of the embed tag that shows the chart.
		Matcher chart = Pattern.compile("<embed[^>]*src=\"file:([^\"]*)\"").matcher(Files.readString(html.toPath()));
		assertTrue(chart.find());
		String svg = Files.readString(new File(chart.group(1)).toPath());
		for (String text : new String[] { "Sales by region", "North", "South", "East", "West" }) {
			assertTrue(text, svg.contains(text));
		}
	}

	@Test
	public void canvasDrawsTheChartAndRedrawsOnUpdates() throws Exception {
		Shell shell = new Shell();
		shell.setLayout(new FillLayout());
		shell.setSize(400, 300);
		shell.open();
		// createPieChart comes before createCanvas, which puts the canvas as the shell's first
		// child.
		service.createPieChart("Sales", new String[] { "A", "B", "C" }, new double[] { 1, 2, 3 });
		service.createCanvas(shell, SWT.NONE);
		ChartCanvas canvas = (ChartCanvas) shell.getChildren()[0];
		// More than 10 distinct sampled colours is taken to mean a chart, not a blank canvas, was
		// painted.
		assertTrue(dispatchUntil(() -> Arrays.stream(pixels(canvas)).distinct().count() > 10, 10000));

		int[] drawn = pixels(canvas);
		// The update calls get the shell, the canvas's parent, and each must change the pixels
		// within 10 s.
		service.updateDataset(new String[] { "A", "B", "C" }, new double[] { 5, 1, 1 }, shell);
		assertTrue(dispatchUntil(() -> !Arrays.equals(drawn, pixels(canvas)), 10000));
		int[] updated = pixels(canvas);
		service.updateChartTitle("Other sales", shell);
		assertTrue(dispatchUntil(() -> !Arrays.equals(updated, pixels(canvas)), 10000));
		assertEquals("Other sales", canvas.getChart().getChart().getTitle().getLabel().getCaption().getValue());
		assertArrayEquals(new double[] { 5, 1, 1 }, (double[]) ChartUtil.getAllOrthogonalSeriesDefinitions(
				canvas.getChart().getChart()).get(0).getSeries().get(0).getDataSet().getValues(), 0);

		service.disposeCanvas(shell);
		assertTrue(canvas.isDisposed());

		Composite disposed = new Composite(shell, SWT.NONE);
		disposed.dispose();
		// Both calls get a composite disposed just before; the asserts pin the exception type each
		// call gives for it.
		assertThrows(IllegalArgumentException.class, () -> service.createCanvas(disposed, SWT.NONE));
		assertThrows(NullPointerException.class, () -> service.updateDataset(new String[] { "A" }, new double[] { 1 }, disposed));
		shell.dispose();
	}

	/**
	 * @return every fourth pixel of every fourth row on the canvas
	 */
	private static int[] pixels(ChartCanvas canvas) {
		// Math.max(1, ...) avoids a zero-size Image, which SWT rejects, while the canvas has no
		// size yet.
		Image image = new Image(canvas.getDisplay(), Math.max(1, canvas.getSize().x), Math.max(1, canvas.getSize().y));
		GC gc = new GC(canvas);
		// copyArea copies what is on screen, so the samples only change once the canvas is
		// painted.
		gc.copyArea(image, 0, 0);
		gc.dispose();
		ImageData data = image.getImageData();
		image.dispose();
		// Sized for x/4 from 0 to width/4 and y/4 from 0 to height/4; e.g. 400 by 300 gives 101 *
		// 76 = 7676 entries.
		int[] pixels = new int[(data.width / 4 + 1) * (data.height / 4 + 1)];
		for (int x = 0; x < data.width; x += 4) {
			for (int y = 0; y < data.height; y += 4) {
				// Each x column takes height/4 + 1 slots; slots no sampled pixel reaches stay 0 in
				// every sample.
				pixels[x / 4 * (data.height / 4 + 1) + y / 4] = data.getPixel(x, y);
			}
		}
		return pixels;
	}
}
