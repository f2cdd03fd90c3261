/*
 * Reads the device's contacts through the Android contacts provider and folds the per-field Data
 * rows into PhoneContact objects keyed by contact id, linking each contact to an app friend whose
 * number matches. Two static caches, visible non-starred and starred contacts, are filled lazily
 * by queryContactsWithSelection and emptied by the clear methods; the pending flags tell callers
 * whether the next get will hit the provider. Id-based paths first gather contact ids by search,
 * paging or phone lookup, then pass them to getContactsByIds, which loads them through
 * queryContacts in batches. Friends come from JSON in AppPreferences via loadFriends, and
 * findUserId compares national numbers.
 */
package com.dortazo.app.helpers;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Contacts;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.PhoneLookup;
import android.text.TextUtils;

import com.google.gson.Gson;
import com.google.i18n.phonenumbers.PhoneNumberUtil;
import com.google.i18n.phonenumbers.PhoneNumberUtil.MatchType;
import com.google.i18n.phonenumbers.Phonenumber;
import com.dortazo.app.models.Friend;
import com.dortazo.app.models.FriendList;
import com.dortazo.app.models.PhoneContact;
import com.dortazo.app.models.PhoneNumber;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;

public class ContactQueries {
	
	/**
	 * True means the next getVisibleContacts call queries the provider; the load sets it false and
	 * clearVisibleCache sets it true again.
	 */
	private static boolean visibleLoadPending = true;
	private static boolean initialized = true;
	private static boolean starredLoadPending = true;
	/**
	 * Contact id to contact, in the order the contact's first Data row arrived; null before the
	 * first load and after a clear.
	 */
	private static LinkedHashMap<Long, PhoneContact> visibleContacts;
	private static LinkedHashMap<Long, PhoneContact> starredContacts;
	
	/**
	 * Loaded on first call and then returned as is until clearVisibleCache.
	 */
	public static LinkedHashMap<Long, PhoneContact> getVisibleContacts(Context context) {
		// If the provider returns no cursor, the null result is still cached and the flag cleared,
		// so later calls return null until clearVisibleCache.
		if (visibleLoadPending == true) {
			// Excluding starred contacts keeps this set disjoint from the starred cache.
			String selection = "in_visible_group='1' AND starred = 0";
			
			ContactQueries.visibleContacts = ContactQueries.queryContactsWithSelection(context, selection, null, null);
			ContactQueries.visibleLoadPending = false;
		}
		return ContactQueries.visibleContacts;
	}
	
	/**
	 * Same lazy caching as getVisibleContacts, restricted to visible contacts marked starred.
	 */
	public static LinkedHashMap<Long, PhoneContact> getStarredContacts(Context context) {
		if (starredLoadPending == true) {
			String selection = "in_visible_group='1' AND starred = 1";
			
			ContactQueries.starredContacts = ContactQueries.queryContactsWithSelection(context, selection, null, null);
			ContactQueries.starredLoadPending = false;
		}
		return ContactQueries.starredContacts;
	}
	
	/**
	 * Tells whether the next getVisibleContacts call will query the provider rather than return
	 * the cached map.
	 */
	public static boolean isVisibleLoadPending() {
		return ContactQueries.visibleLoadPending;
	}
	
	public static boolean isStarredLoadPending() {
		return ContactQueries.starredLoadPending;
	}
	
	/**
	 * Clearing both the map and the flag makes the next getStarredContacts reload from the
	 * provider.
	 */
	public static void clearStarredCache() {
		ContactQueries.starredContacts = null;
		ContactQueries.starredLoadPending = true;
	}
	
	public static void clearVisibleCache() {
		ContactQueries.visibleContacts = null;
		ContactQueries.visibleLoadPending = true;
	}
	
	/**
	 * Matches ids with searchContactIds, then loads them; returns null rather than an empty list
	 * when nothing matches, because getContactsByIds returns null for no ids. The list is
	 * fixed-size, as Arrays.asList gives.
	 */
	public static List<PhoneContact> findContacts(Context context, String criteria, long startOffset, int pageSize) {
		
		Long[] contactIds = ContactQueries.searchContactIds(context, criteria);
		
		LinkedHashMap<Long, PhoneContact> results = ContactQueries.getContactsByIds(context, contactIds);
		
		if (results == null)
			return null;
		
		return Arrays.asList(results.values().toArray(new PhoneContact[0]));
	}
	
