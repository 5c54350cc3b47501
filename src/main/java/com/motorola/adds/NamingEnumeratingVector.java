/*
 * Lets a Vector be handed out as a NamingEnumeration, walking it with one Enumeration created on
 * first use and shared by both the Enumeration and NamingEnumeration methods.
 */
package com.motorola.adds;

import java.util.Enumeration;
import java.util.Vector;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

/*
 * 
 * Vector that can be enumerated as a javax.naming.NamingEnumeration.
 *
 */
public class NamingEnumeratingVector <T> extends Vector<T> implements NamingEnumeration<T >  {
	private static final long serialVersionUID = -6388242244428303017L;
private Enumeration< T > elems = null;
 
 /* Enumeration */
  @Override
  public boolean hasMoreElements() {
      // The cursor is created once and never reset, so the elements can be walked only once.
      if (null == elems) elems = elements();
      return elems.hasMoreElements();
    }
 
  @Override
  public T nextElement() {
      if (null == elems) elems = elements();
      return elems.nextElement();
  }
  
  /* NamingEnumeration */
  @Override
  public T next() throws NamingException {
    if (null == elems) elems = elements();
      return elems.nextElement();

  }

  @Override
  public boolean hasMore() throws NamingException {
    
	if (null == elems) elems = elements();
    
      return elems.hasMoreElements();
  }

  @Override
  public void close() throws NamingException {
      // close empties the vector but leaves the cursor as it is.
      clear();
  }
}
