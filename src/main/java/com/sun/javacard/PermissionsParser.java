/*
 * Turns one text line, a class name followed by quoted arguments, into a Permission object.
 * parsePermissionString splits off the name and resolves it to a Class through JCSystemAccessor.
 * It then compares that Class by identity against a fixed set of permission classes. getArgs pulls
 * out as many quoted strings as the matching constructor takes, and they are passed in order.
 */
package com.sun.javacard;

import com.sun.javacard.util.JCSystemAccessor;

import java.security.Permission;

import lorvozo.facilities.EventRegistryPermission;
import lorvozo.facilities.ServiceRegistryPermission;
import lorvozo.facilities.TaskRegistryPermission;
import lorvozo.framework.ContextPermission;
import lorvozo.framework.JCRuntimePermission;
import lorvozo.framework.TransactionType;
import lorvozo.framework.TransactionTypeValue;
import lorvozo.io.ConnectorPermission;
import lorvozo.security.CryptoServicePermission;
import lorvozo.security.NamedPermission;
import lorvozo.spi.cardmgmt.CardManagementPermission;
import lorvozo.spi.framework.JCREPermission;

@TransactionType(value=TransactionTypeValue.SUPPORTS)
public class PermissionsParser {

	/**
	 * Returns an array of exactly n entries, where entry k is the text between the k-th pair of
	 * quotes. For example, getArgs("\"a\" \"b\"", 2) gives {"a","b"}. If there are fewer quoted
	 * values than n, the remaining entries stay null.
	 */
	private static String[] getArgs(String line, int n){
		String[] args = new String[n];
		int next = 0;
		int lq = 0;
		int fq = 0;
		try {
		    for(int k=0; k<n; k++){
		    	if (line != null) {
		                fq = line.indexOf("\"");
		                lq = line.indexOf("\"", fq+1);
		                args[k] = line.substring(fq+1, lq);
		                // next is the opening quote of the following value, so any text between
		                // two quoted values is skipped.
		                next = line.indexOf("\"", lq+1);
		                if (next < 0) line =null;
		                else line = line.substring(next);
		                   
		        }
		        else break;
		    }
		}
		catch(Exception ex){
		        // Reached when a quote is missing: fq or lq is -1, so substring throws, and the
		        // entries filled so far are returned as they are.
		        return args;
		}
		return args;
	}

	public static Permission parsePermissionString(String line) {
		if (line == null) return null;
		line = line.trim();
		// Everything before the first space is the class name; the trimmed rest holds the quoted
		// arguments.
		int space = line.indexOf(" ");
		String className = line.substring(0, space);
		line = line.substring(space).trim();
	    Class<?> permissionclass = null;
		String args[] = null;
		Permission permission = null;
		// If the lookup throws, permissionclass stays null, no branch below matches, and null is
		// returned.
		try{
	    	JCSystemAccessor accessor = JCSystemAccessor.getJCSystemAccessor();
	    	permissionclass = accessor.getClassForName(className);
		} catch(Exception e){}
		if (JCREPermission.class == permissionclass){
			args = getArgs(line, 1);
			permission = new JCREPermission(args[0]);
		}
		else if (EventRegistryPermission.class == permissionclass){
			args = getArgs(line, 2);
			permission = new EventRegistryPermission(args[0], args[1]);
		}
		else if (ServiceRegistryPermission.class == permissionclass){
			args = getArgs(line, 2);
			permission = new ServiceRegistryPermission(args[0], args[1]);
		}
		else if (TaskRegistryPermission.class == permissionclass){
			args = getArgs(line, 1);
			permission = new TaskRegistryPermission(args[0]);
		}
		else if (ContextPermission.class == permissionclass){
			args = getArgs(line, 2);
			permission = new ContextPermission(args[0], args[1]);
		}
		else if (JCRuntimePermission.class == permissionclass){
			args = getArgs(line, 1);
			permission = new JCRuntimePermission(args[0]);
		}
		else if (ConnectorPermission.class == permissionclass){
			args = getArgs(line, 2);
			permission = new ConnectorPermission(args[0], args[1]);
		}
		else if (CardManagementPermission.class == permissionclass){
			args = getArgs(line, 1);
			permission = new CardManagementPermission(args[0]);
		}
		else if (CryptoServicePermission.class == permissionclass){
			args = getArgs(line, 1);
			permission = new CryptoServicePermission(args[0]);
		}
		else if (NamedPermission.class == permissionclass){
			args = getArgs(line, 1);
			permission = new NamedPermission(args[0]);
		}
		// Null when the name resolves to a class not listed above.
		return permission;
	}

}
