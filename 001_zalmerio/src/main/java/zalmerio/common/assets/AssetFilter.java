/*
 * Describes which assets to select, by single or multiple ids, types and system types, a name or a
 * query, and answers whether a given value passes. The contains methods return the caller's
 * undefinedResult when the matching criterion is unset, so callers decide how an empty filter
 * behaves. Lombok supplies a builder and accessors, and JSON output leaves out null fields.
 */
package zalmerio.common.assets;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonInclude;

import java.io.Serializable;
import java.util.Set;

import lombok.AllArgsConstructor;
import lombok.Builder;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

@JsonInclude(value  =JsonInclude.Include.NON_NULL)
@Builder
@NoArgsConstructor
@AllArgsConstructor 
@Getter
@Setter
public class AssetFilter implements Serializable, Cloneable {



	private static final long serialVersionUID = 6069655096611653321L;
	
	protected String assetType;
	protected Set<String> assetTypes;
	protected String assetId;
	protected Set<String> assetIds;
	protected String assetName;
	protected AssetSystemType systemType;
	protected Set<AssetSystemType> systemTypes;
	protected String query;
		
	public AssetFilter(final String assetType , final String assetId) {
		this.assetType = assetType;
		this.assetId = assetId;
	}
	
	public AssetFilter (final String assetId) {
		this.assetId = assetId;
	}
	
	@JsonIgnore
	public boolean isAll() {
		// Match-all needs both no assetId and the query "*"; an empty filter is not treated as
		// match-all here.
		return  assetId == null && query != null && query.equals("*");
	}
	
	
	@Override
	public AssetFilter clone() {
		try {
			return (AssetFilter) super.clone();
		}
		catch(CloneNotSupportedException ex) {
			throw new RuntimeException(ex);
		}
	}
	
	public static AssetFilter idFilter(final String assetId) {
		AssetFilter filter = AssetFilter.builder()
				.assetId(assetId)
				.build();
		return filter;
	}
	
	public boolean containsType(final String type, final boolean undefinedResult) {
		return containsKey(type, assetType, assetTypes,  undefinedResult);
	}
	
	public boolean containsSystemType(final AssetSystemType type, final boolean undefinedResult) {
		if (systemType == null && systemTypes == null) {
			return undefinedResult;
		}
		// Enum values are compared by identity, so a null type matches only when systemType is
		// also null.
		if (systemType == type) {
			return true;
		}
		if (systemTypes != null && systemTypes.contains(type)) {
			return true;
		}
		return false;
	}
	
	public boolean containsId(final String id , final boolean undefinedResult) {
		return containsKey(id, assetId, assetIds, undefinedResult);
	}
	
	@JsonIgnore
	public boolean isFilterById() {
		return assetId != null|| assetIds!=  null;
		
	}
	
	@JsonIgnore
	public boolean isFilterByType() {
		return assetType != null || assetTypes != null;
	}
	
	@JsonIgnore
	public boolean isFilterBySystemType() {
		return systemType != null || systemTypes != null;
	}
	
	/**
	 * The single key is compared ignoring case but the set by exact contains. Example: assetType
	 * "Device" accepts "device", while assetTypes {"Device"} rejects it.
	 */
	protected boolean containsKey(final String key , final String filterKey , final Set<String> filterKeys,
			final boolean undefinedResult) {
		if (filterKey == null && filterKeys == null) {
			return undefinedResult;
		}
		if (filterKey != null && filterKey.equalsIgnoreCase(key)) {
			return true;
		}
		if (filterKeys != null && filterKeys.contains(key)) {
			return true;
		}
		return false;
	}
	
	
	
	
	
		

}
