/*
 * Adapts collections, object arrays and each primitive array type to the Iterator interface, and
 * can wrap any of them so that reading past the end returns null instead of throwing. Each
 * exceptionSafeIterator overload picks a source iterator (the collection's own iterator, an empty
 * FakeIterator for a null collection, or the array iterator matching the element type) and hands
 * it to ExceptionSafeIterator. That wrapper forwards hasNext and remove unchanged and intercepts
 * only next. The array iterators hold the caller's array by reference plus a cursor that starts at
 * 0 and advances on each next call, and none of them supports remove.
 */
package com.raltetix.utils.beans;

import java.util.Collection;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class IteratorUtils
{
    /**
     * Walks an object array in index order without copying it, so writes to the array show up in
     * elements not yet returned.
     */
    public static class ArrayIterator<T> implements Iterator<T>
    {
        protected T[] array_;
        /**
         * Index of the next element to hand out; for a 3-element array it takes the values 0, 1, 2
         * and then 3, where hasNext turns false.
         */
        protected int index_;

        public ArrayIterator(T[] array)
        {
            array_ = array;
            index_ = 0;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public T next()
        {
            // Post-increment returns the current slot and then advances; called past the end it
            // throws ArrayIndexOutOfBoundsException rather than NoSuchElementException, which is
            // why ExceptionSafeIterator catches both.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    /**
     * Empty iterator: hasNext is always false and next always throws NoSuchElementException, so it
     * can stand for a null collection.
     */
    public static class FakeIterator<T> implements Iterator<T>
    {
        public boolean hasNext()
        {
            return false;
        }

        public T next()
        {
            throw new NoSuchElementException();
        }

        public void remove()
        {
            // not supported!
        }
    }

    /**
     * Lets callers loop over a possibly null Iterable without checking it first, because null maps
     * to a FakeIterator.
     */
    public static <T> Iterator<T> getIterator(Iterable<T> collection)
    {
        if (collection!=null)
            return collection.iterator();
        else
            return new FakeIterator<T>();
    }

    public static <T> Iterator<T> exceptionSafeIterator(Iterator<T> iterator)
    {
        return new ExceptionSafeIterator<T>(iterator);
    }

    /**
     * Goes through getIterator, so a null collection gives an iterator whose hasNext is false and
     * whose next returns null.
     */
    public static <T> Iterator<T> exceptionSafeIterator(Collection<T> collection)
    {
        return new ExceptionSafeIterator<T>(getIterator(collection));
    }

    public static <T> Iterator<T> exceptionSafeIterator(T[] array)
    {
        return new ExceptionSafeIterator<T>(new ArrayIterator<T>(array));
    }

    /**
     * Each primitive overload boxes elements through its matching array iterator, e.g. an int[]
     * {1, 2} yields Integer 1, Integer 2, then null on a third call.
     */
    public static Iterator<Integer> exceptionSafeIterator(int[] array)
    {
        return new ExceptionSafeIterator<Integer>(new IntArrayIterator(array));
    }

    public static Iterator<Byte> exceptionSafeIterator(byte[] array)
    {
        return new ExceptionSafeIterator<Byte>(new ByteArrayIterator(array));
    }

    public static Iterator<Character> exceptionSafeIterator(char[] array)
    {
        return new ExceptionSafeIterator<Character>(new CharArrayIterator(array));
    }

    public static Iterator<Boolean> exceptionSafeIterator(boolean[] array)
    {
        return new ExceptionSafeIterator<Boolean>(new BooleanArrayIterator(array));
    }

    public static Iterator<Short> exceptionSafeIterator(short[] array)
    {
        return new ExceptionSafeIterator<Short>(new ShortArrayIterator(array));
    }

    public static Iterator<Float> exceptionSafeIterator(float[] array)
    {
        return new ExceptionSafeIterator<Float>(new FloatArrayIterator(array));
    }

    public static Iterator<Long> exceptionSafeIterator(long[] array)
    {
        return new ExceptionSafeIterator<Long>(new LongArrayIterator(array));
    }

    public static Iterator<Double> exceptionSafeIterator(double[] array)
    {
        return new ExceptionSafeIterator<Double>(new DoubleArrayIterator(array));
    }

    /**
     * Decorator that makes reading past the end harmless: only next is guarded, and hasNext and
     * remove behave exactly as the wrapped iterator's.
     */
    public static class ExceptionSafeIterator<T> implements Iterator<T>
    {
        private Iterator<T> iterator_;

        public ExceptionSafeIterator(Iterator<T> iterator)
        {
            iterator_ = iterator;
        }

        public boolean hasNext()
        {
            return iterator_.hasNext();
        }

        /**
         * Over {"a"}, the first call returns "a" and the second returns null; because a collection
         * or object array may itself hold null, a null result alone cannot tell an exhausted
         * iterator from a null element, so hasNext is the way to separate them.
         */
        public T next()
        {
            try
            {
                return iterator_.next();
            }
            catch (NoSuchElementException | ArrayIndexOutOfBoundsException exc)
            {
                return null;
            }
        }

        /**
         * Passes through, so it throws UnsupportedOperationException for the array iterators here
         * and does nothing for FakeIterator.
         */
        public void remove()
        {
            iterator_.remove();
        }
    }

    // primitive wrappers

    public static class IntArrayIterator implements Iterator<Integer>
    {
        private int[] array_;
        /**
         * Not set in the constructor; it starts at 0 only through the int field default.
         */
        protected int index_;

        public IntArrayIterator(int[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Integer next()
        {
            // The int element is autoboxed to Integer on each call, so every step allocates or
            // reuses a boxed value.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class ByteArrayIterator implements Iterator<Byte>
    {
        private byte[] array_;
        protected int index_;

        public ByteArrayIterator(byte[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        /**
         * Same cursor scheme as IntArrayIterator, with each byte boxed to Byte.
         */
        public Byte next()
        {
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class CharArrayIterator implements Iterator<Character>
    {
        private char[] array_;
        protected int index_;

        public CharArrayIterator(char[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Character next()
        {
            // Each char is boxed to Character as it is returned.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class BooleanArrayIterator implements Iterator<Boolean>
    {
        private boolean[] array_;
        protected int index_;

        public BooleanArrayIterator(boolean[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Boolean next()
        {
            // Each boolean is boxed to Boolean as it is returned.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class ShortArrayIterator implements Iterator<Short>
    {
        private short[] array_;
        protected int index_;

        public ShortArrayIterator(short[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Short next()
        {
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class LongArrayIterator implements Iterator<Long>
    {
        private long[] array_;
        protected int index_;

        public LongArrayIterator(long[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Long next()
        {
            // Each long is boxed to Long as it is returned.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class FloatArrayIterator implements Iterator<Float>
    {
        private float[] array_;
        protected int index_;

        public FloatArrayIterator(float[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Float next()
        {
            // Each float is boxed to Float as it is returned.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }

    public static class DoubleArrayIterator implements Iterator<Double>
    {
        private double[] array_;
        protected int index_;

        public DoubleArrayIterator(double[] array)
        {
            array_ = array;
        }

        public boolean hasNext()
        {
            if (index_<array_.length)
                return true;
            return false;
        }

        public Double next()
        {
            // Each double is boxed to Double as it is returned.
            return array_[index_++];
        }

        public void remove()
        {
            throw new UnsupportedOperationException();
        }
    }
}
