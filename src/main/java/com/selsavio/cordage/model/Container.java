/*
 * Holds one row of the containers table as typed database values. Each setter calls willSet with
 * the old and new value before assigning, which marks the entry dirty only when they differ. get
 * and setAttr reach the same properties by name through the property table in META.
 */
package com.selsavio.cordage.model;

import com.selsavio.cordage.util.dbtypes.DBLength;
import com.selsavio.cordage.util.dbtypes.DBString;
import com.selsavio.cordage.util.dbtypes.DBWeight;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A predefined package size (container), one row of the containers table.
 */
public class Container extends DatabaseModelEntry<Container> {
	/**
	 * The two arrays line up one to one, table column then property name, e.g. package_type with
	 * packageType; the property names are the ones the setters pass to willSet.
	 */
	public static final DatabaseModelEntryMeta<Container> META = new DatabaseModelEntryMeta<Container>("containers",
			new String[] { "id", "name", "description", "width", "height", "length", "weight", "package_type" },
			new String[] { "-Pk", "name", "description", "width", "height", "length", "weight", "packageType" },
			Container.class);

	@NotNull
	private DBString name = DBString.of();
	@NotNull
	private DBString description = DBString.of();
	@NotNull
	private DBLength width = DBLength.of();
	@NotNull
	private DBLength height = DBLength.of();
	@NotNull
	private DBLength length = DBLength.of();
	@NotNull
	private DBWeight weight = DBWeight.of();
	@NotNull
	private DBString packageType = DBString.of();

	public Container() {
	}

	/**
	 * packageType is not a parameter here, so it keeps its empty default.
	 */
	public Container(@NotNull DBString name, @NotNull DBString description, @NotNull DBLength width,
			@NotNull DBLength height, @NotNull DBLength length, @NotNull DBWeight weight) {
		this.name = name;
		this.description = description;
		this.width = width;
		this.height = height;
		this.length = length;
		this.weight = weight;
		// A container built this way is marked dirty so it is written, even though no setter ran.
		setDirty(true);
	}

	@NotNull
	@Override
	public DatabaseModelEntryMeta<Container> getMeta() {
		return META;
	}

	@NotNull
	public DBString getName() {
		return name;
	}

	public void setName(@NotNull DBString name) {
		// willSet must see the field before it is replaced, since it compares the old value with
		// the new one.
		willSet("name", this.name, name);
		this.name = name;
	}

	@NotNull
	public DBString getDescription() {
		return description;
	}

	public void setDescription(@NotNull DBString description) {
		willSet("description", this.description, description);
		this.description = description;
	}

	@NotNull
	public DBLength getWidth() {
		return width;
	}

	public void setWidth(@NotNull DBLength width) {
		willSet("width", this.width, width);
		this.width = width;
	}

	@NotNull
	public DBLength getHeight() {
		return height;
	}

	public void setHeight(@NotNull DBLength height) {
		willSet("height", this.height, height);
		this.height = height;
	}

	@NotNull
	public DBLength getLength() {
		return length;
	}

	public void setLength(@NotNull DBLength length) {
		willSet("length", this.length, length);
		this.length = length;
	}

	@NotNull
	public DBWeight getWeight() {
		return weight;
	}

	public void setWeight(@NotNull DBWeight weight) {
		willSet("weight", this.weight, weight);
		this.weight = weight;
	}

	@NotNull
	public DBString getPackageType() {
		return packageType;
	}

	public void setPackageType(@NotNull DBString packageType) {
		willSet("packageType", this.packageType, packageType);
		this.packageType = packageType;
	}

	/**
	 * The value of the named property, e.g. "length".
	 */
	@Nullable
	public Object get(@NotNull String propertyName) {
		return property(propertyName).get(this);
	}

	/**
	 * Sets the named property; text is taken as the value of a text property.
	 */
	public void setAttr(@NotNull String propertyName, @Nullable Object value) {
		DatabaseModelEntryProperty<Container> property = property(propertyName);
		// Only text for a DBString property is wrapped; e.g. setAttr("name", "Box") stores
		// DBString.of("Box"), while text for a property of any other type is left as is and
		// rejected below.
		if (value instanceof String && property.getType() == DBString.class) {
			value = DBString.of((String) value);
		}
		// null skips the type check and is handed to the property as it is.
		if (value != null && !property.getType().isInstance(value)) {
			throw new IllegalArgumentException("A " + value.getClass().getSimpleName() + " can't be the " + propertyName + " of a container.");
		}
		property.set(this, value);
	}

	@NotNull
	private DatabaseModelEntryProperty<Container> property(@NotNull String propertyName) {
		// An unknown name throws instead of returning null, so get and setAttr never work on a
		// missing property.
		DatabaseModelEntryProperty<Container> property = META._propertyByName.get(propertyName);
		if (property == null) {
			throw new IllegalArgumentException("Containers have no property '" + propertyName + "'.");
		}
		return property;
	}

	/**
	 * True when the containers look the same to the user: same name, sizes, weight, package type
	 * and description, whatever their database ids.
	 */
	public boolean visualEquals(@NotNull Container other) {
		// The primary key is left out, so two rows with different ids but the same values count as
		// equal.
		return name.equals(other.name)
				&& length.equals(other.length)
				&& width.equals(other.width)
				&& height.equals(other.height)
				&& weight.equals(other.weight)
				&& packageType.equals(other.packageType)
				&& description.equals(other.description);
	}

	@Override
	public String toString() {
		return name.toString("");
	}
}
