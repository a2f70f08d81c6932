/*
 * Configures a large-scale list of records through a fluent builder that writes straight into one
 * request instance; the record creator can only be set together with the list's comparator.
 */
package zalmerio.eye.search.data.impl.records.persistancy.impls.mapdb;

import java.util.Comparator;
import java.util.List;

import lombok.Getter;
import zalmerio.eye.persistancy.LargeScaleListInitRequest;

/** A large list of search records: the creator that makes the records again when the list persisted them. */
@Getter
public class LargeScaleMapDBRecordsInitRequest extends LargeScaleListInitRequest
{
	protected LargeScaleRecordCreator eventCreator;

	public static Builder builder()
	{
		return new Builder();
	}

	public static class Builder
	{
		/**
		 * The builder holds one request from the start, and build returns that same object.
		 * Setters called after build still change the returned request, and calling build twice
		 * gives the same instance.
		 */
		protected final LargeScaleMapDBRecordsInitRequest request = new LargeScaleMapDBRecordsInitRequest();

		public Builder setEventCreatorAndComparator(LargeScaleRecordCreator eventCreator, Comparator comparator)
		{
			request.eventCreator = eventCreator;
			request.setComparator(comparator);
			return this;
		}

		public Builder setExistingCollection(List existingCollection)
		{
			request.setExistingCollection(existingCollection);
			return this;
		}

		public Builder setMaxSizeBeforePersisting(int maxSizeBeforePersisting)
		{
			request.setMaxSizeBeforePersisting(maxSizeBeforePersisting);
			return this;
		}

		public LargeScaleMapDBRecordsInitRequest build()
		{
			return request;
		}
	}
}
