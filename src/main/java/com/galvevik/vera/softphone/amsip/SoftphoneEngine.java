/*
 * Drives a shared amsip SIP stack for a set of softphone terminals kept in a singly linked list
 * that starts at fTerminalLst and continues through each terminal's fNext. Stack events arrive as
 * Messages on a main-looper Handler built in OnCreate. Registration events go by register ID to a
 * terminal, call events by call ID to a session, and what == -1 is a periodic tick for network
 * wait deadlines, queued Bluetooth button actions, ringback detection and quality checks.
 * Terminals and sessions report back through DoOnCallEvent, which maintains the list, starts or
 * resets the network, refreshes ringer, busy and ringback tones and forwards every event to the
 * listener. Speaker, Bluetooth SCO, audio mode and Wi-Fi lock follow whether any call is active.
 */
package com.galvevik.vera.softphone.amsip;

import android.app.Activity;
import android.bluetooth.BluetoothA2dp;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothHeadset;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.antisip.amsip.AmsipTask;
import com.antisip.amsip.AmsipWakeLock;
import com.antisip.amsip.AudioCompatibility;
import com.antisip.amsip.AudioInput;
import com.antisip.amsip.AudioOutput;
import com.galvevik.vera.R;
import com.galvevik.vera.softphone.amsip.AmSipCall.AmSipSession;
import com.galvevik.vera.softphone.amsip.AmSipCall.sSessionEvent;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.ISoftphoneCallListener;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.sCnxStatus;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.sNoaNetError;
import com.galvevik.vera.softphone.amsip.SoftphoneTerminal.sSystemProperties;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class SoftphoneEngine implements ISoftphoneCallListener
{
	/**
	 * Vibration patterns in milliseconds, in the Vibrator.vibrate format: the first entry is the
	 * delay before starting, then off and on durations alternate. The ring pattern is played with
	 * repeat index 0 so it loops until cancelled; the two notification patterns are played once
	 * with repeat index -1.
	 */
	static final long[] sVibratorNotifPattern = { 500 ,  300 ,  300 ,  300 };
	static final long[] sVibratorNotifSortPattern = {   0 ,  200 ,  100 ,  200 };
	static final long[] sVibratorRingPattern = {   0 , 1400 , 3200 };
	/**
	 * Tone and silence durations in milliseconds for _toneAlert: even indices are filled with a
	 * sine at sTonAlertFreq, odd indices with silence, giving 300 ms beep, 100 ms gap, 300 ms
	 * beep. The sum, 700 ms, is also the delay after which the track is stopped.
	 */
	static final long[] sTonAlertPattern = { 300 , 100 , 300 };
	static final double sTonAlertFreq = 440;
	private ISoftphoneCallListener fSoftphoneCallListener;
	private ISoftphoneSystemListener fSoftphoneSystemListener;
	private String fAppName;
	private String fAppVersion;
	private AudioManager fAudioManager = null;
	private Vibrator fVibrator = null;
	/**
	 * Head of the terminal list. Terminals are prepended on a terminal-level eSession_Create and
	 * unlinked on eSession_Destroy, and every lookup and broadcast in this class walks fNext from
	 * here, so list order is newest first.
	 */
	private SoftphoneTerminal fTerminalLst = null;
	/**
	 * Static, so one stack task is shared by every engine instance; fNbAmSipTask counts
	 * _initAmSipTask calls so that only the matching last _stopAmSipTask stops and quits it.
	 */
	static protected AmsipTask fAmSipTask = null;
	private boolean fNetworkstarted = false;
	/**
	 * Absolute deadline in elapsedRealtime milliseconds, or 0 when not waiting. It is set when a
	 * registration gets no response on a running terminal; each -1 tick either reports a timeout
	 * once it passes or re-establishes terminals as soon as getCanConnect allows.
	 */
	private long fWaitingNetwork;	
	private Ringtone fPlayer_ringtone = null;
	/**
	 * Stream type last applied to fPlayer_ringtone, or -1 after the ringer stops, so
	 * _UpdateRingerStreamType restarts the ringtone only when the chosen stream really changes.
	 */
	private int fLastRingStreamType;
	/**
	 * True while ringing, loud or discreet. Besides driving the ringer it makes
	 * setVolumeControlToApp keep MODE_NORMAL and leave the volume stream alone during ringing.
	 */
	private boolean fInRing;
	private boolean fInVibrate = false;
	/**
	 * Set by muteRinger so _tonePlayRinger stays silent; _updateTone clears it as soon as no
	 * session is ringing any more, so the next incoming call rings again.
	 */
	private boolean fRingerMuted = false;
	private Context fContext = null;
	private MediaPlayer fPlayer_ringback = null;
	private MediaPlayer fPlayer_busy = null;
	/**
	 * Set whenever a ringback start is requested; the -1 tick keeps polling alerting sessions
	 * while it is true and clears it once every such session receives audio.
	 */
	private boolean fNeedRingBack;
	private int fIPMode = 0;
	
	/**
	 * Single-thread executor used to open the Bluetooth adapter and its profile proxies away from
	 * the constructor's thread.
	 */
	private ExecutorService fExecutorService = null;

	private BluetoothHeadset fBluetoothHeadset = null;
	private BluetoothA2dp fBluetoothA2dp = null;
	private BluetoothAdapter fBluetoothAdapter = null;
	private boolean fBluetoothDeviceIsConnected = false;
	/**
	 * Raised by the receiver and profile callbacks when the connected state may have changed; the
	 * next -1 tick clears it and re-applies routing if a call is active.
	 */
	private boolean fBluetoochConnectionChanged = false;
	private boolean fBluetoothScoOn = false;
	/**
	 * Whether this engine currently routes audio to Bluetooth SCO. It is changed only through
	 * _setBlueToothON so the ringer stream and the system listener are updated together with it.
	 */
	private boolean fBluetoothStartedOn = false;
	/**
	 * Reentrancy guard: _CleanBluetoothVariables calls stopRoutingAudioToBluetooth and
	 * BluetoothDeviceClose, and both can call it back on error or on completion.
	 */
	private boolean fInBluetoothCleanVar = false;
	/**
	 * Main-looper handler given to fAmSipTask.start; it receives stack events and the -1 ticks, so
	 * all event handling runs on the main thread.
	 */
	private Handler fOnRun;
	/**
	 * Handler that repeats the alert tone every 5 seconds during discreet ringing on Bluetooth;
	 * setting it to null ends the repetition after the pending run.
	 */
	private Handler fDiscretBluetoothRinger;
	/**
	 * Button presses only queue an action in these two flags; the next -1 tick on the main looper
	 * answers the ringing call or drops the active one, then clears the flag.
	 */
	private boolean fBluetoothNeedDrop = false;
	private boolean fBluetoothNeedAnswer = false;

	private static int fNbAmSipTask = 0;

	private boolean fEnableBluetoothButton = true;
	static final boolean sDefaultEnableBluetoothButton = true;

	private boolean fNetworkAcceptGSMData;
	private WifiManager.WifiLock fWifiLock;
	private boolean fWifiLocked;
	private boolean fSIPContactIPAttachedSecure;
	private boolean fNetworkAcceptRoaming;
	private boolean fNetworkAcceptWiFi;
	/**
	 * Maximum seconds to wait for the network after an unanswered registration before
	 * eError_TimeOut is reported; a shorter registration expiry shortens the wait.
	 */
	static final int sDelayHangover = 9;
	static final int sRegisterExpire = 60;
	static final int sRegisterExpireMax = 120;

	static final int sST4KMode = 1;
	static final int sDebugLevel = 4;
	/**
	 * Header carrying a connect ID; its value is read by skipping the header name plus ": ", that
	 * is sConnectIDSignature.length() + 2 characters.
	 */
	static final String sConnectIDSignature = "X-ConnectWithID";
	private boolean fLowBiteRateOnly;
	private boolean fBluetoothIsPlantronics;
	private SoftphoneEngineBluetoothReceiver fSoftphoneEngineBluetoothReceiver = null;

	/**
	 * Internal audio rate in hertz, mapped through AudioCompatibility.getRate both for the stack's
	 * audio option and for the sample rate of the alert tone.
	 */
	static final int sInternalAudioRate = 16000;
	/**
	 * Secure-mode flags the transport was started with; compared in _InitAmSipNetwork,
	 * canThisSecureMode and when a call ends to restore option 9001.
	 */
	private int fNetworkstartedAsSecure;

	private static enum sGSMCommStatus
	{
		eGSMUnkown,
		eGSMIdle,
		eGSMRinging,
		eGSMBlabla,
	};

	/**
	 * Order matters: setContext obtains the audio manager, vibrator and Wi-Fi lock and registers
	 * the receiver before OnCreate, which needs fContext for the wake lock. All connectivity types
	 * start authorized; the list is still empty, so nothing can be stopped yet.
	 */
	public SoftphoneEngine(String pAppName, String pAppVersion, Context pContext, ISoftphoneCallListener pSoftphoneCallListener, ISoftphoneSystemListener pSoftphoneSystemListener)
	{
		super();
		fAppName = pAppName;
		fAppVersion = pAppVersion;
		fSoftphoneSystemListener = pSoftphoneSystemListener;
		fLowBiteRateOnly = false;
		fEnableBluetoothButton = sDefaultEnableBluetoothButton;
		setContext(pContext);
		setConnectivityAuthorized(true, true , true);
		OnCreate(pSoftphoneCallListener);
	}

	/**
	 * Returns an absolute deadline, e.g. 9 s at an elapsed time of 100000 ms gives 109000;
	 * _TimerEnd is true once the clock reaches it. elapsedRealtime is monotonic, so wall clock
	 * changes do not move the deadline.
	 */
	private long _TimerStart(int pTimeInS)
	{
		return SystemClock.elapsedRealtime() + (pTimeInS * 1000);
	}

	private boolean _TimerEnd(long pTimer)
	{
		return pTimer <= SystemClock.elapsedRealtime();
	}

	/**
	 * Acquires or releases only when the requested state differs from fWifiLocked, so repeated
	 * calls never stack acquisitions. The flag is updated before acting. With pEnd the lock object
	 * is dropped once unlocked, and also after any exception.
	 */
	private void _WifiLock(boolean pValue, boolean pEnd)
	{	
		if (fWifiLock != null)
		{
			try {
				if (pValue != fWifiLocked)
				{
					fWifiLocked = pValue;
					if (fWifiLocked == true)
						fWifiLock.acquire();
					else
					{
						if (fWifiLock.isHeld() == true)
							fWifiLock.release();
					}
				}
				
				if ((fWifiLocked == false) && (pEnd == true))
					fWifiLock = null;
				
			} catch (Exception e) {
				Log.w("WifiLock", "Cannot Lock/Unlock Wifi");
				if (pEnd == true)
					fWifiLock = null;
			}
		}
	}

	/**
	 * Runs only when the context really changes. The receiver is unregistered from the old context
	 * first because it was registered there; then services are fetched again, the Wi-Fi lock is
	 * ended and recreated, AudioCompatibility is reconfigured and the receiver registered at high
	 * priority. A null context leaves services null and no receiver.
	 */
	public final void setContext(Context pContext)
	{
		if (pContext != fContext)
		{
            if (fContext != null)
            {
                if (fSoftphoneEngineBluetoothReceiver != null)
                    fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
                fSoftphoneEngineBluetoothReceiver = null;
            }
		    
		    fContext = pContext;
			if (fContext != null)
				fAudioManager  = (AudioManager)fContext.getSystemService(Context.AUDIO_SERVICE);
			else
				fAudioManager = null;
	
			if (fContext != null)
				fVibrator = (Vibrator) fContext.getSystemService(Context.VIBRATOR_SERVICE);
			else
				fVibrator = null;

			// A held lock is released through _WifiLock before the reference is dropped; without a
			// lock only the flag is reset.
			if (fWifiLock != null)
				_WifiLock(false, true);
			else
				fWifiLocked = false;
			fWifiLock = null;
			if (fContext != null)
			{
				try {
					WifiManager wifiManager = (WifiManager)fContext.getSystemService(Context.WIFI_SERVICE);
					fWifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL,  fAppName + "WifiLock");
	            } catch (Exception e) {
	            	Log.w("WifiLock", "Cannot Aquire WifiManager for Lock");
	            }
			}

			AudioCompatibility.configureAudioManagerMode(fContext);
			AudioCompatibility.configureAudioManagerStreamType();
			
			if (fContext != null)
			{
				fSoftphoneEngineBluetoothReceiver = new SoftphoneEngineBluetoothReceiver();
				IntentFilter tIntentFilter = new IntentFilter();
				
				tIntentFilter.addAction(Intent.ACTION_HEADSET_PLUG);
				
				// On API 11 and later the filter also takes vendor-specific headset events,
				// narrowed to one company ID category, plus adapter, ACL, headset connection and
				// SCO audio state changes; headset plug and headset audio state are registered on
				// every version.
				if (Build.VERSION.SDK_INT >= 11)
				{
					tIntentFilter.addCategory(android.bluetooth.BluetoothHeadset.VENDOR_SPECIFIC_HEADSET_EVENT_COMPANY_ID_CATEGORY + "." + 85);
					tIntentFilter.addAction(android.bluetooth.BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT);

		            tIntentFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
		            tIntentFilter.addAction(BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED);
		            tIntentFilter.addAction(BluetoothDevice.ACTION_ACL_CONNECTED);
		            tIntentFilter.addAction(BluetoothDevice.ACTION_ACL_DISCONNECTED);
		            tIntentFilter.addAction(BluetoothHeadset.ACTION_CONNECTION_STATE_CHANGED);
				    
		            tIntentFilter.addAction(AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED);
				}

	            tIntentFilter.addAction(BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED);
	            tIntentFilter.setPriority(IntentFilter.SYSTEM_HIGH_PRIORITY);
	            
	            fContext.registerReceiver(fSoftphoneEngineBluetoothReceiver, tIntentFilter);
			}
		}
	}

	/**
	 * Stores the three permissions. If no network wait is in progress and the current network is
	 * no longer allowed under the new rules, every terminal's connection is stopped at once;
	 * during a wait the -1 tick decides instead.
	 */
	public void setConnectivityAuthorized(boolean pNetworkAcceptWiFi, boolean pNetworkAcceptGSMData, boolean pNetworkAcceptRoaming)
	{
		fNetworkAcceptRoaming = pNetworkAcceptRoaming;
		fNetworkAcceptWiFi = pNetworkAcceptWiFi;
		fNetworkAcceptGSMData = pNetworkAcceptGSMData;
		if ((fWaitingNetwork == 0) && (getCanConnect() == false))
		{
			SoftphoneTerminal tTerminal = fTerminalLst;
			while (tTerminal != null)
			{
				tTerminal.stopCnx(false, true);
				tTerminal = tTerminal.fNext;
			}
		}
	}

	public void setSIPContactIPAttachedSecure(boolean pOnOff)
	{
		fSIPContactIPAttachedSecure = pOnOff;
	}

	public boolean getSIPContactIPAttachedSecure()
	{
		return fSIPContactIPAttachedSecure;
	}

	/**
	 * Speaker and routing are reset while fAudioManager still exists, and the receiver is
	 * unregistered before fContext is cleared, because unregistering needs the context it was
	 * registered on. OnDestroy then frees terminals and releases the remaining resources.
	 */
	public void destroy()
	{
		setSpeakerEnabled(false);
		setVolumeControlToApp(false);

		if (fContext != null)
		{
            if (fSoftphoneEngineBluetoothReceiver != null)
                fContext.unregisterReceiver(fSoftphoneEngineBluetoothReceiver);
		}
		
		fContext = null;
		fSoftphoneSystemListener = null;
		OnDestroy();
	}

	/**
	 * Disabling the button also clears any queued answer or drop, so a press made just before is
	 * not applied on the next tick.
	 */
	public void setEnableBluetoothButton(boolean pEnable)
	{
		fEnableBluetoothButton = pEnable;
		if (fEnableBluetoothButton == false)
		{
			fBluetoothNeedDrop = false;
			fBluetoothNeedAnswer = false;
		}
	}

	public boolean getEnableBluetoothButton()
	{
		return fEnableBluetoothButton;
	}

	/**
	 * Counts every call and creates, initializes and registers audio for the shared task only when
	 * none exists yet. It is called from DoOnCallEvent when the first terminal is created.
	 */
	private void _initAmSipTask()
	{
		AmsipWakeLock.acquireOutgoingWakeLock(5000);
		fNbAmSipTask++;
		if (fAmSipTask == null)
		{
			fAmSipTask = AmsipTask.getAmsipTask();
			fAmSipTask.aminit(sDebugLevel);
			fAmSipTask.registeraudio();
		}
	}

	/**
	 * Decrements the shared count and, at zero, stops the task thread, quits the stack and drops
	 * the reference. With no task the count is simply reset to 0.
	 */
	private void _stopAmSipTask()
	{
		if (fAmSipTask != null)
		{
			fNbAmSipTask--;
			if (fNbAmSipTask == 0)
			{
				fAmSipTask.stop();
				fAmSipTask.amquit();
				fAmSipTask = null;
			}
		}
		else
			fNbAmSipTask = 0;
	}
	
	/**
	 * Handles msg.what 0 (success) and 1 (error) for the terminal owning the register ID; other
	 * values are ignored. The reason phrase and status code are read before the switch; the caller
	 * releases the event, and the return value is always 0.
	 */
	private int onAmsipRegistrationEvent(Message msg, int rid)
	{
		if (msg.what >= 0)
		{
			SoftphoneTerminal tTerminal = findSoftphoneTerminalByRegisterID(rid);
			if (tTerminal != null)
			{
				long event;
				if (msg.obj != null)
					event = (Long) msg.obj;
				else
					event = 0;
			    String rphrase = fAmSipTask.ameventgetreason(event);
			    int code = fAmSipTask.ameventgetstatuscode(event);
			    
			    switch (msg.what)
			    {
			    case 0:  // Register Success
			        tTerminal.registerSuccessReceived();
	                fAmSipTask.ameventgetresponseheader(event, "expires", 0);
	                int expirevalue = -1;
	                String expireval = null;
			        
	                // Scans Contact headers by index until the stack returns null, keeping the
	                // smallest non-negative expires parameter. Example: contacts with
	                // ;expires=3600 and ;expires=60 leave expireval "60". A contact without an
	                // expires parameter sets response to null, which ends the scan at that
	                // contact.
	                int i = 0;
	                String response;
	                do
			        {
	                    response = fAmSipTask.ameventgetresponseheader(event, "contact", i);
	                    i++;
	                    if (response != null && response.length() > 0)
	                    {
	                        // The parameter search starts at the first '>', so only parameters
	                        // after the URI are read. The value runs to the next ';' if any; a
	                        // value that does not parse is skipped by the empty catch.
	                        String contact = response.substring(response.indexOf('<'));
	                        if (contact != null && contact.length() != 0)
	                        {
	                            contact = response.substring(response.indexOf('>'));
	                            int p = contact.indexOf("expires=");
		                           if (p != -1)
		                           {
		                               response = contact.substring(p + 8);
		                               p = response.indexOf(";");
		                               if (p != -1)
		                                   response = response.substring(0, p);
	                                       try
	                                       {
	                                           int expire_value = Integer.parseInt(response);

	                                           if ((expire_value >= 0) && ((expire_value < expirevalue) || (expirevalue == -1)) )
	                                           {
	                                               expirevalue = expire_value;
	                                               expireval = response;
	                                           }
	                                       } catch (Exception e) {
		                               }                               
		                           }
		                           else
		                               response = null;
	                        }
	                    }
	                } while (response != null);
	                
	                // Falls back to the Expires header of the request when no contact supplied a
	                // usable value.
	                if (expireval == null || expireval.length() == 0)
	                    expireval = fAmSipTask.ameventgetrequestheader(event, "expires", 0);
	                
	                // A positive expiry becomes the terminal's interval and marks it running
	                // unless it was stopped; 0 means the binding is gone, so the terminal is
	                // marked stopped. A value that does not parse changes nothing. With no expiry
	                // at all the current interval is set again so re-registration is still
	                // scheduled.
	                if (expireval != null && expireval.length() > 0)
	                {
	                    try
	                    {
	                        int expire_value = Integer.parseInt(expireval);
	                        if (expire_value > 0)
	                        {
	                            tTerminal.setExpireInterval(expire_value);
	                            if (tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop)
	                                tTerminal.setConnexionStatus(sCnxStatus.eStatus_Run);
	                        }
	                        else
	                            tTerminal.setConnexionStatus(sCnxStatus.eStatus_Stop);
	                    } catch (Exception e) {
	                    }
	                } else
	                {
	                    tTerminal.setExpireInterval(tTerminal.getExpireInterval()); /* in order to allow reregister */
	                    if (tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop)
	                        tTerminal.setConnexionStatus(sCnxStatus.eStatus_Run);
	                }

	                break;
			    case 1:  // Register Error
					if (rphrase == null)
						rphrase = "Timeout";
			        
			        switch (code)
			        {
			        // Status 0 means no response. For a running terminal the engine waits up to
			        // min(expiry, sDelayHangover) seconds for the network, e.g. expiry 60 gives 9
			        // s and expiry 5 gives 5 s; eError_TimeOut is reported at once only when no
			        // wait was started.
			        case 0:
			            if (tTerminal.getConnexionStatus() == sCnxStatus.eStatus_Run)
			            {
			                int expireS = tTerminal.RegisterExpireInS();
			                if (expireS > 0)
			                {
			                    if (expireS > sDelayHangover)
			                        fWaitingNetwork = _TimerStart(sDelayHangover);
			                    else
			                        fWaitingNetwork = _TimerStart(expireS);
			                }
			                else
			                    fWaitingNetwork = 0;
			            }
			            else
			                fWaitingNetwork = 0;
			            if (fWaitingNetwork == 0)
			                tTerminal.setConnexionError(sNoaNetError.eError_TimeOut, code, rphrase);
			            break;
			        case 408:
						if (tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop)
							tTerminal.setConnexionError(sNoaNetError.eError_ServerNotFound, code, rphrase);
			            break;
			        case 404: // USER UNKNOWN
			            tTerminal.setConnexionError(sNoaNetError.eError_LoginFail, code, rphrase);
			            break;
			        // A 401 is reported as a login failure only when incLoginFail returns false.
			        case 401:
						if (!tTerminal.incLoginFail())
							tTerminal.setConnexionError(sNoaNetError.eError_LoginFail, code, rphrase);
			            break;

			        case 423:     // Interval Too Brief: retry with the server's Min-Expires
						// The "Min-Expires: " prefix is cut only when the value is longer than it;
						// a missing, unparsable or non-positive value leaves the interval
						// unchanged, and no connection error is reported for 423.
						String response2 = fAmSipTask.ameventgetresponseheader(event, "min-expires", 0);
	                    if (response2 != null && response2.length() > 0)
	                    {
	                        if (response2.length() > "Min-Expires: ".length())
	                            response2 = response2.substring("Min-Expires: ".length());
	                        int expirevalue2 = -1;
	                        try
	                        {
	                            expirevalue2 = Integer.parseInt(response2);
	                        } catch (Exception e) {
	                        }
	                        if (expirevalue2 > 0)
	                            tTerminal.setExpireInterval(expirevalue2);
	                    }                    
			            break;

			        case 403: // Forbidden
			            tTerminal.setConnexionError(sNoaNetError.eError_Refused, code, rphrase);
			            break;
			            
	                default:
	                    tTerminal.setConnexionError(sNoaNetError.eError_Misc, code, rphrase);
	                    break;
			        }
	                break;
			    }
			}
		}
		return 0;
	}

	/**
	 * Asks each terminal in list order and returns the first match, or null when no terminal owns
	 * the call ID.
	 */
	private final AmSipCall findCallByID(int pCallID)
	{
		AmSipCall tAmsipCall = null;
		SoftphoneTerminal tTerminal = fTerminalLst;
		while (tTerminal != null)
		{
			tAmsipCall = tTerminal.findCallByCallID(pCallID);
			if (tAmsipCall != null)
				break ;
			tTerminal = tTerminal.fNext;
		}
		return tAmsipCall;
	}

	private final AmSipSession findSessionByCID(int pCallID)
	{
		AmSipSession tAmsipSession = null;
		SoftphoneTerminal tTerminal = fTerminalLst;
		while (tTerminal != null)
		{
			tAmsipSession = tTerminal.findSessionByCID(pCallID);
			if (tAmsipSession != null)
				break;
			tTerminal = tTerminal.fNext;
		}
		return tAmsipSession;
	}

	/**
	 * Looks sessions up by dialog ID (DID), unlike findSessionByCID which uses the call ID; the
	 * public session methods all go through this one.
	 */
	private final AmSipSession findSessionByID(int pSessionID)
	{
		AmSipSession tAmsipSession = null;
		SoftphoneTerminal tTerminal = fTerminalLst;
		while (tTerminal != null)
		{
			tAmsipSession = tTerminal.findSessionByDID(pSessionID);
			if (tAmsipSession != null)
				break;
			tTerminal = tTerminal.fNext;
		}
		return tAmsipSession;
	}
	
	/**
	 * With pCreateIFDOESNTExist a new terminal is built when the ID is not found. It is not put
	 * into fTerminalLst here; the list only grows in DoOnCallEvent on a terminal-level
	 * eSession_Create.
	 */
	private final SoftphoneTerminal findSoftphoneTerminalByID(int pTerminalID, boolean pCreateIFDOESNTExist)
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		while ((tTerminal != null) && (tTerminal.getID() != pTerminalID))
			tTerminal = tTerminal.fNext;
		
		if ((tTerminal == null) && (pCreateIFDOESNTExist == true))
			tTerminal = new SoftphoneTerminal(this);
		
		return tTerminal;
	}
	
	/**
	 * Matches the case-insensitive "login.community" form, the same user name under which
	 * credentials are registered in DoOnCallEvent.
	 */
	private final SoftphoneTerminal findSoftphoneTerminalbyUserName(String pUserName)
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		while ((tTerminal != null) && (!(tTerminal.getLogin() + "." + tTerminal.getCommunity()).equalsIgnoreCase(pUserName)))
			tTerminal = tTerminal.fNext;
		return tTerminal;
	}
	
	private final SoftphoneTerminal findSoftphoneTerminalByRegisterID(int pRegisterID)
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		while ((tTerminal != null) && (tTerminal.getRegisterID() != pRegisterID))
			tTerminal = tTerminal.fNext;
		
		return tTerminal;
	}
	/**
	 * Sets six codec slots in order 0 to 5, Opus enabled only when pWithOpus is true and the
	 * others always enabled. The codec attribute is given 30 instead of 0 when fLowBiteRateOnly is
	 * set. Does nothing without a task.
	 */
	private final void _EnableCodecList(boolean pWithOpus)
	{
		if (fAmSipTask != null)
		{
            fAmSipTask.amcodecinfomodify(0, (pWithOpus == true) ? 1 : 0, "OPUS/48000", 65, 0, 1);
			fAmSipTask.amcodecinfomodify(1, 1, "g722/8000", 0, 0, 0);
			fAmSipTask.amcodecinfomodify(2, 1, "SPEEX/16000", 0, 0, 0);
			fAmSipTask.amcodecinfomodify(3, 1, "PCMU/8000", 0, 0, 0);
			fAmSipTask.amcodecinfomodify(4, 1, "PCMA/8000", 0, 0, 0);
			fAmSipTask.amcodecinfomodify(5, 1, "GSM/8000", 0, 0, 0);
			if (fLowBiteRateOnly == true)
		        fAmSipTask.amcodecattrmodify(0 , 30);
			else
		        fAmSipTask.amcodecattrmodify(0 , 0);
		}
	}
	
	
	/**
	 * The transport is started once: TLS when bit 0x100 of pAsSecure is set, otherwise TCP. Later
	 * calls with the same flags only re-apply options; different flags return false, so a terminal
	 * with another secure mode cannot share a started network. Only on success is the task thread
	 * started with fOnRun as its event handler.
	 */
	private final boolean _InitAmSipNetwork(int pAsSecure)
	{
		boolean tRet = false;
	    // Switching on then off runs at least the "off" branch of setSpeakerEnabled whatever the
	    // previous state, so the earpiece mode and audio source are applied before the network
	    // starts.
	    setSpeakerEnabled(true);/* workaround */
	    setSpeakerEnabled(false);
		if (fAmSipTask != null)
		{
			if (fNetworkstarted == false)
			{
                fNetworkstarted = (fAmSipTask.amnetworkstart(((pAsSecure & 0x100) != 0) ? "TLS" : "TCP", 0) >= 0);
                fNetworkstartedAsSecure = pAsSecure;
			}
			if ((fNetworkstarted == true) && (fNetworkstartedAsSecure == pAsSecure))
			{
			    // Spaces are replaced so the user agent stays one token, e.g. app "My App" and
			    // version "2 1" give "VoicePad-My_App_2_1/" followed by the stack version and
			    // "/mobile-a".
			    fAmSipTask.amoptionsetuseragent("VoicePad-" + fAppName.replace(' ', '_') + "_" + fAppVersion.replace(' ', '_') + "/" + fAmSipTask.amoptiongetversion() + "/mobile-a");
				_EnableCodecList(false);
				fAmSipTask.amoptionsetaudiooptioninteger(5000, AudioCompatibility.getRate(sInternalAudioRate));
				fAmSipTask.amoptionenablewebrtcapm(0,
						                           0,
						                           1,
						                           3,
						                           0,
						                           3,
						                           0,
						                           1,
						                           15,
						                           9,
						                           0
						                           );
				fAmSipTask.amoptionsetoptioninteger(1025, 0);
				fAmSipTask.amoptionsetoptioninteger(1031, 0);
				fAmSipTask.amoptionsetoptioninteger(2006, 1);
				fAmSipTask.amoptionsetoptioninteger(1002, 1);
				fAmSipTask.amoptionsetoptioninteger(2004, fIPMode);
				fAmSipTask.amoptionsetoptioninteger(5001, -60);
				fAmSipTask.amoptionsetoptioninteger(1005, 1);
				fAmSipTask.amoptionsetoptioninteger(1003, 1);
				fAmSipTask.amoptionsetoptioninteger(1006, 0);
				// Bit 0 selects the SRTP profile RTP/SAVP instead of RTP/AVP; any bit in 0xf0 sets
				// option 9001 to 1, and the same test restores it after each call in
				// DoOnCallEvent.
				if ((pAsSecure & 1) != 0)
                    fAmSipTask.amoptionsetoptionstring(1014, "RTP/SAVP");
				else
                    fAmSipTask.amoptionsetoptionstring(1014, "RTP/AVP");
                fAmSipTask.amoptionsetdnscapabilities(2);
                fAmSipTask.amoptionsetsupportedextensions("100rel, replaces");
                fAmSipTask.amoptionenablesessiontimers(0);
                fAmSipTask.amoptionsetinitialaudioport(0);
                fAmSipTask.amoptionselectinsoundcard(0);
                fAmSipTask.amoptionselectoutsoundcard(0);
                fAmSipTask.amoptionsetallowedmethods("INVITE, ACK, BYE, OPTIONS, CANCEL, INFO, UPDATE, REFER, NOTIFY, MESSAGE");
                fAmSipTask.amoptionsetaudiodscp(46);
                if ((pAsSecure & 0xf0) == 0)
                    fAmSipTask.amoptionsetoptioninteger(9001, 0);
                else
                    fAmSipTask.amoptionsetoptioninteger(9001, 1);
                fAmSipTask.amoptionsetoptioninteger(1035, 0);
                if (fLowBiteRateOnly == true)
                    fAmSipTask.amvideocodecattrmodify(0x40 , 0x40);
                else
                    fAmSipTask.amvideocodecattrmodify(0x80 , 0x80);
                
				tRet = true;
			}
			if (tRet == true)
				fAmSipTask.start(fOnRun);
		}
		return tRet;
	}
	
	/**
	 * Acts only when the network was started: stops the task thread and resets the stack but keeps
	 * the task object, so a later _InitAmSipNetwork can start the transport again, possibly with
	 * other secure flags.
	 */
	private final void _ResetAmSip()
	{
		if (fNetworkstarted == true)
		{
			fNetworkstarted = false;
			
			if (fAmSipTask != null)
			{
				fAmSipTask.stop();
				fAmSipTask.amreset(4);
			}
			setSpeakerEnabled(false);
		}
	}
	

	/**
	 * Returns -1 when there is no event, no owning terminal can be found or anything throws, 0
	 * otherwise; the caller releases the event either way. The owner is found through an existing
	 * session for the call ID, else by the request's user name.
	 */
	private final int onAmsipCallEvent(Message msg)
	{
		try {
			long event;
			if ((msg.what >= 0) && (msg.obj != null))
				event = (Long) msg.obj;
			else
				event = 0;
			if (event == 0)
				return -1;
			int transactionId = fAmSipTask.ameventgettid(event);
			int callId = fAmSipTask.ameventgetcid(event);
			int sessionId = fAmSipTask.ameventgetdid(event);
			int code = fAmSipTask.ameventgetstatuscode(event);
			String callLineID = fAmSipTask.ameventgetrequestheader(event, "CallLineID", 0);
			// The header is looked for in the request first, then in the response. A value longer
			// than 11 characters loses its first 12, the header name and ": ", so the stored ID is
			// only the value.
			if ((callLineID == null) || (callLineID.length() == 0))
				callLineID = fAmSipTask.ameventgetresponseheader(event, "CallLineID", 0);
			// strip the "CallLineID: " header name
			if ((callLineID != null) && (callLineID.length() > 11))
				callLineID = callLineID.substring(12);

			boolean tAutoAnswer = false;
			AmSipSession tAmsipSession = findSessionByCID(callId);
			SoftphoneTerminal tTerminal = null;
			if (tAmsipSession != null)
			{
				AmSipCall tCall = tAmsipSession.getAmSipCall();
				tTerminal = tCall.getTerminalOwner();
			}
			
			if (tTerminal == null)
			{
				String fromName = fAmSipTask.ameventgetrequestusername(event);
				if (fromName != null)
					tTerminal = findSoftphoneTerminalbyUserName(fromName);
			}
			
			if (tTerminal != null)
			{
				// A null result means no session exists yet for these IDs; only msg.what 2 then
				// creates one, every other event for an unknown session is ignored.
				tAmsipSession = tTerminal.getSession(sessionId, transactionId, callId, false, callLineID);
				if (tAmsipSession != null)
				{
					// The dialog ID is assigned only once, when the session has none and the event
					// carries a positive one.
					if (sessionId > 0)
					{
						if (tAmsipSession.getDID() == 0)
							tAmsipSession.setDID(sessionId);
					}
					
					if ((callLineID != null) && (callLineID.length() != 0))
						tAmsipSession.setCallLineID(callLineID);
					
					switch (msg.what)
					{
						// Both events refresh the peer from the To header; only 6 marks the
						// session alerting, which DoOnCallEvent turns into a ringback request.
						case 5:
						case 6:
							tAmsipSession.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(event, "to", 0));
	                          if (msg.what == 6)
								  tAmsipSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_Alerting);
							break;

                        // 7 and 12 both mark the session answered and ready for speech; 7 first
                        // calls RequestFailure(true), and the two differ in the order of the last
                        // two calls.
                        case 7:
                            tAmsipSession.RequestFailure(true);
							tAmsipSession.doOnCallAnswered();
                            tAmsipSession.setIsReadyToSpeech(true);
                                break;

                        case 12:
                            tAmsipSession.setIsReadyToSpeech(true);

						    tAmsipSession.doOnCallAnswered();
                            break;

                        case 4:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                        {
                            // Failure events: a missing status becomes 408 and a missing reason
                            // "Timeout - No Answer". A 302 carrying the connect-ID header is
                            // turned into a refer to its Contact (or compact m) header and the
                            // session is freed, with a vibration when the target login belongs to
                            // another terminal.
                            String CodeText = fAmSipTask.ameventgetreason(event);

                            int CodeNumber = code;
                            if (CodeNumber <= 0)
                                CodeNumber = 408;
                            if (CodeText == null)
                                CodeText = "Timeout - No Answer";

                            boolean tHandled = false;
                            if (CodeNumber == 302)
                            {
                                String MovedHeaderContent = fAmSipTask.ameventgetresponseheader(event, sConnectIDSignature, 0);
                                if (MovedHeaderContent != null && MovedHeaderContent.length() > sConnectIDSignature.length() + 2)
                                    MovedHeaderContent = MovedHeaderContent.substring(sConnectIDSignature.length() + 2);
                                if (MovedHeaderContent != null)
                                {
                                    String MovedTo = fAmSipTask.ameventgetresponseheader(event, "contact", 0);
                                    if (MovedTo == null)
                                        MovedTo = fAmSipTask.ameventgetresponseheader(event, "m", 0);
                                    if (tAmsipSession.getAmSipCall().getTerminalOwner() != getTerminalByLogin(MovedHeaderContent))
                                        _tonePlayReferToNewTerminal();
                                    tAmsipSession.wantReferTo(MovedTo, MovedHeaderContent);
                                    tAmsipSession.Free();
                                }
                            }
                            else if (CodeNumber == 408)
                            {
                                tAmsipSession.setSessionError(CodeNumber, CodeText, true);
                                tHandled = true;
                            }
                            else if (msg.what == 9)
                            {
                                AmSipSession tErrSession = tTerminal.getSession(sessionId, transactionId, callId, false, callLineID);
                                if (tErrSession == null)
                                    _updateTone();
                                else if ((CodeNumber == 401) || (CodeNumber == 407))
                                {
                                    if (tErrSession.RequestFailure(false))
                                    {
                                        tErrSession.setSessionError(CodeNumber, CodeText, true);
                                        tHandled = true;
                                    }
                                }
                                else if ((CodeNumber != 480) && (CodeNumber != 486))
                                {
                                    if ((CodeNumber != 487) || (!tErrSession.getInDestroy()))
                                        tErrSession.setSessionError(CodeNumber, CodeText, false);
                                    tHandled = true;
                                }
                            }
                            // Generic path for anything not 422, 401, 407 or 3xx: unhandled
                            // failures get an error on a session fetched with true, and tones are
                            // refreshed. Example: msg.what 8 with 486 arrives here unhandled and
                            // is set with setSessionError(486, reason, true).
                            if ((CodeNumber != 422) && (CodeNumber != 401) && (CodeNumber != 407) && ((CodeNumber / 100) != 3))
                            {
                                if (tHandled == false)
                                {
                                    AmSipSession tErrSession = tTerminal.getSession(sessionId, transactionId, callId, true/*Avoid dentry is free immediately trick wants to send BYE*/, callLineID);
                                    if (tErrSession != null)
                                        tErrSession.setSessionError(CodeNumber, CodeText, true);
                                }
                                _updateTone();
                            }
                        }
                            break;

                        case 14:
                        case 37:
                        {
                            // In-dialog request. When the reason is null or "Refer", Refer-To (or
                            // compact r) is read; Referred-By (or compact b) is embedded as a URI
                            // header, the request gets 202 and the session is asked to refer.
                            // Example: "<sip:a@b>;x" is cut to "sip:a@b" before the header is
                            // added and the result rewrapped in angle brackets.
                            String tReason = fAmSipTask.ameventgetreason(event);
                            String tReferTo = null;
                            String tHandledEvent = null;
                            if ((tReason == null) || tReason.equals("Refer"))
                            {
                                tReferTo = fAmSipTask.ameventgetrequestheader(event, "refer-to", 0);
                                if ((tReferTo == null) || (tReferTo.length() == 0))
                                    tReferTo = fAmSipTask.ameventgetrequestheader(event, "r", 0);
                                if ((tReferTo != null) && (tReferTo.length() != 0))
                                {
                                    String tConnectID = fAmSipTask.ameventgetrequestheader(event, sConnectIDSignature, 0);
                                    if (tConnectID != null && tConnectID.length() > sConnectIDSignature.length() + 2)
                                        tConnectID = tConnectID.substring(sConnectIDSignature.length() + 2);
                                    boolean tCompact = false;
                                    String tReferredBy = fAmSipTask.ameventgetrequestheader(event, "referred-by", 0);
                                    if ((tReferredBy == null) || (tReferredBy.length() == 0))
                                    {
                                        tReferredBy = fAmSipTask.ameventgetrequestheader(event, "b", 0);
                                        tCompact = true;
                                    }
                                    if ((tReferredBy != null) && (tReferredBy.length() != 0))
                                    {
                                        if (tReferTo.indexOf('<') != -1)
                                            tReferTo = tReferTo.substring(tReferTo.indexOf('<') + 1, tReferTo.indexOf('>'));
                                        String tUri;
                                        if (tCompact == true)
                                            tUri = fAmSipTask.ammessageaddheadertouri(tReferTo, "b", tReferredBy);
                                        else
                                            tUri = fAmSipTask.ammessageaddheadertouri(tReferTo, "Referred-By", tReferredBy);
                                        if ((tUri != null) && (tUri.length() != 0))
                                            tReferTo = "<" + tUri + ">";
                                    }
                                    fAmSipTask.amsessionanswerrequest(transactionId, sessionId, 202);
                                    tHandledEvent = tReferTo;
                                    if (tAmsipSession.getAmSipCall().getTerminalOwner() != getTerminalByLogin(tConnectID))
                                        _tonePlayReferToNewTerminal();
                                    tAmsipSession.wantReferTo(tReferTo, tConnectID);
                                }
                            }
                            // Without a refer target the Event header (or compact o) selects hold,
                            // talk or reinvite, each answered 200. "talk" answers a session not
                            // yet ready for speech and unholds one that is; "reinvite" refreshes
                            // the session.
                            if ((tReferTo == null) || (tReferTo.length() == 0))
                            {
                                String tEvent = fAmSipTask.ameventgetrequestheader(event, "event", 0);
                                if ((tEvent == null) || (tEvent.length() == 0))
                                    tEvent = fAmSipTask.ameventgetrequestheader(event, "o", 0);
                                if ((tEvent != null) && (tEvent.length() != 0))
                                {
                                    if (tEvent.equals("hold"))
                                    {
                                        fAmSipTask.amsessionanswerrequest(transactionId, sessionId, 200);
                                        tAmsipSession.hold(true);
                                        tHandledEvent = tEvent;
                                    }
                                    else if (tEvent.equals("talk"))
                                    {
                                        fAmSipTask.amsessionanswerrequest(transactionId, sessionId, 200);
                                        if (tAmsipSession.getIsReadyToSpeech() == false)
                                            tAmsipSession.NeedAnswer();
                                        else
                                            tAmsipSession.hold(false);
                                        tHandledEvent = tEvent;
                                    }
                                    else if (tEvent.equals("reinvite"))
                                    {
                                        fAmSipTask.amsessionanswerrequest(transactionId, sessionId, 200);
                                        fAmSipTask.amsessionrefresh(sessionId);
                                        tHandledEvent = tEvent;
                                    }
                                }
                            }
                            // Every other request is still answered 200, so the peer's transaction
                            // completes.
                            if (tHandledEvent == null)
                                fAmSipTask.amsessionanswerrequest(transactionId, sessionId, 200);
                        }
                            break;

                        // RequestFailure(true) runs for every event 16, but only a BYE frees the
                        // session.
                        case 16:
                            tAmsipSession.RequestFailure(true);
                            if (fAmSipTask.ameventgetmethod(event).equalsIgnoreCase("BYE"))
                                tAmsipSession.Free();
                            break;

                        case 21:
                        case 22:
                            tAmsipSession.Free();
                            break;

                        default:
                            break;
                    	}
				}
				else if (msg.what == 2) // incoming call
				{
					// Incoming call with no existing session: a call and session are created and
					// marked waiting for an answer, with peer and service info from the request
					// headers. Answer-Mode "auto" sends 180 and answers; otherwise 180 and ringing
					// unless a GSM call is ongoing (486). No session means 480.
					AmSipSession tNewSession = tTerminal.newAmSipCall(callId, sessionId, transactionId, false, false, "", callLineID).getSessionByDID(sessionId, transactionId, callId, true, callLineID);
					if (tNewSession != null)
					{
						tNewSession.setWaitAnswer(true);
						tNewSession.setPeerNameRaw(fAmSipTask.ameventgetrequestheader(event, "from", 0));
						tNewSession.setServiceInfoRaw(fAmSipTask.ameventgetrequestheader(event, "service-info", 0));

						String AnswerMode = fAmSipTask.ameventgetrequestheader(event, "answer-mode", 0);
						if ((AnswerMode != null) && (AnswerMode.length() != 0))
						{
							if (AnswerMode.equals("auto"))
								tAutoAnswer = true;
						}

						if (tAutoAnswer == true)
						{
							fAmSipTask.amsessionanswer(transactionId, sessionId, 180, 0);
							tNewSession.NeedAnswer();
						}
						else
						{
							if (getGSMInComm() != sGSMCommStatus.eGSMIdle) // disable new incoming call as long as GSM communication  is ongoing
								fAmSipTask.amsessionanswer(transactionId, sessionId, 486, 0);
							else
							{
								fAmSipTask.amsessionanswer(transactionId, sessionId, 180, 0);
								tNewSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_Ringing);
							}
						}
					}
					else
						fAmSipTask.amsessionanswer(transactionId, sessionId, 480, 0);
				}
			}
			else
				return -1; // Release Event
			
		} catch (Exception tException)
		{
			return -1;
		}
		return 0;
	}


	
	/**
	 * Bluetooth is opened on the executor so profile proxies are requested off this thread. The
	 * handler is built after that, and fContext must be non-null here because the wake lock is
	 * configured from its application context.
	 */
	private final void OnCreate(ISoftphoneCallListener pSoftphoneCallListener)
	{
		setContext(fContext);
		AudioCompatibility.configureAudioRecordAudioSource();
		fSoftphoneCallListener = pSoftphoneCallListener;
		fExecutorService = Executors.newSingleThreadExecutor(); 
		fExecutorService.execute(new Runnable()
		{
			@Override
			public void run()
			{
				SoftphoneEngine.this.BluetoothDeviceOpen(fContext);
			}
		});
		fOnRun = new Handler( Looper.getMainLooper() )
		{
		    @Override
		    public void handleMessage( Message msg )
		    {
				// Tick while waiting for the network: once the deadline passes every non-stopped
				// terminal gets eError_TimeOut; before that, as soon as getCanConnect allows and a
				// task exists, they re-establish. Bluetooth flags are processed only when no wait
				// is in progress.
				if (msg.what == -1)
				{
					if (fWaitingNetwork != 0)
					{
						if (_TimerEnd(fWaitingNetwork) == true)
						{
							SoftphoneTerminal tTerminal = fTerminalLst;
							fWaitingNetwork = 0;
							while (tTerminal != null)
							{
								if (tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop)
									tTerminal.setConnexionError(sNoaNetError.eError_TimeOut, 0, "TimeOut");
								tTerminal = tTerminal.fNext;
							}
						} 
						else if (getCanConnect() == true)
						{
							if (fAmSipTask != null)
							{
								fWaitingNetwork = 0;
								SoftphoneTerminal tTerminal = fTerminalLst;
								while (tTerminal != null)
								{
									if (tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop)
										tTerminal.NetworkRetablish();
									tTerminal = tTerminal.fNext;
								}
							}
						}
					}
					else
					{
						if (fBluetoochConnectionChanged == true)
						{
							fBluetoochConnectionChanged = false;
							if (hasActiveCall())
								setVolumeControlToApp(true);
						}
						// Answers the first ringing call found in list order; with none the queued
						// press is simply dropped.
						if (fBluetoothNeedAnswer == true)
						{
							fBluetoothNeedAnswer = false;
							SoftphoneTerminal tTerminal = fTerminalLst;
							AmSipCall tCall = null;
							while ((tTerminal != null)&&(tCall == null))
							{
								tCall = tTerminal.getInRingingCall();
								tTerminal = tTerminal.fNext;
							}
							if (tCall != null)
								tCall.answer();
						}
						// Drops the first active call found, or all calls on every terminal
						// through dropCall(-1) when none is active.
						if (fBluetoothNeedDrop == true)
						{
							fBluetoothNeedDrop = false;
							SoftphoneTerminal tTerminal = fTerminalLst;
							AmSipCall tCall = null;
							while ((tTerminal != null)&&(tCall == null))
							{
								tCall = tTerminal.getActiveCall();
								tTerminal = tTerminal.fNext;
							}
							if (tCall != null)
								tCall.drop();
							else
								dropCall(-1);
							// the dropped call stays live until the stack ends it: routing stops now, the next Active starts it again
							if (hasActiveCall())
								setVolumeControlToApp(false);
						}
					}
					// For each alerting session still needing ringback, a positive download rate
					// shows the far end's audio has arrived, so audio I/O is enabled and the
					// session's flag cleared. Any session still waiting keeps fNeedRingBack and
					// re-runs _updateTone. Each bandwidth handle is released after reading.
					if (fNeedRingBack == true)
					{
						SoftphoneTerminal tTerminal = fTerminalLst;
						Boolean tNeedOne = false;
						while (tTerminal != null)
						{
							Iterator<AmSipCall> tI = tTerminal.iterator();
							while (tI.hasNext())
							{
								AmSipCall tCall = tI.next();
								AmSipSession[] tSL = tCall.getSessions();
								int tTL = tSL.length;
								for (int tX = 0; tX < tTL; tX++)
								{
									AmSipSession tSession = tSL[tX];
									if ((tSession.getSessionEvent() == sSessionEvent.eSession_Alerting)&&(tSession.getNeedRingBacktone() == true))
									{
										long tData = fAmSipTask.amsessiongetaudiobandwidth(tSession.getDID());
										if (tData != 0)
										{
											float tDownBand = fAmSipTask.amsessiongetbandwidthdownloadrate(tData);
											if (Float.compare(tDownBand, 0)>0)
											{
												AudioOutput.beready = true;
												AudioInput.beready = true;
												tSession.setNeedRingBackTone(false);
											}
											else
												tNeedOne = true;
											fAmSipTask.ambandwidthrelease(tData);
										}
										else
											tNeedOne = true;
									}
								}
							}
							tTerminal = tTerminal.fNext;
						}
						if (tNeedOne == false)
							fNeedRingBack = false;
						else
							_updateTone();
					}
					// Runs on every tick, whatever else happened, so each session's quality is
					// checked at the tick rate.
					SoftphoneTerminal tTerminal = fTerminalLst;
					while (tTerminal != null)
					{
						for (AmSipCall tCall : tTerminal)
						{
							AmSipSession[] tSL = tCall.getSessions();
							int tTL = tSL.length;
							for (int tX = 0; tX < tTL; tX++)
							{
								AmSipSession tSession = tSL[tX];
								tSession.checkQuality();
							}
						}
						tTerminal = tTerminal.fNext;
					}
				}
				else if (fAmSipTask != null && fAmSipTask.thread_started)
				{
					long event;
					if ((msg.what >= 0) && (msg.obj != null))
						event = (Long) msg.obj;
					else
						event = 0;
					
					if (event != 0)
					{
		              int rid = fAmSipTask.ameventgetrid(event);
		              if (rid > 0)
		                  onAmsipRegistrationEvent(msg, rid);
		              else
		              {
		                  int id = fAmSipTask.ameventgetcid(event);
		                  if (id > 0)
		                      onAmsipCallEvent(msg);
		              }
		              fAmSipTask.ameventrelease(event);
					}
				}
		
			}
		};
		AmsipWakeLock.configureAmsipWakeLock(fContext.getApplicationContext());
	}
	
	/**
	 * Each head terminal is freed until the list is empty; the loop relies on Free leading to the
	 * terminal-level eSession_Destroy that unlinks it. Tones and Bluetooth are stopped, the audio
	 * mode is set to normal and the Wi-Fi lock ended.
	 */
	private final void OnDestroy()
	{
		AudioInput.beready = false;
		AudioOutput.beready = false;
		fSoftphoneEngineBluetoothReceiver = null;
		while (fTerminalLst != null)
			fTerminalLst.Free();
		_stopTonePlay();
		if (fExecutorService != null)
			fExecutorService.shutdown();
		fExecutorService = null;
		BluetoothDeviceClose();
		AmsipWakeLock.configureAmsipWakeLock(null);
		if (fAudioManager != null)
			fAudioManager.setMode(AudioManager.MODE_NORMAL);
		fSoftphoneCallListener = null;
		fSoftphoneSystemListener = null;
		fVibrator = null;
		fAudioManager = null;
		_WifiLock(false, true);
	}

	/**
	 * Stops SCO routing, closes profile proxies and clears all Bluetooth state and queued button
	 * actions; the guard makes the nested calls from those two methods return at once.
	 */
	private void _CleanBluetoothVariables()
	{
		if (fInBluetoothCleanVar == false)
		{
			fInBluetoothCleanVar = true;
			stopRoutingAudioToBluetooth();
			BluetoothDeviceClose();
			fBluetoothAdapter = null;
			fBluetoothA2dp = null;
			fBluetoothHeadset = null;
			fBluetoothDeviceIsConnected = false;
			fInBluetoothCleanVar = false;
			fBluetoothNeedAnswer = false;
			fBluetoothNeedDrop = false;
		}
	}
	
	/**
	 * Runs at creation and on adapter STATE_ON. The adapter comes from BluetoothManager on API 18
	 * and later. A disabled adapter cleans all state; a SecurityException only drops the adapter.
	 * Headset and A2DP proxies are requested asynchronously and arrive in the listener below.
	 * Routing is re-applied if a call is active.
	 */
	private void BluetoothDeviceOpen(Context context)
	{
		if (fBluetoothAdapter == null)
		{
			try
			{
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
				{
					final BluetoothManager bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
					if (bluetoothManager != null)
					{
						fBluetoothAdapter = bluetoothManager.getAdapter();
					}
				}
				else
				{
					fBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				}
			} catch (Exception e)
			{
				Log.e("Audio", "Unable get bluetooth adapter", e);
				fBluetoothAdapter = null;
			}
			
			if (fBluetoothAdapter == null)
			{
				return;
			}
			
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
				return;
			try
			{
				if (!fBluetoothAdapter.isEnabled())
				{
					_CleanBluetoothVariables();
					return;
				}
			} catch (SecurityException e)
			{
				Log.e("AUDIO", "SecurityException occured // bluetooth support is not granted...", e);
				fBluetoothAdapter = null;
				return;
			}
			
			BluetoothProfile.ServiceListener mProfileListener = new BluetoothProfile.ServiceListener()
			{
				
				// Keeps the proxy for its profile; for the headset profile, any device already
				// connected marks Bluetooth as connected and queues a routing update for the next
				// tick. Any exception cleans all Bluetooth state.
				public void onServiceConnected(int profile, BluetoothProfile proxy)
				{
					Log.w("Audio", "bluetooth: onServiceConnected");
					try
					{
						if (profile == BluetoothProfile.A2DP)
						{
							fBluetoothA2dp = (BluetoothA2dp) proxy;
							Log.i("Audio", "bluetooth: onServiceConnected BluetoothProfile.A2DP");
						}
						if (profile == BluetoothProfile.HEADSET)
						{
							fBluetoothHeadset = (BluetoothHeadset) proxy;
							Log.i("Audio", "bluetooth: onServiceConnected BluetoothProfile.HEADSET");
				            List<BluetoothDevice> list = fBluetoothHeadset.getConnectedDevices();
				            for (BluetoothDevice tDevice : list)
				            {
				                int tState = fBluetoothHeadset.getConnectionState(tDevice);
				                if (tState == BluetoothHeadset.STATE_CONNECTED)
				                {
			                        String tName = tDevice.getName();
		                            fBluetoothIsPlantronics = false;

				                    Log.i("Audio", "bluetooth: onServiceConnected headset device connected: " + tDevice + " " + tName);
				                	fBluetoothDeviceIsConnected = true;
				                	fBluetoochConnectionChanged = true;
				                }
				            }
						}
					} catch (SecurityException e)
					{
						Log.e("Audio", "SecurityException occured // onServiceConnected // bluetooth support is not granted...", e);
						_CleanBluetoothVariables();
						return;
					} catch (Exception e)
					{
						Log.e("Audio", "Exception occured // onServiceConnected // bluetooth support is broken...", e);
						_CleanBluetoothVariables();
						return;
					}
				}
				
				public void onServiceDisconnected(int profile)
				{
					Log.w("Audio", "Bluetooth: onServiceDisconnected");
					try
					{
						if (profile == BluetoothProfile.A2DP)
						{
							fBluetoothA2dp = null;
							Log.i("Audio", "Bluetooth: onServiceDisconnected BluetoothProfile.A2DP");
						}
						if (profile == BluetoothProfile.HEADSET)
						{
							fBluetoothHeadset = null;
							Log.i("Audio", "Bluetooth: onServiceDisconnected BluetoothProfile.HEADSET");
						}
						
					} catch (SecurityException e)
					{
						Log.e("Audio", "SecurityException occured // onServiceDisconnected // Bluetooth support is not granted...", e);
						_CleanBluetoothVariables();
						return;
					} catch (Exception e)
					{
						Log.e("Audio", "Exception occured // onServiceDisconnected // Bluetooth support is broken...", e);
						_CleanBluetoothVariables();
						return;
					}
				}
			};
			
			fBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.HEADSET);
			fBluetoothAdapter.getProfileProxy(context, mProfileListener, BluetoothProfile.A2DP);
		}
		else
		{
			Log.w("Audio", "BluetoothAdapter is already opened");
		}
		if (hasActiveCall())
			setVolumeControlToApp(true);
	}
	
	/**
	 * Closes whichever proxies exist, then clears all Bluetooth state; routing is re-applied
	 * afterwards if a call is active, now without Bluetooth.
	 */
	private void BluetoothDeviceClose()
	{
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		{
			try
			{
				if ((fBluetoothAdapter != null) && (fBluetoothHeadset != null))
					fBluetoothAdapter.closeProfileProxy(BluetoothProfile.HEADSET, fBluetoothHeadset);
				if ((fBluetoothAdapter != null) && (fBluetoothA2dp != null))
					fBluetoothAdapter.closeProfileProxy(BluetoothProfile.A2DP, fBluetoothA2dp);
				_CleanBluetoothVariables();
			} catch (SecurityException e)
			{
				Log.e("Audio", "SecurityException occured // closeBluetoothDevice // Bluetooth support is not granted...", e);
				_CleanBluetoothVariables();
				return;
			} catch (Exception e)
			{
				Log.e("Audio", "Exception occured // closeBluetoothDevice // Bluetooth support is broken...", e);
				_CleanBluetoothVariables();
				return;
			}
		}
		if (hasActiveCall())
			setVolumeControlToApp(true);
	}

    /**
     * Recomputes the connected state from both proxies: true when any headset or A2DP device is
     * STATE_CONNECTED. A change raises fBluetoochConnectionChanged; errors clean all Bluetooth
     * state.
     */
    private void BluetoothDeviceUpdateConnectedState()
    {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
                    return;
            boolean IsConnected = false;
            try
            {
                    if (fBluetoothHeadset != null)
                    {
                        List<BluetoothDevice> list = fBluetoothHeadset.getConnectedDevices();
                        for (BluetoothDevice tDevice : list)
                        {
                            int tState = fBluetoothHeadset.getConnectionState(tDevice);
                            if (tState == BluetoothHeadset.STATE_CONNECTING)
                                Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState headset device connecting: " + tDevice);
                            else if (tState == BluetoothHeadset.STATE_CONNECTED)
                            {
	                                Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState headset device connected: " + tDevice);
	                        		IsConnected = true;
                            }
                        }
                    }
                    if (fBluetoothA2dp != null)
                    {
                    	List<BluetoothDevice> list = fBluetoothA2dp.getConnectedDevices();
                        for (BluetoothDevice tDevice : list)
                        {
                            int tState = fBluetoothA2dp.getConnectionState(tDevice);
                            if (tState == BluetoothHeadset.STATE_CONNECTING)
                                Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connecting: " + tDevice);
                            else if (tState == BluetoothHeadset.STATE_CONNECTED)
                            {
	                                Log.i("Audio", "bluetooth: BluetoothDeviceUpdateConnectedState A2dp device connected: " + tDevice);
	                        		IsConnected = true;
                            }
                        }
                    }
                    if (fBluetoothDeviceIsConnected != IsConnected)
                    {
                            fBluetoothDeviceIsConnected = IsConnected;
                            fBluetoochConnectionChanged = true;
                    }
            } catch (SecurityException e)
            {
                    Log.e("Audio", "SecurityException occured // BluetoothDeviceUpdateConnectedState // bluetooth support is not granted...", e);
                    _CleanBluetoothVariables();
                    return;
            } catch (Exception e)
            {
                    Log.e("Audio", "Exception occured // BluetoothDeviceUpdateConnectedState // bluetooth support is broken...", e);
                    _CleanBluetoothVariables();
                    return;
            }
    }

	private class SoftphoneEngineBluetoothReceiver extends BroadcastReceiver
	{
		/**
		 * Only +XEVENT vendor commands are handled; the first argument names the event. AUDIO
		 * marks the headset as Plantronics, BUTTON with button id 2 applies the button action, DON
		 * and DOFF re-apply routing when a call is active. Other commands return null.
		 */
		private PlantronicsXEventMessage generateMessageFromEvent(Intent intent)
		{
			Bundle extras = intent.getExtras();
			String command = extras.getString(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_CMD);
			if (command != null && command.equalsIgnoreCase("+XEVENT"))
			{
				Object[] ob = (Object[]) extras.get(BluetoothHeadset.EXTRA_VENDOR_SPECIFIC_HEADSET_EVENT_ARGS);
				
				String eventName = "";
				try
				{
					eventName = (String) ob[0];
				} catch (Exception e)
				{
				}
				
				PlantronicsXEventMessage msg = new PlantronicsXEventMessage(eventName);
				
				Log.d("Audio", "Event from Plantronics headset = " + eventName);
				
				if (PlantronicsXEventMessage.AUDIO_EVENT.equals(eventName))
				{
                    fBluetoothIsPlantronics = true;
				}
				else if (PlantronicsXEventMessage.BUTTON_EVENT.equals(eventName))
				{
					Integer btnId = (Integer) ob[1];
					Integer action = (Integer) ob[2];

					if (btnId == 2)
						_ApplyButtonAction();
				}
				else if (PlantronicsXEventMessage.DON_EVENT.equals(eventName))
				{
					if (SoftphoneEngine.this.hasActiveCall())
						setVolumeControlToApp(true);
				}
				else if (PlantronicsXEventMessage.DOFF_EVENT.equals(eventName))
				{
					if (SoftphoneEngine.this.hasActiveCall())
						setVolumeControlToApp(true);
				}
				return msg;
			}			
			return null;
		}

		/**
		 * Applied only when the button is enabled and a device is connected. While ringing with no
		 * active call, routing is stopped so the normal ringer plays and an answer is queued. With
		 * an active call and the speaker off, a drop is queued. The -1 tick executes either.
		 */
		private void _ApplyButtonAction()
		{
			if ((fEnableBluetoothButton == true)&&(fBluetoothDeviceIsConnected == true))
			{
				boolean tHangup = hasActiveCall();
				if (fInRing == true)
				{
					SoftphoneTerminal tTerminal = fTerminalLst;
					AmSipCall tCall = null;
					while ((tTerminal != null)&&(tCall == null))
					{
						tCall = tTerminal.getActiveCall();
						tTerminal = tTerminal.fNext;
					}
					if (tCall == null)
					{
						setVolumeControlToApp(false); // switch to normal ringer (even if BT is connected)
						fBluetoothNeedAnswer = true;
						fBluetoothNeedDrop = false;
						tHangup = false;
					}
				}
				if ((tHangup == true) && (getSpeakerEnabled() == false))
				{
					fBluetoothNeedAnswer = false;
					fBluetoothNeedDrop = true;
				}
			}
		}

		/**
		 * Everything is handled only on API 11 and later. Adapter state changes open or close
		 * Bluetooth and return; headset audio loss acts as a button press for headsets not marked
		 * Plantronics, and otherwise re-applies routing during a call. ACL events set the
		 * connected state directly.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
			{
	            if (BluetoothAdapter.ACTION_STATE_CHANGED.equals(intent.getAction()))
	            {
	                int State = intent.getIntExtra(BluetoothAdapter.EXTRA_STATE, 0);
	                int PreviousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_STATE, 0);
                    Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: " + PreviousState + " -> " + State);
	                switch (State)
	                {
	                case BluetoothAdapter.STATE_TURNING_OFF:
	                    Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_OFF");
	                    break;
	                case BluetoothAdapter.STATE_ON:
	                    Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_ON");
	                    BluetoothDeviceOpen(context);
	                    break;
	                case BluetoothAdapter.STATE_TURNING_ON:
	                    Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_TURNING_ON");
	                    break;
	                case BluetoothAdapter.STATE_OFF:
	                    Log.i("Audio", "bluetooth: BluetoothAdapter.ACTION_STATE_CHANGED: STATE_OFF");
	                    BluetoothDeviceClose();
	                    break;
	                default:
	                    break;
	                }
	                return;
	            }

	            if (BluetoothHeadset.ACTION_AUDIO_STATE_CHANGED.equals(intent.getAction()))
	            {
	                int state = intent.getIntExtra(BluetoothProfile.EXTRA_STATE, -1);

	                switch (state)
	                {
	                case BluetoothHeadset.STATE_AUDIO_DISCONNECTED:
	                	if (fBluetoothIsPlantronics == false)
							_ApplyButtonAction();
						else if (SoftphoneEngine.this.hasActiveCall())
							setVolumeControlToApp(true);
	                    Log.d("Audio", "Bluetooth: Audio disconnected");
	                    break;
	                case BluetoothHeadset.STATE_AUDIO_CONNECTED:
	                    Log.d("Audio", "Bluetooth: Audio connected");
	                    break;
	                default:
	                    break;
	                }
	            }

	            if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction()))
	            {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_CONNECTED (" + device + ") connected!");
	            	fBluetoothDeviceIsConnected = true;
	            	fBluetoochConnectionChanged = true;
	            }
	            if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()))
	            {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                Log.i("Audio", "Bluetooth: BluetoothDevice.ACTION_ACL_DISCONNECTED (" + device + ") disconnected!");
	            	fBluetoothIsPlantronics = false;
	            	fBluetoothDeviceIsConnected = false;
	            	fBluetoochConnectionChanged = true;
	            }

	            if (BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED.equals(intent.getAction()))
	            {
	                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
	                if (device == null)
	                	return;
	                int State = intent.getIntExtra(BluetoothAdapter.EXTRA_CONNECTION_STATE, 0);
	                int PreviousState = intent.getIntExtra(BluetoothAdapter.EXTRA_PREVIOUS_CONNECTION_STATE, 0);
	                Log.i("Audio", "Bluetooth: BluetoothAdapter.ACTION_CONNECTION_STATE_CHANGED: " + device.getName() + " state " + PreviousState + " -> " + State);
	                return;
	            }

				if (BluetoothHeadset.ACTION_VENDOR_SPECIFIC_HEADSET_EVENT.equals(intent.getAction()))
				{
					generateMessageFromEvent(intent);
				}
			
				// SCO disconnect stops routing only when no button action is queued, so audio is
				// not rerouted under a pending answer or drop; an SCO error always stops it.
				if (AudioManager.ACTION_SCO_AUDIO_STATE_UPDATED.equals(intent.getAction()))
				{
				    int State = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE, -1);
					switch (State)
					{
					case AudioManager.SCO_AUDIO_STATE_CONNECTED:
						fBluetoothScoOn = true;
						break;
					case AudioManager.SCO_AUDIO_STATE_DISCONNECTED:
						if ((fBluetoothNeedDrop == false)&&(fBluetoothNeedAnswer == false))
							stopRoutingAudioToBluetooth();
						break;
					case AudioManager.SCO_AUDIO_STATE_ERROR:
						stopRoutingAudioToBluetooth();
						break;
					default:
						break;
					}
				}
			}
		}
    }

    /**
     * Holds the name of a headset event and a map of extra properties; generateMessageFromEvent
     * builds one from the first argument of each +XEVENT intent.
     */
    public class PlantronicsXEventMessage
    {
        /* Event Types that can be returned from a Bluetooth headset */
        public static final String HEADSET_CONNECTED_EVENT = "HEADSET_CONNECTED";
        public static final String HEADSET_DISCONNECTED_EVENT = "HEADSET_DISCONNECTED";
        public static final String DON_EVENT = "DON";
        public static final String DOFF_EVENT = "DOFF";
        public static final String BATTERY_EVENT = "BATTERY";
        public static final String BUTTON_EVENT = "BUTTON";
        public static final String AUDIO_EVENT = "AUDIO";
        public static final String SENSOR_STATUS_EVENT = "SENSORSTATUS";
        public static final String USER_AGENT_EVENT = "USER-AGENT";
        public static final String LANG_EVENT = "LANG";
        public static final String VOCALYST_EVENT = "VOCALYST";
        public static final String A2DP_EVENT = "A2DP";

    	public static final String CONNECTED_EVENT = "CONNECTED";
        public static final String CALL_STATUS_CHANGED_EVENT = "CALL_STATUS_CHANGED_EVENT";
        
        private Map<String, Object> messageProperties = new HashMap<String, Object>();
        private String eventType;

        /**
         * @param eventType - the String identifier for this type of message
         */
        public PlantronicsXEventMessage(String eventType)
        {
            this.eventType = eventType;
        }

        /**
                * Get the String value that determines the EventType of this message.
        */
        public String getEventType() {
            return eventType;
        }

        /**
                * Add additional application defined properties to the message.
        */
        public void addProperty(String propertyName, Object propertyValue) {
            this.messageProperties.put(propertyName, propertyValue);
        }

        /**
                * Get the Map of properties for this message.
                * 
                * @return Map of properties
        */
        public Map<String,Object> getProperties() {
            return this.messageProperties;
        }

        /**
         * Example: a BUTTON event with property id=2 gives "Plantronics Event BUTTONEvent
         * Properties:&#8226;id:2"; with no properties only the first part is produced.
         */
        @Override
        public String toString() {
            StringBuilder sb = new StringBuilder();
            sb.append("Plantronics Event " + eventType);

            if (!messageProperties.isEmpty()) {

                sb.append("Event Properties:");
                for (String key : messageProperties.keySet()) {
                    sb.append("&#8226;");
                    sb.append(key);
                    sb.append(":");
                    sb.append(messageProperties.get(key));
                    sb.append("");
                }
            }

            return sb.toString();
        }
    }

	/**
	 * Chooses the ringer stream: the AudioCompatibility stream while Bluetooth routing is on,
	 * STREAM_RING on Samsung devices, STREAM_SYSTEM otherwise. The ringtone is restarted only when
	 * the stream changes, since a new stream type applies on play.
	 */
	private void _UpdateRingerStreamType()
	{
		if (fPlayer_ringtone != null)
		{
			if (fBluetoothStartedOn == true)
			{
				if (fLastRingStreamType != AudioCompatibility.mAudiomanager_stream_type)
				{
					fLastRingStreamType = AudioCompatibility.mAudiomanager_stream_type;
					fPlayer_ringtone.setStreamType(AudioCompatibility.mAudiomanager_stream_type);
					fPlayer_ringtone.play();
				}
			} 
			else
			{				
				if (Build.BRAND.equalsIgnoreCase("Samsung"))
				{
					if (fLastRingStreamType != AudioManager.STREAM_RING)
					{
						fLastRingStreamType = AudioManager.STREAM_RING;
						fPlayer_ringtone.setStreamType(AudioManager.STREAM_RING);
						fPlayer_ringtone.play();
					}
				} else
				{
					if (fLastRingStreamType != AudioManager.STREAM_SYSTEM)
					{
						fLastRingStreamType = AudioManager.STREAM_SYSTEM;
						fPlayer_ringtone.setStreamType(AudioManager.STREAM_SYSTEM);
						fPlayer_ringtone.play();
					}
				}
			}
		}
	}

	/**
	 * Stops ringer, busy and ringback tones and any alert track; clearing the two handlers ends
	 * the discreet Bluetooth repetition and lets the next _toneAlert build a new track.
	 */
	private final void _stopTonePlay()
	{
		_tonePlayRinger(true, false);
		_tonePlayBusy(true);
		_tonePlayRingBack(true);
		if (fToneAlertAudioTrack != null)
		{
			fToneAlertAudioTrack.stop();
			fToneAlertAudioTrack.release();
			fToneAlertAudioTrack = null;
		}
		fToneAlertAudioTrackControl = null;
		fDiscretBluetoothRinger = null;
	}
	private AudioTrack fToneAlertAudioTrack;
	private Handler fToneAlertAudioTrackControl;
	/**
	 * Builds 16-bit mono PCM: sample i of a tone segment is sin(2*pi*i / (rate / 440)), scaled by
	 * 32767 and written low byte first. At 16000 Hz, 300 ms gives 4800 samples and 100 ms gives
	 * 1600.
	 */
	private final void _toneAlert()
	{
		int tSampleRate = AudioCompatibility.getRate(sInternalAudioRate);
		int tNumSamples = 0;
		long[] tNumSamplesA;
		AudioTrack tAudioTrack = null;
		int tMaxBuf = 0;
		
		tNumSamplesA = new long[sTonAlertPattern.length];
		int tLengths = 0;
		if (fToneAlertAudioTrack != null)
			fToneAlertAudioTrack.stop();
		int tI = 0;
		for (long tV : sTonAlertPattern)
		{
			tLengths += tV;
			tNumSamplesA[tI] = (tV * tSampleRate) / 1000;
			tNumSamples += tNumSamplesA[tI];
			tI++;
		}
		double[] sample = new double[tNumSamples];
		int idx = 0;
		for (int tSegment = 0; tSegment < tNumSamplesA.length; tSegment++)
		{
			if ((tSegment % 2) == 0)
			{
				for (int i = 0; i < tNumSamplesA[tSegment]; i++)
				{
					sample[idx++] = Math.sin(Math.PI * 2 * i / (tSampleRate / sTonAlertFreq));
				}
			}
			else
			{
				for (int i = 0; i < tNumSamplesA[tSegment]; i++)
				{
					sample[idx++] = 0.0;
				}
			}
		}
		int tLen = sample.length * 2;
		byte generatedSnd[] = new byte[tLen];
		int idx2 = 0;
		for (double dVal : sample)
		{
			short val = (short) (dVal * 32767);
			generatedSnd[idx2++] = (byte) (val & 0x00ff);
			generatedSnd[idx2++] = (byte) ((val & 0xff00) >>> 8);
			// tLen follows the byte offset of the last all-zero sample; it is then turned into
			// that offset in samples plus one, and twice that is used both as the track buffer
			// size and as the number of bytes written.
			if ((generatedSnd[idx2 - 2] == 0) && (generatedSnd[idx2 - 1] == 0))
				tLen = idx2 - 2;
		}
		tLen = tLen / 2 + 1;
		try {
			// A new track is built only when no stop is pending; the postDelayed run stops and
			// releases it after the pattern's total length, 700 ms.
			if (fToneAlertAudioTrackControl == null)
			{
				tMaxBuf = tLen * 2;
				tAudioTrack = new AudioTrack(getInBluetoothStream() == true ? AudioCompatibility.mAudiomanager_stream_type : AudioManager.STREAM_SYSTEM, 
	                    tSampleRate, AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, 
	                    tMaxBuf, AudioTrack.MODE_STREAM);
				tAudioTrack.play();
				tAudioTrack.write(generatedSnd, 0, tMaxBuf);
				fToneAlertAudioTrack = tAudioTrack;
				tAudioTrack = null;
				fToneAlertAudioTrackControl = new Handler();
				fToneAlertAudioTrackControl.postDelayed(new Runnable()
				{
					@Override
					public void run()
					{
						if (fToneAlertAudioTrack != null)
						{
							fToneAlertAudioTrack.stop();
							fToneAlertAudioTrack.release();
							fToneAlertAudioTrack = null;
						}
						fToneAlertAudioTrackControl = null;
					}
				}, tLengths);
			}
		} catch (Exception e)
		{
			if (tAudioTrack != null)
				tAudioTrack.release();
			fToneAlertAudioTrack = null;
			fToneAlertAudioTrackControl = null;
		}
	}
	/**
	 * pAction true stops ringing and vibration. Otherwise, unless muted, a full ring plays the
	 * default ringtone in normal ringer mode and vibrates in vibrate mode or with
	 * vibrate-when-ringing. A discreet ring vibrates once briefly on entry. Routing then moves to
	 * Bluetooth if possible; on Bluetooth the alert tone replaces the ringer, once for
	 * vibrate-only, every 5 s while discreet.
	 */
	private final void _tonePlayRinger(boolean pAction, boolean pDiscret)
	{
		if (pAction == true)
		{
			fInRing = false;
			if (fPlayer_ringtone != null)
			{
				fPlayer_ringtone.stop();
				fPlayer_ringtone = null;
			}
			fLastRingStreamType = -1;
			fPlayer_ringtone = null;
			if (fVibrator != null)
			{
				try
				{
					if (fInVibrate == true)
						fVibrator.cancel();
					fInVibrate = false;
				} catch (Exception e)
				{
				}
			}
			fDiscretBluetoothRinger = null;
		}
		else if (fRingerMuted == false)
		{
			if (pDiscret == false)
			{
				fInRing = true;
				// fAudioManager must be non-null here; the ringtone is created only once per ring
				// and only in normal ringer mode.
				if ((fPlayer_ringtone == null) && (fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_NORMAL))
				{
					try
					{
						if (fContext != null)
							fPlayer_ringtone = RingtoneManager.getRingtone(fContext, RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE));
						if (fPlayer_ringtone != null)
						{
							fLastRingStreamType = -1;
							_UpdateRingerStreamType();
						}
					} catch (Exception e)
					{
						_stopTonePlay();
					}
				}
				int tVibrateOnRing = 0;
				if (fContext != null)
					if (fContext.getApplicationContext() != null)
						tVibrateOnRing = Settings.System.getInt(fContext.getApplicationContext().getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);
					else
						tVibrateOnRing = Settings.System.getInt(fContext.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING, 0);

				if ((fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE) || (tVibrateOnRing != 0))
				{
					if (fVibrator != null)
					{
						try
						{
							fVibrator.vibrate(sVibratorRingPattern, 0);
							fInVibrate = true;
						} catch (Exception e)
						{
							fInVibrate = false;
						}
					}
				}
			}
			else if (fInRing == false)
			{
				fInRing = true;
				if (fVibrator != null)
				{
					try
					{
						fVibrator.vibrate(sVibratorNotifSortPattern, -1);
					} catch (Exception e)
					{
					}
				}
			}
			if (fEnableBluetoothButton == true)
			{
				setVolumeControlToApp(true); // route audio to the connected bluetooth device if any
				if (getInBluetoothStream())
				{
					if ((pDiscret == true) || ((fPlayer_ringtone == null) && (fAudioManager.getRingerMode() == AudioManager.RINGER_MODE_VIBRATE)))
					{
						if (fDiscretBluetoothRinger == null)
						{
							if (pDiscret == false)
							{
								_toneAlert();
							}
							else
							{
								fDiscretBluetoothRinger = new Handler();
								fDiscretBluetoothRinger.post(new Runnable()
								{
									@Override
									public void run()
									{
										if (fInRing == true)
										{
											_toneAlert();
											if (fDiscretBluetoothRinger != null)
												fDiscretBluetoothRinger.postDelayed(this, 5000);
										}
									}
								});
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Loops the raw busy sound on the voice call stream, and only when that stream's volume is not
	 * 0. Failures are ignored and leave the player null, so the next _updateTone tries again.
	 */
	private final void _tonePlayBusy(boolean stopAction)
	{
		if (stopAction == true)
		{
			if (fPlayer_busy != null)
			{
				fPlayer_busy.stop();
				fPlayer_busy.release();
				fPlayer_busy = null;
			}
		}
		else
		{
			if (fPlayer_busy == null)
			{
				if (fContext != null)
				{
					try (AssetFileDescriptor tFD = fContext.getResources().openRawResourceFd( R.raw.busy))
					{
						AudioManager audioManager = (AudioManager) fContext.getSystemService(Context.AUDIO_SERVICE);
						if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 0)
						{
							fPlayer_busy = new MediaPlayer();
							fPlayer_busy.setDataSource(tFD.getFileDescriptor(), tFD.getStartOffset(), tFD.getLength());
							fPlayer_busy.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							fPlayer_busy.setLooping(true);
							fPlayer_busy.prepare();
							fPlayer_busy.start();
						}
					} catch (Exception e)
					{
						
					}
				}
			}
		}
	}


	private final void _tonePlayReferToNewTerminal()
	{
		if (fVibrator != null)
		{
			try
			{
				fVibrator.vibrate(sVibratorNotifPattern, -1);
			} catch (Exception e)
			{
			}
		}
	}

	/**
	 * Loops the raw ringback sound on the voice call stream when its volume is not 0.
	 * fNeedRingBack is set true even when nothing plays, so the -1 tick keeps polling; stopping
	 * releases the player and clears the flag.
	 */
	private final void _tonePlayRingBack(boolean StopAction)
	{
		boolean tNeedRingBack = true;
		if (StopAction == false)
		{
			try (AssetFileDescriptor tFD = fContext.getResources().openRawResourceFd( R.raw.ringback))
			{
				if (fPlayer_ringback == null)
				{
					if (fContext != null)
					{
						AudioManager audioManager = (AudioManager) fContext.getSystemService(Context.AUDIO_SERVICE);
						if (audioManager.getStreamVolume(AudioManager.STREAM_VOICE_CALL) != 0)
						{
							fPlayer_ringback = new MediaPlayer();
							fPlayer_ringback.setDataSource(tFD.getFileDescriptor(), tFD.getStartOffset(), tFD.getLength());
							fPlayer_ringback.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
							fPlayer_ringback.setLooping(true);
							fPlayer_ringback.prepare();
							fPlayer_ringback.start();
						}
					}
				}
			} catch (Exception e)
			{
				
			}
			fNeedRingBack = tNeedRingBack;
		}
		else
		{
			if (fPlayer_ringback != null)
			{
				fPlayer_ringback.stop();
				fPlayer_ringback.release();
			}
			fNeedRingBack = false;
			fPlayer_ringback = null;
		}
	}

	public final void muteRinger()
	{
		fRingerMuted = true;
		_tonePlayRinger(true, false);
	}

	/**
	 * Acts only when the state really changes. On API 4 and earlier routing uses setRouting;
	 * otherwise the mode is set to the speaker or internal mode during a call and to normal
	 * outside one, and only when those two modes differ. The input source is switched too, because
	 * getSpeakerEnabled reads it.
	 */
	public final void setSpeakerEnabled(boolean pValue)
	{
		if ((fAudioManager != null)&&(getSpeakerEnabled() != pValue))
		{
		if (pValue == true)
		{
			if (Build.VERSION.SDK_INT <= 4)
			{
				fAudioManager.setRouting(AudioCompatibility.mAudiomanager_mode_internal, AudioManager.ROUTE_SPEAKER, AudioManager.ROUTE_ALL);
			}
			else
			{
				if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
				{
					if (hasActiveCall())
						fAudioManager.setMode(AudioCompatibility.mAudiomanager_mode_speakermode);
					else
						fAudioManager.setMode(AudioManager.MODE_NORMAL);
				}
				fAudioManager.setSpeakerphoneOn(true);
			}
			if (AudioCompatibility.mAudiomanager_audio_source_speakermode != AudioInput.mAudiomanager_audio_source)
				AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_speakermode;
        	if (hasActiveCall())
                setVolumeControlToApp(true);
		}
		else
		{
			if (Build.VERSION.SDK_INT <= 4)
			{
				fAudioManager.setRouting(AudioCompatibility.mAudiomanager_mode_internal, AudioManager.ROUTE_EARPIECE, AudioManager.ROUTE_ALL);
			}
			else
			{
				if (AudioCompatibility.mAudiomanager_mode_internal != AudioCompatibility.mAudiomanager_mode_speakermode)
				{
					if (hasActiveCall())
						fAudioManager.setMode(AudioCompatibility.mAudiomanager_mode_internal);
					else
						fAudioManager.setMode(AudioManager.MODE_NORMAL);
				}
				fAudioManager.setSpeakerphoneOn(false);
			}
			if (AudioCompatibility.mAudiomanager_audio_source_internal != AudioInput.mAudiomanager_audio_source)
				AudioInput.mAudiomanager_audio_source = AudioCompatibility.mAudiomanager_audio_source_internal;
		    if (hasActiveCall())
                setVolumeControlToApp(true);
		}
   	    if (fSoftphoneSystemListener != null)
  	    	fSoftphoneSystemListener.DoOnHardwareEvent(sSystemProperties.eSpeakerMode);
		}
    }

	/**
	 * Requires an enabled adapter and SCO available off call. SCO is started only when the system
	 * does not report it on, but this engine marks Bluetooth routing as started in both cases, so
	 * stopRoutingAudioToBluetooth will later stop it.
	 */
	private void startRoutingAudioToBluetooth()
	{
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			return;
		}
		if (fBluetoothAdapter == null)
		{
			return;
		}
		try
		{
			boolean Res = fBluetoothAdapter.isEnabled();
			if (Res == true)
			{
				Res = fAudioManager.isBluetoothScoAvailableOffCall();
				if (Res == true)
				{
					Log.i("Audio", "bluetooth: startRoutingAudioToBluetooth");
					try
					{
						fBluetoothScoOn = fAudioManager.isBluetoothScoOn();
						if (fBluetoothScoOn == false)
						{
							fAudioManager.setBluetoothScoOn(true);
							fAudioManager.startBluetoothSco();
						}
						_setBlueToothON(true);
					} catch (Exception e)
					{
						Log.d("Audio", "startBluetoothSco() failed. no bluetooth device connected.");
					}
				}
			}
		} catch (SecurityException e)
		{
			Log.e("Audio", "SecurityException occured // startRoutingAudioToBluetooth // bluetooth support is not granted...", e);
			fBluetoothScoOn = false;
			_setBlueToothON(false);
			_CleanBluetoothVariables();
			return;
		} catch (Exception e)
		{
			Log.e("Audio", "Exception occured // startRoutingAudioToBluetooth // bluetooth support is broken...", e);
			fBluetoothScoOn = false;
			_setBlueToothON(false);
			_CleanBluetoothVariables();
			return;
		}
	}
	
	/**
	 * Clears queued button actions first. SCO is stopped only when this engine started it, and the
	 * routing flag is always cleared at the end.
	 */
	private void stopRoutingAudioToBluetooth()
	{
		fBluetoothNeedAnswer = false;
		fBluetoothNeedDrop = false;
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB)
		{
			return;
		}
		   
		if (fBluetoothScoOn == true)
		{
			fBluetoothScoOn = false;
			Log.i("Audio", "bluetooth: setBluetoothOff");
			try
			{
				if (fBluetoothStartedOn == true)
					fAudioManager.stopBluetoothSco();
				if (fAudioManager.isBluetoothScoOn() == true)
					fAudioManager.setBluetoothScoOn(false);
				
			} catch (SecurityException e)
			{
				Log.e("Audio", "SecurityException occured // stopRoutingAudioToBluetooth // bluetooth support is not granted...", e);
				_CleanBluetoothVariables();
			} catch (Exception e)
			{
				Log.e("Audio", "Exception occured // stopRoutingAudioToBluetooth // bluetooth support is broken...", e);
				_CleanBluetoothVariables();
			}
		}
		_setBlueToothON(false);
	}
	/**
	 * The ringer stream and the system listener are updated only on a real change of routing
	 * state.
	 */
	private final void _setBlueToothON(boolean pValue)
	{
		if (fBluetoothStartedOn != pValue)
		{
			fBluetoothStartedOn = pValue;
			_UpdateRingerStreamType();
			
    	    if (fSoftphoneSystemListener != null)
    	    	fSoftphoneSystemListener.DoOnHardwareEvent(sSystemProperties.eBluetoothStream);
		}		
	}
	/**
	 * With pValue true and the speaker off, SCO is started for a connected device (not while a
	 * Plantronics headset rings) and stopped when the device is gone. Mode becomes speaker mode,
	 * internal mode, or normal while ringing; pValue false gives normal mode and stops SCO.
	 */
	private final void setVolumeControlToApp(boolean pValue)
	{
		try
		{
	        BluetoothDeviceUpdateConnectedState();
            if ((pValue == true) && (getSpeakerEnabled() == false))
            {
                if ((getSpeakerEnabled() == false ))
                {
    	            if (fBluetoothDeviceIsConnected == true)
                    {
    	        		if ((fBluetoothStartedOn == false)&&((fBluetoothIsPlantronics==false)||(fInRing == false)))
    	        			startRoutingAudioToBluetooth();
                    }
    	            else if (fBluetoothStartedOn == true)
    	        		stopRoutingAudioToBluetooth();
                } 
            } 
            else if ((fBluetoothDeviceIsConnected == true) && (fBluetoothStartedOn == true))
            {
            		stopRoutingAudioToBluetooth();
            }
        } catch (Exception e)
        {
        }
            
		try
		{
			if (fAudioManager != null)
			{
				int tUpMode = AudioManager.MODE_NORMAL;
				if (pValue == true)
				{
					if (getSpeakerEnabled() == true)
						tUpMode = AudioCompatibility.mAudiomanager_mode_speakermode;
					else if (fInRing == false)
						tUpMode = AudioCompatibility.mAudiomanager_mode_internal;
				}
				if (fAudioManager.getMode() != tUpMode)
					fAudioManager.setMode(tUpMode);
			}
			// Volume keys are pointed at the call stream only when not ringing and the context is
			// an Activity; Integer.MIN_VALUE is AudioManager.USE_DEFAULT_STREAM_TYPE, which gives
			// the keys back to the default stream.
			if ((fInRing == false) && (fContext instanceof Activity) && (fContext != null))
			{
				if (pValue == true)
					((Activity) fContext).setVolumeControlStream(AudioCompatibility.mAudiomanager_stream_type);
				else
					((Activity) fContext).setVolumeControlStream(Integer.MIN_VALUE);
			}
		} catch (Exception e)
		{
		}
	}

	/**
	 * True before the network starts, else when both modes agree outside bits 0x00f0. Example:
	 * 0x101 against a started 0x111 masks both to 0x101 and passes; 0x001 against 0x101 fails.
	 */
	protected final boolean canThisSecureMode(int pSupposedMode)
	{
		return !fNetworkstarted || ((pSupposedMode & 0xff0f) == (0xff0f & fNetworkstartedAsSecure));
	}

	/**
	 * Every event except the video ones refreshes tones first. The switch then keeps the terminal
	 * list, network and audio in step, the ringback flag is set for outgoing progress, and finally
	 * the event is forwarded to the listener; an early return skips both.
	 */
	@Override
	public void DoOnCallEvent(SoftphoneTerminal pTerminal, AmSipCall pCall, AmSipSession pSession, sSessionEvent pEvent)
	{
	    switch (pEvent)
	    {
	    case eSession_VideoFixedPic:
	    case eSession_VideoRun:
	    case eSession_VideoStart:
	    case eSession_VideoStop:
	        	break;
	    default:
			_updateTone();
	        break;
	    }

	    switch (pEvent)
	    {
	    // The stack is reset only when every terminal is stopped and none has an active call; the
	    // network wait is cancelled at the same time.
	    case eSession_LoginNot:
	    case eSession_LogOut:
			boolean tStop = true;
			SoftphoneTerminal tTerminal = fTerminalLst;
			while ((tTerminal != null)&&(tStop == true))
			{
				if ((tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop)||(tTerminal.hasActiveCall()))
					tStop = false;
				tTerminal = tTerminal.fNext;
			}
			if (tStop == true)
			{
	    		fWaitingNetwork = 0;
				_ResetAmSip();
			}
	    	break;
	    case eSession_Initiated:
			if ((pCall == null) && (pSession == null))
			{
				boolean tFirstTime = !fNetworkstarted;
				// The codec list is re-applied with this terminal's advanced codec choice after
				// _InitAmSipNetwork set it without Opus. On first start credentials go in for
				// every terminal, otherwise only for this one, each under "login.community" for
				// two realms: the server and the community.
				if (_InitAmSipNetwork(pTerminal.getSecureMode()))
				{
					_EnableCodecList(pTerminal.getAdvancedCodecsEnabled());
					if (tFirstTime == true)
					{
						tTerminal = fTerminalLst;
						while (tTerminal != null)
						{
							fAmSipTask.amoptionsetpasswordforusername(tTerminal.getLogin() + "." + tTerminal.getCommunity(), tTerminal.getServer(), tTerminal.getLogin() + "." + tTerminal.getCommunity() + "@" + tTerminal.getServer(), tTerminal.getPassword());
							fAmSipTask.amoptionsetpasswordforusername(tTerminal.getLogin() + "." + tTerminal.getCommunity(), tTerminal.getCommunity(), tTerminal.getLogin(), tTerminal.getPassword());
							tTerminal = tTerminal.fNext;
						}
					} else
					{
						fAmSipTask.amoptionsetpasswordforusername(pTerminal.getLogin() + "." + pTerminal.getCommunity(), pTerminal.getServer(), pTerminal.getLogin() + "." + pTerminal.getCommunity() + "@" + pTerminal.getServer(), pTerminal.getPassword());
						fAmSipTask.amoptionsetpasswordforusername(pTerminal.getLogin() + "." + pTerminal.getCommunity(), pTerminal.getCommunity(), pTerminal.getLogin(), pTerminal.getPassword());
					}
				} else
				{
					// Start refused while already running, as with another secure mode: when no
					// other terminal is running, every terminal is stopped and the stack reset,
					// then the method returns before the listener is told.
					if (fNetworkstarted == true)
					{
						tTerminal = fTerminalLst;
						boolean tStopAll = true;
						while (tTerminal != null)
						{
							if ((pTerminal != tTerminal)&&(tTerminal.getConnexionStatus() != sCnxStatus.eStatus_Stop))
								tStopAll = false;
							tTerminal = tTerminal.fNext;
						}
						if (tStopAll == true)
						{
							tTerminal = fTerminalLst;
							while (tTerminal != null)
							{
								tTerminal.stopCnx(false, true);
								tTerminal = tTerminal.fNext;
							}
							_ResetAmSip();
							return;
						}
					}
				}
			}
	    	break;
	    // Media flows, so ringback is no longer needed, audio I/O is enabled and audio routed for
	    // the call.
	    case eSession_Active:
	    	pSession.setNeedRingBackTone(false);
			AudioOutput.beready = true;
			AudioInput.beready = true;
			setVolumeControlToApp(true);
	    	break;
	    case eSession_Alerting:
	    	break;
	    case eSession_Create:
			// The Wi-Fi lock is taken for any Create event. For a terminal-level event the task is
			// initialized while the list is still empty, then the terminal is prepended.
			_WifiLock(true, false);
			if ((pCall == null) && (pSession == null))
			{
				if (fTerminalLst == null)
					_initAmSipTask();
				pTerminal.fNext = fTerminalLst;
				fTerminalLst = pTerminal;
			}
			break;
	    case eSession_Destroy:
			// A terminal is unlinked from the head or from its predecessor; the shared task is
			// released once the list is empty. When a call ends and no active call remains, option
			// 9001 is restored from the start flags and audio, speaker, routing and Wi-Fi lock are
			// released.
			if ((pCall == null) && (pSession == null))
			{
				if (fTerminalLst == pTerminal)
					fTerminalLst = pTerminal.fNext;
				else
				{
					tTerminal = fTerminalLst;
					while ((tTerminal != null)&&(tTerminal.fNext != pTerminal))
						tTerminal = tTerminal.fNext;
					if (tTerminal != null)
						tTerminal.fNext = pTerminal.fNext;
				}
				if (fTerminalLst == null)
					_stopAmSipTask();
			} 
			else if (pSession == null)
			{
				if (pCall != null)
				{
					if (hasActiveCall() == false)
					{
						fAmSipTask.amoptionsetoptioninteger(9001, 0);
			            if ((fNetworkstartedAsSecure & 0xf0) != 0)
							fAmSipTask.amoptionsetoptioninteger(9001, 1);
						AudioOutput.beready = false;
						AudioInput.beready = false;
						setSpeakerEnabled(false);
						setVolumeControlToApp(false);
						_WifiLock(false, false);
					}
				}
			}
			else
				pSession.setNeedRingBackTone(false);
	    	break;
	    case eSession_LogIn:
			fWaitingNetwork = 0;
			_WifiLock(true, false);
	    	break;
	    default:
	        break;
	    }
	    // ring back tone handling for outgoing sessions
	    if (((pEvent == sSessionEvent.eSession_Initiated) || (pEvent == sSessionEvent.eSession_Alerting)) && (pSession != null))
	    {
	    	// Initiated sets the ringback flag false and Alerting sets it true, so ringback starts
	    	// only after the far end alerts; routing is applied first so the tone plays on the
	    	// chosen output.
	    	setVolumeControlToApp(true);
	    	pSession.setNeedRingBackTone(pEvent != sSessionEvent.eSession_Initiated);
	    	_updateTone();
	    }
	    if (fSoftphoneCallListener != null)
	    	fSoftphoneCallListener.DoOnCallEvent(pTerminal, pCall, pSession, pEvent);
	}

	/**
	 * Collects over all sessions whether any rings, is busy or in error, needs ringback, or is
	 * neither ringing nor destroyed. The ringer is discreet when another session is in progress,
	 * e.g. one active and one ringing call. Each tone is started or stopped accordingly; with no
	 * terminals everything stops.
	 */
	private final void _updateTone()
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		if (tTerminal != null)
		{
			boolean tOther = false;
			boolean tRinging = false;
			boolean tNotRinging = false;
			boolean tBusy = false;
			boolean tRingBack = false;
			while (tTerminal != null)
			{
				if (tTerminal.size() != 0)
				{
					for (AmSipCall tCall : tTerminal)
					{
						if (tCall.getSessionsRAW() != null)
						{
							for (AmSipSession tSession : tCall.getSessionsRAW())
							{
								tRinging |= tSession.getSessionEvent() == sSessionEvent.eSession_Ringing;
								tBusy |= (tSession.getSessionEvent() == sSessionEvent.eSession_Busy) || (tSession.getSessionEvent() == sSessionEvent.eSession_Error);
								tRingBack |= (tSession.getSessionEvent() == sSessionEvent.eSession_Alerting) && tSession.getNeedRingBacktone();
								tNotRinging |= (tSession.getSessionEvent() != sSessionEvent.eSession_Ringing) && (tSession.getSessionEvent() != sSessionEvent.eSession_Destroy);
							}
						}
					}
				}
				tTerminal = tTerminal.fNext;
			}
			if (tRinging == false)
				fRingerMuted = false;
			_tonePlayRinger(!tRinging, ((getGSMInComm() != sGSMCommStatus.eGSMIdle) ? true : tOther) | tNotRinging);
			_tonePlayBusy(!tBusy);
			_tonePlayRingBack(!tRingBack);
		}
		else
			_stopTonePlay();
	}


	/**
	 * Returns the terminal's ID after applying the settings, or 0 when no terminal exists and none
	 * may be created.
	 */
	private final int _createTerminal(int pID, String pCommunity, String pServer, String pProxyFullAdd, int pExpireInterval, String pLogin, String pPassword, int pInitialExpirationIntervalInS, int pSecureMode, boolean pAdvancedCodecsEnabled, boolean pCreateIFDOESNTExist)
	{
		SoftphoneTerminal tTerminal = findSoftphoneTerminalByID(pID, pCreateIFDOESNTExist);
		if (tTerminal != null)
		{
			tTerminal.setCnxSettings(pLogin, pPassword, pServer, pCommunity, pProxyFullAdd, pExpireInterval, pSecureMode, pAdvancedCodecsEnabled, pInitialExpirationIntervalInS);
			return tTerminal.getID();
		}
		return 0;
	}
	
	public final int createTerminal(String pCommunity, String pServer, String pProxyFullAdd, int pExpireInterval, String pLogin, String pPassword, int pInitialExpirationIntervalInS, int pSecureMode, boolean pAdvancedCodecsEnabled)
	{
		return _createTerminal(0, pCommunity, pServer, pProxyFullAdd, pExpireInterval, pLogin, pPassword, pInitialExpirationIntervalInS, pSecureMode, pAdvancedCodecsEnabled, true);
	}

	/**
	 * Keeps the terminal's community, server, proxy, secure mode and codec choice, passes 0 as
	 * expire interval and the current interval as the initial one; returns whether the terminal
	 * exists.
	 */
	public final boolean changeTerminalSettings(int pTerminalID, String pLogin, String pPassword)
	{
		SoftphoneTerminal tTerminal = findSoftphoneTerminalByID(pTerminalID, false);
		if (tTerminal != null)
		{
			_createTerminal(pTerminalID, tTerminal.getCommunity(), tTerminal.getServer(), tTerminal.getProxyFullAdd(), 0, pLogin, pPassword, tTerminal.getExpireInterval(), tTerminal.getSecureMode(), tTerminal.getAdvancedCodecsEnabled(), false);
		}
		return tTerminal != null;
	}

	public final void setIPMode(int pMode)
	{
		fIPMode = pMode;
	}
	
	public final SoftphoneTerminal getTerminalByID(int pTerminalID)
	{
		return findSoftphoneTerminalByID(pTerminalID, false);
	}

	/**
	 * Compares the login alone, case-sensitively, unlike findSoftphoneTerminalbyUserName; a null
	 * login returns null without walking the list.
	 */
	public final SoftphoneTerminal getTerminalByLogin(String pLogin)
	{
		SoftphoneTerminal tTerminal = pLogin != null ? fTerminalLst : null;
		while (tTerminal != null)
		{
			if (tTerminal.getLogin().equals(pLogin))
				break;
			tTerminal = tTerminal.fNext;
		}
		return tTerminal;
	}

	/**
	 * Needs a connected active network. Wi-Fi counts only when Wi-Fi is accepted; any other type
	 * needs mobile data accepted and, when roaming, roaming accepted too. Example: mobile data
	 * while roaming with roaming refused gives false. No context gives false.
	 */
	public boolean getCanConnect()
	{
	    if (fContext != null)
	    {
	        TelephonyManager tM = (TelephonyManager) fContext.getSystemService(Context.TELEPHONY_SERVICE);
			boolean tWifi = false;
			boolean tConnected = false;
			boolean tRoaming = tM.isNetworkRoaming();

			ConnectivityManager tC = (ConnectivityManager) fContext.getSystemService(Context.CONNECTIVITY_SERVICE);
			if (tC != null)
			{
				NetworkInfo netInfo = tC.getActiveNetworkInfo();
				if (netInfo != null)
				{
					tConnected = netInfo.isConnected();
					if (tConnected)
						tWifi = netInfo.getType() == ConnectivityManager.TYPE_WIFI;
				}
			}
			
			return tConnected && ((tWifi && fNetworkAcceptWiFi) || (!tWifi && fNetworkAcceptGSMData && (!tRoaming || fNetworkAcceptRoaming)));
	    }
	    return false;
	}
	
	/**
	 * Counts first, then fills an array of exactly that size in list order, newest terminal first;
	 * an empty list gives a zero-length array.
	 */
	protected final SoftphoneTerminal[] getTerminals()
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		int tCNumber = 0;
		while (tTerminal != null)
		{
			tCNumber++;
			tTerminal = tTerminal.fNext;
		}
		SoftphoneTerminal[] tTTerminalLst = new SoftphoneTerminal[tCNumber];
		if (tCNumber != 0)
		{
			tCNumber = 0;
			tTerminal = fTerminalLst;
			while (tTerminal != null)
			{
				tTTerminalLst[tCNumber++] = tTerminal;
				tTerminal = tTerminal.fNext;
			}
		}
		return tTTerminalLst;
	}

	/**
	 * Sized by each terminal's size() and filled by iterating its calls, so both must agree.
	 */
	protected final AmSipCall[] getCallLst()
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		int tCNumber = 0;
		while (tTerminal != null)
		{
			tCNumber += tTerminal.size();
			tTerminal = tTerminal.fNext;
		}
		AmSipCall[] tTerminalLst = new AmSipCall[tCNumber];
		if (tCNumber != 0)
		{
			tCNumber = 0;
			tTerminal = fTerminalLst;
			while (tTerminal != null)
			{
				for (AmSipCall tSipCall : tTerminal)
					tTerminalLst[tCNumber++] = tSipCall;
				tTerminal = tTerminal.fNext;
			}
		}
		return tTerminalLst;
	}

	protected final AmSipCall getCallByID(int pID)
	{
		return findCallByID(pID);
	}
	
	public final boolean hasActiveCall()
	{
		boolean ret = false;
		SoftphoneTerminal tTerminal = fTerminalLst;
		while (tTerminal != null)
		{
			ret = tTerminal.hasActiveCall();
			if (ret == true)
				break;
			tTerminal = tTerminal.fNext;
		}
		return ret;
	}

	public final int getNbValidCall()
	{
		int Nb = 0;
		SoftphoneTerminal tTerminal = fTerminalLst;
		while (tTerminal != null)
		{					
			Nb += tTerminal.getNbValidCall();
			tTerminal = tTerminal.fNext;
		}
		return Nb;
	}

	public final int getNbActiveCalls()
	{
		int Nb = 0;
		SoftphoneTerminal tTerminal = fTerminalLst;
		while (tTerminal != null)
		{					
			Nb += tTerminal.getNbActiveCalls();
			tTerminal = tTerminal.fNext;
		}
		return Nb;
	}

	/**
	 * Returns the first non-zero active call ID in list order, or 0 when no terminal has one.
	 */
	public final int getCurrentCallID()
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		int tiD = 0;
		while ((tTerminal != null)&&(tiD == 0))
		{					
			tiD = tTerminal.getCurrentActiveCallId();
			tTerminal = tTerminal.fNext;
		}
		return tiD;
	}

	public final int getInRingingCallID()
	{
		SoftphoneTerminal tTerminal = fTerminalLst;
		int tiD = 0;
		while ((tTerminal != null)&&(tiD == 0))
		{					
			tiD = tTerminal.getInRingingCallId();
			tTerminal = tTerminal.fNext;
		}
		return tiD;
	}
	
	private final sGSMCommStatus getGSMInComm()
	{
		return sGSMCommStatus.eGSMIdle;
	}
	
	public final boolean getInRing()
	{
		return fInRing;
	}

	/**
	 * True only when the input source is the speaker-mode source and, after API 4, the system
	 * reports the speakerphone on; without an audio manager it is false.
	 */
	public final boolean getSpeakerEnabled()
	{
		return (fAudioManager != null) && (AudioInput.mAudiomanager_audio_source == AudioCompatibility.mAudiomanager_audio_source_speakermode) && (Build.VERSION.SDK_INT <= 4 || fAudioManager.isSpeakerphoneOn());
	}

	public final boolean getInBluetoothStream()
	{
		return fBluetoothStartedOn;
	}

	/**
	 * Returns the call ID from the terminal, or 0 when the terminal ID is unknown.
	 */
	public final int placeCall(String pToCall, int pFromTerminalID)
	{
		int tCID = 0;
		SoftphoneTerminal tTerminal = findSoftphoneTerminalByID(pFromTerminalID, false);
		if (tTerminal != null)
		{
			tCID = tTerminal.placeCall(pToCall);
		}
		return tCID;
	}

	/**
	 * pCallID -1 stands for the current call. False for an empty target, ID 0, no current call, an
	 * unknown call or a call without owner; otherwise the owner's result.
	 */
	public final boolean addCall(String pToCall, int pCallID)
	{
		AmSipCall tCall;
		boolean tR = (pToCall != null)&&(pToCall.length() != 0)&&(pCallID != 0);
		if (tR == true)
		{
			if (pCallID == -1)
				pCallID = getCurrentCallID();
			tR = pCallID != 0;
			if (tR == true)
			{
				tCall = findCallByID(pCallID);
				tR = tCall != null;
				if (tR == true)
				{
					SoftphoneTerminal tTerminal = tCall.getTerminalOwner();
					tR = tTerminal != null;
					if (tR == true)
						tR = tTerminal.addCall(pToCall, pCallID);
				}
			}
		}
		return tR;
	}

	/**
	 * -1 is passed on to every terminal to answer on each; other IDs answer the one matching call.
	 */
	public final void answer(int pCallID)
	{
		if (pCallID == -1)
		{
			SoftphoneTerminal tTerminal = fTerminalLst;
			while (tTerminal != null)
			{					
				tTerminal.answer(pCallID);
				tTerminal = tTerminal.fNext;
			}
		} else
		{
			AmSipCall tCall = findCallByID(pCallID);
			if (tCall != null)
				tCall.answer();
		}
	}
	
	/**
	 * Returns true only when a specific call was found and not already dropping; -1 drops on every
	 * terminal and returns false.
	 */
	public final boolean dropCall(int pCallID)
	{
		boolean tError = false;
		if (pCallID == -1)
		{
			SoftphoneTerminal tTerminal = fTerminalLst;
			while (tTerminal != null)
			{					
				tTerminal.dropCall(pCallID);
				tTerminal = tTerminal.fNext;
			}
		} else
		{
			AmSipCall tCall = findCallByID(pCallID);
			if (tCall != null)
			{
				tError = tCall.getInDrop() == false ;
				if (tError == true)
					tCall.drop();
			}
		}
		return tError;
	}

	public final void dropSession(int pSessionID)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
			tAmsipSession.drop();
	}

	public final void muteCall(int pCallID, boolean pValue)
	{
		if (pCallID == -1)
		{
			SoftphoneTerminal tTerminal = fTerminalLst;
			while (tTerminal != null)
			{					
				tTerminal.muteCall(pCallID, pValue);
				tTerminal = tTerminal.fNext;
			}
		} else
		{
			AmSipCall tCall = findCallByID(pCallID);
			if (tCall != null)
				tCall.mute(pValue);
		}
	}
	
	public final void muteSession(int pSessionID, boolean pValue)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
            tAmsipSession.mute(pValue);
	}

	public final void isolateSession(int pSessionID)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
		{
			AmSipCall tCall = tAmsipSession.getAmSipCall();
            tCall.isolateSession(pSessionID);
		}
	}

	public final void startVideo(int pSessionID, boolean pVideoBackward)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
		{
			AmSipCall tCall = tAmsipSession.getAmSipCall();
            tCall.startVideo(pSessionID, pVideoBackward);
		}
	}

	public final void stopVideo(int pSessionID)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
		{
			AmSipCall tCall = tAmsipSession.getAmSipCall();
            tCall.stopVideo(pSessionID);
		}
	}

	public final void holdCall(int pCallID, boolean pValue)
	{
		if (pCallID == -1)
		{
			SoftphoneTerminal tTerminal = fTerminalLst;
			while (tTerminal != null)
			{					
				tTerminal.holdCall(pCallID, pValue);
				tTerminal = tTerminal.fNext;
			}
		} else
		{
			AmSipCall tCall = findCallByID(pCallID);
			if (tCall != null)
                tCall.hold(pValue);
		}
	}
	
	public final void holdSession(int pSessionID, boolean pValue)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
            tAmsipSession.hold(pValue);
	}

	public final void sendDTMF(int pCallID, String pDTMFs, boolean pOOB)
	{
		AmSipCall tCall = findCallByID(pCallID);
		if (tCall != null)
            tCall.sendDTMFs(pDTMFs, pOOB);
	}
	
	/**
	 * A non-positive pWithCallID selects the owner terminal's active call. The target is merged
	 * into pCallID's call, which is then freed.
	 */
	public final void mergeCall(int pCallID, int pWithCallID)
	{
		AmSipCall tCallMergeTo = getCallByID(pCallID);
		if (tCallMergeTo != null)
		{
			AmSipCall tCall;
			
			if (pWithCallID <= 0)
				tCall = tCallMergeTo.getTerminalOwner().getActiveCall();
			else 
				tCall = getCallByID(pWithCallID);
			if (tCall != null)
			{
				tCallMergeTo.mergeWithCall(tCall.getCallId());
				tCallMergeTo.Free();
				tCallMergeTo = null;
			}
		}
	}
	
	public final void unmergeSession(int pSessionID)
	{
		AmSipSession tAmsipSession = findSessionByID(pSessionID);
		if (tAmsipSession != null)
		{
			AmSipCall tCall = tAmsipSession.getAmSipCall();
            tCall.unmergeSession(pSessionID);
		}
	}
	
	public final void redirectCall(int pCallID, String pTo)
	{
		if ((pTo != null)&&(pTo.length() != 0))
		{
			AmSipCall tCall = getCallByID(pCallID);
			if (tCall != null)
				tCall.getTerminalOwner().redirectCall(pCallID, pTo);
		}
	}

	/**
	 * The second call is looked up and passed as found, possibly null.
	 */
	public final void transfertCall(int pCallID, int pToCallID)
	{
		AmSipCall tCall = getCallByID(pCallID);
		if (tCall != null)
		{
			AmSipCall tOtherCall = getCallByID(pToCallID);
			tCall.transfertCallTo(tOtherCall);
		}
	}

	/**
	 * Told of eSpeakerMode after each speaker change and of eBluetoothStream after each change of
	 * Bluetooth routing.
	 */
	public interface ISoftphoneSystemListener
	{
		public void DoOnHardwareEvent(sSystemProperties pProperty);
	}

	public final void switchToGSM(int pCallID)
	{
	}
}
