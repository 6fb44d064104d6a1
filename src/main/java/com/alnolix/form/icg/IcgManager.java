package com.alnolix.form.icg;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.Vector;

/**
 * Provides core functions for parsing and storing 
 * data of ICG file.
 */
public class IcgManager implements IcgConst {

	/**
	 * One parser lives as long as this manager and is reused by every parseICG call.
	 */
	IcgParser parser = new IcgParser();

	/**
	 * Saves vector, containing all parsed objects,
	 * by de-parsing to the .icg file.
	 */
	public void writeICG( String icgfile ) {
		IcgWriter.writeICGFile(icgfile);
	}
	
	/**
	 * Saves vector, containing all parsed objects,
	 * by de-parsing to the .icg file.
	 */
	public void writeICG( File icgfile  ) {
		IcgWriter.writeICGFile (icgfile);
	}
	
	/**
	 * Saves vector, containing all parsed objects,
	 * by serializing to the .ser file.
	 * 
	 * @param serial name of .ser file.
	 * 
	 * @return true if serializing was successful, false if not.
	 */
	public boolean serializeICG( String serial) {
		return IcgContainer.serializeICG( serial );
	}

	/**
	 * Loads vector, containing all parsed objects,
	 * but from .ser file.
	 * 
	 * @param serial name of .ser file.
	 * 
	 * @return vector of parsed objects, or null on failure.
	 */
	public static Vector getSerializedICG(String serial) {
		return IcgContainer.getSerializedICG(serial);
	}
	
	/**
	 * Updates parsed objects data with the new
	 * data.
	 * 
	 * @param updated updated vector of parsed objects.
	 */
	public void updateICG(Vector updated) {
		IcgContainer.updateVector(updated);
	}
	
	/**
	 * Returns vector of parsed objects of ICG file.
	 * 
	 * @return vector of parsed objects.
	 */
	public Vector getParsedICG() {
		return IcgContainer.getICGVector();
	}
	
	/**
	 * Serializes all icg files at given path to
	 * a ser files.
	 * 
	 * @param path path where icg files may be found.
	 * 
	 * @return true if all files were processed, false if not.
	 */
	public boolean serializeAllICG(String path) {
		boolean done = false;
		try {
			File newfile = new File(path);
			// Creates the directory when missing, so list has a directory to read. With no .icg
			// files in it, nothing is parsed or written.
			newfile.mkdirs();
			
			ICGFileAcceptor acceptor = new ICGFileAcceptor();
			String[] fileNames = newfile.list(acceptor);

			for(int i=0; i<fileNames.length; i++) {
				System.out.println("File " + fileNames[i]); //$NON-NLS-1$
				File icgfile = new File(path + File.separatorChar + fileNames[i] );
				// The last four characters are the extension the acceptor required. For example,
				// "form1.ICG" becomes "form1" and is saved as "form1.ser".
				String tmp = fileNames[i];
				// Strip extension
				tmp = tmp.substring(0, tmp.length()-4);
				System.out.println(tmp);
				// Parse 
				parseICG(icgfile);
				// The container is serialized after this file's parse, so each .ser holds what
				// that parse left there, written beside its source file.
				System.out.println(path + File.separatorChar + tmp + ".ser"); //$NON-NLS-1$
				// Serialize
				IcgContainer.serializeICG(path + File.separatorChar + tmp + ".ser"); //$NON-NLS-1$
			}
			done = true;
		} catch (Exception e) {
			done = false;
			e.printStackTrace();
		}

		return done;
	}
	
	/**
	 * Parses an ICG file and stores data into
	 * an vector. Each element of vector represents
	 * one object from ICG file. Objects are Header,
	 * Text, Signatures, Bitmap, Button, etc.
	 * 
	 * @param icgfile .icg file to be used for parsing.
	 */
	public boolean parseICG(String icgfile) {
		boolean done = false;

		File icgFile = new File(icgfile);
		
		// A missing file returns false without opening anything.
		if (icgFile.exists()) {
			done = parseICG(icgFile);
		}
		return done;
	}
	
