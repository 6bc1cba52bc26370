package com.sun.javacard.security;

public interface Principal {

    /**
     * @see java.lang.Object#equals
     * @param another object.
     */
    @Override
    boolean equals(Object another);

    /**
     * @see java.lang.Object#toString
     * @return a String representation of Principal.
     */
    @Override
    String toString();

    /**
     * @see java.lang.Object#hashCode
     * @return hash code for Principal.
     */
    @Override
    int hashCode();

    /**
     * Returns the name for this Principal
     *
     * @return  the name of this Principal.
     */
    String getName();
}