	/**
	 * Pages through visible contacts by id: ids strictly above minId, ascending, at most pageSize,
	 * with the limit appended to the sort clause. Example: minId 120 and pageSize 50 return up to
	 * the next 50 visible ids after 120; minId 0 or less starts from the lowest id.
	 */
	public static Long[] queryVisibleContactIds(Context context, long minId, int pageSize) {
		ContentResolver cr = context.getContentResolver();
		Cursor cursor;
				
		if (minId > 0)
			cursor= cr.query(Contacts.CONTENT_URI,
					new String[]{ Contacts._ID},
					"_id > ? AND in_visible_group='1'",
					new String[] { String.valueOf(minId) },
				    Contacts._ID + " asc limit " + pageSize);
		else
			cursor= cr.query(Contacts.CONTENT_URI,
				new String[]{ Contacts._ID },
			    "in_visible_group='1'",
			    null,
			    Contacts._ID + " asc limit " + pageSize);
		
		List<Long> ids = new ArrayList<Long>();
		
		// A missing cursor gives an empty array, not null.
		if (cursor == null)
			return ids.toArray(new Long[ids.size()]);
		
        while(cursor.moveToNext()) {
        	
        	Long contactId = cursor.getLong(0);
        	
        	if (ids.contains(contactId) == false)
        		ids.add(contactId);
        }
        
        cursor.close();
        
        return ids.toArray(new Long[ids.size()]);
	}
	
	/**
	 * Searches phone rows only, so contacts without a number are never found. The name pattern
	 * matches the text anywhere, the number pattern only at the end: for "123", a name containing
	 * "123" or the number "555123" matches, but "1234" does not. Null or empty criteria return an
	 * empty array without a query.
	 */
	public static Long[] searchContactIds(Context context, String criteria) {
		
		List<Long> ids = new ArrayList<Long>();
		
		if (criteria == null || criteria.length() == 0)
			return ids.toArray(new Long[ids.size()]);
				
		ContentResolver cr = context.getContentResolver();
		
		Cursor cursor= cr.query(Phone.CONTENT_URI,
				new String[]{ Phone.CONTACT_ID},
				"display_name LIKE ? OR " + Phone.NUMBER + " LIKE ?",
			    new String[]{"%" + criteria + "%", "%" + criteria},
			    null);
		
		if (cursor == null)
			return ids.toArray(new Long[ids.size()]);
		
        while(cursor.moveToNext()) {
        	
        	Long contactId = cursor.getLong(0);
        	
        	if (ids.contains(contactId) == false)
        		ids.add(contactId);
        }
        
        cursor.close();
        
        return ids.toArray(new Long[ids.size()]);
	}
		
