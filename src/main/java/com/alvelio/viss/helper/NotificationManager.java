/*
 * Holds the signed-in user's notification list and unread count in one lazily created singleton. A
 * fetch starts when the account reaches the created state or when update() is called. The fetch
 * callback replaces the list, counts unread entries, and publishes the count on one observable and
 * the list on another. Both observables keep their observers until they are removed, so UI helpers
 * must unregister when they are destroyed.
 */
package com.alvelio.viss.helper;

import com.alvelio.viss.account.AccountManager;
import com.alvelio.viss.commons.network.JSONRequest;
import com.alvelio.viss.commons.network.JSONResult;
import com.alvelio.viss.model.Notification;

import java.util.ArrayList;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONObject;

public class NotificationManager {
	private static NotificationManager _instance = null;
	/**
	 * Synchronized so concurrent first calls still create only one instance.
	 */
	public synchronized static NotificationManager getInstance() {
		if (_instance == null) {
			_instance = new NotificationManager();
		}
		
		return _instance;
	}
	
	/**
	 * Reacts only to AccountStateCreated; other account states leave the list and count as they
	 * are.
	 */
	AccountManager.AccountStateObserver observer = new AccountManager.AccountStateObserver() {

		@Override
		public void onAccountStateChange(JSONObject info) {
			if (AccountManager.getInstance().getState() == AccountManager.AccountState.AccountStateCreated) {
				NotificationManager.this.update();
			}
		}
	};

	/**
	 * Registers at construction, so listening begins with the first getInstance call.
	 */
	private NotificationManager() {
		AccountManager.getInstance().addObserver(observer);
	}
	
	private int unreadCnt = 0;
	private List<Notification> notifications = new ArrayList<Notification>();
	
	public int getUnreadCount() {
		return unreadCnt;
	}
	
	/**
	 * Notifies on every call, even when the value has not changed.
	 */
	private void setUnreadCount(int cnt) {
		unreadCnt = cnt;
		unreadObservable.notifyObservers(unreadCnt);
	}

	/**
	 * Returns the stored list itself; each successful fetch replaces it with a new list object.
	 */
	public List<Notification> getNotifications() {
		return notifications;
	}
	
	/**
	 * A null list keeps the old list and count, but list observers are still notified, with null.
	 * Five notifications with two unread give a count of 2.
	 */
	Notification.NotificationListCallback requestCallback = new Notification.NotificationListCallback() {

		@Override
		public void onComplete(List<Notification> list,
				JSONResult result, JSONRequest request) {
			if (list != null) {
				notifications = list;
				
				int cnt = 0;
				for (Notification noti : notifications) {
					if (!noti.isRead()) {
						cnt++;
					}
				}
				
				setUnreadCount(cnt);
			}
			
			observable.notifyObservers(list);
		}
	};
	
	public void update() {
		Notification.requestMyNotifications(requestCallback);
	}
	
	/**
	 * The count drops to 0 at once, without waiting for the request; the items' read flags are
	 * left as they are until the next fetch recomputes the count.
	 */
	public void sendReadAllAcknowledge() {
		Notification.requestReadAll();
		setUnreadCount(0);
	}
	
	/**
	 * notifyObservers calls setChanged first because Observable.notifyObservers does nothing
	 * unless changed, and setChanged is protected.
	 */
	private Observable observable = new Observable() {
		public boolean hasChanged() {return true;};
		public void notifyObservers(Object data) {setChanged(); super.notifyObservers(data);};
	};
	
	/**
	 * Observers receive the fetched list, possibly null, as the update data.
	 */
	public void addNotificationObserver(Observer observer) {
		observable.addObserver(observer);
	}
	
	public void deleteNotificationObserver(Observer observer) {
		observable.deleteObserver(observer);
	}
	
	/**
	 * Observers receive the unread count as an Integer.
	 */
	private Observable unreadObservable = new Observable() {
		public boolean hasChanged() {return true;};
		public void notifyObservers(Object data) {setChanged(); super.notifyObservers(data);};
	};
	
	public Observable getUnreadNotificationObservable() {
		return unreadObservable;
	}
}
