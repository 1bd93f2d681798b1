/*
 * Deprecated interface whose single method hands it a MappingNode.
 */
package com.raltetix.fpm.admin.config;

import com.raltetix.fpm.nodes.internal.MappingNode;

@Deprecated
public interface FunctionLibrary
{
	void setNode(MappingNode node);
}
