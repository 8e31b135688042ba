package com.selsavio.ui.products;

import com.selsavio.base.Rs;
import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.tablestorage.CSVParser;
import com.selsavio.cordage.tablestorage.NoSuchRowException;
import com.selsavio.cordage.tablestorage.UndefinedColumnException;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.data.ItemDataList;
import com.selsavio.data.PartNumberDataFieldDescriptions;
import com.selsavio.data.PartNumberDataPeer;

import java.sql.SQLException;
import java.util.Date;
import java.util.Map;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.Nullable;

/**
 * Imports product (i.e. {@link PartNumberData}) data from a CSV formatted document.
 *
 */
public class ProductsCsvImporter {
    private static final Logger log = Logger.getLogger(ProductsCsvImporter.class);
    /** The parser used to get the CSV data. */
    private CSVParser csvParser;
    /** The unit of weight used with the product weight data. */
    private DBWeight.Unit unitType;

    /** Constructor. */
    public ProductsCsvImporter(CSVParser csvParser) {
        this.csvParser = csvParser;
    }
    
    /**
     * Imports the CSV data.
     * @param unitType The type of weight for the product weight data.
     * @param propertyHeaders Map of property names (mapped to an entry in {@link PartNumberDataFieldDescriptions}) and the CSV 
     * header representing the property.  This is used to find the data needed to import.
     * @return <code>true</code> if all data was imported, else <code>false</code>.
     * @throws NoSuchRowException
     * @throws UndefinedColumnException
     * @throws SQLException 
     */
    public boolean doImport(DBWeight.Unit unitType, Map<String, String> propertyHeaders) throws SQLException, UndefinedColumnException, NoSuchRowException {
    	boolean good = true;  // The "data is all imported" state of the import; initial state is good, only false when there is a problem.
    	this.unitType = unitType;
        int numberOfRows = this.csvParser.getNumberOfRows();
        // The day and time the CSV data is being imported.
        Date importDate = new Date();
        for (int i = 0; i < numberOfRows; i++) {
            String partNo = this.csvParser.getValue(i, propertyHeaders.get(PartNumberDataFieldDescriptions.PARTNUMBER_PROPERTY));
            // A row with no part number, or only whitespace, is skipped entirely. Nothing is saved
            // for it, and the overall result becomes false.
            if (partNo == null || partNo.trim().equals("")) {
                good = false;
                continue;   // If partNo is missing, then don't import any of the rest of the data.
            }
            partNo = partNo.trim();
            // An existing product is updated in place. The creation date is set only for a new
            // product, so re-importing keeps the original value.
            PartNumberData partNumberData = ItemDataList.getInstance().getData(partNo);
            if (partNumberData == null) {
                partNumberData = new PartNumberData(partNo);
                partNumberData.setCreatedAt(DBLong.of(importDate));
            }
            // The part number is not in this list because it is the lookup key. Fields are applied
            // in the order listed.
            String[] propertyFieldNames = new String[] { PartNumberDataFieldDescriptions.WEIGHT_PROPERTY,
                    PartNumberDataFieldDescriptions.PRICE_PROPERTY, PartNumberDataFieldDescriptions.PICKLOCATION_PROPERTY,
                    PartNumberDataFieldDescriptions.DESCRIPTION_PROPERTY, PartNumberDataFieldDescriptions.ORIGIN_COUNTRY_CODE_PROPERTY,
                    PartNumberDataFieldDescriptions.COMMODITY_CODE_PROPERTY,
                    PartNumberDataFieldDescriptions.NETCOST_CODE_PROPERTY, PartNumberDataFieldDescriptions.NETCOST_BEGINDATE_PROPERTY,
                    PartNumberDataFieldDescriptions.NETCOST_ENDDATE_PROPERTY, PartNumberDataFieldDescriptions.PRODUCERINFO_CODE_PROPERTY,
                    PartNumberDataFieldDescriptions.SCHEDULEB_COMMODITY_CODE_PROPERTY,
                    PartNumberDataFieldDescriptions.PREFERENCE_CRITERIA_CODE_PROPERTY,
                    PartNumberDataFieldDescriptions.JOINT_PRODUCTION_PROPERTY,
                    PartNumberDataFieldDescriptions.EXPORT_TYPE_CODE_PROPERTY,
                    PartNumberDataFieldDescriptions.URL_PROPERTY,
                    PartNumberDataFieldDescriptions.CONDITION_PROPERTY,
            };
            // Import each field one-by-one.
            for (String propertyName : propertyFieldNames) {
                // A property with no header in the map gets null and keeps its current value. A
                // failed field marks the result false but does not stop the row.
                boolean goodFieldImport = importField(propertyName, propertyHeaders.get(propertyName), i, partNumberData);
                if (!goodFieldImport) {
                    good = false;
                }
            }
            // The row is saved even when some of its fields failed to parse.
            PartNumberDataPeer.getInstance().save(partNumberData);
        }
        // If the CSV had any rows, record the time of this import.
        if (numberOfRows > 0) {
            // Records the time the import started, not when it finished. This happens even if some
            // rows failed.
            Rs.getInstance().setLastProductImportTimeMillis(importDate.getTime());
        }
        return good;
    }
    
