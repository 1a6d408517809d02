package oracle.repos.services.file;

import java.io.BufferedWriter;
import java.io.IOException;

/**
 * <p>Multiplex command line writes to <code>System.out</code> or to
 * a log file.</p>
 */
public class FSOut {

  /** Optional buffered writer to a log file. */
  private static BufferedWriter m_writer = null;

  /** Static utility class: don't instantiate. */
  private FSOut() {
  }

  /**
   * Use a buffered writer to a log file in addition to <code>System.out</code>
   * @param writer <code>BufferedWriter</code> to a log file
   */
  public static void useWriter(BufferedWriter writer) {
    // The caller keeps ownership of the writer. Nothing here flushes or closes it, so text reaches
    // the file only when the caller flushes.
    m_writer = writer;
  }

  /**
   * Stop using <code>BufferedWriter</code> to a log file, reverting to the
   * output written only to <code>System.out</code>.
   */
  public static void stopUsingWriter() {
    m_writer = null;
  }

  /**
   * <p>Write a string to the end of the command line output, adding a
   * line separator. The string written to <code>System.out</code> also is
   * written to the optional log file if a writer is specified.</p>
   *
   * @param strOut <code>String</code> to write, if any to the log file
   */
  public static void println(String strOut) {

    // The console is written first, so a failing log write never suppresses console output.
    System.out.println(strOut);
    if (m_writer != null) {
      try {
        m_writer.write(strOut, 0, strOut.length());
        m_writer.newLine();
      }
      catch (IOException io) {
        // Log write failures are reported but not rethrown.
        System.out.println("Error writing to log file");
        io.printStackTrace();
      }
    }

  }

  /**
   * <p>Write a string to the end of the command line output, not adding
   * a line separator. The string written to <code>System.out</code> also
   * is written to the optional log file if a writer is specified.</p>
   *
   * @param strOut <code>String</code> to write, if any to the log file
   */
  public static void print(String strOut) {

    System.out.print(strOut);
    if (m_writer != null) {
      try {
        m_writer.write(strOut, 0, strOut.length());
      }
      catch (IOException io) {
        System.out.println("Error writing to log file");
        io.printStackTrace();
      }
    }

  }

}
