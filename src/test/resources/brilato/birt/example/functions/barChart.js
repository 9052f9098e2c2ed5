// Example ASE function: a bar chart of the costs by quarter, bound to "costs".
var birt = context.get("brilato.birt.service.IBIRTService");
if (method == 'validBindings') {
	moduleBinding.split(';').indexOf('costs') >= 0;
} else if (method == 'getBindings') {
	['costs'];
} else if (method == 'create') {
	birt.createBarChart('Costs by quarter', 'Quarter', 'Costs', ['Q1', 'Q2', 'Q3', 'Q4'], [1, 1, 1, 1]);
	birt.createCanvas(composite, 0);
} else if (method == 'update') {
	birt.updateDataset(['Q1', 'Q2', 'Q3', 'Q4'], [12, 18, 9, 15], composite);
}