    /**
     * Imports a single field of data.
     * @param propertyName The property name of the field to import (should be one of {@link PartNumberDataFieldDescriptions}).
     * @param header The CSV column header representing the propertyName.  If <code>null</code>, the field is left unchanged.
     * @param row The row within CSV document to import.
     * @param partNumberData The {@link PartNumberData} containing all of the profile data.
     * @return <code>true</code> if all data was imported, else <code>false</code>.
     * @throws UndefinedColumnException 
     * @throws NoSuchRowException 
     */
	private boolean importField(String propertyName, @Nullable String header, int row, PartNumberData partNumberData) throws NoSuchRowException, UndefinedColumnException {
    	boolean good = true;  // The "data is all imported" state of the field import; initial state is good, only false when there is a problem.
        if (header == null) {
            // Keep the PartNumberData instance's current value
            return true;
        }
        String csvStringValue = this.csvParser.getValue(row, header);
        // The parser may return null for a cell; only non-null values are trimmed.
        if (csvStringValue != null) {
            csvStringValue = csvStringValue.trim();
        }
        FieldDescription propertyField = FieldDescription.getForProperty(propertyName, PartNumberDataFieldDescriptions.class);
        @SuppressWarnings("rawtypes")
		Class propertyClass = propertyField.getPropertyClass();
        // When a field has a CSV transform and its class also matches a branch below, that branch
        // runs afterwards and sets the value again.
        if (propertyField.getFromCsvString() != null) {
            Object value = propertyField.getFromCsvString().transform(csvStringValue);
            propertyField.getAccessor().setValue(partNumberData, value);
        }
        if (DBString.class.isAssignableFrom(propertyClass)) {
            // String fields are always overwritten, even from a blank cell. Weight and price
            // instead keep their value when the cell is empty or NA.
            DBString objectValue = DBString.of(csvStringValue);
            propertyField.getAccessor().setValue(partNumberData, objectValue);
        }
        else if (DBWeight.class.isAssignableFrom(propertyClass)) {
            DBString weightString = DBString.of(csvStringValue);
            // An empty or NA weight leaves the existing weight unchanged.
            if (!weightString.isEmptyOrNA()) {
                try {
                    // The unit comes from the value passed to doImport.
                    DBWeight weight = DBWeight.of(weightString.toString(), this.unitType);
                    propertyField.getAccessor().setValue(partNumberData, weight);
                } catch (NumberFormatException e) {
                    log.error("Row " + row + ": Unable to parse '" + weightString + "' as weight.");
                    good = false;
                }
            }
        }
        else if (DBMoney.class.isAssignableFrom(propertyClass)) {
            DBString priceString = DBString.of(csvStringValue);
            if (!priceString.isEmptyOrNA()) {
                try {
                    // Price is set through setPrice rather than the accessor, with "USD" as the
                    // currency argument.
                    partNumberData.setPrice(DBMoney.fromStringWithCompatibility(priceString.toString(), "USD"));
                } catch (NumberFormatException e) {
                    log.error("Row " + row + ": Unable to parse '" + priceString + "' as unit price.");
                    good = false;
                }
            }
        } 
        else if (DBBoolean.class.isAssignableFrom(propertyClass)) {
        	propertyField.getAccessor().setValue(partNumberData, DBBoolean.of(csvStringValue));
        }
        
        return good;
    }
}
