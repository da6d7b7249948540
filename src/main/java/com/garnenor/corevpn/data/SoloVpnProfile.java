/*
 * Holds a VPN profile as three strings (name, host, Base64 PKCS#12 data) and, after init, the
 * PKCS#12 key store built from them, which the getters query for the client key, the certificate
 * chain, the last chain certificate and the end-entity expiry date. Both constructors and read
 * call init, so a profile built that way has a loaded key store, while the no-argument constructor
 * leaves it null until init runs. Profiles travel in two formats: Android Parcel bytes through
 * saveTo and loadFrom, and a JSON object through writeTo and read.
 */
package com.garnenor.corevpn.data;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.Base64;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

/** A profile holds useful reusable information for the applications when connecting.
 * It contains information to connect and to authenticate */
public class SoloVpnProfile implements Parcelable
{
	private static final String TAG = "SoloVpnProfile";
	private static final int MILLISECONDS_IN_A_DAY = 24 * 60 * 60 * 1000;
	private static final String ALIAS = "profile";
	
	/**
	 * Rebuilds profiles from parcels; building one reloads the key store, and any exception during
	 * that is printed and yields null instead of a profile.
	 */
	public static final Parcelable.Creator CREATOR = new Parcelable.Creator() 
	{
		public SoloVpnProfile createFromParcel(Parcel in) 
		{
			SoloVpnProfile profile = null;
			
			try
			{
				profile = new SoloVpnProfile(in);
			}
			catch(Exception e)
			{
				e.printStackTrace();
			}
			
		    return profile;
		}
	
		public SoloVpnProfile[] newArray(int size) 
		{
		     return new SoloVpnProfile[size];
		}
	};
	
	private String name;
	private String host;
	private String pkcs12;

	private KeyStore keyStore;

