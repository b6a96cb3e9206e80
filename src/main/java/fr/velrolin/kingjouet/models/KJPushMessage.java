/*
 * Models a push message parsed from JSON and merged with per-identifier read and deleted state
 * held by KJFilteredMessages. refreshInContext starts a download for this class, and a static flag
 * blocks overlapping requests. The static queries take the valid set from SLLiveObjects, drop
 * deleted messages and count unread ones. getParsedMessage fills name placeholders from a customer
 * before the text is shown.
 */
package fr.velrolin.kingjouet.models;

import android.content.Context;

import java.util.ArrayList;
import java.util.Date;

import org.json.JSONObject;

public class KJPushMessage extends SLLiveObject {

	public KJPushMessage(Context context, JSONObject jsonObject) {
		super(context, jsonObject);
	}

	private SLActionLink mActionLink;
	private int mIdentifier;
	private String mMessage;
	private Date mStartsOn;
	private Date mEndsOn;
	private boolean mNewMessage;
	private boolean mDeleted;
	
	private static String actionIdentifier = "action";
	private static String identifierIdentifier = "id";
	private static String messageIdentifier = "message";
	private static String startsOnIdentifier = "datedeb";
	private static String endsOnIdentifier = "datefin";
	private static String validForLocationsIdentifier = "ville";
	static String dateFormatIdentifier = "yyyy-MM-d";
	
	/**
	 * Shared by all instances and cleared only in onComplete, so a download that never completes
	 * blocks any further refresh.
	 */
	private static boolean sUpdating = false;
	
	public static void refreshInContext(Context context) {
		
		if(sUpdating) {
			return;
		}
		sUpdating = true;
		
		SLLiveObjects.getInstance(context).downloadForClass(KJPushMessage.class, new SLCallback() {
			
			@Override
			public void onSuccess() {}
			@Override
			public void onError() {}
			@Override
			public void onComplete() {
				sUpdating = false;
			}
			
		});
		
	}
	
	public static ArrayList<KJPushMessage> getValidFilteredMessages(Context context) {
		ArrayList<KJPushMessage> allValid = SLLiveObjects.getInstance(context).getAllValid(KJPushMessage.class);
		ArrayList<KJPushMessage> validFiltered = new ArrayList<KJPushMessage>();
		for(KJPushMessage pushMessage : allValid) {
			// Deleted messages are hidden here even when their date window is still open.
			if(!pushMessage.mDeleted) {
				validFiltered.add(pushMessage);
			}
		}
		return validFiltered;
	}
	public static int getUnreadCountInContext(Context context) {
		ArrayList<KJPushMessage> validPushMessages = getValidFilteredMessages(context);
		int unreadPushMessagesCount = 0;
		if(validPushMessages != null) {
			for(KJPushMessage pushMessage : validPushMessages) {
				// Only messages that are both valid and not deleted are counted.
				if(pushMessage.isNewMessage()) {
					unreadPushMessagesCount++;
				}
			}
		}
		return unreadPushMessagesCount;
	}

	@Override
	public void fromJSON(JSONObject jsonObject) {
		
		KJHelper helper = KJHelper.getInstance(mApplicationContext);
		
		try {
			String action = null;
			if(jsonObject.has(actionIdentifier) && jsonObject.getString(actionIdentifier).length() > 0) {
				action = jsonObject.getString(actionIdentifier);
			}
			if(action != null) {
				// Push links are never blank or authenticated, and they always open from the root.
				mActionLink = new SLActionLink(action, false, false);
				mActionLink.setFromRoot(true);
			}
			if(jsonObject.has(identifierIdentifier)) {
				// Without an id key the identifier stays 0, and that 0 is used for the lookup
				// below.
				mIdentifier = jsonObject.getInt(identifierIdentifier);
			}
			if(jsonObject.has(messageIdentifier) && jsonObject.getString(messageIdentifier).length() > 0) {
				mMessage = jsonObject.getString(messageIdentifier);
			}
			if(jsonObject.has(startsOnIdentifier)) {
				mStartsOn = helper.stringWithFormatToDate(dateFormatIdentifier, jsonObject.getString(startsOnIdentifier));
			}
			if(jsonObject.has(endsOnIdentifier)) {
				mEndsOn = helper.stringWithFormatToDate(dateFormatIdentifier, jsonObject.getString(endsOnIdentifier));
			}
			// Runs after mIdentifier is set, since the lookup depends on it.
			KJFilteredMessage filteredMessage = KJFilteredMessages.getInstance(mApplicationContext).getFilteredMessageByIdentifier(mIdentifier);
			if(filteredMessage != null) {
				mNewMessage = filteredMessage.newMessage;
				mDeleted = filteredMessage.deleted;
			}
			else {
				// A message unknown to KJFilteredMessages counts as new and not deleted.
				mNewMessage = true;
				mDeleted = false;
			}
		} catch (Exception exception) {
			exception.printStackTrace();
		}
		
	}
	
	public boolean isValid() {
		Date now = new Date();
		return now.after(getStartsOn()) && now.before(getEndsOn());
	}
	
	public int getIdentifier() {
		return mIdentifier;
	}
	public SLActionLink getActionLink() {
		return mActionLink;
	}
	public String getMessage() {
		return mMessage;
	}
	public Date getStartsOn() {
		return mStartsOn;
	}
	public Date getEndsOn() {
		return mEndsOn;
	}
	public boolean isNewMessage() {
		return mNewMessage;
	}
	public void setNewMessage(boolean newMessage) {
		mNewMessage = newMessage;
	}
	
	public String getParsedMessage(KJCustomer customer) {
		String firstNamePlaceholder = "#prenom";
		String lastNamePlaceholder = "#nom";
		String firstName = "";
		String lastName = "";
		if(customer.isAuthenticated()) {
			firstName = customer.getFirstName();
			lastName = customer.getLastName();
		}
		// replaceAll treats the placeholders as regular expressions. For a customer who is not
		// authenticated, both placeholders become empty strings.
		String parsedMessage = getMessage().replaceAll(firstNamePlaceholder, firstName).replaceAll(lastNamePlaceholder, lastName);
		// Collapses each run of two or more whitespace characters into one space: Bonjour #prenom
		// #nom ! with empty names becomes Bonjour followed by three spaces and !, and then Bonjour
		// !.
		parsedMessage = parsedMessage.replaceAll("\\s{2,}", " ");
		return parsedMessage;
	}

}
