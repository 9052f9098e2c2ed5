// Example ASE function: a pie chart of the sales by region, bound to "sales".
var birt = context.get("brilato.birt.service.IBIRTService");
if (method == 'validBindings') {
	moduleBinding.split(';').indexOf('sales') >= 0;
} else if (method == 'getBindings') {
	['sales'];
} else if (method == 'create') {
	birt.createPieChart('Sales by region', ['North', 'South', 'East', 'West'], [1, 1, 1, 1]);
	birt.createCanvas(composite, 0);
} else if (method == 'update') {
	birt.updateDataset(['North', 'South', 'East', 'West'], [40, 25, 20, 15], composite);
}
