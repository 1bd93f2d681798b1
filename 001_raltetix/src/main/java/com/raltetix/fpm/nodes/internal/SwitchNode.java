/*
 * Declares an abstract node that takes a definition file as both its model parameter and its
 * definition parameter, and whose processMessage does nothing, so subclasses decide how a message
 * is handled.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.admin.config.annotations.ModelParam;
import com.raltetix.fpm.admin.config.annotations.ModelParams;
import com.raltetix.fpm.nodes.support.InternalNodeSupport;

@NodeBeautifier(description = "Switch Node", category = "Information Flow", smallIcon = "../icons/switch_16.gif", largeIcon = "../icons/switch_32.gif")
@ModelParams(value = { @ModelParam(name = "definition-file") })
@DefinitionFileParam("definition-file")
public abstract class SwitchNode<IN> extends InternalNodeSupport<IN> {

	// The body is empty, so a message reaching this method is dropped unless a subclass overrides
	// it.
	@Override
	protected void processMessage(IN message) throws Exception {
	}

}
