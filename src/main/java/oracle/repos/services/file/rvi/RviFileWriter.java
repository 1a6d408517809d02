package oracle.repos.services.file.rvi;

import java.io.BufferedWriter;
import java.io.FileWriter;
import java.util.Enumeration;
import java.util.Vector;

/** The utility to write an RVI file
  */
class RviFileWriter
{
	/** Characters to insert to indent each line of a level. */
	public static String m_indent = "  ";

	//// Attributes
	private RviFile         m_rvi;        //< The rvi associated
	private BufferedWriter  m_writer;     //< The writer for the write operation


	/** Initializes a writer for the RVI file
	  * @param rvi the RVI file to be written
	  */
	RviFileWriter(RviFile rvi)
	{
		m_rvi = rvi;
	}


	/** Writes the RVI in the file
	  */
	void write() throws Exception
	{
		String fname = m_rvi.getFilename();

		if (fname == null)
			throw new Exception("File name not specified for saving.");

		m_writer = new BufferedWriter(new FileWriter(fname));
		// The file is closed, and what was written flushed, even when a write fails.
		try
		{
			writeHeader();

			m_writer.write("<");
			m_writer.newLine();
			m_writer.write(m_indent+"<ReposName="
				+getSaveValueString(m_rvi.getName())+">");
			m_writer.newLine();
			m_writer.write(m_indent+"<ReposUUID="
				+getSaveValueString(m_rvi.getReposUUID())+">");
			m_writer.newLine();
			m_writer.write(m_indent+"<ReposTimeStamp="
				+getSaveValueString(m_rvi.getTimeStamp())+">");
			m_writer.newLine();
			m_writer.write(m_indent+"<ReposFolderIRID="
				+getSaveValueString(m_rvi.getIRID())+">");
			m_writer.newLine();
			m_writer.write(m_indent+"<ReposFolderIVID="
				+getSaveValueString(m_rvi.getIVID())+">");
			m_writer.newLine();
			writeChildren("ReposDirs:", m_rvi.getDirEntries());
			writeChildren("ReposFiles:", m_rvi.getFileEntries());
			m_writer.write(">");
		}
		finally
		{
			m_writer.close();
		}
	}


	/** Writes header for the RVI file
	  */
	void writeHeader() throws Exception
	{
		String header1 = "# RVI 2.0 - Oracle Repository Version Information : DO NOT EDIT";
		m_writer.write(header1);
		m_writer.newLine();
	}


	/** Writes a titled block of child entries; nothing is written if empty
	  * @param title the block title
	  * @param children the child entries
	  */
	private void writeChildren(String title, Vector children)
		throws Exception
	{
		if (children.size() > 0)
		{
			m_writer.write(m_indent+"<"+title);
			m_writer.newLine();

			String newMargin = m_indent+m_indent;
			String entryMargin = newMargin+m_indent;
			Enumeration enumeration = children.elements();

			while (enumeration.hasMoreElements())
			{
				m_writer.write(newMargin+"<");
				m_writer.newLine();

				RviChildEntry entry = (RviChildEntry)enumeration.nextElement();
				m_writer.write(entry.toOutFormat(entryMargin));
				m_writer.newLine();

				m_writer.write(newMargin+">");
				m_writer.newLine();
			}

			m_writer.write(m_indent+">");
			m_writer.newLine();
		}
	}


	/** Converts an object value to string for saving
	  *@param val object value
	  */
	private static String getSaveValueString(Object val)
	{
		return val == null ? "" : val.toString();
	}

}
