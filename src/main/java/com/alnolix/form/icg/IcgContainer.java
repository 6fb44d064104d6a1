package com.alnolix.form.icg;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.util.Vector;

/**
 * Acts as data store for ICG objects. Contains a
 * Vector of parsed objects from the ICG file.
 * It adds methods for serializing and populating of this object.
 * 
 * @see java.util.Vector
 */
public class IcgContainer {
	/**
	 * One vector is shared by the whole process. The getter hands out this object itself, so
	 * changes made by callers show up in every later write or serialize.
	 */
	private static Vector vector = new Vector();

	/**
	 * Returns parsed ICG file in a vector.
	 * 
	 * @return parsed ICG file in vector.
	 */
	public static Vector getICGVector () {
		return vector;
	}

	/**
	 * Stores new vector object. Vector should be result of
	 * parsing ICG file.
	 * 
	 * @param vector new vector object to be stored.
	 */
	public static void updateVector (Vector vector) {
		// Replaces the shared vector. A null is stored as is, and IcgWriter then returns false
		// without writing.
		IcgContainer.vector = vector;
	}

	/**
	 * Saves vector of parsed objects from ICG file
	 * and saves it by serializing it to the file.
	 * 
	 * @param serialized serialized filename.
	 * 
	 * @return true if serializing was successful, false if not.
	 */
	public static boolean serializeICG(String serialized) {
		FileOutputStream fos = null;
		ObjectOutputStream oos = null;
		boolean done = false;
		try {
			fos = new FileOutputStream (serialized);
			oos = new ObjectOutputStream(fos);
			// done becomes true only after writeObject returns, so any failure while writing the
			// vector leaves it false.
			oos.writeObject(vector);
			done = true;
			oos.flush();
		} catch ( NotSerializableException nse ) {
			System.out.println("Not serializable exception " + nse.getMessage() ); //$NON-NLS-1$
		} catch (FileNotFoundException e) {
			done = false;
			e.printStackTrace();
		} catch (IOException e) {
			done = false;
			e.printStackTrace();
		} finally {
			try {
				fos.close();
				oos.close();
			} catch (Exception e) {
				// do nothing !
			}
		}

		return done;
	}

	/**
	 * Retrieves saved object of parsed ICG file.
	 * 
	 * @param serialize name of file that contains serialized objects.
	 * 
	 * @return vector of parsed object, or null on failure.
	 */
	public static Vector getSerializedICG(String serialize) {
		Vector tmp = null;
		FileInputStream fis = null;
		ObjectInputStream ois = null;
		try {
			fis = new FileInputStream(serialize);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			return null;
		}
		try {
			ois = new ObjectInputStream(fis) {
				// Refuses every class that isFormDataClass rejects, before it is loaded.
				// InvalidClassException is an IOException, so the handler below turns it into a
				// null return.
				protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
					if (!isFormDataClass(desc.getName())) {
						throw new InvalidClassException(desc.getName(), "Unexpected class in form data"); //$NON-NLS-1$
					}
					return super.resolveClass(desc);
				}
			};
		} catch (IOException e) {
			e.printStackTrace();
			try {
				fis.close();
			} catch (IOException ce) {
				// do nothing !
			}
			return null;
		}

	    try {
			System.out.println(serialize);
			tmp = (Vector) ois.readObject();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
			return null;
		} finally {
			try {
				ois.close();
			} catch (IOException e) {
				// do nothing !
			}
		}

		// The shared vector is replaced only after a successful read. Every failure above returns
		// null and keeps the old vector.
		vector = tmp;
		System.out.println("Vector size " + vector.size() ); //$NON-NLS-1$

		return vector;
	}

	/**
	 * Tells whether a class name may appear in a stored vector of
	 * parsed ICG objects.
	 */
	private static boolean isFormDataClass(String name) {
		String type = name;
		boolean array = false;
		// Strips array dimensions. For example, "[[I" becomes "I" and "[Ljava.lang.Object;"
		// becomes "Ljava.lang.Object;".
		while (type.startsWith("[")) { //$NON-NLS-1$
			type = type.substring(1);
			array = true;
		}
		if (array) {
			if (type.length() == 1) {
				return true;
			}
			if (type.startsWith("L") && type.endsWith(";")) { //$NON-NLS-1$ //$NON-NLS-2$
				type = type.substring(1, type.length() - 1);
			}
		}
		if (type.equals("java.util.Vector")) { //$NON-NLS-1$
			return true;
		}
		// Only classes directly in java.lang pass. java.lang.Integer does; java.lang.reflect.Proxy
		// does not.
		if (type.startsWith("java.lang.") && type.indexOf('.', "java.lang.".length()) < 0) { //$NON-NLS-1$ //$NON-NLS-2$
			return true;
		}
		// Any class of this package passes. Element types stored in the vector must therefore live
		// here to load back.
		return type.startsWith("com.alnolix.form.icg."); //$NON-NLS-1$
	}
}
