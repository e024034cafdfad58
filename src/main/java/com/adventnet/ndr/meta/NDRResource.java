/*
 * An immutable value built by ResourceCatalog.get from one NDR_Resource row; getContext returns an
 * ID that ResourceContextCatalog can name.
 */
package com.adventnet.ndr.meta;

/**
 * One row of NDR_Resource: an asset, or a router for the ROUTER_ID context, in a resource context.
 */
public class NDRResource
{
	private final Long assetId;
	private final Long context;

	public NDRResource(Long assetId, Long context)
	{
		this.assetId = assetId;
		this.context = context;
	}

	public Long getAssetId()
	{
		return assetId;
	}

	public Long getContext()
	{
		return context;
	}
}
