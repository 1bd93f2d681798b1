/*
 * Declares a mapping node, tagged in XML as mapping-node with a mapping-definition-file parameter,
 * whose perform step subclasses override to turn each input message into an output; it also holds
 * a replaceable ConfigParams reference.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.DefinitionFileParam;
import com.raltetix.fpm.admin.config.annotations.ModelParam;
import com.raltetix.fpm.admin.config.annotations.ModelParams;
import com.raltetix.fpm.admin.config.annotations.XmlTag;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;
import com.raltetix.utils.ConfigParams;

@XmlTag (name = "mapping-node")
@ModelParams ({
	@ModelParam (name = "mapping-definition-file")
})
@DefinitionFileParam("mapping-definition-file")
@NodeBeautifier(description="Mapping Node", 
		smallIcon = "../icons/mapping_16.gif", 
		largeIcon = "../icons/mapping_32.gif", 
		category = "Information Flow")
public abstract class MappingNode<IN, OUT>
    extends SingleExitInternalNodeSupport<IN, OUT> {

	// Starts as the instance from ConfigParams.getInstance() until setInitParams replaces it.
	protected ConfigParams initParams = ConfigParams.getInstance();
	
    @Override
    protected OUT perform(IN message) throws Exception {
    	// Base implementation maps nothing; concrete subclasses supply the mapping.

        return null;
    }
    
    

	public ConfigParams getInitParams() {
		return initParams;
	}

	// Accepts null without a check, after which getInitParams returns null.
	public void setInitParams(ConfigParams initParams) {
		this.initParams = initParams;
	}
}
