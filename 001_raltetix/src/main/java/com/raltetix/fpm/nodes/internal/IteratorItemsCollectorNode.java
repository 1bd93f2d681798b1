/*
 * Drains an incoming iterator into a new list and emits that list, using a LinkedList or an
 * ArrayList as configured.
 */
package com.raltetix.fpm.nodes.internal;

import com.raltetix.fpm.admin.config.NodeBeautifier;
import com.raltetix.fpm.admin.config.annotations.ConfigParam;
import com.raltetix.fpm.nodes.support.SingleExitInternalNodeSupport;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

@NodeBeautifier(description="Iterator Collector",
		category = "Information Flow",
		largeIcon="../icons/collector_32.gif",
		smallIcon="../icons/collector_16.gif")
public class IteratorItemsCollectorNode<T> extends SingleExitInternalNodeSupport<Iterator<T>, List<T>> {

	public enum ListType { LinkedList, ArrayList};
	
    private ListType listType_ = ListType.LinkedList;

    @Override
    protected List<T> perform(Iterator<T> message) throws Exception {
    	List<T> result = createList();
    	// Consumes the iterator: an exhausted one yields an empty list, and items keep iteration
    	// order, duplicates and nulls included.
    	while (message.hasNext()) {
    		T item = message.next();
    		result.add(item);
    	}
        return result;
    }

    private List<T> createList() {
    	List<T> result = null;
    	// Switching on a null listType_ throws NullPointerException; the default shares the
    	// LinkedList branch for any constant not matched above.
    	switch(listType_) {
    	case ArrayList:
    		result = new ArrayList<T>();
    		break;
    	case  LinkedList:
    	default:
    		result = new LinkedList<T>();
    		break;
    	}
		return result;
	}

	@ConfigParam(required = false, description="implementation of the list produced", defaultValue="LinkedList") 
	public ListType getListType() {
		return listType_;
	}

	public void setListType(ListType listType) {
		this.listType_ = listType;
	}

}
