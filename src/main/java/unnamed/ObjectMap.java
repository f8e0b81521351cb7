package unnamed;

import java.util.Enumeration;

/**
 * Chained hash map with no null keys or values; entries come from a shared pool of HashEntry
 * objects.
 */
public class ObjectMap 
{
	private transient HashEntry[] buckets;
    private transient int count;
	private int threshold;

	private static ObjectPool entryPool = new ObjectPool( HashEntry.class, 300 );

	public ObjectMap()
	{
		this( 64 );
	}
	
	public ObjectMap( final int initialCapacity )
	{
		super();
        int capacity = initialCapacity;
		if ( initialCapacity < 0 )
		{
			throw new IllegalArgumentException();
		}
		if( initialCapacity == 0 )
		{
			capacity = 1;
		}
		buckets = new HashEntry[ capacity ];
		// Grows when count reaches 3/4 of capacity, e.g. 48 for the default 64.
		threshold = ( capacity * 3 ) >> 2;
	}

	/** Returns the number of keys in this hashtable.
	 * @return the number of keys in this hashtable.
	 */
	public final int size()
	{
		return count;
	}

	/** Returns an enumeration of the keys in this hashtable.
	 * @return an enumeration of the keys in this hashtable.
	 * @see Enumeration
	 * @see #elements()
	 */
	public final Enumeration keys()
	{
		return new HashEnumerator( this.buckets, true );
	}

	/**
	 * Returns an enumeration of the values in this hashtable. Use the Enumeration methods on the returned object to fetch the elements sequentially.
	 * @return an enumeration of the values in this hashtable.
	 * @see Enumeration
	 * @see #keys()
	 */
	public final Enumeration elements()
	{
		return new HashEnumerator( this.buckets, false );
	}

	/**
	 * Tests if the specified object is a key in this hashtable. 
	 * @param key possible key
	 * @return true if the specified object is a key in this hashtable, false otherwise.
	 * @exception NullPointerException if the key is null
	 */
	public final boolean containsKey( final Object key )
	{
		HashEntry[] table = this.buckets;
		int hash = key.hashCode();
		// The sign bit is masked so the modulo gives a non-negative bucket for negative hash
		// codes.
		HashEntry e = table[ ( hash & 0x7FFFFFFF ) % table.length ];
        while ( true )
		{
			if ( e == null )
			{
				return false;
			}
			else if ( ( e.hash == hash ) && e.key.equals( key ) )
			{
				return true;
			}
			e = e.next;
		}
	}

	/**
	 * Puts the specified element into the hashtable, using the specified key. The element may be retrieved by doing a get() with the same key. The key and the element cannot be null.
	 * @param key the specified key in the hashtable
	 * @param value the specified element
	 * @return the old value of the key, or null if it did not have one.
	 * @exception NullPointerException if the key or value is null
	 * @see Object#equals(Object)
	 * @see #get(Object)
	 */
	public Object put( final Object key, final Object value )
	{
		if ( value == null )
		{
			throw new NullPointerException();
		}
		HashEntry[] table = this.buckets;
		int hash = key.hashCode();
		int index = ( hash & 0x7FFFFFFF ) % table.length;
		HashEntry e = table[index];
		while ( e != null )
		{
			if ( ( e.hash == hash ) && e.key.equals( key ) )
			{
				Object old = e.value;
				e.value = value;
				return old;
			}
			e = e.next;
		}
		if ( this.count >= this.threshold )
		{			
			this.rehash();
			// After the rehash the bucket index changes, so the insertion is redone from the start
			// on the new table.
			return put( key, value );
		}
		e = ( HashEntry ) entryPool.obtain();
		e.hash = hash;
		e.key = key;
		e.value = value;
		e.next = table[index];
		table[index] = e;
		this.count++;
		return null;
	}

