/*
 * Caches one rendered image sized to the client area. Resize, dispose and refresh discard it, and
 * the next paint renders a new one from the builder's current chart. Only paint creates the image,
 * and disposeImage releases it.
 */
package brilato.birt.builder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.eclipse.birt.chart.device.IDeviceRenderer;
import org.eclipse.birt.chart.exception.ChartException;
import org.eclipse.birt.chart.factory.Generator;
import org.eclipse.birt.chart.model.attribute.Bounds;
import org.eclipse.birt.chart.model.attribute.impl.BoundsImpl;
import org.eclipse.birt.chart.util.PluginSettings;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Canvas;
import org.eclipse.swt.widgets.Composite;

/**
 * SWT canvas that draws the chart of an {@link AbstractChartBuilder} at its
 * current size. The chart is rendered as PNG and shown as an SWT image.
 */
public class ChartCanvas extends Canvas {

	private AbstractChartBuilder chart;
	private Image image;

	public ChartCanvas(Composite parent, int style) {
		super(parent, style);
		// The grid data takes effect only when the parent uses a GridLayout; it makes the canvas
		// fill and grow with its cell.
		setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		addPaintListener(event -> paint(event.gc));
		// Dropping the image on resize makes the next paint render at the new size instead of
		// drawing a stale one.
		addListener(SWT.Resize, event -> disposeImage());
		addDisposeListener(event -> disposeImage());
		requestLayout();
	}

	public void setChart(AbstractChartBuilder chart) {
		this.chart = chart;
		refresh();
	}

	public AbstractChartBuilder getChart() {
		return chart;
	}

	/**
	 * Draw the chart again, from any thread.
	 */
	public void refresh() {
		if (!isDisposed()) {
			// asyncExec runs the work on the UI thread; the second isDisposed check covers
			// disposal between queuing and running.
			getDisplay().asyncExec(() -> {
				if (!isDisposed()) {
					disposeImage();
					redraw();
				}
			});
		}
	}

	private void paint(GC gc) {
		Rectangle area = getClientArea();
		// A zero-sized area, as before the first layout, skips rendering; nothing is drawn.
		if (chart == null || chart.getChart() == null || area.width == 0 || area.height == 0) {
			return;
		}
		// A failed render leaves image null, so the next paint tries again.
		if (image == null) {
			image = render(area.width, area.height);
		}
		if (image != null) {
			gc.drawImage(image, 0, 0);
		}
	}

	/**
	 * Rendering of the chart with the PNG device.
	 *
	 * @return {@link Image}
	 */
	private Image render(int width, int height) {
		try {
			IDeviceRenderer renderer = PluginSettings.instance().getDevice("dv.PNG");
			ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
			renderer.setProperty(IDeviceRenderer.FILE_IDENTIFIER, outputStream);
			Bounds bounds = BoundsImpl.create(0, 0, width, height);
			// Bounds are in points; scaling by 72 over the display DPI turns the pixel size into
			// points, so the PNG comes out at the canvas pixel size.
			bounds.scale(72d / renderer.getDisplayServer().getDpiResolution());
			Generator generator = Generator.instance();
			generator.render(renderer, generator.build(renderer.getDisplayServer(), chart.getChart(), bounds, null, null, null));
			return new Image(getDisplay(), new ByteArrayInputStream(outputStream.toByteArray()));
		} catch (ChartException e) {
			// A failure is only printed; null makes paint draw nothing.
			e.printStackTrace();
			return null;
		}
	}

	private void disposeImage() {
		if (image != null) {
			image.dispose();
			image = null;
		}
	}
}
