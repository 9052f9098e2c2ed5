package brilato.birt.builder;

import org.eclipse.birt.chart.model.component.Axis;

public abstract class AbstractChartWithAxisBuilder extends AbstractChartBuilder {

	// X and Y axis settings 
	protected String xTitle = null;
	protected String yTitle = null;
	protected Axis xAxis = null;
	protected Axis yAxis = null; 
	
	@Override
	protected void createChart() {	
		
	}
	
}
