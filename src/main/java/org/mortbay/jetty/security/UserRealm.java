/*
 * Contract for a realm that maps user names to Principals, authenticates credentials for a
 * request, checks role membership, pushes and pops roles on a principal, and logs users out.
 */
package org.mortbay.jetty.security;

import com.sun.javacard.security.Principal;

import org.mortbay.jetty.Request;

public interface UserRealm
{
  
    String getName();

    Principal getPrincipal(String username);

    Principal authenticate(String username,Object credentials,Request request,String condition);
    
    boolean reauthenticate(Principal user);
    
    boolean isUserInRole(Principal user,String role, Request request );
    
    void disassociate(Principal user);
    
    Principal pushRole(Principal user,String role);
    
    Principal popRole(Principal user);
    
    void logout(Principal user);
}
