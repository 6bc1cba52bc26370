package lorvozo.framework;

/**
 * ApplicationException is the base class for all application exceptions. 
 * It is a checked exception, because when such an exception is thrown it 
 * interrupts the mainstream control flow and is meant to be recovered from.
 */

public class ApplicationException extends Exception {

  
  /**
   * User defined info object to be sent as a part of exception object.
   */
  private Object info;
  
  /**
   * Constructs an ApplicationException with specified detail message.
   * @param s The detail message
   * @param info user defined info object to be sent as a part of exception object.
   */
  
  public ApplicationException(String s, Object info) {
    super(s);
    this.info = info;
  }
  
  /**
   * Constructs an ApplicationException with specified detail message.
   * @param s The detail message
   */
  public ApplicationException(String s) {
    super(s);
    this.info = null;
  }

  /**
   * Constructs an ApplicationException with no detail message.
   */
  public ApplicationException() {
    this.info = null;
  }
  
  /**
   * Returns the user defined info object which was passed in the constructor.
   * @return the info object which was passed in the constructor.
   * If the info object was not passed in the constructor, then method return null.
   */
  public Object getInfo(){
    return this.info;
  }
}
