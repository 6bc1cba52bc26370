/*
 * Wraps a class's "<init>" method so it can allocate an object and run that initializer on it, in
 * a given context and app id; newInstance passes zero for both.
 */
package com.sun.javacard.reflect;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

@TransactionType(TransactionTypeValue.SUPPORTS)
public class Constructor extends Method {
  
  private Class<?> holder;

  public Constructor(Class<?> holder, String signature) {
    super(holder, CONSTRUCTOR_NAME, signature);
    this.holder = holder;
  }
  
  public Object newInstance(Object...args) {
    return newInstanceInContext(0, 0, args);
  }
  
  public Object newInstanceInContext(int newCC, int newAppId, Object...args) {
    Object result = instantiate(holder, newCC, newAppId);
    Object[] newArgs;
    // The new object goes at index 0, ahead of the caller's arguments, as the receiver of the
    // initializer: args (a, b) become (obj, a, b), and null args become (obj). The object is
    // returned, not the invoke result.
    if (args == null) {
      newArgs = new Object[1];
    }
    else {
      int argCount = args.length;
      newArgs = new Object[argCount + 1];
      System.arraycopy(args, 0, newArgs, 1, argCount);
    }
    newArgs[0] = result;
    invokeInContextV(newCC, newAppId, newArgs);
    return result;
  }
  
  private native static Object instantiate(Class<?> holder, int newCC, int newAppId);
  
}
