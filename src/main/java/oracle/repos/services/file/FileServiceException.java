package oracle.repos.services.file;

import java.io.IOException;
import java.sql.SQLException;

import oracle.repos.services.ReposServiceException;
import oracle.repos.tools.cws.alert.CWAlertData;
import oracle.repos.tools.cws.alert.CWException;

/**
 * <p>A FileService-specific <code>IOException</code> thrown by FileService
 * methods.</p>
 */
public class FileServiceException extends IOException {

  private Exception m_exception = null;
  private CWException m_cwException = null;

  /**
   * <p>New <code>FileServiceException</code> from a CW key, list of
   * message text replacement parameters, and <code>Exception</code>.</p>
   *
   * @param obRef calling object reference
   * @param strErrCde <code>String</code> CW message key
   * @param strErrParams array of message text replacement parameters
   * @param ex delegate <code>Exception</code>
   */
  public FileServiceException(Object obRef, String strErrCde,
                              String[] strErrParams, Exception ex) {
    // ex must be non-null, because its message becomes this exception's message.
    super(ex.getMessage());
    setCWException(obRef, strErrCde, strErrParams);
  }

  /**
   * <p>New <code>FileServiceException</code> from a CW key and list of
   * message replacement text parameters.</p>
   *
   * @param obRef calling object reference
   * @param strErrCde <code>String</code> CW message key
   * @param strErrParams array of message text replacement parameters
   */
  public FileServiceException(Object obRef, String strErrCde,
                              String[] strErrParams) {
    // This form carries no message text of its own.
    super();
    setCWException(obRef, strErrCde, strErrParams);
  }

  /**
   * <p>New <code>FileServiceException</code> from a delegate
   * <code>Exception</code>.</p>
   *
   * @param obRef calling object reference
   * @param ex delegate <code>Exception</code>
   */
  public FileServiceException(Object obRef, Exception ex) {

    super(ex.getMessage());

    // A SQLException is wrapped in a ReposServiceException; any other
    // exception gets a generic CW alert and is kept as the cause.

    if (ex instanceof SQLException)
      m_cwException = new ReposServiceException(obRef, (SQLException)ex);
    else {
      // The original message is the only replacement parameter.
      setCWException(obRef, "3017",
                            new String[] {ex.getMessage()});
      // A cause is kept only for non-SQL exceptions, so getException returns null for SQL
      // failures.
      m_exception = ex;
    }

  }

  /**
   * <p>New <code>FileServiceException</code> from a CW exception.</p>
   *
   * @param cwx CW <code>Exception</code>
   */
  public FileServiceException(CWException cwx) {
    super(cwx.getMessage());
    m_cwException = cwx;
  }

  /**
   * <p>Return the CW exception held by this exception.</p>
   *
   * @return <code>CWException</code>, if any
   */
  public CWException getCWException() {
    return m_cwException;
  }

  /**
   * <p>Get the non-SQL exception cause wrapped as a FileService
   * exception.</p>
   *
   * @return <code>Exception</code>, if any
   */
  public Exception getException() {
    return m_exception;
  }

  /**
   * <p>Set a CW exception from a key, list of message replacement texts,
   * and caller object.</p>
   *
   * @param obRef calling object instance
   * @param strErrCde <code>String</code> CW key
   * @param strErrParams array of substitutable message replacement texts
   */
  private void setCWException(Object obRef, String strErrCde,
                              String[] strErrParams) {

    CWAlertData data = new CWAlertData();
    data.setObjectRef(obRef);
    data.setKey(strErrCde);
    // Every alert built by this class carries the same utility code.
    data.setUtilityCode("CDR");
    data.setMsgParams(strErrParams);
    m_cwException = new CWException(data);

  }

}
