package com.galvevik.vera.softphone.amsip;

import android.os.SystemClock;

import com.antisip.amsip.AmsipTask;

import java.util.ArrayList;

/**
 * One SIP account (registration) of the softphone engine and the calls it holds. The engine keeps
 * its terminals in a list linked through fNext; a terminal joins it when it reports its Create
 * and leaves it on its Destroy. Terminal-level events (call and session null) tell the engine to
 * start the stack (Create), start the network and credentials (Initiated), and that the account
 * logged in, out or failed (LogIn, LogOut, LoginNot).
 */
public class SoftphoneTerminal extends ArrayList<AmSipCall> {

    public interface ISoftphoneCallListener {
        void DoOnCallEvent(SoftphoneTerminal pTerminal, AmSipCall pCall, AmSipCall.AmSipSession pSession, AmSipCall.sSessionEvent pEvent);
    }

    /** eStatus_Connecting: settings given, REGISTER not answered yet. */
    public enum sCnxStatus {
        eStatus_Stop,
        eStatus_Connecting,
        eStatus_Run
    }

    public enum sNoaNetError {
        eError_None,
        eError_TimeOut,
        eError_ServerNotFound,
        eError_LoginFail,
        eError_Refused,
        eError_Misc
    }

    public enum sSystemProperties {
        eSpeakerMode,
        eBluetoothStream
    }

    /** Failed authentications (401) accepted before the login is reported as failed. */
    static final int sMaxLoginFail = 3;

    private static int sNextTerminalID = 1;
    private static int sNextCallID = 1;

    SoftphoneTerminal fNext = null;

    private final SoftphoneEngine fEngine;
    private final int fID;
    private String fLogin = "";
    private String fPassword = "";
    private String fServer = "";
    private String fCommunity = "";
    private String fProxyFullAdd = "";
    private int fExpireInterval = SoftphoneEngine.sRegisterExpire;
    private int fSecureMode = 0;
    private boolean fAdvancedCodecs = false;
    private int fRegisterID = 0;
    private long fRegisteredAt = 0;
    private int fLoginFail = 0;
    private boolean fMute = false;
    private boolean fFreed = false;
    private sCnxStatus fStatus = sCnxStatus.eStatus_Stop;
    private sNoaNetError fLastError = sNoaNetError.eError_None;
    private int fLastErrorCode = 0;

