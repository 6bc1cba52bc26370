package com.sun.javacard.reflect;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Method {

  /**
   * These are the JVM's reserved names for instance constructors and static initializers.
   */
  public static final String CONSTRUCTOR_NAME = "<init>";
  public static final String INITIALIZER_NAME = "<clinit>";
  
  private Object method;

  /**
   * Looks up the method with the given name and signature in the given class.
   * A null signature stands for "()V".
   * 
   * @param holder
   * @param name
   * @param signature
   * @throws RuntimeException if no method matches the given signature
   */
  public Method(Class<?> holder, String name, String signature) {
    if (signature == null) {
      signature = "()V";
    }
    // The native lookup returns null when nothing matches. That is turned into an exception here,
    // so a constructed Method always holds a resolved handle.
    method = lookupMethod(holder, name, signature);
    if (method == null) {
      throw new RuntimeException("NoSuchMethodException");
    }
  }
  
  public Object invoke(Object...args) {
    return invokeInContext(0, 0, args);
  }
  
  public void invokeV(Object...args) {
    invokeInContextV(0, 0, args);
  }

  public Object invokeInContext(int newCC, int newAppId, Object...args) {
    return cardvm.Classes.invoke(method, newCC, newAppId, args);
  }
  
  public void invokeInContextV(int newCC, int newAppId, Object...args) {
    cardvm.Classes.invoke(method, newCC, newAppId, args);
  }

  private static Object lookupMethod(Class<?> holder, String name, String signature) {
    return cardvm.Classes.lookupMethod(holder, name, signature);
  }
  
}
