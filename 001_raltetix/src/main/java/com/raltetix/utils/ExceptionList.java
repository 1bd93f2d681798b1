/*
 * Collects several throwables into one checked exception that is also a List, so callers can add
 * failures as they go and throw the whole batch at once. Every List method forwards to the private
 * backing list. equals and hashCode also use only that list, so the exception message and stack
 * trace play no part in comparison. getMessage builds its text from the optional message plus each
 * collected throwable's own message, numbered from zero.
 */
package com.raltetix.utils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;

/**
 * An exception collecting a list of exceptions
 */
public class ExceptionList extends Exception implements List<Throwable>	{

	private static final long serialVersionUID = 3615974116668320696L;

	/**
	 * Backing store for all List operations; it starts empty and keeps insertion order, which
	 * fixes the numbering shown by getMessage.
	 */
	private List<Throwable> exceptions_=new ArrayList<Throwable>();

	
	/**
	 * Create a new instance
	 */
	public ExceptionList ()	{
		super();
	}

	/**
	 * Instantiate class with a message and a first exception
	 * 
	 * @param message
	 */
	public ExceptionList (final String message, final Throwable t)	{
		super(message);
		exceptions_.add(t);
	}

	/**
	 * Instantiate class with a message
	 * 
	 * @param message
	 */
	public ExceptionList (final String message)	{
		super(message);
	}

	/**
	 * Instantiate class with an initial exception
	 */
	public ExceptionList (Throwable t)	{
		super();
		exceptions_.add(t);
	}
	
	
	public void add(int index, Throwable element) {
		exceptions_.add(index, element);
	}

	public boolean add(Throwable o) {
		return exceptions_.add(o);
	}

	public boolean addAll(Collection<? extends Throwable> c) {
		return exceptions_.addAll(c);
	}

	public boolean addAll(int index,
			Collection<? extends Throwable> c) {
		return exceptions_.addAll(index, c);
	}

	public void clear() {
		exceptions_.clear();
	}

	public boolean contains(Object o) {
		return exceptions_.contains(o);
	}

	public boolean containsAll(Collection<?> c) {
		return exceptions_.containsAll(c);
	}

	/**
	 * Because ArrayList equality accepts any List, an ExceptionList equals another list holding
	 * the same throwables in the same order, whatever its message.
	 */
	public boolean equals(Object o) {
		return exceptions_.equals(o);
	}

	public Throwable get(int index) {
		return exceptions_.get(index);
	}

	public int hashCode() {
		return exceptions_.hashCode();
	}

	public int indexOf(Object o) {
		return exceptions_.indexOf(o);
	}

	public boolean isEmpty() {
		return exceptions_.isEmpty();
	}

	public Iterator<Throwable> iterator() {
		return exceptions_.iterator();
	}

	public int lastIndexOf(Object o) {
		return exceptions_.lastIndexOf(o);
	}

	public ListIterator<Throwable> listIterator() {
		return exceptions_.listIterator();
	}

	public ListIterator<Throwable> listIterator(int index) {
		return exceptions_.listIterator(index);
	}

	public Throwable remove(int index) {
		return exceptions_.remove(index);
	}

	public boolean remove(Object o) {
		return exceptions_.remove(o);
	}

	public boolean removeAll(Collection<?> c) {
		return exceptions_.removeAll(c);
	}

	public boolean retainAll(Collection<?> c) {
		return exceptions_.retainAll(c);
	}

	public Throwable set(int index, Throwable element) {
		return exceptions_.set(index, element);
	}

	public int size() {
		return exceptions_.size();
	}

	public List<Throwable> subList(int fromIndex, int toIndex) {
		return exceptions_.subList(fromIndex, toIndex);
	}

	public Object[] toArray() {
		return exceptions_.toArray();
	}

	public <T> T[] toArray(T[] a) {
		return exceptions_.toArray(a);
	}

	@Override
	public String getMessage() {
		StringBuffer buffer=new StringBuffer();
		
		int i=0;
		// The optional message heads the text only when it is non-empty, so the no-argument and
		// throwable-only constructors start directly with the header line.
		if (super.getMessage()!=null && super.getMessage().length()>0)	{
			buffer.append(super.getMessage());
			buffer.append("\n");
		}
			
		buffer.append("Errors occurred:\n");
		// Each entry is tab-indented with a zero-based index; for message "Load failed" and one
		// error "bad row", the result is "Load failed\nErrors occurred:\n\t0.:\tbad row\n".
		for (Throwable exception: exceptions_)	{
			buffer.append("\t");
			buffer.append(i++);
			buffer.append(".:\t");
			buffer.append(exception.getMessage());
			buffer.append("\n");
		}
		return buffer.toString();
	}
	
}
