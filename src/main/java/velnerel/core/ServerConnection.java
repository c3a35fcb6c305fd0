/*
 * Opens a TCP connection only after checking that Wi-Fi or mobile data is available, and exposes
 * data streams over it. The constructor reads the line phone number into two forms and records
 * whether Wi-Fi was enabled, so restoreWifi can put it back. connect prefers Wi-Fi when it is
 * available and enabled, and otherwise needs mobile data. A failed connect leaves connected false
 * and passes the exception on unchecked. disconnect closes and clears the streams and socket.
 */
package velnerel.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.Socket;

public class ServerConnection
{
	Socket socket;
	public DataInputStream input;
	public DataOutputStream output;	
	String host;
	int port;
	private boolean active = true;
	protected boolean connected = false;
	protected String errorMessage;
	protected boolean wifiWasEnabled;	
	protected String phoneNumber="";
	protected String localPhone="";
	
	// the settings ranking.host and ranking.port point it at another server
	public String serverHost = System.getProperty("ranking.host", "203.0.113.26");	
	/**
	 * Integer.getInteger falls back to 27430 when the property is missing or is not an integer.
	 */
	public int serverPort = Integer.getInteger("ranking.port", 27430);
	
	/**
	 * Static, so it reflects the choice made by the most recent connect on any instance.
	 */
	static boolean useWifi = true;
	
	public ServerConnection()
	{
		readPhoneNumber();
		
		if (wifiManager == null)	
			wifiManager = (WifiManager)GameCanvas.appContext.getSystemService(Context.WIFI_SERVICE);
			
			// Only the manager lookup is conditional, and this line runs on every construction
			// despite its indentation.
			wifiWasEnabled = wifiManager.isWifiEnabled();		
	}
	
	boolean closing = false;
	byte sequence = 0; 
		
	public String readPhoneNumber()
	{		
		TelephonyManager mTelephonyMgr;
		mTelephonyMgr=(TelephonyManager)GameCanvas.appContext.getSystemService(Context.TELEPHONY_SERVICE); 
		phoneNumber=mTelephonyMgr.getLine1Number();
		// A leading "+82" becomes "0". Numbers longer than 10 characters lose their fourth
		// character when it is '0', and otherwise their first character. Shorter numbers, or null,
		// are copied to localPhone unchanged.
		if(phoneNumber!=null && phoneNumber.indexOf("+82")==0 )
			phoneNumber=phoneNumber.replace("+82","0");
		if(phoneNumber!=null && phoneNumber.length()>10) 
		{
		 	if(phoneNumber.charAt(3)=='0')
				localPhone=phoneNumber.substring(0,3)+phoneNumber.substring(4);
			else
				localPhone=phoneNumber.substring(1); 
		}	
		else
			localPhone=phoneNumber;
		
		return phoneNumber;
	}
	
	static WifiManager wifiManager;
	
	/**
	 * Loops because one read may return fewer bytes than asked. It throws EOFException if the
	 * stream ends before len bytes arrive.
	 */
	final void readFully(byte[] b, int off, int len)
			throws IOException
		{

			int count;
			int total = 0;

			while (total < len)
			{
				count = input.read(b, off + total, len - total);

				if (count == -1)
				{
					throw new EOFException();
				}

				total += count;
			}
		}
	
	protected final void connect()
	{
		
		ConnectivityManager connMgr;
		
		try
		{
			// Cleared first so that any exception below leaves the connection marked down.
			connected = false;
			
			connMgr = (ConnectivityManager) GameCanvas.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			boolean isWifiConn = false;
			
			// wifi연결
			if (ConnectivityManager.isNetworkTypeValid(
                    ConnectivityManager.TYPE_WIFI)) {
                NetworkInfo netInfo =
                    connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
                if (netInfo != null) {
                    isWifiConn = netInfo.isAvailable();
                    if (isWifiConn && wifiManager == null) {
                    	
                    	wifiManager = (WifiManager)GameCanvas.appContext.getSystemService(Context.WIFI_SERVICE);                    
                    }
                }
            }
			
			// The && short-circuits, so wifiManager is dereferenced only when Wi-Fi is available,
			// the case in which it was assigned just above.
			useWifi = isWifiConn && wifiManager.isWifiEnabled();

			if (useWifi)			
			{				
				connMgr = (ConnectivityManager) GameCanvas.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);

				// Set before each check so a caller catching the exception can show which network
				// failed.
				errorMessage="WiFi망에  접속할 수 없습니다.";
				
				if ( !connMgr.isNetworkTypeValid(
															ConnectivityManager.TYPE_WIFI ))
				{
					throw new Exception();
				}

				NetworkInfo netInfo = connMgr.getNetworkInfo(
							ConnectivityManager.TYPE_WIFI );

				if ( netInfo != null && netInfo.isAvailable() )
				{
					connMgr.setNetworkPreference(ConnectivityManager.TYPE_WIFI) ;
				}
				else
				{
					throw new Exception();
				}
			}
			else
			{	
				connMgr = (ConnectivityManager) GameCanvas.appContext.getSystemService(Context.CONNECTIVITY_SERVICE);
	
				errorMessage="3G망에  접속할 수 없습니다.";
				
				if ( !connMgr.isNetworkTypeValid(
															ConnectivityManager.TYPE_MOBILE ))
				{
					throw new Exception();
				}
	
				NetworkInfo netInfo = connMgr.getNetworkInfo(
							ConnectivityManager.TYPE_MOBILE );
	
				if ( netInfo != null && netInfo.isAvailable() )
				{				
	
				}
				else
				{
					throw new Exception();
				}
			}

			// Socket and streams are created only after a network check passes.
			socket = new Socket(host, port);
			input = new DataInputStream(socket.getInputStream());
			output = new DataOutputStream(socket.getOutputStream());
			connected = true;;
		}
		catch(Throwable ex){
			// The helper's generic cast lets a checked exception escape a method that declares
			// none.
			throw rethrow(ex);
		}
	}	
	
	public final void restoreWifi()
	{
		wifiManager.setWifiEnabled(wifiWasEnabled);
	}
		
	/**
	 * Close errors are ignored. The fields are still nulled and the flags reset, so a later
	 * connect starts fresh.
	 */
	public final void disconnect(){
				
		connected = false;
		try{
			if(output!=null)output.close();
			if(input!=null)input.close();
			if(socket!=null)socket.close();
		}
		catch(Exception ex){			
		}
		input=null;
		output=null;
		socket=null;
		
		closing = false;
	}	
	
	// passes any exception on to the caller without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T
	{
		throw (T) thrown;
	}

}
