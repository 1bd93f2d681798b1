package com.raltetix.fpm.resources;

/**
 * Typed identifier of a {@link Resource} registered in the {@link ResourcesManager}.
 */
public class ResourceId<RESOURCE_TYPE> {

	private String id_;

	public ResourceId(String id) {
		id_ = id;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof ResourceId<?> && id_.equals(((ResourceId<?>) obj).id_);
	}

	@Override
	public int hashCode() {
		return id_.hashCode();
	}

	@Override
	public String toString() {
		return id_;
	}
}
