/*
 * Writes every object in the shared container vector to a text file, one toString result after
 * another in vector order. It returns true only if the file opened and every write succeeded.
 */
package com.alnolix.form.icg;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Iterator;
import java.util.Vector;

/**
 * Write vector, containing all parsed objects
 * from an ICG file to the new ICG file.
 */
public class IcgWriter {

	public static boolean writeICGFile(String icgfile) {
		File file = new File(icgfile);
		return writeICGFile(file);
	}
	
	public static boolean writeICGFile (File icgfile) {
		boolean done = false;
		Vector vector = IcgContainer.getICGVector();
		if (null == vector) return done;
		
		BufferedWriter br= null;
		try {
			br = new BufferedWriter( new FileWriter ( icgfile) );
			Iterator iter = vector.iterator();
			while(iter.hasNext()) {
				// Element strings carry their own line endings; nothing is added between them.
				br.write(iter.next().toString());
			}
			done = true;
		} catch (Exception e) { 
			done = false;
			System.out.println("Exception " + e.getMessage()); //$NON-NLS-1$
		}  finally {
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		return done;
	}
}
