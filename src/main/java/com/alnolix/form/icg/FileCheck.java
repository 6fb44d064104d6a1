package com.alnolix.form.icg;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;

/**
 * Creates File object targeted with the path 
 * and retrieves useful information about file,
 * such as path, name, time stamp etc.
 */
public class FileCheck  implements IcgConst {
	private File file = null;

	/**
	 * Creates object targeted to file at path parameter.
	 * 
	 * @param file target file.
	 */
	public FileCheck (String file) {
		// The path is only wrapped here. Nothing about the file is checked until toString runs.
		this.file = new File(file);
	}
	
	/**
	 * Creates object targeted to file parameter.
	 * 
	 * @param file target file.
	 */
	public FileCheck (File file) {
		this.file = file;
	}
	
	/**
	 * Returns a fixed message when the file is absent. Otherwise it builds a report with one fact
	 * per line.
	 */
	public String toString() {
		if (file.exists()) {
			StringBuffer buf = new StringBuffer();
			buf.append("File "); //$NON-NLS-1$
			buf.append( file.getName() );
			buf.append(file.exists() ? " exists." : " does not exist.");  //$NON-NLS-1$//$NON-NLS-2$
			buf.append(newline);
			buf.append("File priveleges: ");  //$NON-NLS-1$
			buf.append(file.canRead() == true ? "Read." : "not Readable.");  //$NON-NLS-1$//$NON-NLS-2$
			buf.append(' ');
			buf.append(file.canWrite() == true ? "Write." : "Not writeable.");  //$NON-NLS-1$//$NON-NLS-2$
			buf.append(newline);
			buf.append("File path:\t" + file.getPath()); //$NON-NLS-1$
			buf.append(newline);
			buf.append("Absolute path:\t"  + file.getAbsoluteFile()); //$NON-NLS-1$
			buf.append(newline);
			buf.append("Canonical path: "); //$NON-NLS-1$
			// A failing lookup writes a placeholder, and the finally block still ends the line, so
			// the lines after it keep their order.
			try {
				buf.append(file.getCanonicalPath());
			} catch (IOException e) {
				buf.append("IOException occurred!"); //$NON-NLS-1$
			} finally {
				buf.append(newline);
			}
			buf.append("URL:\t");   //$NON-NLS-1$
			try {
				buf.append(file.toURL());
			} catch (MalformedURLException e) {
				buf.append("IOException occurred!"); //$NON-NLS-1$
			} finally {
				buf.append(newline);
			}

			buf.append("Parent directory: " + file.getParent()); //$NON-NLS-1$
			buf.append(newline);
			buf.append(file.isAbsolute()== true ? "Abstract path is absolute." : "Abstract path is not absolute."); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(newline);
			buf.append(file.isDirectory() == true ? "Abstract path is a directory" : "Abstract path is not a directory."); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(newline);
			buf.append(file.isFile() == true ? "Abstract path is a file." : "Abstract path is not a file."); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(newline);
			buf.append(file.isHidden() == true ? "File named by this abstract path name is a hidden file." : "Is not a hidden file."); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(newline);
			// This is the value of File.lastModified: milliseconds since the epoch, or 0 when
			// unknown.
			buf.append("Last modified: " + file.lastModified()); //$NON-NLS-1$
			buf.append(newline);
			buf.append("File size = " + file.length() + " kilobytes."); //$NON-NLS-1$ //$NON-NLS-2$
			buf.append(newline);

			return buf.toString();
		}
		return "ICG File does not exist"; //$NON-NLS-1$
	}
}
