/*
 * Parameters for drawing a search graph: its size, an image map name, and flags for image, zoom
 * and tooltip. Width and height default to -1, and all three flags default to true.
 */
package zalmerio.eye.search.ui;

import lombok.Getter;
import lombok.Setter;

@Setter
@Getter
public class SearchGraphQuery {
	protected int width = -1;
	protected int height = -1;
	protected String imageMapName = null;
	protected boolean generateImage = true;
	protected boolean showZoom = true;
	protected boolean showTooltip = true;
		
	public SearchGraphQuery() {
		
	}
	
	/**
	 * Sets only the size and map name, so the three flags stay true.
	 */
	public SearchGraphQuery(int width, int height, String imageMapName) {
		this.width = width;
		this.height = height;
		this.imageMapName = imageMapName;
	}
		
}
