/*
 * Lombok @Data bean holding UI preferences, a general link and highlights data for one highlights
 * view.
 */
package zalmerio.middleware.bl.commons.view.common;

import java.util.Map;

import lombok.Data;

import org.apache.ecs.html.Link;

import zalmerio.eye.site.ui.general.models.highlisghts.HighlightsViewData;

@Data
public class HighlightZalmerioView implements ZalmerioView {
    Map<String, Object> uiprefs;
    Link generalLink;
    HighlightsViewData data;

}
