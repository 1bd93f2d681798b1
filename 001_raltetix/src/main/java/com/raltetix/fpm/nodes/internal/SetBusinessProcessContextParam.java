/*
 * Copies configured name/value pairs into the business process context each time an event arrives,
 * pairing entries by index, and always returns null as its result.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.events.Event;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

@NodeBeautifier(description = "Set Business Process Context Param", category = "Information Flow", smallIcon = "../icons/context_16.gif", largeIcon = "../icons/context_32.gif")
public class SetBusinessProcessContextParam extends
		SingleExitInternalNodeSupport<Event, Object> {

	private String[] names_;

	private Object[] values_;

	@Override
	protected Object perform(Event message) throws Exception {

		// When the lengths differ, the mismatch is reported to the exception node with a null
		// input and no attribute is set; for example, two names and one value set nothing.
		if (names_.length != values_.length) {
			getNodeConnectedToException().processException(
					new Exception("names_.length != values_.length"), null);
			return null;
		}
		for (int i = 0; i < names_.length; i++) {
			// Attributes are set in array order, so a repeated name is set twice and the later
			// value is the one written last.
			getBusinessProcess().setContextAttribute(names_[i], values_[i]);
		}

		return null;
	}

	@ConfigParam(required = true, dynamic = true)
	public final String[] getNames() {
		return names_;
	}

	public final void setNames(String[] names) {
		names_ = names;
	}

	@ConfigParam(required = true, dynamic = true)
	public final Object[] getValues() {
		return values_;
	}

	public final void setValues(Object[] values) {
		values_ = values;
	}

}