    public SoftphoneTerminal(SoftphoneEngine pEngine) {
        super();
        fEngine = pEngine;
        synchronized (SoftphoneTerminal.class) {
            fID = sNextTerminalID++;
        }
        // Links the terminal into the engine and starts the stack.
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Create);
    }

    public int getID() { return fID; }

    public int getRegisterID() { return fRegisterID; }

    public String getLogin() { return fLogin; }

    public String getPassword() { return fPassword; }

    public String getServer() { return fServer; }

    public String getCommunity() { return fCommunity; }

    public String getProxyFullAdd() { return fProxyFullAdd; }

    public int getSecureMode() { return fSecureMode; }

    public boolean getAdvancedCodecsEnabled() { return fAdvancedCodecs; }

    public boolean isSecureTLSSRTP() { return (fSecureMode & 0x101) == 0x101; }

    /** The local SIP identity: sip:login.community@server. */
    public String getIdentity() { return "sip:" + fLogin + "." + fCommunity + "@" + fServer; }

    public AmsipTask getAmSipTask() { return SoftphoneEngine.fAmSipTask; }

    public sNoaNetError getConnexionError() { return fLastError; }

    public int getConnexionErrorCode() { return fLastErrorCode; }

    /**
     * Stores the account and (re)connects: the terminal reports Initiated, on which the engine
     * starts the network and sets the credentials, then REGISTERs.
     */
    public void setCnxSettings(String pLogin, String pPassword, String pServer, String pCommunity, String pProxyFullAdd, int pExpireInterval, int pSecureMode, boolean pAdvancedCodecs, int pInitialExpirationIntervalInS) {
        _unregister();
        fLogin = pLogin != null ? pLogin : "";
        fPassword = pPassword != null ? pPassword : "";
        fServer = pServer != null ? pServer : "";
        fCommunity = pCommunity != null ? pCommunity : "";
        fProxyFullAdd = pProxyFullAdd != null ? pProxyFullAdd : "";
        if (pExpireInterval > 0)
            fExpireInterval = pExpireInterval;
        else if (pInitialExpirationIntervalInS > 0)
            fExpireInterval = pInitialExpirationIntervalInS;
        if (fExpireInterval > SoftphoneEngine.sRegisterExpireMax)
            fExpireInterval = SoftphoneEngine.sRegisterExpireMax;
        fSecureMode = pSecureMode;
        fAdvancedCodecs = pAdvancedCodecs;
        fLoginFail = 0;
        fLastError = sNoaNetError.eError_None;
        fStatus = sCnxStatus.eStatus_Connecting;
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Initiated);
        _register();
    }

    private void _register() {
        AmsipTask tTask = getAmSipTask();
        if (tTask != null && fStatus != sCnxStatus.eStatus_Stop && fLogin.length() != 0)
            fRegisterID = tTask.amregisterstart(getIdentity(), fProxyFullAdd.length() != 0 ? fProxyFullAdd : fServer, fExpireInterval);
    }

    private void _unregister() {
        AmsipTask tTask = getAmSipTask();
        if (tTask != null && fRegisterID > 0)
            tTask.amregisterstop(fRegisterID);
        fRegisteredAt = 0;
    }

    public int getExpireInterval() { return fExpireInterval; }

    /** A new value is sent to the registrar at once (e.g. the Min-Expires of a 423). */
    public void setExpireInterval(int pExpireInS) {
        if (pExpireInS <= 0)
            return;
        boolean tChanged = pExpireInS != fExpireInterval;
        fExpireInterval = pExpireInS;
        if (tChanged && fStatus != sCnxStatus.eStatus_Stop)
            _register();
    }

    /** Seconds left before the registration expires, 0 when not registered. */
    public int RegisterExpireInS() {
        if (fRegisteredAt == 0)
            return 0;
        long tLeft = fRegisteredAt + fExpireInterval * 1000L - SystemClock.elapsedRealtime();
        return tLeft > 0 ? (int) (tLeft / 1000) : 0;
    }

    public sCnxStatus getConnexionStatus() { return fStatus; }

    /** Run reports LogIn the first time; Stop reports LogOut. */
    public void setConnexionStatus(sCnxStatus pStatus) {
        if (pStatus == fStatus)
            return;
        sCnxStatus tOld = fStatus;
        fStatus = pStatus;
        if (pStatus == sCnxStatus.eStatus_Run)
            sendEvent(null, null, AmSipCall.sSessionEvent.eSession_LogIn);
        else if (pStatus == sCnxStatus.eStatus_Stop) {
            _unregister();
            sendEvent(null, null, tOld == sCnxStatus.eStatus_Run ? AmSipCall.sSessionEvent.eSession_LogOut : AmSipCall.sSessionEvent.eSession_LoginNot);
        }
    }

    /** Records the failure and stops the account (LogOut when it was logged in, else LoginNot). */
    public void setConnexionError(sNoaNetError pError, int pSipCode, String pReason) {
        fLastError = pError;
        fLastErrorCode = pSipCode;
        setConnexionStatus(sCnxStatus.eStatus_Stop);
    }

    public void registerSuccessReceived() {
        fLoginFail = 0;
        fLastError = sNoaNetError.eError_None;
        fRegisteredAt = SystemClock.elapsedRealtime();
    }

    /** Counts a refused authentication; true (and a new REGISTER) while retries are left. */
    public boolean incLoginFail() {
        fLoginFail++;
        if (fLoginFail < sMaxLoginFail) {
            _register();
            return true;
        }
        return false;
    }

    /**
     * Stops the registration.
     * @param pDropCalls also ends the calls of the terminal
     * @param pReport reports the stop (LogOut / LoginNot) to the engine
     */
    public void stopCnx(boolean pDropCalls, boolean pReport) {
        if (pDropCalls)
            dropCall(-1);
        if (pReport)
            setConnexionStatus(sCnxStatus.eStatus_Stop);
        else {
            _unregister();
            fStatus = sCnxStatus.eStatus_Stop;
        }
    }

    /** The network came back: register again. */
    public void NetworkRetablish() {
        if (fStatus != sCnxStatus.eStatus_Stop)
            _register();
    }

    /** Ends the calls and the registration, and leaves the engine. */
    public void Free() {
        if (fFreed)
            return;
        fFreed = true;
        while (size() != 0) {
            AmSipCall tCall = get(0);
            tCall.Free();
            // a call that did not leave by itself (no sessions to free) is dropped from the list
            if (size() != 0 && get(0) == tCall)
                remove(0);
        }
        stopCnx(false, false);
        sendEvent(null, null, AmSipCall.sSessionEvent.eSession_Destroy);
    }

    public int GenerateCallId() {
        synchronized (SoftphoneTerminal.class) {
            return sNextCallID++;
        }
    }

    public void sendEvent(AmSipCall pCall, AmSipCall.AmSipSession pSession, AmSipCall.sSessionEvent pEvent) {
        fEngine.DoOnCallEvent(this, pCall, pSession, pEvent);
    }

    public void removeAmSipCall(AmSipCall pCall) {
        remove(pCall);
    }

    public AmSipCall findCallByCallID(int pCallID) {
        if (pCallID == 0)
            return null;
        for (AmSipCall tCall : this) {
            if (tCall.getCallId() == pCallID || tCall.getInternalCallID() == pCallID)
                return tCall;
        }
        return null;
    }

    public AmSipCall.AmSipSession findSessionByCID(int pCID) {
        if (pCID <= 0)
            return null;
        for (AmSipCall tCall : this) {
            for (AmSipCall.AmSipSession tSession : tCall.getSessionsRAW()) {
                if (tSession.getCID() == pCID)
                    return tSession;
            }
        }
        return null;
    }

    public AmSipCall.AmSipSession findSessionByDID(int pDID) {
        if (pDID <= 0)
            return null;
        for (AmSipCall tCall : this) {
            for (AmSipCall.AmSipSession tSession : tCall.getSessionsRAW()) {
                if (tSession.getDID() == pDID)
                    return tSession;
            }
        }
        return null;
    }

    /**
     * The session of these ids in any call. With pCreate, an unknown dialog gets a throw-away call
     * and session, so that the caller can end the SIP dialog through it.
     */
    public AmSipCall.AmSipSession getSession(int pDID, int pTID, int pCID, boolean pCreate, String pCallLineID) {
        for (AmSipCall tCall : this) {
            AmSipCall.AmSipSession tSession = tCall.getSessionByDID(pDID, pTID, pCID, false, pCallLineID);
            if (tSession != null)
                return tSession;
        }
        if (pCreate && (pCID > 0 || pDID > 0 || pTID > 0)) {
            AmSipCall tCall = newAmSipCall(pCID, pDID, pTID, false, false, "", pCallLineID);
            return tCall.getSessionByDID(pDID, pTID, pCID, false, pCallLineID);
        }
        return null;
    }

    public AmSipCall newAmSipCall(int pCID, int pDID, int pTID, boolean pOutgoing, boolean pHoldOthers, String pPeerName, String pCallLineID) {
        return new AmSipCall(this, pCID, pDID, pTID, pOutgoing, pHoldOthers, pPeerName, pCallLineID);
    }

    private static boolean isLive(AmSipCall pCall) {
        for (AmSipCall.AmSipSession tSession : pCall.getSessionsRAW()) {
            if (tSession.isValid())
                return true;
        }
        return false;
    }

    private static boolean isTalking(AmSipCall pCall) {
        if (pCall.getHold())
            return false;
        for (AmSipCall.AmSipSession tSession : pCall.getSessionsRAW()) {
            AmSipCall.sSessionEvent tEvent = tSession.getSessionEvent();
            if (tEvent == AmSipCall.sSessionEvent.eSession_Active || tEvent == AmSipCall.sSessionEvent.eSession_Bridged)
                return true;
        }
        return false;
    }

    /** The call currently talking (answered, not held). */
    public AmSipCall getActiveCall() {
        for (AmSipCall tCall : this) {
            if (isTalking(tCall))
                return tCall;
        }
        return null;
    }

    /** An incoming call waiting to be answered. */
    public AmSipCall getInRingingCall() {
        for (AmSipCall tCall : this) {
            if (tCall.isInCommingCall() && tCall.getWaitAnswer() && isLive(tCall))
                return tCall;
        }
        return null;
    }

    public boolean hasActiveCall() {
        return getNbValidCall() != 0;
    }

    public int getNbValidCall() {
        int tNb = 0;
        for (AmSipCall tCall : this) {
            if (isLive(tCall))
                tNb++;
        }
        return tNb;
    }

    public int getNbActiveCalls() {
        int tNb = 0;
        for (AmSipCall tCall : this) {
            if (isTalking(tCall))
                tNb++;
        }
        return tNb;
    }

    public int getCurrentActiveCallId() {
        AmSipCall tCall = getActiveCall();
        return tCall != null ? tCall.getCallId() : 0;
    }

    public int getInRingingCallId() {
        AmSipCall tCall = getInRingingCall();
        return tCall != null ? tCall.getCallId() : 0;
    }

    private String _toUri(String pTo) {
        String tTo = pTo.trim();
        if (tTo.startsWith("<") && tTo.endsWith(">"))
            tTo = tTo.substring(1, tTo.length() - 1);
        if (tTo.startsWith("sip:") || tTo.startsWith("sips:"))
            return tTo;
        return "sip:" + tTo.replace(" ", "") + "@" + fServer;
    }

    /** INVITE to pTo (a number or a sip URI); returns the new call's id, 0 on failure. */
    public int placeCall(String pTo) {
        AmSipCall tCall = _placeCall(pTo);
        return tCall != null ? tCall.getCallId() : 0;
    }

    private AmSipCall _placeCall(String pTo) {
        AmsipTask tTask = getAmSipTask();
        if (tTask == null || pTo == null || pTo.length() == 0 || fStatus != sCnxStatus.eStatus_Run)
            return null;
        String tUri = _toUri(pTo);
        int tCID = tTask.amsessionstart(getIdentity(), tUri, fProxyFullAdd.length() != 0 ? fProxyFullAdd : null, null);
        if (tCID <= 0)
            return null;
        return newAmSipCall(tCID, 0, 0, true, true, "<" + tUri + ">", "");
    }

    /** Calls pTo and joins it to call pCallID (local conference) once it answers. */
    public boolean addCall(String pTo, int pCallID) {
        AmSipCall tWith = findCallByCallID(pCallID);
        if (tWith == null)
            return false;
        AmSipCall tCall = _placeCall(pTo);
        if (tCall == null)
            return false;
        tCall.NeedMergeWith(tWith.getInternalCallID());
        return true;
    }

    public void answer(int pCallID) {
        if (pCallID == -1) {
            for (AmSipCall tCall : new ArrayList<>(this)) {
                if (tCall.getWaitAnswer())
                    tCall.answer();
            }
        } else {
            AmSipCall tCall = findCallByCallID(pCallID);
            if (tCall != null)
                tCall.answer();
        }
    }

    public void dropCall(int pCallID) {
        if (pCallID == -1) {
            for (AmSipCall tCall : new ArrayList<>(this))
                tCall.drop();
        } else {
            AmSipCall tCall = findCallByCallID(pCallID);
            if (tCall != null)
                tCall.drop();
        }
    }

    public void muteCall(int pCallID, boolean pMute) {
        if (pCallID == -1) {
            fMute = pMute;
            for (AmSipCall tCall : new ArrayList<>(this))
                tCall.mute(pMute);
        } else {
            AmSipCall tCall = findCallByCallID(pCallID);
            if (tCall != null)
                tCall.mute(pMute);
        }
    }

    public void holdCall(int pCallID, boolean pHold) {
        if (pCallID == -1) {
            for (AmSipCall tCall : new ArrayList<>(this)) {
                if (pHold || tCall.getHold())
                    tCall.hold(pHold);
            }
        } else {
            AmSipCall tCall = findCallByCallID(pCallID);
            if (tCall != null)
                tCall.hold(pHold);
        }
    }

    /**
     * Sends the call elsewhere: a ringing incoming call is deflected (302), an answered one is
     * transferred blind (REFER).
     */
    public void redirectCall(int pCallID, String pTo) {
        AmSipCall tCall = findCallByCallID(pCallID);
        AmsipTask tTask = getAmSipTask();
        if (tCall == null || tTask == null)
            return;
        String tUri = _toUri(pTo);
        for (AmSipCall.AmSipSession tSession : tCall.getSessions()) {
            if (tSession.getWaitAnswer())
                tTask.amsessionredirect(tSession.getTID(), tSession.getDID(), "<" + tUri + ">");
            else if (tSession.getDID() > 0)
                tTask.amsessionrefer(tSession.getDID(), "<" + tUri + ">", getIdentity());
        }
    }

    /** Terminal-wide microphone mute. */
    public boolean getMute() { return fMute; }

    /** Mute is done by the stack per session. */
    public boolean getMuteModeIsSIPMode() { return true; }
}