	/**
	 * Resolves a number through the PhoneLookup filter URI, which takes the URL-encoded number as
	 * a path segment. If several rows come back, the last one's id is kept; 0 means no match or no
	 * cursor.
	 */
	public static long lookupContactId(Context con, String number)
	{
		ContentResolver cr = con.getContentResolver();
		
		Uri uri = Uri.withAppendedPath(PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
		
		Cursor cur = cr.query(uri, new String[] {PhoneLookup._ID}, null, null, null);
		
		long id = 0L;
		
		if(cur != null) {
			while(cur.moveToNext()){
				id = cur.getLong(cur.getColumnIndexOrThrow(PhoneLookup._ID));
			}
		
			cur.close();
		}
		
		return id;
	}
	
	
	
	public static PhoneContact findContactByNumber(Context context, String number) {
		
		long contactId = ContactQueries.lookupContactId(context, number);
		
		// 0 is the not-found value from lookupContactId.
		if (contactId != 0L)
			return ContactQueries.getContactById(context, contactId);
		else
			return null;
	}
	
	public static PhoneContact getContactById(Context context, long id) {
		// With a single id, the map holds that contact or is empty, so the first value is the only
		// one.
		LinkedHashMap<Long, PhoneContact> result = ContactQueries.getContactsByIds(context, new Long[]{id});
		
		if (result == null || result.size() == 0)
			return null;
		
		return (PhoneContact)result.values().toArray()[0];
	}
	
	/**
	 * Returns null, not an empty map, for no ids; callers test for null. Ids become strings for
	 * the selection arguments.
	 */
	public static LinkedHashMap<Long, PhoneContact> getContactsByIds(Context context, Long[] ids) {
		if (ids == null || ids.length == 0)
    		return null;
		
		return ContactQueries.queryContacts(context, Data.CONTENT_URI,
				Data.CONTACT_ID,
				ContactUtils.toStringArray(ids));
	}
	
	/**
	 * No condition is passed, so every Data row under the URI is read and the first contact built
	 * from them is returned.
	 */
	public static PhoneContact getContactByUri(Context context, Uri uri) {
		LinkedHashMap<Long, PhoneContact> result = ContactQueries.queryContacts(context, uri, null, null);
		
		if (result == null || result.size() == 0)
			return null;
		
		return (PhoneContact) result.values().toArray()[0];
	}
	
	/**
	 * Splits the values into batches, queries each batch's Data rows and folds them into contacts,
	 * merging each batch's map into the result. With no values there is one pass with no
	 * selection, returning every row under the URI.
	 */
	public static LinkedHashMap<Long, PhoneContact> queryContacts(Context context, Uri uri, String condition, String[] values) {
		
		ContentResolver contentResolver = context.getContentResolver();
		 LinkedHashMap<Long, PhoneContact> contacts = new LinkedHashMap<Long, PhoneContact>();
		 // Selection arguments are passed to the provider in batches of this size
		 int batchSize = 900;
		 
		 if (values == null)
			 values = new String[]{};
		 
		 List<String> args = null;
		 int loopCount = 1;
		 int argsLeft = 0;
		 
		 // Example: 2000 values give loopCount = ceil(2000/900) = 3 and argsLeft = 2000 - 2 * 900 =
		 // 200, so the batches hold 900, 900 and 200 values; 900 values give one batch of 900.
		 if (values.length > 0) {
			 args = Arrays.asList(values);
			 
			 loopCount = (int)Math.ceil((double)values.length / (double)batchSize);
			 argsLeft = values.length - (loopCount - 1) * batchSize;
		 }
		 
		 List<String> batchArgs;
		 String batchFilter;
		 
		 for (int i = 0; i < loopCount; i++) {
			 batchArgs = null;
			 batchFilter = null;
			 
			 if (args != null) {
				 if ((loopCount - 1) == i)
					 batchArgs = args.subList(i * batchSize, (i * batchSize) + argsLeft);
				 else
					 batchArgs = args.subList(i * batchSize, (i * batchSize) + batchSize);
				 
				 // The form follows the total value count, not the batch size: one value gives
				 // "contact_id = ?", and more give an "in" list with one placeholder per value in
				 // this batch, so a last batch of 200 gets 200 placeholders. A null condition
				 // leaves the selection null.
				 if (condition != null && values.length == 1)
					 batchFilter = condition + " = ?";
				 else if (condition != null && values.length > 1)
					 batchFilter = condition + " in (" + TextUtils.join(",", Collections.nCopies(batchArgs.size(), "?")) + ")";
			 }
			
    		Cursor cursor = contentResolver.query(uri, new String[]{
		    	Phone._ID,
		        Data.CONTACT_ID,
		        Data.MIMETYPE,
		        Data.DATA1,
		        Data.DATA2,
		        Data.DATA3,
		        Data.DATA4,
		        Data.DATA5,
		        Data.DATA6,
		        Data.DATA7,
		        Data.DATA8,
		        Data.DATA9,
		        Data.DATA10,
		        Data.DATA11,
		        Data.DATA12,
		        Data.DATA13,
		        Data.DATA14,
		        Data.DATA15,
		        Data.PHOTO_URI,
		        Data.LOOKUP_KEY,
		        Contacts.STARRED
			}, batchFilter, batchArgs == null ? null : batchArgs.toArray(new String[]{}), null);
    		
    		// A missing or empty cursor skips this batch and its friend loading.
    		if (cursor == null || cursor.getCount() == 0)
    			continue;
		    	
		    // Friends are read again from preferences for each batch that has rows.
		    List<Friend> usersDortazo = ContactQueries.loadFriends(context);
		    
		    // When the ids are distinct, each contact's rows fall into one batch, so the putAll
		    // below never replaces a contact built in an earlier batch.
		    LinkedHashMap<Long, PhoneContact> batchContacts = new LinkedHashMap<Long, PhoneContact>();
		        
		    PhoneNumberUtil phoneUtil = ContactUtils.getPhoneNumberUtil();
		        
		    while (cursor.moveToNext()) {
		        long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
		        String lookupKey = cursor.getString(cursor.getColumnIndex(Contacts.LOOKUP_KEY));
		        String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
		        String value = cursor.getString(cursor.getColumnIndex(Data.DATA1));
		        boolean isFavorite = cursor.getInt(cursor.getColumnIndex(Contacts.STARRED)) == 1 ? true : false;
		        	
		        PhoneContact contact;
		        
		        // Each contact comes back as several Data rows (name, phone, email, photo); the
		        // first row creates the PhoneContact and later rows add to it.
		        if (batchContacts.containsKey(contactId)) {
		            contact = batchContacts.get(contactId);
		        } else {
		            contact = new PhoneContact();
		            contact.id = contactId;
		            contact.contactId = contactId;
		            contact.lookupKey = lookupKey;
		            
		            batchContacts.put(contactId, contact);
		        }
		        
		        // A contact becomes a favourite if any row reports starred and is never reset to
		        // false here.
		        if (isFavorite == true)
		        	contact.isFavorite = true;
		        
		        // DATA1 holds the display name for name rows, the number for phone rows and the
		        // address for email rows; a later name row overwrites an earlier one.
		        if (mimeType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
		            contact.name = value;
		        } else if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
		            
		            if (contact.numbers == null)
		                contact.numbers = new ArrayList<PhoneNumber>();
		            
		            if (!contact.numbers.contains(value)) {
		            	// Before adding, the new number is compared with each stored one by the
		            	// phone number library, so the same number written with and without a
		            	// country code, such as "+1 650 253 0000" and "650 253 0000", is kept only
		            	// once.
		            	if (contact.numbers.size() > 0) {
		            		boolean duplicate = false;
		            		
		            		for (PhoneNumber phone : contact.numbers) {

		            			MatchType match = phoneUtil.isNumberMatch(phone.number, value);
		            			
		            			// Only exact and national-number matches count as duplicates; a
		            			// short or no match lets the number be added.
		            			if (match == MatchType.EXACT_MATCH || match == MatchType.NSN_MATCH)
		            			{
		            				duplicate  = true;
		            				break;
		            			}
		            		}
		            		
		            		if (duplicate == false)
		            			contact.numbers.add(new PhoneNumber(value, isFavorite));
		            		
		            	} else {
		            		contact.numbers.add(new PhoneNumber(value, isFavorite));
		            	}
		            }
		            
		            // Runs for every phone row until one of them matches a friend, so a later
		            // number that matches nobody keeps that link.
		            if (contact.userId == 0)
		            	contact.userId = findUserId(usersDortazo, value);
		            
		        } else if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
		            
		            if (contact.emails == null)
		                contact.emails = new ArrayList<String>();
		            
		            // Emails are deduplicated by exact string only.
		            if (!contact.emails.contains(value))
		                contact.emails.add(value);
		        } else if (mimeType.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
		            // Photo rows take the photo URI column instead of DATA1, and an empty value is
		            // stored as null.
		            String photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI));
		            
		            contact.photoUri = (photoUri == null || photoUri.length() <= 0) ? null : photoUri;
		        }
		    	
		    }
		        
		    cursor.close();
		        
		    contacts.putAll(batchContacts);
		}
		
        return contacts;
	}

	
	/**
	 * Updates the given friends in place and returns the same list; a null list comes back null. A
	 * friend with no device contact for its number keeps whatever contact it already had.
	 */
	public static List<Friend> attachPhoneDetails(Context context, List<Friend> sources) {
		if (sources != null) {
			for (Friend contact : sources)
			{
				PhoneContact phoneDetails = ContactQueries.findContactByNumber(context, String.valueOf(contact.number).trim());
				
				if (phoneDetails != null)
					contact.contact = phoneDetails;
			}
		}
		
		return sources;
	}
	
	/**
	 * Copies the cached values before sorting, so the cached map keeps its order; unnamed contacts
	 * go last.
	 */
	public static List<PhoneContact> getSortedVisibleContacts(Context context) {
		LinkedHashMap<Long, PhoneContact> result = ContactQueries.getVisibleContacts(context);
		
		if (result == null)
			return null;
		
		List<PhoneContact> contacts = new ArrayList<PhoneContact>(result.values());
		
		Collections.sort(contacts, new ContactNameComparator());
		
		return contacts;
	}
	
	public static List<PhoneContact> getSortedStarredContacts(Context context) {
		LinkedHashMap<Long, PhoneContact> result = ContactQueries.getStarredContacts(context);
		
		if (result == null)
			return null;
		
		List<PhoneContact> contacts = new ArrayList<PhoneContact>(result.values());
		
		Collections.sort(contacts, new ContactNameComparator());
		
		return contacts;
	}
	
	/**
	 * previousId is the id to continue after, 0 for the first page; returns null when no ids
	 * remain.
	 */
	public static List<PhoneContact> getContactsPage(Context context, long previousId, int maxResults) {
		
		Long[] contactIds = ContactQueries.queryVisibleContactIds(context, previousId, maxResults);
		
		LinkedHashMap<Long, PhoneContact> results = ContactQueries.getContactsByIds(context, contactIds);
		
		if (results == null)
			return null;
		
		return Arrays.asList(results.values().toArray(new PhoneContact[0]));
	}

	/**
	 * One unbatched query over Data with the caller's selection. Unlike queryContacts it doesn't
	 * request the lookup key, so lookupKey stays unset, and a missing cursor gives null instead of
	 * an empty map.
	 */
	public static LinkedHashMap<Long, PhoneContact> queryContactsWithSelection(Context context, String selection, String[] args, String sort) {
		
		ContentResolver contentResolver = context.getContentResolver();
		LinkedHashMap<Long, PhoneContact> contacts = new LinkedHashMap<Long, PhoneContact>();
		 
		Cursor cursor = contentResolver.query(Data.CONTENT_URI, new String[]{
			Phone._ID,
			Data.CONTACT_ID,
			Data.MIMETYPE,
			Data.DATA1,
			Data.DATA2,
			Data.DATA3,
			Data.DATA4,
			Data.DATA5,
			Data.DATA6,
			Data.DATA7,
			Data.DATA8,
			Data.DATA9,
			Data.DATA10,
			Data.DATA11,
			Data.DATA12,
			Data.DATA13,
			Data.DATA14,
			Data.DATA15,
			Data.PHOTO_URI,
			Contacts.STARRED
		}, selection, args, sort);
		
		
		if (cursor == null)
			return null;
		    	
		List<Friend> usersDortazo = ContactQueries.loadFriends(context);
		
		PhoneNumberUtil phoneUtil = ContactUtils.getPhoneNumberUtil();
		
		while (cursor.moveToNext()) {
		    long contactId = cursor.getLong(cursor.getColumnIndex(Phone.CONTACT_ID));
		    String mimeType = cursor.getString(cursor.getColumnIndex(Data.MIMETYPE));
		    String value = cursor.getString(cursor.getColumnIndex(Data.DATA1));
		    boolean isFavorite = cursor.getInt(cursor.getColumnIndex(Contacts.STARRED)) == 1 ? true : false;
		        	
		    PhoneContact contact;
		    
		    if (contacts.containsKey(contactId)) {
		        contact = contacts.get(contactId);
		    } else {
		        contact = new PhoneContact();
		        contact.id = contactId;
		        contact.contactId = contactId;
		        contacts.put(contactId, contact);
		    }
		    
		    if (isFavorite == true)
		    	contact.isFavorite = true;
		    
		    if (mimeType.equals(CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE)) {
		        contact.name = value;
		    } else if (mimeType.equals(CommonDataKinds.Phone.CONTENT_ITEM_TYPE)) {
		        
		        if (contact.numbers == null)
		            contact.numbers = new ArrayList<PhoneNumber>();
		        
		        if (!contact.numbers.contains(value)) {
		        	if (contact.numbers.size() > 0) {
		        		boolean duplicate  = false;
		        		
		        		for (PhoneNumber phone : contact.numbers) {

		        			MatchType match = phoneUtil.isNumberMatch(phone.number, value);
		        			
		        			if (match == MatchType.EXACT_MATCH || match == MatchType.NSN_MATCH)
		        			{
		        				duplicate  = true;
		        				break;
		        			}
		        		}
		        		
		        		if (duplicate == false)
		        			contact.numbers.add(new PhoneNumber(value, isFavorite));
		        		
		        	} else {
		        		contact.numbers.add(new PhoneNumber(value, isFavorite));
		        	}
		        	
		        	// Sits inside the block for a new number, so it runs only when the row's value
		        	// is not already in the list, and only until a number matches a friend.
		        	if (contact.userId == 0)
		        		contact.userId = findUserId(usersDortazo, value);
		        }
		        
		    } else if (mimeType.equals(CommonDataKinds.Email.CONTENT_ITEM_TYPE)) {
		        
		        if (contact.emails == null)
		            contact.emails = new ArrayList<String>();
		        
		        if (!contact.emails.contains(value))
		            contact.emails.add(value);
		    } else if (mimeType.equals(CommonDataKinds.Photo.CONTENT_ITEM_TYPE)) {
		        String photoUri = cursor.getString(cursor.getColumnIndex(Data.PHOTO_URI));
		        
		        contact.photoUri = (photoUri == null || photoUri.length() <= 0) ? null : photoUri;
		    }
			
		}
		    
		cursor.close();
		        
        return contacts;
	}
	
	
	/**
	 * True only when a contact row with this id has starred set to 1; the cursor is closed on both
	 * paths.
	 */
	public static boolean isStarredContact(Context context, long id) {

		Uri lookupUri = Contacts.CONTENT_URI;
		ContentResolver cr = context.getContentResolver();
	
		Cursor cursor = cr.query(lookupUri, new String[] {
				Contacts._ID
		}, Contacts.STARRED + "='1'AND _id = ?",
		new String[]{String.valueOf(id)},
		null);
	
		if (cursor != null && cursor.getCount() > 0)
		{
			cursor.close();
			return true;
		}
		else {
			if (cursor != null)
				cursor.close();
			
			return false;
		}
	}
	
	/**
	 * Writes 1 or 0 to the contact's starred column. The static caches are not cleared here, so
	 * cached lists keep the old state until the clear methods run.
	 */
	public static void setStarred(Context context, long id, boolean favorite) {
		ContentValues starValues = new ContentValues();
		starValues.put(Contacts.STARRED, favorite ? 1 : 0);
		
		context.getContentResolver().update(Contacts.CONTENT_URI, starValues, Contacts._ID + "= ?", new String[]{String.valueOf(id)});
	  }
	
	/**
	 * Returns the userId of the first friend whose number equals the parsed national number, or 0
	 * when there is none. Example: if the input parses to national number 600111222, a friend
	 * stored with 600111222 matches. The input is parsed again for each friend, and a null parse
	 * ends the search with 0.
	 */
	public static long findUserId(List<Friend> users, String number) {
		
		if (users == null || number == null)
			return 0L;
		
		for (Friend user : users) {
			
			Phonenumber.PhoneNumber parsedNumber = ContactUtils.parseInternationalNumber(number);
			
			
			if (parsedNumber == null)
				break;
			
			if (user.number == parsedNumber.getNationalNumber())
				return user.userId;
			
		}
		
		return 0L;
	}
	
	/**
	 * Deserializes the friend list that AppPreferences stores as JSON, using Gson. A null or empty
	 * string gives null, which findUserId treats as no friends; malformed JSON makes Gson throw,
	 * and nothing catches it here.
	 */
	public static List<Friend> loadFriends(Context context) {
		AppPreferences preferences = new AppPreferences(context);
		Gson gson = new Gson();
		
		String json = preferences.getDortazoFriends();
		
		if (json != null && json.length() != 0) {
			FriendList friends = gson.fromJson(json, FriendList.class);
			return friends.friends;
		} else {
			return null;
		}
	}
}
