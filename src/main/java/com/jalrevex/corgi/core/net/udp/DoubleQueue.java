/*
 * Lets writers and one reader use two concurrent queues: items go into whichever queue the reader
 * is not draining, and the reader keeps polling its current queue until it is empty, then switches
 * to the other. A null from pollItem means both queues were empty at the time checked.
 */
package com.jalrevex.corgi.core.net.udp;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

public class DoubleQueue<T>
{
	private Queue<T> queue1;
	private Queue<T> queue2;

	private volatile boolean readFirst = true;

	public DoubleQueue()
	{
		queue1 = new ConcurrentLinkedQueue<T>();
		queue2 = new ConcurrentLinkedQueue<T>();
	}

	public void addItem(T item)
	{
		// 写入当前未在读取的队列；判断与添加之间不是原子操作
		if (readFirst)
		{
			queue2.add(item);
		} else
		{
			queue1.add(item);
		}
	}

	/***
	 * 取出一个，没有时返回null
	 */
	public T pollItem()
	{
		if (readFirst)
		{
			if (!queue1.isEmpty())
			{
				return queue1.poll();
			} else if (!queue2.isEmpty())
			{
				// Switching here makes later adds go to queue1 while queue2 is drained.
				readFirst = false;
				return queue2.poll();
			} else
			{
				return null;
			}
		} else
		{
			if (!queue2.isEmpty())
			{
				return queue2.poll();
			} else if (!queue1.isEmpty())
			{
				readFirst = true;
				return queue1.poll();
			} else
			{
				return null;
			}
		}
	}

	public int getSize()
	{
		return queue1.size() + queue2.size();
	}

}
