/*
 * Builds slash-separated path strings that identify application domains, event producers, nodes
 * and business processes. Each overload recurses up its owner chain (parent domain, producer's
 * domain, node's process, parent process), so the result lists every ancestor id from the root
 * down, each preceded by '/'.
 */
package com.raltetix.fpm;

import com.raltetix.fpm.events.EventProducer;
import com.raltetix.fpm.nodes.Node;

public class FPMUtils {

	public static String getUniquePath(ApplicationDomain applicationDomain) {

		StringBuffer buffer = new StringBuffer();

		// A root domain yields "/id", and domain "a" under root "r" yields "/r/a".
		if (applicationDomain.getParentApplicationDomain() != null)
			buffer.append(getUniquePath(applicationDomain
					.getParentApplicationDomain()));

		buffer.append('/');
		buffer.append(applicationDomain.getId());
		return buffer.toString();

	}

	public static String getUniquePath(EventProducer<?> eventProducer) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getUniquePath(eventProducer.getApplicationDomain()));
		buffer.append('/');
		buffer.append(eventProducer.getId());
		return buffer.toString();
	}

	public static String getUniquePath(Node node) {
		StringBuffer buffer = new StringBuffer();
		buffer.append(getUniquePath(node.getBusinessProcess()));
		buffer.append('/');
		buffer.append(node.getId());
		return buffer.toString();
	}

	public static String getUniquePath(BusinessProcess businessProcess) {
		StringBuffer buffer = new StringBuffer();

		if (businessProcess.isSubProcess())
			buffer.append(getUniquePath(businessProcess.getParentProcess()));

		buffer.append('/');
		buffer.append(businessProcess.getId());
		return buffer.toString();
	}
}
