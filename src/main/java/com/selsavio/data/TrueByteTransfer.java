/*
 * Moves objects of one class through SWT drag and drop or the clipboard as bytes. javaToNative
 * checks the object's class and the requested type, lets the subclass write the object to a data
 * stream and hands the bytes to ByteArrayTransfer; nativeToJava takes those bytes back and lets
 * the subclass read the object. The type name is registered once, in the constructor, and its id
 * is the only one the transfer reports. I/O failures are logged rather than thrown.
 */
package com.selsavio.data;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.apache.log4j.Logger;
import org.eclipse.swt.dnd.ByteArrayTransfer;
import org.eclipse.swt.dnd.TransferData;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Drag and drop / clipboard transfer of objects of one class, registered under a type name and
 * written to bytes by the subclass.
 */
public abstract class TrueByteTransfer extends ByteArrayTransfer {
	private static final Logger log = Logger.getLogger(TrueByteTransfer.class);

	@NotNull private final String typeName;
	private final int typeId;
	@NotNull private final Class<?> objectClass;

	protected TrueByteTransfer(@NotNull String typeName, @NotNull Class<?> objectClass) {
		this.typeName = typeName;
		// The id SWT returns for the name is kept so getTypeIds can report it without registering
		// again.
		this.typeId = registerType(typeName);
		this.objectClass = objectClass;
	}

	/**
	 * Writes the object, an instance of the transfer's class, to the stream.
	 */
	public abstract void packObjectToStream(Object object, @NotNull DataOutputStream writeOut) throws IOException;

	/**
	 * Reads back an object written by {@link #packObjectToStream}.
	 */
	@NotNull
	public abstract Object unpackObjectFromStream(@NotNull DataInputStream readIn) throws IOException;

	@Override
	protected int[] getTypeIds() {
		return new int[] { typeId };
	}

	@Override
	protected String[] getTypeNames() {
		return new String[] { typeName };
	}

	@Override
	protected boolean validate(Object object) {
		return objectClass.isInstance(object);
	}

	@Override
	protected void javaToNative(Object object, TransferData transferData) {
		// An object of another class or an unsupported type leaves transferData untouched, so
		// nothing is transferred.
		if (!validate(object) || !isSupportedType(transferData)) {
			return;
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			DataOutputStream writeOut = new DataOutputStream(out);
			packObjectToStream(object, writeOut);
			// Closing flushes the data stream before its bytes are taken.
			writeOut.close();
			super.javaToNative(out.toByteArray(), transferData);
		} catch (IOException e) {
			log.error(e, e);
		}
	}

	@Nullable
	@Override
	protected Object nativeToJava(TransferData transferData) {
		if (!isSupportedType(transferData)) {
			return null;
		}
		byte[] buffer = (byte[]) super.nativeToJava(transferData);
		// A null buffer means the platform had no data of this type.
		if (buffer == null) {
			return null;
		}
		try {
			DataInputStream readIn = new DataInputStream(new ByteArrayInputStream(buffer));
			Object object = unpackObjectFromStream(readIn);
			readIn.close();
			return object;
		} catch (IOException e) {
			// A read failure gives null, the same result as having no data.
			log.error(e, e);
			return null;
		}
	}
}