	/**
	 * Returns the value to which the specified key is mapped in this map.
	 * @param key possible key
	 * @return the value to which the key is mapped in this hashtable; null if the key is not mapped to any value in this hashtable.
	 * @exception NullPointerException if the key is null
	 * @see #put(Object,Object)
	 */
	public final Object get( final Object key )
	{
		HashEntry[] table = this.buckets;
		int hash = key.hashCode();
		HashEntry e = table[ ( hash & 0x7FFFFFFF ) % table.length ];
        while ( true )
		{
			if ( e == null )
			{
				return null;
			}
			if ( ( e.hash == hash ) && e.key.equals( key ) )
			{				
				return e.value;
			}
			e = e.next;
		}
	}

	/**
	 * Rehashes the content of the table into a bigger table. This method is called automatically when the hashtable's size exceeds the threshold.
	 */
	private void rehash()
	{
		int oldCapacity = this.buckets.length;
		HashEntry[] oldTable = this.buckets;
		// Capacity grows to 2n+1, keeping it odd, which spreads keys better under modulo; 64
		// becomes 129.
		int newCapacity = ( oldCapacity << 1 ) + 1;
		HashEntry[] newTable = new HashEntry[newCapacity];
		this.threshold = ( newCapacity * 3 ) >> 2;
		this.buckets = newTable;
		while ( oldCapacity-- > 0 )
		{
			// Entries are relinked in place, not copied; the order within each chain may reverse.
			for ( HashEntry old = oldTable[oldCapacity]; old != null; )
			{
				HashEntry e = old;
				old = old.next;
				int index = ( e.hash & 0x7FFFFFFF ) % newCapacity;
				e.next = newTable[index];
				newTable[index] = e;
			}
		}
	}

	/**
	 * Removes the key (and its corresponding object) from this Hash Table.
	 * @param key the key that needs to be removed
	 * @return the object that was meant by the key, or null if it did not have one.
	 * @exception NullPointerException if the key is null
	 */
	public Object remove( final Object key )
	{
		HashEntry[] table = this.buckets;
		int hash = key.hashCode();
		int index = ( hash & 0x7FFFFFFF ) % table.length;
		HashEntry e = table[index];
		HashEntry prev = null;
		while ( e != null )
		{
			if ( ( e.hash == hash ) && e.key.equals( key ) )
			{				
				if ( prev != null )
				{
					prev.next = e.next;
				}
				else
				{
					table[index] = e.next;
				}
				this.count--;

				Object old = e.value;
				// Removed and cleared entries are not returned to entryPool; only their references
				// are dropped.
				e.key = null;
				e.value = null;
				return old;
			}
			prev = e;
			e = e.next;
		}
		return null;
	}

	/**
	 * Clears this hashtable so that it contains no keys.
	 */
	public void clear()
	{
		HashEntry[] table = this.buckets;
		for ( int index = table.length; --index >= 0; )
		{
			if ( table[index] != null )
			{
				for ( HashEntry e = table[index]; e != null; e = e.next )
				{
					e.key = null;
					e.value = null;
				}
			}
			table[index] = null;
		}
		this.count = 0;
	}
	
	/** Returns a string representation of this <code>Hashtable</code> object  
	  * in the form of a set of entries, enclosed in braces and separated by the  
	  * ASCII characters "<code>,&nbsp;</code>" (comma and space).  Each  
	  * entry is rendered as the key, an equals sign <tt>=</tt>, and the 
	  * associated element, where the <code>toString</code> method 
	  * converts the key and element to strings.
	  * 
	  * @return a string representation of this Hashtable object.
	  */
	public String toString()
	{
		int max = size() - 1;
		StringBuffer sb = new StringBuffer();
		Enumeration k = keys();
		Enumeration e = elements();
		int i = 0;

		sb.append( "{" );

		// Relies on keys() and elements() walking the buckets in the same order, so the k-th key
		// pairs with the k-th value.
		for ( ; i <= max; i++ )
		{
			String sk = k.nextElement().toString();
			String sv = e.nextElement().toString();
			sb.append( sk + "=" + sv );
			if ( i < max )
				sb.append( ", " );
		}

		sb.append( "}" );
		return sb.toString();
	}
}
