/*
 * Static factory for the FieldDescription of each part-number field. Each getter builds a fresh
 * description giving the display label, the property key and its DB type, the database column, the
 * editor value class, and transformers between editor value and stored value. Text fields share
 * the DBString transformer pair. Date fields store DBLong and use MM/dd/yyyy text for CSV. Weight
 * and condition start from copies of the order-item descriptions and rebind them to the
 * part-number table.
 */
package com.selsavio.data;

import com.selsavio.cordage.data.FieldDescription;
import com.selsavio.cordage.data.PartNumberData;
import com.selsavio.cordage.model.Container;
import com.selsavio.cordage.orders.NaftaProducerInfoCode;
import com.selsavio.cordage.util.dbtypes.DBBoolean;
import com.selsavio.cordage.util.dbtypes.DBLong;
import com.selsavio.cordage.util.dbtypes.DBMoney;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;
import com.selsavio.model.ContainerBuffer;
import com.selsavio.orders.OrderItemFieldDescriptions;
import com.selsavio.orders.PreferenceCriteriaCode;
import com.selsavio.orders.ValueAccessor;

import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.commons.collections.Transformer;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartNumberDataFieldDescriptions {

    /**
     * Property keys bound through setProperty; CONTAINER_ID is the key for the packaging field.
     */
    @NotNull
    public static String PARTNUMBER_PROPERTY = "PartNumber";
    @NotNull
    public static String PRICE_PROPERTY = "Price";
    @NotNull
    public static String PICKLOCATION_PROPERTY = "PickLocation";
    @NotNull
    public static String DESCRIPTION_PROPERTY = "Description";
    @NotNull
    public static String URL_PROPERTY = "Url";
    @NotNull
    public static String ORIGIN_COUNTRY_CODE_PROPERTY = "OriginCountryCode";
    @NotNull
    public static String COMMODITY_CODE_PROPERTY = "CommodityCode";
    @NotNull
    public static String NETCOST_CODE_PROPERTY = "NetcostCode";
    @NotNull
    public static String NETCOST_BEGINDATE_PROPERTY = "NetcostBeginDate";
    @NotNull
    public static String NETCOST_ENDDATE_PROPERTY = "NetcostEndDate";
    @NotNull
    public static String PRODUCERINFO_CODE_PROPERTY = "ProducerInfoCode";
    @NotNull
    public static String SCHEDULEB_COMMODITY_CODE_PROPERTY = "ScheduleBCommodityCode";
    @NotNull
    public static String PREFERENCE_CRITERIA_CODE_PROPERTY = "PreferenceCriteriaCode";
    @NotNull
    public static String JOINT_PRODUCTION_PROPERTY = "JointProduction";
    @NotNull
    public static String EXPORT_TYPE_CODE_PROPERTY = "ExportTypeCode";
    @NotNull
    public static String CONDITION_PROPERTY = "Condition";
    @NotNull
    public static String CREATED_AT_PROPERTY = "CreatedAt";
    @NotNull
    public static String CONTAINER_ID = "ContainerId";
    @NotNull
    public static String WEIGHT_PROPERTY = "Weight";

    /**
     * Free-text description stored as DBString, shown 200 wide in a String editor.
     */
    @NotNull
    public static FieldDescription getDescriptionFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Description")
                .setEditorValueClass(String.class)
                .setProperty(DESCRIPTION_PROPERTY, DBString.class)
                .setDbColumn("description")
                .setDefaultWidth(200)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * URL text field with the same DBString conversion and 200 width as description.
     */
    @NotNull
    public static FieldDescription getUrlFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("URL")
                .setEditorValueClass(String.class)
                .setProperty(URL_PROPERTY, DBString.class)
                .setDbColumn("url")
                .setDefaultWidth(200)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * No default width is set, so the builder's default applies.
     */
    @NotNull
    public static FieldDescription getPickLocationFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Pick Location")
                .setProperty(PICKLOCATION_PROPERTY, DBString.class)
                .setDbColumn("picklocation")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * Edited as text and converted to and from DBMoney by the DBMoney string transformers.
     */
    @NotNull
    public static FieldDescription getPriceFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Unit Price")
                .setEditorValueClass(String.class)
                .setProperty(PRICE_PROPERTY, DBMoney.class)
                .setDbColumn("price")
                .setEditorToPropertyTransformers(DBMoney.fromString, DBMoney.toString)
                .build();
    }

    /**
     * Builds a new DBWeight.FromString on every call, so ItemDataTable.unitType is read at edit
     * time and a changed unit applies without rebuilding the description.
     */
    private static final Transformer dbWeightFromString = new Transformer() {
        @Override
        @NotNull
        public Object transform(Object o) {
            return new DBWeight.FromString(ItemDataTable.unitType).transform(o);
        }
    };

    /**
     * Reads ItemDataTable.unitType and ItemDataTable.decimals per call, so later display follows
     * the current unit and precision.
     */
    private static final Transformer dbWeightToString = new Transformer() {
        @Override
        public Object transform(Object o) {
            return new DBWeight.ToString(ItemDataTable.unitType, ItemDataTable.decimals, "").transform(o);
        }
    };

    /**
     * Copies the order-item unit weight description and replaces its accessor with one that reads
     * and writes PartNumberData weight directly. It then stores to the weight column and edits
     * through the per-call weight transformers.
     */
    @NotNull
    public static FieldDescription getWeightFieldDescription() {

        return OrderItemFieldDescriptions.getUnitWeightFieldDescription().copy()
                .setAccessor(new ValueAccessor<DBWeight, PartNumberData>() {
                    @Override
                    public void setValue(@NotNull PartNumberData target, @Nullable DBWeight value) {
                        target.setWeight(value);
                    }

                    @Nullable
                    @Override
                    public DBWeight getValue(@NotNull PartNumberData target) {
                        return target.getWeight();
                    }

                })
                .setDbColumn("weight")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(dbWeightFromString, dbWeightToString)
                .build();
    }

    /**
     * Plain String property on the code column; no editor class or transformers are set, so
     * builder defaults apply.
     */
    @NotNull
    public static FieldDescription getPartNumberFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Part Number")
                .setProperty(PARTNUMBER_PROPERTY, String.class)
                .setDbColumn("code")
                .build();
    }

    /**
     * Country code text stored as DBString in origin_country_code.
     */
    @NotNull
    public static FieldDescription getOriginCountryCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Origin Country Code")
                .setEditorValueClass(String.class)
                .setProperty(ORIGIN_COUNTRY_CODE_PROPERTY, DBString.class)
                .setDbColumn("origin_country_code")
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * Stored as DBBoolean and edited through yes/no text, via DBBoolean.fromYesNoString and
     * toYesNoString.
     */
    @NotNull
    public static FieldDescription getJointProductionFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Joint Production")
                .setEditorValueClass(String.class)
                .setProperty(JOINT_PRODUCTION_PROPERTY, DBBoolean.class)
                .setDbColumn("joint_production")
                .setEditorToPropertyTransformers(DBBoolean.fromYesNoString, DBBoolean.toYesNoString)
                .build();
    }

    /**
     * Commodity code text stored as DBString.
     */
    @NotNull
    public static FieldDescription getCommodityCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Commodity Code")
                .setProperty(COMMODITY_CODE_PROPERTY, DBString.class)
                .setDbColumn("commodity_code")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * Netcost code text stored as DBString.
     */
    @NotNull
    public static FieldDescription getNetcostCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Netcost Code")
                .setProperty(NETCOST_CODE_PROPERTY, DBString.class)
                .setDbColumn("netcost_code")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * Date is held as DBLong and edited as Date. CSV uses month/day/four-digit-year text, and each
     * call creates its own SimpleDateFormat instances, so no formatter object is shared between
     * descriptions.
     */
    @NotNull
    public static FieldDescription getNetcostBeginDateFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Netcost Begin Date")
                .setProperty(NETCOST_BEGINDATE_PROPERTY, DBLong.class)
                .setDbColumn("netcost_begin_date")
                .setEditorValueClass(Date.class)
                .setToCsvString(new DBLong.DateToString(new SimpleDateFormat("MM/dd/yyyy"), ""))
                .setFromCsvString(new DBLong.StringToDate(new SimpleDateFormat("MM/dd/yyyy")))
                .build();
    }

    /**
     * Same date handling as the begin date, bound to netcost_end_date.
     */
    @NotNull
    public static FieldDescription getNetcostEndDateFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Netcost End Date")
                .setProperty(NETCOST_ENDDATE_PROPERTY, DBLong.class)
                .setDbColumn("netcost_end_date")
                .setEditorValueClass(Date.class)
                .setToCsvString(new DBLong.DateToString(new SimpleDateFormat("MM/dd/yyyy"), ""))
                .setFromCsvString(new DBLong.StringToDate(new SimpleDateFormat("MM/dd/yyyy")))
                .build();
    }

    /**
     * The editor shows a description text while a code is stored, converted by the
     * NaftaProducerInfoCode transformer pair.
     */
    @NotNull
    public static FieldDescription getProducerInfoCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Producer Info Code")
                .setProperty(PRODUCERINFO_CODE_PROPERTY, DBString.class)
                .setDbColumn("producer_info_code")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(NaftaProducerInfoCode.codeFromDescriptionString, NaftaProducerInfoCode.descriptionFromCodeString)
                .build();
    }

    // Converts both ways: a container name to its pk, and a pk or container to its name.
    private static Transformer packagingTransformer = new Transformer() {
        @Override
        public Object transform(Object value) {
            // Null passes through as null in both directions.
            if (value == null) return null;
            // Editor text is a container name: it maps to that container's pk, or to null when no
            // container has that name.
            if (value instanceof String) {
                String containerName = (String) value;
                Container container = ContainerBuffer.getInstance().getContainerByName(containerName);
                if (container != null) {
                    return container.getPk();
                } else {
                    return null;
                }
            } else if (value instanceof DBLong) {
                ContainerBuffer cb = ContainerBuffer.getInstance();
                Container container = cb.getContainerByPk(((DBLong) value).longValue(0));
                return container != null ? container.getName() : "";
            } else if (value instanceof Container) {
                return ((Container) value).getName().toString();
            }
            // Any other input type yields null.
            return null;
        }
    };

    /**
     * The same transformer serves both directions because it chooses the conversion from the input
     * type: a name in gives a pk out, a pk in gives a name out.
     */
    @NotNull
    public static FieldDescription getPackagingFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Packaging")
                .setProperty(CONTAINER_ID, DBLong.class)
                .setDbColumn("containerid")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(packagingTransformer, packagingTransformer)
                .build();
    }

    /**
     * Input text goes through PreferenceCriteriaCode.fromString, but output uses the plain
     * DBString conversion.
     */
    @NotNull
    public static FieldDescription getPreferenceCriteriaCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Preference Criteria Code")
                .setProperty(PREFERENCE_CRITERIA_CODE_PROPERTY, DBString.class)
                .setDbColumn("preference_criteria_code")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(PreferenceCriteriaCode.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * Text field whose tool tip explains the export classification code it holds.
     */
    @NotNull
    public static FieldDescription getScheduleBCommodityCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("ScheduleB Commodity Code")
                .setProperty(SCHEDULEB_COMMODITY_CODE_PROPERTY, DBString.class)
                .setDbColumn("scheduleb_commodity_code")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .setToolTip(
                        "A unique 10-digit commodity classification code for the item being exported. " +
                                "(To classify a commodity access the following Web page: http://www.census.gov/foreigntrade/ " +
                                "schedules/b/#search)..")
                .build();
    }

    /**
     * Text field whose tool tip lists the domestic, foreign and foreign-military export types.
     */
    @NotNull
    public static FieldDescription getExportTypeCodeFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Export Type Code")
                .setProperty(EXPORT_TYPE_CODE_PROPERTY, DBString.class)
                .setDbColumn("export_type_code")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .setToolTip(
                        "Code indicating " +
                                "Domestic: " +
                                "Exports that have been produced, manufactured, or grown in the United States or Puerto Rico. " +
                                "This includes imported merchandise which has been enhanced in value or changed from the form " +
                                "in which imported by further manufacture or processing in the United States or Puerto Rico. " +
                                "Foreign: " +
                                "Merchandise that has entered the United States and is being exported again in the same condition " +
                                "as when imported. " +
                                "Foreign Military: " +
                                "Exported merchandise that is sold under the foreign military sales program")
                .build();
    }

    /**
     * Keeps the order-item condition description's other settings but rebinds property and column
     * to the part-number table's condition_ column.
     */
    @NotNull
    public static FieldDescription getConditionFieldDescription() {
        return OrderItemFieldDescriptions.getConditionFieldDescription().copy()
                .setProperty(CONDITION_PROPERTY, DBString.class)
                .setDbColumn("condition_")
                .setEditorValueClass(String.class)
                .setEditorToPropertyTransformers(DBString.fromString, new DBString.ToString(""))
                .build();
    }

    /**
     * Creation time stored as DBLong with the same MM/dd/yyyy CSV text as the netcost dates.
     */
    @NotNull
    public static FieldDescription getCreatedAtFieldDescription() {
        return FieldDescription.builder()
                .setDisplayName("Created At")
                .setProperty(CREATED_AT_PROPERTY, DBLong.class)
                .setDbColumn("created_at")
                .setEditorValueClass(Date.class)
                .setToCsvString(new DBLong.DateToString(new SimpleDateFormat("MM/dd/yyyy"), ""))
                .setFromCsvString(new DBLong.StringToDate(new SimpleDateFormat("MM/dd/yyyy")))
                .build();
    }

}
