/*
 * Output of a graph draw: image path, map string, maximum Y-axis value and the JFreeChart object.
 */
package zalmerio.eye.search.ui;

import lombok.Getter;
import lombok.Setter;

import org.jfree.chart.JFreeChart;

@Setter
@Getter
public class SearchGraphResult {
	protected String imagePath;
	protected String mapStr;
	protected double maxYAxis;
	protected JFreeChart chart = null;
}
