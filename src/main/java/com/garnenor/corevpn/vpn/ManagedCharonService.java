/*
 * Extends the VPN base with in-process binding and listener callbacks. Each overridden setState,
 * setError and onRevoke first lets the base class act, then posts a runnable to the Handler made
 * in onCreate, which walks a copy-on-write listener list on that handler's thread. LocalBinder
 * hands bound clients the service object and routes one transaction code to onRevoke.
 */
package com.garnenor.corevpn.vpn;

import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcel;
import android.util.Log;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public abstract class ManagedCharonService extends CharonVpnService
{
	public static class LocalBinder extends Binder
	{
		private final ManagedCharonService service;

		public LocalBinder(ManagedCharonService service)
		{
			this.service = service;
		}

		public ManagedCharonService getService()
		{
			return service;
		}

		@Override
		protected boolean onTransact(int code, final Parcel data, final Parcel reply, final int flags)
		{
			// Logs on every transaction, but only LAST_CALL_TRANSACTION triggers onRevoke and
			// returns true; any other code returns false.
			Log.i(TAG, "Revoking access");
			
			if (code == IBinder.LAST_CALL_TRANSACTION)
			{
				service.onRevoke();
				return true;
			}
			
			return false;
		}
	}

	private static final String TAG = "ManagedCharonService";

	public static void start(Context context)
	{
		// This class is abstract: the app's own VpnService subclass takes the intent.
		context.startService(new Intent(VpnService.SERVICE_INTERFACE).setPackage(context.getPackageName()));
	}

	private final IBinder mBinder = new LocalBinder(this);
	
	private Handler mHandler;

	// Iterations run over a snapshot, so a listener may unregister itself while it is called.
	final List<CharonServiceListener> mListeners = new CopyOnWriteArrayList<CharonServiceListener>();

	@Override
	public IBinder onBind(Intent intent)
	{
		return mBinder;
	}

	@Override
	public void onCreate()
	{
		super.onCreate();
		// Handler() binds to the looper of the thread running onCreate, which is where every
		// listener callback later runs.
		mHandler = new Handler();
	}

	@Override
	public void onDestroy()
	{
		// Cleared before the base teardown, so the final DISABLED notification posted while the
		// worker shuts down reaches no listener.
		mListeners.clear();
		super.onDestroy();
	}

	@Override
	public void onRevoke()
	{
		super.onRevoke();
		mHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					// An exception stops delivery to the remaining listeners.
					for (CharonServiceListener listener : mListeners)
					{
						listener.revoked();
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void registerListener(CharonServiceListener listener)
	{
		// Registering a listener that is already present does nothing.
		if (!mListeners.contains(listener))
		{
			mListeners.add(listener);
		}
	}

	@Override
	protected void setError(ErrorState errorState)
	{
		super.setError(errorState);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					for (CharonServiceListener listener : mListeners)
					{
						// mErrorState is read when the runnable runs, not when the error was set.
						listener.error(mErrorState);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	@Override
	protected void setState(State state)
	{
		// oldState is captured before the change; the runnable reads mState when it runs, so if
		// another change lands first, listeners receive that later value as the new state.
		final State oldState = mState;
		super.setState(state);
		mHandler.post(new Runnable()
		{
			public void run()
			{
				try
				{
					for (CharonServiceListener listener : mListeners)
					{
						listener.stateChange(oldState, mState);
					}
				}
				catch (Exception e)
				{
					e.printStackTrace();
				}
			}
		});
	}

	public void unregisterListener(CharonServiceListener listener)
	{
		// Removing a listener that is not registered does nothing.
		mListeners.remove(listener);
	}

	public static interface CharonServiceListener
	{

		void error(CharonVpnService.ErrorState errorState);

		void revoked();

		void stateChange(CharonVpnService.State from, CharonVpnService.State to);
	}
}
