package zalmerio.eye.data.util;

import java.io.Serializable;

import lombok.Getter;
import lombok.Setter;

import zalmerio.eye.data.filters.DateFilter;

/** What a listing of a media keeps: the time range of the files wanted and the file names left out. */
@Getter
@Setter
public class FileFilterConfiguration implements Serializable
{
	private static final long serialVersionUID = 1L;

	protected DateFilter dateFilter;
	protected String filesToExclude;
}