	/**
	 * Reads the strings in the order writeToParcel writes them: name, host, pkcs12.
	 */
	public SoloVpnProfile(Parcel in) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		this(in.readString(), in.readString(), in.readString());
	}
	
	public SoloVpnProfile(String name, String host, String pkcs12) throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		this.name = name;
		this.host = host;
		this.pkcs12 = pkcs12;
		init();
	}
	
	/** Unmarshalls a parcel that was read from the input stream */
	public static SoloVpnProfile loadFrom(InputStream is) throws IOException
	{
		// Counterpart of saveTo: readValue reads back what writeValue wrote and finds CREATOR
		// through the given class loader, so the result is null if CREATOR failed to build the
		// profile.
		ByteArrayOutputStream os = readAllOf(is);
		byte[] arr = os.toByteArray();
		Parcel parcel = Parcel.obtain();
		parcel.unmarshall(arr, 0, arr.length);
		// The read must begin at the first byte of the unmarshalled data.
		parcel.setDataPosition(0);
		SoloVpnProfile profile = (SoloVpnProfile)parcel.readValue(SoloVpnProfile.class.getClassLoader());
		parcel.recycle();
		return profile;
	}
	
	/**
	 * Counterpart of writeTo: all three keys must be present as strings, or getString throws
	 * JSONException; parse and key-store failures both surface as IOException with the cause
	 * attached.
	 */
	public static SoloVpnProfile read(InputStream is) throws IOException
	{
		try
		{
			ByteArrayOutputStream os = readAllOf(is);
			JSONObject json = new JSONObject(os.toString());
			SoloVpnProfile profile = new SoloVpnProfile();
			profile.name = json.getString("name");
			profile.host = json.getString("host");
			profile.pkcs12 = json.getString("pkcs12");
			profile.init();
			return profile;
		}
		catch(JSONException e)
		{
			throw new IOException("Problems parsing the profile", e);
		}
		catch(GeneralSecurityException e)
		{
			throw new IOException("Problems parsing the profile", e);
		}
	}

	/**
	 * Buffers the stream until read returns -1 (end of stream) or 0; the stream is not closed
	 * here.
	 */
	private static ByteArrayOutputStream readAllOf(InputStream is) throws IOException
	{
		ByteArrayOutputStream os = new ByteArrayOutputStream();
		byte[] temp = new byte[1024];
		int read = -1;
		while((read = is.read(temp)) > 0)
		{
			os.write(temp, 0, read);
		}
		return os;
	}

	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public boolean equals(Object o)
	{
		if(o == null)
			return false;
		if(o instanceof SoloVpnProfile == false)
			return false;
		
		SoloVpnProfile other = (SoloVpnProfile) o;
		// Compares the three source strings, not the loaded key store, so two profiles built from
		// the same strings are equal.
		return host.equals(other.host) && name.equals(other.name) && pkcs12.equals(other.pkcs12);
	}
	
	/**
	 * Encodes every certificate stored under ALIAS, in key-store order, as a byte array; returns
	 * null when the entry has no chain.
	 */
	public byte[][] getCertificateChain() throws KeyStoreException, CertificateEncodingException
	{
		Certificate[] chain = keyStore.getCertificateChain(ALIAS);
		
		if(chain == null || chain.length == 0)
			return null;
		
		ArrayList<byte[]> encoded = new ArrayList<byte[]>();
		
		for(Certificate cert : chain)
		{
			encoded.add(cert.getEncoded());
		}
		
		return encoded.toArray(new byte[encoded.size()][]);
	}
	
	public long getDaysRemaining()
	{
		// Integer division truncates toward zero: 36 hours left gives 129,600,000 / 86,400,000 = 1
		// day, and 36 hours past expiry gives -1.
		long milliSecondLeft = getUserCertEndDate().getTime() - new Date().getTime();
		long daysLeft = 0;
		
		if(milliSecondLeft != 0)
			daysLeft = milliSecondLeft / MILLISECONDS_IN_A_DAY;
	
		return daysLeft;
	}

	public PrivateKey getKey() throws KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException
	{
		// Reads the private key of the ALIAS entry; the cast expects that entry to hold a private
		// key.
		return (PrivateKey) keyStore.getKey(ALIAS, "".toCharArray());
	}
	
	/**
	 * Returns a one-element array holding only the last certificate of the ALIAS chain, or null
	 * when there is no chain.
	 */
	public byte[][] getTrustedCertificates() throws KeyStoreException, CertificateEncodingException
	{
		Certificate[] chain = keyStore.getCertificateChain(ALIAS);
		byte[][] certs = null;
		
		if(chain != null && chain.length != 0)
		{
			ArrayList<byte[]> encoded = new ArrayList<byte[]>();
			
			encoded.add(chain[chain.length - 1].getEncoded());
			
			certs = encoded.toArray(new byte[encoded.size()][]);
		}
		
		return certs;
	}
	
	/**
	 * Picks the first certificate in the chain whose basic constraints are -1, meaning it is not a
	 * CA certificate, and returns its notAfter date; null if none qualifies or the key store query
	 * fails.
	 */
	public Date getUserCertEndDate()
	{
		Date notAfter = null;
		
		try
		{
			Certificate[] chain = keyStore.getCertificateChain(ALIAS);
			
			for(Certificate cert : chain)
			{
				X509Certificate x = (X509Certificate) cert;
				if(x.getBasicConstraints() == -1)
				{
					notAfter = x.getNotAfter();
					break;
				}
			}
		}
		catch(KeyStoreException e)
		{
			Log.e(TAG, "Problem getting cert end date", e);
		}
		
		return notAfter;
	}
	
	public String host()
	{
		return host;
	}

	public void init() throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException
	{
		// Replaces any earlier key store; pkcs12 must be Base64 text of a PKCS#12 file that opens
		// with the fixed store password, or load throws.
		keyStore = KeyStore.getInstance("PKCS12");
		ByteArrayInputStream stream = new ByteArrayInputStream(Base64.decode(pkcs12, Base64.DEFAULT));
		keyStore.load(stream, "solidplanks".toCharArray());
	}

	public boolean isExpired()
	{
		// True once the end-entity certificate's notAfter lies before the current time.
		Date expiry = getUserCertEndDate();
		return expiry.before(new Date());
	}
	
	public boolean isTrial()
	{
		// Case-insensitive substring match, so "My Trial" and "TRIAL-1" both count.
		return name.toLowerCase().contains("trial");
	}
	
	public String name()
	{
		return name;
	}
	
	public String password()
	{
		return "";
	}
	
	public String pkcs12()
	{
		return pkcs12;
	}
	
	public void saveTo(OutputStream os) throws IOException
	{
		Parcel parcel = Parcel.obtain();
		// writeValue records the class before calling writeToParcel, which is what lets loadFrom
		// find CREATOR again.
		parcel.writeValue(this);
		parcel.setDataPosition(0);
		// The whole parcel is written in one call; the output stream is left open.
		os.write(parcel.marshall());
		parcel.recycle();
	}

	@Override
	public String toString()
	{
		StringBuffer buffer = new StringBuffer();
		buffer.append("Name = "+name + "\n");
		buffer.append("Host = "+host + "\n");
		buffer.append("PKCS12 = "+pkcs12 + "\n");
		return buffer.toString();
	}
	
	public String username()
	{
		return "";
	}

	/**
	 * Writes the three strings as one JSON object in the platform default charset, the same
	 * charset read decodes with through ByteArrayOutputStream.toString.
	 */
	public void writeTo(OutputStream os) throws IOException, JSONException
	{
		JSONObject json = new JSONObject();
		json.put("name", name);
		json.put("host", host);
		json.put("pkcs12", pkcs12);
		os.write(json.toString().getBytes());
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// This order must match the Parcel constructor.
		dest.writeString(name);
		dest.writeString(host);
		dest.writeString(pkcs12);
	}

	/**
	 * Leaves every field null; read fills the fields and then calls init.
	 */
	public SoloVpnProfile() {}
}
