/*
 * Holds translated strings that are injected through @Translation, such as the chart update job's
 * name.
 */
package brilato.birt.l10n;

public class Messages {
	public String update_birt_chart;
}
