/*
 * A VPN service base whose single worker thread, started in onCreate, loads a profile, starts the
 * native charon library with a BuilderAdapter and initiates a connection to the profile's host.
 * Other threads never drive the native session directly: they set volatile flags (load,
 * disconnect, terminate) and notify the thread object's monitor, and the worker acts on them in a
 * fixed order. The native side calls back into BuilderAdapter to configure and establish the
 * tunnel, into the private getters for the profile's key and certificates, and into updateStatus,
 * which maps status codes onto State and ErrorState. Subclasses supply the profile, the configure
 * activity and whether to connect at creation.
 */
package com.garnenor.corevpn.vpn;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import com.garnenor.corevpn.data.SoloVpnProfile;

import java.io.File;
import java.security.GeneralSecurityException;
import java.security.PrivateKey;

public abstract class CharonVpnService extends VpnService implements Runnable
{
	/**
	 * Lets the native code build the tunnel interface: each add or set call feeds the current
	 * builder and reports an invalid argument as false instead of throwing, and every method is
	 * synchronized so calls from different threads do not interleave on the builder.
	 */
	public class BuilderAdapter
	{
		private VpnService.Builder mBuilder;
		private final String mName;
    	
    	public BuilderAdapter(String name)
    	{
    		this.mName = name;
    		mBuilder = createBuilder(mName);
    	}
    	
		/**
		 * The configure intent opens the subclass's configure activity; FLAG_UPDATE_CURRENT makes
		 * a repeated call with request code 0 update the existing pending intent rather than add a
		 * second one.
		 */
		private Builder createBuilder(String name)
		{
			Builder builder = new Builder();
			builder.setSession(name);
			Context context = getApplicationContext();
			Intent intent = new Intent(context, getVpnConfigureActivity());
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
			PendingIntent pi = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
			builder.setConfigureIntent(pi);
			return builder;
		}

		public synchronized boolean addAddress(String address, int prefixLength)
		{
			boolean success = false;
			
			try
			{
				mBuilder.addAddress(address, prefixLength);
				success = true;
			}
			catch (IllegalArgumentException ex)
			{
				/* either the address or the prefix length was invalid */
				success = false;
			}
			return success;
		}
		
		public synchronized boolean addDnsServer(String address)
		{
			boolean success = false;
			
			try
			{
				mBuilder.addDnsServer(address);
				success = true;
			}
			catch (IllegalArgumentException ex)
			{
				/* address was not numeric */
				success = false;
			}
			
			return success;
		}
		
		public synchronized boolean addRoute(String address, int prefixLength)
		{
			boolean success = false;
			
			try
			{
				mBuilder.addRoute(address, prefixLength);
				success = true;
			}
			catch (IllegalArgumentException ex)
			{
				/* either the address was invalid or the prefix length was invalid */
				success = false;
			}
			
			return success;
		}
		
		public synchronized boolean addSearchDomain(String domain)
		{
			boolean success = false;
			
			try
			{
				mBuilder.addSearchDomain(domain);
				success = true;
			}
			catch (IllegalArgumentException ex)
			{
				success = false;
			}
			
			return success;
		}
		
