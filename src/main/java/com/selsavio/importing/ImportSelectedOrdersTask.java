package com.selsavio.importing;

import com.selsavio.base.Rs;
import com.selsavio.cordage.base.Task;
import com.selsavio.cordage.orders.Order;
import com.selsavio.cordage.util.CoreUtil;
import com.selsavio.data.OrderBuffer;

import java.util.ArrayList;
import java.util.Arrays;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

/**
 * Converts the chosen shadow orders to normal orders, downloading their full data first and
 * removing them at the source afterwards when the importer asks for that.
 */
public class ImportSelectedOrdersTask extends Task<Object>
{
	private static Logger log = Logger.getLogger(ImportSelectedOrdersTask.class);

	public boolean askOverwrite = true;
	public boolean isAutomatic = false;
	
	private ConvertImportedOrdersToNormal process;

	/** Ids of shadow orders to be imported */
	private long[] ids;
	@NotNull private final Importer importer;
	
	public ImportSelectedOrdersTask(@NotNull Importer importer, long[] ids){
		this.importer = importer;
		this.ids = ids;
		
		setName(String.format("%s Order Import", importer.getOrdersName()));
	}
	
	@Override
	public Object call()	throws Exception
	{
		// In order to not to perform import of orders which are already imported
		// and to not to have deal with namespaces when import, list of orders
		// for import should be checked against default namespace (imported orders
		// always be in the default namespace)

		excludeImportedOrders();

		// sort array of ids
		Arrays.sort(ids);

		// Setup process which does actual import
		process = new ConvertImportedOrdersToNormal();
		// Configuration is copied onto the process before the download step, because the download
		// can change which ids get converted.
		process.askOverwrite = askOverwrite;
		process.shadowNamespace = importer.getShadowOrdersNamespace();

		// If full order info is not downloaded yet, it should be downloaded
		// before conversion to normal orders
		if (importer.isFullOrdersDownloadNeeded()) {

			// Download "full orders" given orders which have shadow namespace
			FullOrdersDownloadTask fullOrdersDownload = new FullOrdersDownloadTask(importer, ids);
			call(fullOrdersDownload);

			// specify ids for conversion process
			process.ids = fullOrdersDownload.getIds();
		} else {
			process.ids = ids;
		}

		if (isCancelling()){
			acknowledgeCancel();
			return null;
		}
		
		// If everything is ok, convert given shadow orders to normal 
		call(process);

		// Last-import ids are recorded only when something was converted, so an empty run keeps
		// the previous record.
		if (process.ids.length > 0) {
			// Save ids of imported orders
			Rs.getInstance().setLastImportOrderTrueIds(CoreUtil.toLong(process.ids), isAutomatic);
		}
		if (importer.isOrdersRemoveNeeded()) {
			// Remove the given orders at their source
			RemoveGivenOrdersTask removeGivenOrdersTask = importer.createRemoveGivenOrdersTask();
			// Removal gets the ids handed to the conversion process.
			removeGivenOrdersTask.ids = process.ids;
			call(removeGivenOrdersTask);
		}
		
		return null;
	}
	
	
	/**
	 * Drops ids that are missing from the buffer, already in the default namespace or archived; an
	 * empty result still runs the later steps.
	 */
	private void excludeImportedOrders() {
	      ArrayList<Long> newIds = new ArrayList<Long>();
	      
	      for (long id : ids) {

	         Order order = OrderBuffer.getInstance().getOrderByPK(id);
	         if (order == null) {
	        	 log.warn("Unable to find imported order with id:" + id, new Exception());
	        	 continue;
	         }
	         
	         if (order.isDefaultNamespace() || order.isArchived()) {
	            // this was already imported order, ignoring
	            continue;
	         }
	         
	         newIds.add(id);
	      }
	      
	      ids = CoreUtil.toLong(newIds);
	}

	public boolean isCancelAllowed(){
		return true;
	}

	public long[] getImportedIds() {
		// Throws NullPointerException if call has not yet reached the creation of the process.
		return process.getImportedIds();
	}
}
