package oracle.repos.services.file.rvi;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.Reader;
import java.util.Enumeration;
import java.util.Stack;
import java.util.Vector;

import oracle.repos.services.GID;

/** The utility to reads an RVI file
  */
class RviFileReader
{
	//// Attributes
	private RviFile       m_rvi;       //< The rvi associated
	/**
	 * Filled per block while parsing and handed to the RviFile only after the whole input is read.
	 */
	private Vector        m_dirs;      //< All directory entries of the current folder
	private Vector        m_files;     //< All file entries of the current folder
	private Vector        m_curVec;    //< The associated directory/file vector
	private RviChildEntry m_curEntry;  //< The child entry to be read
	private StringBuffer  m_buf;       //< The buffer for tags characters
	/**
	 * Each item is the buffer index of an open '<'. The stack size is the depth: 1 root, 2 header
	 * tag or block, 3 entry, 4 entry field.
	 */
	private Stack         m_startIdxes;//< The stack of the start tag location index
	private int           m_lineNo;    //< The current line No being read
	private int           m_colNo;     //< The current column No being read
	private String        m_elName;    //< The element name being parsed
	private String        m_elVal;     //< The element value being parsed


	/** Initializes a reader for the RVI file
	  * @param rvi the RVI file to be read
	  */
	RviFileReader(RviFile rvi)
	{
		m_dirs = new Vector();
		m_files = new Vector();
		m_buf = new StringBuffer(256);
		m_startIdxes = new Stack();
		m_lineNo = 1;
		m_colNo = 1;

		m_rvi = rvi;
	}


	/** Reads the RVI in the file
	  */
	void read() throws Exception
	{
		Reader reader = null;
		String fname = m_rvi.getFilename();

		if (fname == null)
			throw new Exception("File name not specified for loading.");

		try
		{
			reader = new BufferedReader(new FileReader(fname));
			read(reader);
		}
		finally
		{
			// A failure to close is ignored; an exception from reading still propagates.
			try
			{
				if (reader != null)
				{
					reader.close();
				}
			}
			catch(IOException ioe)
			{
			}
		}
	}


	/** Reads the RVI contents from a reader representing the file
	  * @param reader the reader
	  */
	void read(Reader reader) throws Exception
	{
		int ch;
		boolean inComment = false;
		boolean hasWhiteSpace = false;
		boolean inValue = false;

		for (ch=reader.read(); ch!=-1; ch=reader.read())
		{
			switch(ch)
			{
			// '\r' ends a comment but moves neither line nor column.
			case '\r':
			case '\n':
				inComment = false;
				if (ch == '\n')
				{
					m_lineNo++;
					m_colNo = 1;
				}
				break;

			// A '#' starts a comment to end of line, except inside a tag value.
			case '#':
				m_colNo++;
				if (inValue)
					m_buf.append((char)ch);
				else
					inComment = true;
				break;

			case ' ':
			case '\t':
				m_colNo++;
				if (!inComment)
				{
					// Collapse runs of whitespace into a single character, except inside a tag value
					if (!hasWhiteSpace || inValue)
						m_buf.append((char)ch);
					hasWhiteSpace = true;
				}
				break;

			default:
				m_colNo++;
				if (!inComment)
				{
					hasWhiteSpace = false;
					m_buf.append((char)ch);
					// A value runs from the '=' of an open tag to its '>'.
					if (ch == '=')
						inValue = true;

					if (ch == '<')
					{
						// Pushed before startTag so that it sees the new depth.
						m_startIdxes.push(new Integer(m_buf.length()-1));
						startTag();
					}
					else if (ch == '>')
					{
						inValue = false;
						endTag();
					}
				}
			}
		}

		addChildren();
	}


	/** Parses the last start tag into 'm_elName' and 'm_elVal'
	  * @param offset the offset from the last start tag
	  */
	private void parseTag(int offset)
	{
		m_elName = null;
		m_elVal = null;

		// Offset -1 takes the text between the previous '<' and the one just read; offset 0 takes
		// the text from the last '<' to the '>' just read. Both delimiters are excluded: for
		// "<ReposDirs:<" startIdx is 0 and buflen 12, giving the 10 chars "ReposDirs:".
		int startIdx = ((Integer)m_startIdxes.elementAt(m_startIdxes.size()-1+offset)).intValue(),
			buflen = m_buf.length();
		char ch[] = new char[buflen-startIdx-2];

		m_buf.getChars(startIdx+1, buflen-1, ch, 0);
		String txt = new String(ch);
		txt = txt.trim();

		// '=' is preferred, then ':', then ' '. "ReposName=a:b" gives name "ReposName" and value
		// "a:b"; "ReposDirs:" gives a null value. Text with none of them leaves both null.
		int seperator = txt.indexOf('=');
		if (seperator < 0)
			seperator = txt.indexOf(':');
		if (seperator < 0)
			seperator = txt.indexOf(' ');
		if (seperator >= 0)
		{
			m_elName = txt.substring(0, seperator);
			if (m_elName != null)
			{
				m_elName = m_elName.trim();
				if (m_elName.length() <= 0)
					m_elName = null;
			}

			m_elVal = txt.substring(seperator+1);
			if (m_elVal != null)
			{
				m_elVal = m_elVal.trim();
				if (m_elVal.length() <= 0)
					m_elVal = null;
			}
		}
	}


