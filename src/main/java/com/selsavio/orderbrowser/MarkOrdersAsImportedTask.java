/*
 * Background task that sets the archived flag on each given order key, advancing progress once per
 * key. Orders in the default namespace or already archived are left alone, and each change is made
 * while holding the buffer's lock on that order.
 */
package com.selsavio.orderbrowser;

import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.data.OrderBuffer;

public class MarkOrdersAsImportedTask extends Task
{

	private long[] ids;

	public MarkOrdersAsImportedTask(long[] ids)
	{
		super();
		this.ids = ids;
	}

	@Override
	public Object call() throws Exception
	{
		this.totalWork = this.ids.length;
		this.workDone = 0;
		for (long id : this.ids)
		{
			this.process(id);
			this.workDone++;
		}
		return null;
	}

	private void process(long id)
	{
		Order o = OrderBuffer.getInstance().getOrderByPK(id);
		// Ignore orders in the default namespace and already archived orders
		if (o.isDefaultNamespace() || o.isArchived())
		{
			return;
		}
		o = OrderBuffer.getInstance().getAndLockOrder(o);
		// A null from the lock call means the order could not be locked, so it is skipped.
		if (o == null)
		{
			return;
		}
		o.setArchived(true);
		OrderBuffer.getInstance().releaseOrderLock(o);
	}
}
