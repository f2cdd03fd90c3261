/*
 * Orders PhoneContact objects by name, ignoring case, with contacts that have no name placed after
 * all named ones.
 */
package com.dortazo.app.helpers;

import com.dortazo.app.models.PhoneContact;

import java.util.Comparator;

public class ContactNameComparator implements Comparator{
 
  @Override
  public int compare(Object o1, Object o2) {
    // The raw Comparator gets Objects, so anything other than a PhoneContact fails the cast.
    return compareNames((PhoneContact)o1, (PhoneContact)o2);
  }
 
  public int compareNames(PhoneContact first, PhoneContact second) {
	  if (first.name == null && second.name == null)
		  return 0;
	  else if (first.name == null)
		  return 1;
	  else if (second.name == null)
		  return -1;
	  else
		  return first.name.compareToIgnoreCase(second.name);
  }
}
