package zalmerio.eye.search.data.impl.complexevent;

import zalmerio.eye.search.data.impl.transactions.SearchDataModelTransactionEvent;

/**
 * A complex event (CEP): the events a trix query joined; its columns are named under the cep prefix.
 */
public class SearchDataModelComplexEvent extends SearchDataModelTransactionEvent {

	private static final long serialVersionUID = 1L;

	public static final String CEP_PREFIX_NAME = "cep";
	/**
	 * The prefixes join as "cep." + "meta." + key. MetaDataEnrichment cuts "cep." off by the
	 * length of this constant.
	 */
	public static final String CEP_PREFIX_NAME_WITH_SEPARATOR = CEP_PREFIX_NAME + ".";
	public static final String CEP_META_PREFIX_NAME = "meta";
	public static final String CEP_META_PREFIX_NAME_WITH_SEPARATOR = CEP_META_PREFIX_NAME + ".";
}
