package org.mortbay.jetty.security;

import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;

/**
 * What a user offers to prove who they are. The realm that receives a credential decides how
 * it is checked.
 */
@TransactionType(TransactionTypeValue.SUPPORTS)
public abstract class Credential
{
}
