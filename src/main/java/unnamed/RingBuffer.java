/*
 * A fixed-capacity FIFO of objects over an array, with head and tail wrapping modulo its length.
 * offer drops items once count reaches capacity, and poll returns null when the buffer is empty.
 */
package unnamed;

public final class RingBuffer
{
	private int head;
	private Object[] items;
	private int cursor;
	public int count;
	private int tail;
	
	public RingBuffer(Object[] source)
	{
		// Every slot counts as filled, with head and tail at 0, so offers are dropped until
		// something is polled.
		items = source;
		count = source.length;
	}
	
	public RingBuffer(int capacity)
	{
		items = new Object[capacity];
	}
	
	public final Object peekAt(int offset)
	{
		return items[(head + offset) % items.length];
	}
	
	public final void clear()
	{
		while (poll() != null) {}
		
		cursor = 0;
		count = 0;
		head = 0;
		tail = 0;
	}
	
	public final Object next()
	{
		Object item = items[(cursor + head) % items.length];
		// next walks the stored items from head without removing them. With count 3 the cursor
		// goes 0, 1, 2, 0.
		cursor = (cursor + 1) % items.length;
		
		if (cursor > count - 1)
			cursor = 0;
		
		return item;
	}
	
	public final Object poll()
	{
		int nextHead = (head + 1) % items.length;
		if (count > 0)
		{
			Object item = items[head];
			items[head] = null;
			head = nextHead;
			--count;
			return item;
		}
		
		return null;
	}
	
	public final void offer(Object item)
	{
		int nextTail = (tail + 1) % items.length;
		if (count < items.length)
		{
			items[tail] = item;
			tail = nextTail;
			++count;
		}
	}
	
}