	/** Pops the last start tag and truncates the buffer at its position
	  */
	private void popLastTag()
	{
		Integer startIdxInt = (Integer)m_startIdxes.pop();
		int startIdx = startIdxInt.intValue();

		m_buf.setLength(startIdx);
	}


	/** Throws an error
	  * @param msg error message
	  */
	private void error(String msg) throws Exception
	{
		throw new Exception(
			msg + " line " + m_lineNo + ", " + "Column " + m_colNo);
	}


	/** Returns a GID for a string
	  * @param str number in string
	  */
	private GID str2GID(String str) throws Exception
	{
		GID gid = null;

		if (str != null)
		{
			try
			{
				gid = new GID(str);
			}
			catch (Exception e)
			{
				error("Invalid number format found at");
			}
		}

		return gid;
	}


	/** Returns a long for a string
	  * @param str number in string
	  */
	private long str2Long(String str) throws Exception
	{
		long l = 0;

		if (str != null)
		{
			try
			{
				// Decimal with an optional sign; a missing value gives 0.
				l = Long.valueOf(str).longValue();
			}
			catch (Exception e)
			{
				error("Invalid number format found at");
			}
		}

		return l;
	}


	/** Processes a start tag
	  */
	private void startTag() throws Exception
	{
		int nstartTags = m_startIdxes.size();

		// For a header, block or field tag, the text since the enclosing '<' must not parse into a
		// name or value.
		if ((nstartTags == 2) || (nstartTags == 4))
		{
			parseTag(-1);
			if ((m_elName != null) || (m_elVal != null))
				error("Invalid character found before");
		}
		else if (nstartTags == 3)
		{
			// An entry's '<' picks the target list from its block title, case-insensitively.
			parseTag(-1);
			if (m_elName == null)
				error("'<ReposDir:' or '<ReposFile:' expected before");
			else if (m_elName.equalsIgnoreCase("ReposFiles"))
				m_curVec = m_files;
			else if (m_elName.equalsIgnoreCase("ReposDirs"))
				m_curVec = m_dirs;
			else
				error("Invalid tag found before");
		}
		else if (nstartTags != 1)
		{
			error("unexpected start tag at");
		}
	}


	/** Processes an end tag
	  */
	private void endTag() throws Exception
	{
		int nstartTags = m_startIdxes.size();

		if (nstartTags == 2)
		{
			parseTag(0);
			if (m_elName == null)
				error("Unexpected tag found at");
			if (m_elName.equalsIgnoreCase("ReposName"))
				m_rvi.setName(m_elVal);
			else if (m_elName.equalsIgnoreCase("ReposUUID"))
				m_rvi.setReposUUID(m_elVal);
			else if (m_elName.equalsIgnoreCase("ReposTimeStamp"))
				m_rvi.setTimeStamp(m_elVal);
			else if (m_elName.equalsIgnoreCase("ReposFolderIRID"))
				m_rvi.setIRID(str2GID(m_elVal));
			else if (m_elName.equalsIgnoreCase("ReposFolderIVID"))
				m_rvi.setIVID(str2GID(m_elVal));
			else if ((!m_elName.equalsIgnoreCase("ReposDirs"))
					&&(!m_elName.equalsIgnoreCase("ReposFiles")))
				error("Unexpected tag found at");
			else
			{
				// Closing a block clears the target, so a later entry needs a new block.
				m_curVec = null;
				m_curEntry = null;
			}
			popLastTag();
		}
		else if (nstartTags == 4)
		{
			parseTag(0);
			if (m_elName != null)
			{
				if (m_curVec == null)
					error("'<ReposDir:<' or '<ReposFile:<' expected before");
				else if (m_curEntry == null)
					m_curEntry = new RviChildEntry(m_curVec==m_files);

				if (m_elName.equalsIgnoreCase("ReposName"))
					m_curEntry.setName(m_elVal);
				else if (m_elName.equalsIgnoreCase("ReposTimeStamp"))
					m_curEntry.setTimeStamp(m_elVal);
				else if (m_elName.equalsIgnoreCase("ReposCRC"))
					m_curEntry.setCRC(str2Long(m_elVal));
				else if (m_elName.equalsIgnoreCase("ReposIRID"))
					m_curEntry.setIRID(str2GID(m_elVal));
				else if (m_elName.equalsIgnoreCase("ReposIVID"))
					m_curEntry.setIVID(str2GID(m_elVal));
				else if (m_elName.equalsIgnoreCase("ReposStatus"))
					m_curEntry.setStatus(m_elVal);
				else
					error("Unexpected tag found at");
			}
			// Truncates the buffer at the closed tag's '<' so its text is not seen by the next
			// parse.
			popLastTag();
		}
		else if (nstartTags == 3)
		{
			if (m_curVec == null)
				error("'<ReposDir:<' or '<ReposFile:<' expected before");
			else
			{
				// An entry with no named fields adds nothing.
				if (m_curEntry != null)
				{
					m_curVec.addElement(m_curEntry);
					m_curEntry = null;
				}
			}
			popLastTag();
		}
	}


	/** Adds folder/file entries
	  */
	private void addChildren()
	{
		// Directories are added before files, so a file named like a directory replaces it. Among
		// same-named entries the last one read wins, and unnamed entries are dropped.
		Enumeration e = m_dirs.elements();
		while (e.hasMoreElements())
			m_rvi.addEntry((RviChildEntry)e.nextElement());

		e = m_files.elements();
		while (e.hasMoreElements())
			m_rvi.addEntry((RviChildEntry)e.nextElement());
	}

}
