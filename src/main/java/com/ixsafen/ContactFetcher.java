/*
 * Pages through the device's contacts into JSON. It runs one ordered query over all contacts, then
 * two lookups per contact for its emails and phone numbers.
 */
package com.ixsafen;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactFetcher
{
	/**
	 * Reads up to totalToRetrieve contacts, ordered by id, from startingIndex on, each with its
	 * name, emails and phone numbers.
	 */
	public static JSONArray readContacts( Context context, int startingIndex, int totalToRetrieve ) throws JSONException
	{
		JSONArray contacts = new JSONArray();
		ContentResolver cr = context.getContentResolver();
		Cursor cursor = cr.query( ContactsContract.Contacts.CONTENT_URI, new String[] { ContactsContract.Contacts._ID, ContactsContract.Contacts.DISPLAY_NAME }, null, null, ContactsContract.Contacts._ID + " ASC" );
		if( cursor == null )
			return contacts;

		try
		{
			// The position advances with the result size. startingIndex 10 with totalToRetrieve 5
			// reads rows 10 to 14. moveToPosition fails past the end, which stops early, and a
			// total of 0 or less returns an empty array.
			while( contacts.length() < totalToRetrieve && cursor.moveToPosition( startingIndex + contacts.length() ) )
			{
				String id = cursor.getString( 0 );
				JSONObject contact = new JSONObject();
				contact.put( "name", cursor.getString( 1 ) );
				contact.put( "emails", readColumn( cr, ContactsContract.CommonDataKinds.Email.CONTENT_URI, ContactsContract.CommonDataKinds.Email.ADDRESS, ContactsContract.CommonDataKinds.Email.CONTACT_ID, id ) );
				contact.put( "phoneNumbers", readColumn( cr, ContactsContract.CommonDataKinds.Phone.CONTENT_URI, ContactsContract.CommonDataKinds.Phone.NUMBER, ContactsContract.CommonDataKinds.Phone.CONTACT_ID, id ) );
				contacts.put( contact );
			}
		}
		finally
		{
			// Closed even when a JSON put throws.
			cursor.close();
		}

		return contacts;
	}


	/**
	 * Collects one column from every row whose contact id matches; no rows give an empty array.
	 */
	private static JSONArray readColumn( ContentResolver cr, Uri uri, String column, String contactIdColumn, String contactId )
	{
		JSONArray values = new JSONArray();
		Cursor cursor = cr.query( uri, new String[] { column }, contactIdColumn + " = ?", new String[] { contactId }, null );
		if( cursor == null )
			return values;

		while( cursor.moveToNext() )
			values.put( cursor.getString( 0 ) );
		cursor.close();
		return values;
	}
}