		/**
		 * Returns the raw file descriptor of the new interface, or -1 if the builder returns none
		 * or throws.
		 */
		public synchronized int establish()
		{
			try
			{
				ParcelFileDescriptor pfd = mBuilder.establish();
				if (pfd != null)
				{
					// A fresh builder after each success means the next establish starts from an
					// empty configuration.
					mBuilder = createBuilder(mName);
					// detachFd hands ownership of the descriptor to the caller; the
					// ParcelFileDescriptor will no longer close it.
					return pfd.detachFd();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			return -1;
		}
		
		public synchronized boolean setMtu(int mtu)
		{
			boolean success = false;
			
			try
			{
				mBuilder.setMtu(mtu);
				success = true;
			}
			catch (IllegalArgumentException ex)
			{
				/* invalid MTU */
				success = false;
			}

			return success;
		}
	}

	public enum ErrorState
	{
		NO_ERROR, AUTH_FAILED, PEER_AUTH_FAILED, LOOKUP_FAILED, UNREACHABLE, GENERIC_ERROR
	};

	public enum State
	{
		DISABLED, CONNECTING, CONNECTED, DISCONNECTING
	};

	/** Status codes for the updateStatus() callback */
	static final int STATE_CHILD_SA_UP = 1;
	static final int STATE_CHILD_SA_DOWN = 2;
	static final int STATE_AUTH_ERROR = 3;
	static final int STATE_PEER_AUTH_ERROR = 4;
	static final int STATE_LOOKUP_ERROR = 5;
	static final int STATE_UNREACHABLE_ERROR = 6;
	static final int STATE_GENERIC_ERROR = 7;

	private static final String LOG_FILE = "charon.log";
	private static final String TAG = CharonVpnService.class.getSimpleName();
	
	/**
	 * Loaded once when the class initializes, so they are present before any native method runs; a
	 * missing library makes the class fail to load.
	 */
	static
	{
		System.loadLibrary("crypto");
		System.loadLibrary("strongswan");
		System.loadLibrary("hydra");
		System.loadLibrary("charon");
		System.loadLibrary("ipsec");
		System.loadLibrary("androidbridge");
	}
	
	/**
	 * Its monitor guards the flags below and is the one the worker waits on.
	 */
	private Thread mConnectionHandler;
	private volatile SoloVpnProfile soloVpnProfile;
	protected volatile State mState = State.DISABLED;
	protected volatile ErrorState mErrorState = ErrorState.NO_ERROR;
	private volatile boolean mTerminate = false;
	private volatile boolean mIsDisconnecting = false;
	private volatile boolean mCharonInitialized = false;
	private volatile boolean mLoadProfile = false;

	/**
	 * Returns the last certificate of the profile's chain, or null after logging when the key
	 * store cannot provide it.
	 */
	private byte[][] getTrustedCertificates(String alias)
	{
		byte[][] ret = null;
		
		try
		{
			ret = soloVpnProfile.getTrustedCertificates();
		}
		catch (GeneralSecurityException e)
		{
			Log.e(TAG, "Problem getting trusted certs", e);
		}
		
		return ret;
	}
	
	/**
	 * Returns the encoded chain, or null if there is none or the key store query fails.
	 */
	private byte[][] getUserCertificate()
	{
		byte[][] ret = null;
		
		try
		{
			ret = soloVpnProfile.getCertificateChain();
		}
		catch (GeneralSecurityException e)
		{
			Log.e(TAG, "Problem getting the user chain", e);
		}
		
		return ret;
	}
	
	/**
	 * Null, after logging, when the key cannot be recovered.
	 */
	private PrivateKey getUserKey()
	{
		PrivateKey pk = null;
		
		try
		{
			pk = soloVpnProfile.getKey();
		}
		catch (GeneralSecurityException e)
		{
			Log.e(TAG, "Problem getting the key", e);
		}
		
		return pk;
	}

	public native void deinitializeCharon();

	protected abstract SoloVpnProfile getProfile();

	protected abstract Class<?> getVpnConfigureActivity();

	public native void initializeCharon(BuilderAdapter builder, String logfile);

	public native void initiate(String type, String server, String user, String password);
	
	/**
	 * CONNECTING and DISCONNECTING both count as not running.
	 */
	public boolean isRunning()
	{
		return (mState == State.CONNECTED);
	}

	protected abstract boolean isVpnEnabled();

	@Override
	public void onCreate()
	{
		// mLoadProfile is set before start, so the worker's first pass already sees whether to
		// connect.
		mConnectionHandler = new Thread(this);
		this.mLoadProfile = isVpnEnabled();
		mConnectionHandler.start();
	}

	@Override
	public void onDestroy()
	{
		// Setting the flag and notifying under the monitor wakes a waiting worker; join then
		// blocks until run has left its loop, torn down charon and set DISABLED.
		synchronized (this.mConnectionHandler)
		{
			mTerminate = true;
			mConnectionHandler.notifyAll();
		}
		try
		{
			this.mConnectionHandler.join();
		}
		catch (InterruptedException ie)
		{
			ie.printStackTrace();
		}
	}

	@Override
	public void onRevoke()
	{
		stopCurrentConnection();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Asks the system to recreate the service after it is killed.
		return Service.START_STICKY;
	}

	public void restart()
	{
		// Because notifyAll needs the monitor, it runs only while the worker waits or sits between
		// passes, and either way the worker's next pass sees the flag.
		this.mLoadProfile = true;
		synchronized (mConnectionHandler)
		{
			this.mConnectionHandler.notifyAll();
		}
	}

	@Override
	public void run()
	{
		// All flag checks happen under mConnectionHandler's monitor. A teardown is followed by a
		// pending reload in the same wake-up, then the thread waits again.
		while (true)
		{
			synchronized (mConnectionHandler)
			{
				try
				{
					// Terminate wins over every other flag; break also leaves the monitor.
					if (this.mTerminate)
					{
						break;
					}
					else if (this.mIsDisconnecting && this.mCharonInitialized)
					{
						deinitializeCharon();
						this.mCharonInitialized = false;
					}
					// If a disconnect and a reload are both pending, the disconnect branch runs
					// first and this branch then starts a new session in the same pass.
					if (this.mLoadProfile)
					{
						this.mLoadProfile = false;
						// Only one charon instance exists at a time: a running one is shut down
						// before the new initialize.
						if (mCharonInitialized)
						{
							deinitializeCharon();
							this.mCharonInitialized = false;
						}
						soloVpnProfile = getProfile();
						
						// store the log file into a local filesystem path
						String logFile = getFilesDir().getAbsolutePath() + File.separator + LOG_FILE;
						// Initialize charon and strongSwan library
						initializeCharon(new BuilderAdapter(soloVpnProfile.name()), logFile);
						this.mCharonInitialized = true;
						setState(State.CONNECTING);
						// Cleared after setup so a disconnect request that preceded this load does
						// not tear down the new session on the next wake-up.
						mIsDisconnecting = false;
						
						initiate("ikev2-cert", soloVpnProfile.host(), soloVpnProfile.username(), soloVpnProfile.password());
					}
					// A wake-up with no flag set, or an interrupt, simply re-runs the checks and
					// waits again.
					this.mConnectionHandler.wait();
				}
				catch (InterruptedException ie) {}
			}
		}
		this.mTerminate = false;
		// Final teardown only if a session is still initialized.
		if (mCharonInitialized)
		{
			deinitializeCharon();
		}
		setState(State.DISABLED);
	}

	/** Sets the error state */
	protected void setError(ErrorState errorState)
	{
		this.mErrorState = errorState;
	}

	/**
	 * Records the error only; updateStatus sets the DISABLED state separately right after.
	 */
	protected void setErrorDisconnect(ErrorState errorState)
	{
		setError(errorState);
	}

	protected void setState(State state)
	{
		this.mState = state;
	}

	/**
	 * The worker does the native teardown on its next wake-up; the state stays DISCONNECTING until
	 * a status update or reload changes it.
	 */
	public void stopCurrentConnection()
	{
		synchronized (this.mConnectionHandler)
		{
			this.mIsDisconnecting = true;
			setState(State.DISCONNECTING);
			this.mConnectionHandler.notifyAll();
		}
	}

	// public callback
	/** Called from the native code with a status code */
	public void updateStatus(int status)
	{
		// Example: code 3 sets AUTH_FAILED and then DISABLED, so the error is recorded before the
		// state changes; code 2 returns to DISABLED with no error; unknown codes are logged and
		// leave the state as is.
		switch (status)
		{
		case STATE_CHILD_SA_UP:
			setState(State.CONNECTED);
			break;
		case STATE_CHILD_SA_DOWN:
			setState(State.DISABLED);
			break;
		case STATE_AUTH_ERROR:
			setErrorDisconnect(ErrorState.AUTH_FAILED);
			setState(State.DISABLED);
			break;
		case STATE_PEER_AUTH_ERROR:
			setErrorDisconnect(ErrorState.PEER_AUTH_FAILED);
			setState(State.DISABLED);
			break;
		case STATE_LOOKUP_ERROR:
			setErrorDisconnect(ErrorState.LOOKUP_FAILED);
			setState(State.DISABLED);
			break;
		case STATE_UNREACHABLE_ERROR:
			setErrorDisconnect(ErrorState.UNREACHABLE);
			setState(State.DISABLED);
			break;
		case STATE_GENERIC_ERROR:
			setErrorDisconnect(ErrorState.GENERIC_ERROR);
			setState(State.DISABLED);
			break;
		default:
			Log.e(TAG, "Unknown status code received");
		}
	}
}
