package java.util;

/**
 * The host's part: Android's java.util.Observable, which asks the overridable hasChanged() before it
 * notifies. The JDK's reads its private flag instead, so apps that override hasChanged() (as this
 * one does) would never notify on the JVM. Patched into java.base for the tests and the launcher.
 */
public class Observable {
	private boolean changed;
	private final ArrayList<Observer> observers = new ArrayList<>();

	public synchronized void addObserver(Observer observer) {
		if (observer == null) {
			throw new NullPointerException();
		}
		if (!observers.contains(observer)) {
			observers.add(observer);
		}
	}

	public synchronized void deleteObserver(Observer observer) {
		observers.remove(observer);
	}

	public void notifyObservers() {
		notifyObservers(null);
	}

	public void notifyObservers(Object arg) {
		Observer[] snapshot;
		synchronized (this) {
			if (!hasChanged()) {
				return;
			}
			snapshot = observers.toArray(new Observer[0]);
			clearChanged();
		}
		for (int i = snapshot.length - 1; i >= 0; i--) {
			snapshot[i].update(this, arg);
		}
	}

	public synchronized void deleteObservers() {
		observers.clear();
	}

	protected synchronized void setChanged() {
		changed = true;
	}

	protected synchronized void clearChanged() {
		changed = false;
	}

	public synchronized boolean hasChanged() {
		return changed;
	}

	public synchronized int countObservers() {
		return observers.size();
	}
}