	/**
	 * Parses an ICG file and stores data into
	 * an vector. Each element of vector represents
	 * one object from ICG file. Objects are Header,
	 * Text, Signatures, Bitmap, Button, etc.
	 * 
	 * @param icgFile .icg file to be used for parsing.
	 */
	public boolean parseICG(File icgFile) {
		boolean done = false;
		LineNumberReader lnr= null;
		FileReader filereader = null;
		try {
			filereader = new FileReader(icgFile);
		} catch (FileNotFoundException e) {
			done = false;
			e.printStackTrace();
			return done;
		}
		lnr = new LineNumberReader(filereader);
		
		String line = null;
		try {
			// Each line is routed by its prefix, and lines matching none are skipped. The prefixes
			// match those written by the header, bitmap and button toString methods, so both sides
			// must change together.
			while ((line = lnr.readLine()) != null) {
				if (line.startsWith("Ingenico Form Generator - Version ")) { //$NON-NLS-1$
					parser.parseHeader(1, line);
				} else if (line.startsWith("Target Device=")) { //$NON-NLS-1$
					parser.parseHeader(2, line);
				} else if (line.startsWith("Target App=")) { //$NON-NLS-1$
					parser.parseHeader(3, line);
				} else if (line.startsWith("FormPath->[delimiter:")) { //$NON-NLS-1$
					parser.parseHeader(4, line);
				} else if (line.startsWith("FormNumber->[formnumber:")) { //$NON-NLS-1$
					parser.parseHeader(5, line);
				} else if (line.startsWith("FormBGColor->[formbgcolor:")) { //$NON-NLS-1$
					parser.parseHeader(6, line);
				} else if (line.startsWith("FormAttr->[transparent:")) { //$NON-NLS-1$
					// The code passed to parseHeader selects the field and does not follow the
					// order of these tests. FormAttr is 8, while FormFGColor, tested next, is 7.
					parser.parseHeader(8, line);
				} else if (line.startsWith("FormFGColor->[formfgcolor:")) { //$NON-NLS-1$
					parser.parseHeader(7, line);
				} else if (line.startsWith("Reference Path Convention->")) { //$NON-NLS-1$
					parser.parseHeader(9, line);
					
					// Add previous read data to the container
					// because this is end of the header part
					// of the file.
					parser.addHeader();
				} else if (line.startsWith("Bitmap->[file:")) { //$NON-NLS-1$
					parser.parseBitmap(line.substring("Bitmap->[file:".length())); //$NON-NLS-1$
					parser.addBitmap();
				} else if (line.startsWith("Signature->")) { //$NON-NLS-1$
					parser.parseSignature(line.substring("Signature->".length())); //$NON-NLS-1$
					parser.addSignature();
				} else if (line.startsWith("Text->")) { //$NON-NLS-1$
					parser.parseText(line.substring("Text->".length())); //$NON-NLS-1$
					parser.addText();
				} else if (line.startsWith("Button->")) { //$NON-NLS-1$
					parser.parseButton(line.substring("Button->".length())); //$NON-NLS-1$
					parser.addButton();
				} else if (line.startsWith("ScrollingReceipt->")) { //$NON-NLS-1$
					parser.parseScrolling(line.substring("ScrollingReceipt->".length())); //$NON-NLS-1$
					parser.addScrolling();
				} else if (line.startsWith("PinEntry->")) { //$NON-NLS-1$
					parser.parsePinEntry(line.substring("PinEntry->".length())); //$NON-NLS-1$
					parser.addPinEntry();
				}
			}
			// done is set only when the whole file was read to the end.
			done = true;
		} catch (IOException e) {
			done = false;
			e.printStackTrace();
		} finally { 
			// update runs even after a read error, with whatever lines were parsed before it.
			parser.update();
			try {
				filereader.close();
				lnr.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return done;
	}
	
	/**
	 * Accepts files with the .icg extension.
	 */ 
	private class ICGFileAcceptor implements FilenameFilter {
		public final boolean accept(File dir, String name) {
			// Compares upper-cased, so .icg, .ICG and .Icg all pass. An accepted name always ends
			// in four extension characters, which serializeAllICG strips.
			if (name.toUpperCase().endsWith(".ICG")) { //$NON-NLS-1$
				return true;
			}
			return false;
		}
	}
}
