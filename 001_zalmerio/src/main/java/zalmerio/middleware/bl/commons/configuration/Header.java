package zalmerio.middleware.bl.commons.configuration;

import java.util.List;

import lombok.Getter;
import lombok.Setter;

/** A column of a model's view: the field it shows and the preferences of its cells. */
@Getter
@Setter
public class Header
{
	protected String fieldName;
	protected List<CellPrefs> cellPrefs;
}
