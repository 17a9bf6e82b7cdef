/*
 * Keeps a list of contacts whose needsPositionUpdate is false. While that list is non-empty, a
 * single-thread scheduler runs a task every 1000 ms. The task drops contacts that now need an
 * update and asks the main activity to refresh its navigation view on the UI thread. trackContact
 * creates the scheduler and task on demand; the task shuts both down and clears them once the list
 * empties, and stopMonitoring does the same at once. The list, the executor and the task are all
 * read and changed under one lock object, which the task shares.
 */
package ca.lantebex.way.whereareyou.adapters;

import ca.lantebex.way.whereareyou.MainActivity;
import ca.lantebex.way.whereareyou.contacts.Contact;
import ca.lantebex.way.whereareyou.contacts.ContactList;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * <p>
 * ContactRefreshMonitor tracks contacts that do not need a position update and refreshes the
 * main activity's UI once a second, until every tracked contact needs a position update again.
 * </p>
 */
public class ContactRefreshMonitor
{
	private MainActivity activity;
	private ArrayList<Contact> trackedContacts;
	private final int intervalMs;
	private ScheduledExecutorService executor;
	private RefreshTask pollTask;
	private Object lock;

	public ContactRefreshMonitor(MainActivity activity)
	{
		lock = new Object();
		intervalMs = 1000;
		trackedContacts = new ArrayList<>();
		executor = null;
		pollTask = null;
		this.activity = activity;
	}

	/**
	 * Only the clear runs under the lock; each contact is then added through trackContact, which
	 * takes the lock on its own, and contacts needing an update are skipped.
	 */
	public void replaceAll( ContactList contacts )
	{
		synchronized( lock )
		{
			trackedContacts.clear();
		}
		for( Contact contact : contacts )
		{
			if( !contact.needsPositionUpdate() )
			{
				trackContact( contact );
			}
		}
	}

	public void trackContact( Contact contact )
	{
		if( !contact.needsPositionUpdate() )
		{
			synchronized( lock )
			{
				// Duplicates are rejected by equals, so tracking the same contact twice leaves one
				// entry.
				if( !trackedContacts.contains( contact ) )
				{
					trackedContacts.add( contact );
				}

				if( executor == null )
				{
					executor = Executors.newScheduledThreadPool( 1 );
				}

				// Scheduling only when no task exists keeps a single repeating task per executor.
				if( pollTask == null )
				{
					pollTask = new RefreshTask();
					// The first run comes one interval after scheduling, then one run each
					// interval.
					executor.scheduleAtFixedRate( pollTask, intervalMs, intervalMs, TimeUnit.MILLISECONDS );
				}
			}
		}
	}

	public void stopMonitoring()
	{
		synchronized( lock )
		{
			trackedContacts.clear();
			if( executor != null )
			{
				// Both references are cleared so that a later trackContact call starts a new executor
				// and task.
				executor.shutdown();
				executor = null;
				pollTask = null;
			}
		}
	}

	private class RefreshTask implements Runnable
	{
		@Override
		public void run()
		{
			synchronized( lock )
			{
				// A run already waiting on the lock when stopMonitoring clears the executor finds
				// null here and does nothing.
				if( executor != null )
				{
					Iterator<Contact> iterator = trackedContacts.iterator();
					while( iterator.hasNext() )
					{
						if( iterator.next().needsPositionUpdate() )
						{
							iterator.remove();
						}
					}

					// The executor shuts down on the pass that empties the list, but that pass
					// still posts one last UI refresh below.
					if( trackedContacts.size() == 0 )
					{
						executor.shutdown();
						executor = null;
						pollTask = null;
					}

					// The task runs on the scheduler thread, so the view refresh is posted to the
					// activity's UI thread.
					activity.runOnUiThread( new Runnable()
					{
						@Override
						public void run()
						{
							activity.refreshNavigationView();
						}
					} );
				}
			}
		}
	}
}
