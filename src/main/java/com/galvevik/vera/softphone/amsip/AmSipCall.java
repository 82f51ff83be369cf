/*
 * Groups AmsipTask sessions into softphone calls that are registered with a SoftphoneTerminal,
 * which holds every call and relays their state events. A session joins a call through addSession,
 * which first detaches it from any previous call, and a call destroys itself (sending
 * eSession_Destroy and leaving the terminal) once removeSession takes out its last session.
 * Call-wide mute and hold are pushed to each session, and answering or un-holding a call puts the
 * terminal's other calls on hold. Each session moves through a state machine in setSessionEvent,
 * forwards every accepted change to the terminal, and drives hold, DTMF, transfer, video and
 * audio-quality checks through the AmsipTask engine.
 */
package com.galvevik.vera.softphone.amsip;

import android.os.Handler;
import android.util.Log;

import com.antisip.amsip.AmsipTask;

import java.util.ArrayList;
import java.util.List;

/**
 * The call-level flags fMuted and fHolded are pushed to each session that joins later through
 * addSession, so a moved session takes on the call's current state.
 */
public class AmSipCall {

    /**
     * Order matters. setSessionEvent stores as the current state only eSession_Create (coming from
     * nil) and the values from eSession_Destroy through eSession_Bridged; later values are only
     * forwarded. Hold and the mute tally treat ordinals after eSession_Destroy as live sessions.
     */
    public enum sSessionEvent {
        eSession_nil,
        eSession_LogIn,
        eSession_LogOut,
        eSession_LoginNot,
        eSession_Create,
        eSession_Destroy,
        eSession_Initiated,
        eSession_Active,
        eSession_Ringing,
        eSession_Alerting,
        eSession_Busy,
        eSession_Held,
        eSession_Mute,
        eSession_Bridged,
        eSession_Error,
        eSession_AddToConference,
        eSession_RemoveFromConference,
        eSession_RequestDoREFER,
        eSession_VideoStop,
        eSession_VideoStart,
        eSession_VideoRun,
        eSession_VideoFixedPic
    };

    /**
     * Twenty seconds (1000 ms × 20) added to the current time when setWaitingSwitchToGSM(true)
     * arms the deadline.
     */
    private static long sDelayWaitSwitchToGSM = 1000 * 20;
    private final SoftphoneTerminal fSoftphoneTerminal;
    /**
     * Absolute deadline in epoch milliseconds; 0 means not waiting.
     */
    private long fWaitingSwitchToGSMTimeOut;
    private boolean fMuted;
    private boolean fHolded;
    /**
     * Id assigned by the terminal at construction. getCallId returns it unless an override id is
     * set, and hold compares other calls' fNeedMergeWith against it.
     */
    private final int     fInternalCallId;
    /**
     * Id of a replaced call, copied by setOverrideCall; when non-zero, getCallId reports it
     * instead of fInternalCallId.
     */
    private int           fOverrideCallID;
    /**
     * Internal id of a call to merge into. When non-zero, the first eSession_Active of a session
     * runs mergeWithCall and then resets it to 0.
     */
    private int           fNeedMergeWith;
    private boolean       fIsOutgoingCall = false;
    private boolean       fIsObsolete = false;
    private boolean fInDrop = false;
    /**
     * An empty list is the signal both _Free and removeSession use to finish destroying the call.
     */
    private List<AmSipSession> fSessionLst = new ArrayList<AmSipSession>();

    /**
     * Registers the call with the terminal. When any of idid, itid or iOverrideCallID is positive,
     * it builds a first session, which joins through addSession; iOverrideCallID becomes that
     * session's cid. Other calls are held before this call is added to the terminal, so the loop
     * never holds this call. A negative iOverrideCallID with no positive idid or itid frees the
     * call at once.
     */
    public AmSipCall(final SoftphoneTerminal iSoftphoneTerminal, int iOverrideCallID,  final int idid, final int itid, boolean iOutgoingCall, boolean iHoldOthers, String iPeerName, String iCallLineID) {
        fSoftphoneTerminal = iSoftphoneTerminal;
        fWaitingSwitchToGSMTimeOut = 0;
        fInternalCallId = fSoftphoneTerminal.GenerateCallId();
        fNeedMergeWith = 0;

        if (iOverrideCallID == 0 || iHoldOthers == true) {
            for (int i=0; i<fSoftphoneTerminal.size(); ++i) {
                if (fSoftphoneTerminal.get(i) != null) {
                    fSoftphoneTerminal.get(i).hold(true);
                }
            }
        }
        fSoftphoneTerminal.add(this);
        fIsOutgoingCall = iOutgoingCall;
        // eSession_Create for the call is sent before any session exists, so listeners see the
        // call before its sessions.
        fSoftphoneTerminal.sendEvent(this, null, AmSipCall.sSessionEvent.eSession_Create);
        if (itid > 0 || idid > 0 || iOverrideCallID > 0) {
            AmSipSession ses = new AmSipSession(this, idid, itid, iOverrideCallID, iCallLineID);
            if (iPeerName != null && iPeerName.length() != 0) {
                ses.setPeerNameRaw(iPeerName);
            }

            // Outgoing calls move their session on to eSession_Initiated; incoming ones stay at
            // eSession_Create, which addSession set.
            if (iOutgoingCall) {
                ses.setSessionEvent(AmSipCall.sSessionEvent.eSession_Initiated);
            }
        } else if (iOverrideCallID < 0) {
            _Free(true);
        }
    }

    /**
     * Acts only while the terminal still lists the call. With iFreeSessions, each session's Free
     * removes it through removeSession, so index 0 is always the next one. The last removal calls
     * Free again, and that call reaches the empty branch. Without iFreeSessions the sessions are
     * only stopped and stay listed, so the call stays registered. An empty list sends
     * eSession_Destroy and unregisters the call.
     */
    private final void _Free(boolean iFreeSessions) {
        if (fSoftphoneTerminal.contains(this)) {
            if (fSessionLst != null && fSessionLst.size() != 0) {
                if (iFreeSessions) {
                    while (fSessionLst.size() != 0) {
                        fSessionLst.get(0).Free();
                    }
                } else {
                    for (final AmSipSession s : fSessionLst) {
                        s.drop();
                    }
                }
            }
            else {
                fSoftphoneTerminal.sendEvent(this, null, AmSipCall.sSessionEvent.eSession_Destroy);
                fSoftphoneTerminal.removeAmSipCall(this);
            }
        }
    }

    /**
     * Decodes a URL-encoded string one char at a time. '%' plus the next two hex digits becomes a
     * single char, '+' becomes a space, and anything else is copied; e.g. "a+b%2C" gives "a b,".
     */
    private String URLToString(final String iURL) {
        String vRes = "";
        int idx;
        if (iURL.length()>0) {
            for (idx = 0; idx < iURL.length(); ++idx)  {
                if (iURL.charAt(idx) == '%') {
                    // pb: utf8
                    vRes += (char)Integer.parseInt(iURL.substring(idx + 1, idx + 3), 16);
                    // Skips the two hex digits just read; the loop's ++idx then moves past the
                    // last one.
                    idx += 2;
                } else if (iURL.charAt(idx) == '+') {
                    vRes += " ";
                } else {
                    vRes += iURL.charAt(idx);
                }
            }
        }
        return vRes;
    }

    /**
     * Makes getCallId report 0; wantReferTo calls it when there is no refer target or no terminal.
     */
    private void setAsObsolete() {
        fIsObsolete = true;
    }

    /**
     * Makes this call stand in for iReplacedAmSipCall, so getCallId now returns the old call's id.
     * When both calls have sessions, the first session inherits the old start time, so its
     * duration carries on, and the old call's mute and hold are reapplied. If this call has no
     * session yet, only the id is taken over.
     */
    protected void setOverrideCall(final AmSipCall iReplacedAmSipCall) {
        fOverrideCallID = iReplacedAmSipCall.getCallId();
        if (getSessionsRAW() != null && getSessionsRAW().size() != 0) {
            if (iReplacedAmSipCall.getSessionsRAW() != null && iReplacedAmSipCall.getSessionsRAW().size() != 0) {
                getSessionsRAW().get(0).fTimeActiveStart = iReplacedAmSipCall.getSessionsRAW().get(0).fTimeActiveStart;
                if (iReplacedAmSipCall.getMute()) {
                    mute(true);
                }
                if (iReplacedAmSipCall.getHold()) {
                    hold(true);
                }
            }
        }
    }

    protected int getInternalCallID()  {
        return fInternalCallId;
    }

    /**
     * Frees every session; the last removal then destroys the call itself.
     */
    public final void Free() {
        _Free(true);
    }

    public SoftphoneTerminal getTerminalOwner() {
        return fSoftphoneTerminal;
    }

    /**
     * Tries three keys in turn, each a scan from the end of fSessionLst. First comes a non-zero
     * itid, and a hit has its fdid overwritten with idid. Next comes a non-zero icid, then idid,
     * which is tried even when it is 0. With ibCreate, a miss builds a new session that joins this
     * call. E.g. itid 7 matching a session whose fdid is 0, with idid 12, returns that session
     * with fdid now 12.
     */
    public AmSipSession getSessionByDID(int idid, int itid, int icid, boolean ibCreate, String ipCallLineID) {
        AmSipSession otmp = null;
        int idx = 0;
        if (itid != 0) {
            if (fSessionLst != null) {
                idx = fSessionLst.size();
                // Counts down from size-1 and ends at -1 only when nothing matched; otmp then
                // still holds the last element checked, so it must be reset to null.
                while (--idx != -1) {
                    otmp = fSessionLst.get(idx);
                    if (otmp.getTID() == itid) {
                        break;
                    }
                }
                if (idx != -1) {
                    otmp.fdid = idid;
                } else {
                    otmp = null;
                }
            }
        }
        if (otmp == null && icid != 0) {
            if (fSessionLst != null) {
                idx = fSessionLst.size();
                while (--idx != -1) {
                    otmp = fSessionLst.get(idx);
                    if (otmp.getCID() == icid) {
                        break;
                    }
                }
                if (idx == -1) {
                    otmp = null;
                }
            }
        }
        if (otmp == null) {
            if (fSessionLst != null) {
                idx = fSessionLst.size();
                while (--idx != -1) {
                    otmp = fSessionLst.get(idx);
                    if (otmp.getDID() == idid) {
                        break;
                    }
                }
                if (idx == -1) {
                    otmp = null;
                }
            }
        }
        // The new session adds itself to this call in its own constructor.
        if (otmp == null && ibCreate) {
            otmp = new AmSipSession(this, idid, itid, icid, ipCallLineID);
        }
        return otmp;
    }

    /**
     * Returns a new array, so callers such as mergeWithCall can loop over it while sessions leave
     * fSessionLst.
     */
    public AmSipSession[] getSessions() {
        return fSessionLst.toArray(new AmSipSession[fSessionLst.size()]);
    }

    /**
     * Returns the live list; changes made through it bypass addSession and removeSession.
     */
    public final List<AmSipSession> getSessionsRAW() {
        return fSessionLst;
    }

    /**
     * Moves a session into this call unless it is already here. It is removed from its previous
     * call, which frees itself if left empty, then bound to this call and the terminal's AmsipTask
     * and appended. A moved session gets eSession_AddToConference and a new one gets
     * eSession_Create.
     */
    protected void addSession(final AmSipSession iSession) {
        if (iSession.fAmSipCall != this) {
            boolean vIsInConference = (iSession.fAmSipCall != null);
            if (vIsInConference) {
                // Must run before fAmSipCall is reassigned, because removeSession finds the list
                // through iSession.fAmSipCall.
                iSession.fAmSipCall.removeSession(iSession);
            }
            iSession.fAmSipCall = this;
            iSession.fAmSipTask = fSoftphoneTerminal.getAmSipTask();
            fSessionLst.add(iSession);

            if (vIsInConference) {
                iSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_AddToConference);
                fSoftphoneTerminal.sendEvent(this, iSession, iSession.fSessionEvent);
            } else {
                iSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_Create);
            }
            // Session mute and hold act only when fdid > 0, so a session still without a did keeps
            // its own flags.
            iSession.mute(fMuted);
            iSession.hold(fHolded);
        }
    }

    /**
     * Works on the call the session is bound to, which may differ from this. That call is freed
     * when it becomes empty. fAmSipCall still points at the old call afterwards, and the session
     * is returned so mergeWithCall can pass it straight to addSession.
     */
    protected AmSipSession removeSession(final AmSipSession iSession) {
        if (iSession.fInDestroy == false) {
            iSession.setSessionEvent(AmSipCall.sSessionEvent.eSession_RemoveFromConference);
        }
        iSession.fAmSipCall.fSessionLst.remove(iSession);
        if (iSession.fAmSipCall.fSessionLst.size() == 0) {
            iSession.fAmSipCall.Free();
        }
        return iSession;
    }

    /**
     * Records the call to merge into once a session of this call turns active; setSessionEvent
     * carries out the merge.
     */
    public void NeedMergeWith(int iInternalCallIdWith) {
        fNeedMergeWith = iInternalCallIdWith;
    }

    /**
     * true arms a deadline sDelayWaitSwitchToGSM from now; false clears it.
     */
    public void setWaitingSwitchToGSM(boolean iValue) {
        if (iValue == true) {
            fWaitingSwitchToGSMTimeOut = System.currentTimeMillis() + sDelayWaitSwitchToGSM;
        } else {
            fWaitingSwitchToGSMTimeOut = 0;
        }
    }

    /**
     * The flag expires lazily: the first query at or after the deadline clears it and returns
     * false. E.g. armed at t=1000 ms, a query at 21000 ms resets it.
     */
    public boolean getWaitingSwitchToGSM() {
        if (fWaitingSwitchToGSMTimeOut != 0) {
            if (System.currentTimeMillis() >= fWaitingSwitchToGSMTimeOut) {
                setWaitingSwitchToGSM(false);
            }
        }
        return fWaitingSwitchToGSMTimeOut != 0;
    }

    /**
     * Holds every other call, then asks each session to answer; only sessions still waiting for an
     * answer act.
     */
    public void answer() {
        HoldOthers();
        AmSipSession ses;
        for (int i = 0; i < fSessionLst.size(); i++) {
            ses = fSessionLst.get(i);
            ses.answer();
        }
    }

    /**
     * Stops each session without removing it, so the call stays in the terminal until its sessions
     * are freed; a call with no sessions is destroyed at once.
     */
    public final void drop() {
        fInDrop = true;
        _Free(false);
    }

    public final boolean getInDrop() { return fInDrop; }

    /**
     * Queues the digits on each session; sessions without a positive did ignore them.
     */
    public void sendDTMFs(final String iDTMFs, boolean iSIPInfoMode) {
        for (int i = 0; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).sendDTMFs(iDTMFs, iSIPInfoMode);
        }
    }

    /**
     * Sessions may call back into this through eSession_Mute when all live sessions agree; the
     * nested pass is then a no-op, since each session already has the requested value.
     */
    public void mute(final boolean iMute) {
        fMuted = iMute;
        for (final AmSipSession ses : fSessionLst) {
            ses.mute(fMuted);
        }
    }

    /**
     * Un-holding first puts every other call on hold, except calls whose fNeedMergeWith names this
     * call, so one call stays active. The flag is then stored and pushed to every session. Holding
     * leaves other calls untouched.
     */
    public void hold(final boolean iHold) {
        if (iHold == false) {
            for (int i=0; i<fSoftphoneTerminal.size(); ++i) {
                AmSipCall vCurrCall = fSoftphoneTerminal.get(i);
                if (vCurrCall != this) {
                    if (vCurrCall.fNeedMergeWith != fInternalCallId) {
                        fSoftphoneTerminal.get(i).hold(true);
                    }
                }
            }
        }
        fHolded = iHold;
        for (int i = 0; i < fSessionLst.size(); i++) {
            fSessionLst.get(i).hold(fHolded);
        }
    }

    /**
     * Holds every call but this one, without the merge exception that hold(false) applies.
     */
    public void HoldOthers()    {
        for (int i = 0; i < fSoftphoneTerminal.size(); i++) {
            if (fSoftphoneTerminal.get(i) != this) {
                fSoftphoneTerminal.get(i).hold(true);
            }
        }
    }

    public boolean getHold() {
        return fHolded;
    }

    /**
     * True if any session still waits to be answered.
     */
    public boolean getWaitAnswer() {
        boolean vWaitAnswer = false;
        for (int i = 0; i < fSessionLst.size(); i++) {
            if (vWaitAnswer || fSessionLst.get(i).getWaitAnswer()) {
                vWaitAnswer = true;
            }
        }
        return vWaitAnswer;
    }

    public boolean getMute() {
        return fMuted;
    }

    public boolean isSecure() {
        return fSoftphoneTerminal.isSecureTLSSRTP();
    }

    public boolean isInCommingCall() {
        return (fIsOutgoingCall == false);
    }

    /**
     * Targets the first session of the given call, or of the terminal's active call when none is
     * given. Each session's transfertTo only parks the session and records the target did; the
     * REFER itself goes out from that session's next doOnCallAnswered.
     */
    public void transfertCallTo(AmSipCall iTransfertWith) {
        if (iTransfertWith == null) {
            iTransfertWith = fSoftphoneTerminal.getActiveCall();
        }
        if (iTransfertWith != null) {
            AmSipSession[] vOtherSessions = iTransfertWith.getSessions();
            AmSipSession[] vSessions = getSessions();
            for (int idx = 0; idx < vSessions.length; ++idx) {
                vSessions[idx].transfertTo(vOtherSessions[0].getSessionID());
            }
        }
    }

    /**
     * Takes the target call off hold, which holds the others, then moves every session of this
     * call into it. The call is looked up through the terminal's findCallByCallID. Once the last
     * session has moved, removeSession frees this call.
     */
    public void mergeWithCall(int iInternalCallIdWith) {
        AmSipCall vCall = fSoftphoneTerminal.findCallByCallID(iInternalCallIdWith);
        if (vCall != null) {
            vCall.hold(false);
            AmSipSession[] vSessions = getSessions();
            for (int idx=0; idx<vSessions.length; ++idx) {
                vSessions[idx].mergeWithCall(vCall);
            }
        }
    }

    /**
     * Returns 0 once the call is obsolete, else the override id if set, else the internal id.
     */
    public int getCallId() {
        return (fIsObsolete == false) ? (fOverrideCallID != 0) ? fOverrideCallID : fInternalCallId : 0;
    }

    /**
     * Joins the session peer names with commas and strips the trailing one; e.g. peers "p1" and
     * "p2" give "p1,p2", and no sessions give "".
     */
    public String getPeersName() {
        int idx;
        String vRes = "";
        String vName;
        for (idx=0; idx<fSessionLst.size(); ++idx) {
            vName = fSessionLst.get(idx).getPeerName();
            vRes += vName + ",";
        }
        if (vRes.length()>0) {
            vRes = vRes.substring(0, vRes.length()-1);
        }
        return vRes;
    }

    /**
     * With tid and cid both 0 the first two searches are skipped, leaving a match on did alone.
     */
    protected final AmSipSession getSessionByDID(final int iDID) {
        return getSessionByDID(iDID, 0, 0, false, "");
    }

    /**
     * A miss on cid falls through to the did search with idid 0, which matches a session whose did
     * is still 0.
     */
    protected final AmSipSession getSessionByCID(final int iCID) {
        return getSessionByDID(0, 0, iCID, false, "");
    }

    /**
     * Session ids in these per-session helpers are dids, the value getSessionID returns; an
     * unknown id does nothing.
     */
    public final void muteSession(final int iSessionID, boolean iMuted) {
        AmSipSession vSession = getSessionByDID(iSessionID);
        if (vSession != null) {
            vSession.mute(iMuted);
        }
    }

    public final void dropSession(final int iSessionID) {
        AmSipSession vSession = getSessionByDID(iSessionID);
        if (vSession != null) {
            vSession.drop();
        }
    }

    /**
     * Leaves only the chosen session talking: every other session of this call is held and the
     * chosen one is taken off hold. Does nothing while the whole call is held.
     */
    public final void isolateSession(final int iSessionID) {
        if(getHold() == false) {
            boolean vIsolateOn = false;
            AmSipSession vSession = getSessionByDID(iSessionID), vCurrSession;
            if (vSession != null) {
                for (int i = 0; i < fSessionLst.size(); i++) {
                    vCurrSession = fSessionLst.get(i);
                    vIsolateOn = (vCurrSession != vSession);
                    vCurrSession.hold(vIsolateOn);
                }
            }
        }
    }

    public final void startVideo(final int iSessionID, boolean iForceStart) {
        AmSipSession vSession = getSessionByDID(iSessionID);
        if (vSession != null) {
            vSession.startVideo(iForceStart);
        }
    }

    public final void stopVideo(final int iSessionID) {
        AmSipSession vSession = getSessionByDID(iSessionID);
        if (vSession != null) {
            vSession.stopVideo();
        }
    }

    public final void holdSession(final int iSessionID, boolean iHold) {
        AmSipSession vSession = getSessionByDID(iSessionID);
        if (vSession != null) {
            vSession.hold(iHold);
        }
    }

    /**
     * Splits a session into a new call of its own. The new call's constructor holds all other
     * calls, including this one, then addSession takes the session, freeing this call if it was
     * the last. If the hold request from that step is still pending, the hold(false) only records
     * the wish, and doOnCallAnswered applies it once the hold completes.
     */
    public final void unmergeSession(final int iSessionID) {
        AmSipSession vSession = getSessionByDID(iSessionID);
        if (vSession != null) {
            AmSipCall vCall;
            vCall = new AmSipCall(getTerminalOwner(), 0, 0, 0, false, true, "", "");
            vCall.addSession(vSession);
            vSession.hold(false);
        }
    }

    /**
     * One engine session inside an AmSipCall, keyed by the cid, did and tid that AmsipTask uses.
     * It holds a stored state event and a separate video state, the hold and mute handshakes,
     * queued DTMF, transfer and refer targets, and audio quality taken from bandwidth stats.
     */
    public class AmSipSession {
        /**
         * checkQuality stores only the four plain levels (unknown, poor, medium, good) in
         * fQuality.
         */
        public static final int eQualityIsUnknown     = 0x00000000;
        public static final int eQualityIsPoor        = 0x00000001;
        public static final int eQualityIsMedium      = 0x00000002;
        public static final int eQualityIsGood        = 0x00000003;
        public static final int eQualityAudioMask     = 0x000000ff;
        public static final int eQualityHasUpdload    = 0x08000000;
        public static final int eQualityHasDownload   = 0x04000000;
        public static final int eQualityIsValid       = 0x10000000;

        /**
         * fdid must be positive before mute, hold, DTMF or a no-answer reach the engine; when it
         * is 0, _Free stops the session by cid only.
         */
        private int fdid;
        private int ftid;
        private int fcid;

        /**
         * Owning call; addSession rebinds it, and removeSession leaves it pointing at the old
         * call.
         */
        private AmSipCall fAmSipCall;
        private AmsipTask fAmSipTask;

        /**
         * did of the session to refer to, set by transfertTo and consumed and reset by
         * doOnCallAnswered.
         */
        private int     fTransfertWith;
        /**
         * Hold handshake: fWantedHold is the requested state and fHolded the confirmed one.
         * fWaitHold marks the pending request (1 hold, -1 off-hold, 0 none), so only one request
         * is in flight at a time.
         */
        private boolean fWantedHold;
        private boolean fHolded;
        private int     fWaitHold;

        /**
         * Counter for RequestFailure; it never goes above 3.
         */
        private int     fRequestfailureCpt;
        /**
         * Time of the last video stop; startVideo uses it to turn a forced start within 2 s into
         * another stop.
         */
        private long    fLastStopVideoTick;
        /**
         * Set the first time _Free runs, so the engine stop and the stats release happen only
         * once.
         */
        private boolean fInDestroy;

        private int     fErrorCode;
        private String  fErrorStr;
        private String  fPeerName;
        private String  fServiceInfo;

        /**
         * Refer target, set only while wantReferTo announces eSession_RequestDoREFER, so listeners
         * can read it during that event; cleared right after.
         */
        private String fReferRemoteURI;
        private String fReferRemoteTerminalDst;
        /**
         * Epoch ms of the first active, held or video-start event; 0 means no duration yet, and
         * eSession_Create resets it.
         */
        private long    fTimeActiveStart;
        /**
         * Set through setWaitAnswer and cleared by answer or by an eSession_Active event.
         */
        private boolean fWaitAnswer;
        private boolean fMuted;
        private String  fCallLineID;
        private sSessionEvent   fSessionEventPrev = AmSipCall.sSessionEvent.eSession_nil;
        private sSessionEvent   fSessionEvent = AmSipCall.sSessionEvent.eSession_nil;
        /**
         * Video state is kept apart, so video events never overwrite the stored call state.
         */
        private sSessionEvent   fSessionVideoEvent = AmSipCall.sSessionEvent.eSession_VideoStop;
        private boolean         fNeedRingBackTone = true;
        private boolean         fReadyToSpeech = false;

        /**
         * Copies the terminal's mute flag, then joins the call at once via addSession. That call
         * sets fAmSipCall and fAmSipTask and sends eSession_Create, so nothing here may use them
         * before it.
         */
        public AmSipSession(AmSipCall iAmSipCall, int idid, int itid, int icid, String iCallLineID) {
            fdid = idid;
            ftid = itid;
            fcid = icid;
            fHolded = false;
            fWaitHold = 0;
            fRequestfailureCpt = 0;
            fLastStopVideoTick = 0;
            fInDestroy = false;
            fErrorStr = "";
            fMuted = iAmSipCall.fSoftphoneTerminal.getMute();
            fCallLineID = iCallLineID;
            iAmSipCall.addSession(this);
        }

        /**
         * Acts only on a real change and stamps stops with the time. The value is forwarded
         * through setSessionEvent, which sends it to the terminal but never stores it, since video
         * values come after eSession_Bridged.
         */
        private void setVideoEvent(sSessionEvent iSessionVideoEvt) {
            if (fSessionVideoEvent != iSessionVideoEvt) {
                fSessionVideoEvent = iSessionVideoEvt;
                if (fSessionVideoEvent == sSessionEvent.eSession_VideoStop) {
                    fLastStopVideoTick = System.currentTimeMillis();
                }
                setSessionEvent(fSessionVideoEvent);
            }
        }

        /**
         * Stops the session in the engine once: with status 200 when a did exists, otherwise by
         * cid with 487. If a stats handle is held, the final bandwidth counters are logged and the
         * handle is released; a video stop is then sent. With iFreeAmSipCall the session also
         * moves to eSession_Destroy and leaves its call, freeing the call if it was the last.
         */
        private final void _Free(boolean iFreeAmSipCall) {
            if (fInDestroy == false) {
                fInDestroy = true;
                if (fdid != 0) {
                    fAmSipTask.amsessionstop(fcid, fdid, 200);
                } else {
                    fAmSipTask.amsessionstop(fcid, 0, 487);
                }
                if (fLastSipAudioBandWidthStatsQuality != 0)
                {
                    Log.i("SIPAudio", "SIP Call Infos: " +
                            "incoming_received:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_received) + "; " +
                            "incoming_expected:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_expected) + "; " +
                            "incoming_packetloss:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_packetloss) + "; " +
                            "incoming_outoftime:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_outoftime) + "; " +
                            "incoming_notplayed:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_notplayed) + "; " +
                            "incoming_discarded:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_discarded) + "; " +
                            "outgoing_sent:" + fAmSipTask.amsessionbandwidthgetvalue(fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_outgoing_sent)
                            );
                    fAmSipTask.ambandwidthrelease(fLastSipAudioBandWidthStatsQuality);
                }
                fLastSipAudioBandWidthStatsQuality = 0;
                fLastNbExpectedPacket = 0;
                setSessionEvent(sSessionEvent.eSession_VideoStop);
            }
            if (iFreeAmSipCall) {
                // Once eSession_Destroy is stored, setSessionEvent ignores every later event for
                // this session.
                setSessionEvent(AmSipCall.sSessionEvent.eSession_Destroy);
                fAmSipCall.removeSession(this);
            }
        }

        /**
         * Stats handle from the previous quality evaluation (0 for none) and the incoming_expected
         * count it held; checkQuality and _Free release the handle.
         */
        private long fLastSipAudioBandWidthStatsQuality;
        private int fLastNbExpectedPacket;
        private int fQuality = eQualityIsUnknown;

        /**
         * Ignored once the session is destroyed, and ignored when unchanged, except
         * eSession_Alerting, which is always re-sent. The first active, held or video-start event
         * stamps the start time. Accepted events always go to the terminal, and eSession_Active
         * then re-sends the current video state.
         */
        protected void setSessionEvent(sSessionEvent iSessionEvent) {
            if ((fSessionEvent != iSessionEvent || iSessionEvent == AmSipCall.sSessionEvent.eSession_Alerting) && fSessionEvent != AmSipCall.sSessionEvent.eSession_Destroy) {
                if (fTimeActiveStart == 0) {
                    switch(iSessionEvent) {
                        case eSession_Active:
                        case eSession_Held:
                        case eSession_VideoStart:
                            fTimeActiveStart = System.currentTimeMillis();
                            break;
                    }
                }
                if (fSessionEvent != iSessionEvent) {
                    if ((iSessionEvent == AmSipCall.sSessionEvent.eSession_Create && fSessionEvent == AmSipCall.sSessionEvent.eSession_nil) ||
                        ((iSessionEvent.ordinal() > AmSipCall.sSessionEvent.eSession_Create.ordinal()) &&
                         (iSessionEvent.ordinal() <= AmSipCall.sSessionEvent.eSession_Bridged.ordinal()))) {
                        fSessionEventPrev = fSessionEvent;
                        fSessionEvent = iSessionEvent;
                    }
                }
                switch(iSessionEvent) {
                    case eSession_Create: {
                            fTimeActiveStart = 0;
                        }
                        break;
                    case eSession_Mute: {
                            // Tallies live sessions (state after eSession_Destroy), +1 for each
                            // muted and -1 for each unmuted, while dead ones reduce the count. The
                            // call is muted only when all are muted and unmuted only when none
                            // are. E.g. 3 live with 2 muted gives a tally of 1, so nothing
                            // changes; with 3 muted the tally is 3, which equals 3, so the call is
                            // muted.
                            int vSessionCpt = fAmSipCall.fSessionLst.size(), vCounterMute = 0;
                            for (final AmSipSession ses : fAmSipCall.fSessionLst) {
                                if (ses.fSessionEvent.ordinal() > AmSipCall.sSessionEvent.eSession_Destroy.ordinal()) {
                                    if (ses.fMuted) {
                                        ++vCounterMute;
                                    } else {
                                        --vCounterMute;
                                    }
                                } else {
                                    --vSessionCpt;
                                }
                            }
                            if (vCounterMute == vSessionCpt) {
                                fAmSipCall.mute(true);
                            } else if (0 - vCounterMute == vSessionCpt) {
                                fAmSipCall.mute(false);
                            }
                        }
                        break;
                    case eSession_Active: {
                            fWaitAnswer = false;
                            // The flag is reset only after the merge, so while mergeWithCall runs,
                            // the target's hold(false) still sees fNeedMergeWith naming it and
                            // does not hold this call.
                            if (fAmSipCall.fNeedMergeWith != 0) {
                                fAmSipCall.mergeWithCall(fAmSipCall.fNeedMergeWith);
                                fAmSipCall.fNeedMergeWith = 0;
                            }
                        }
                        break;
                }
                fAmSipCall.fSoftphoneTerminal.sendEvent(fAmSipCall,this, iSessionEvent);
                if (iSessionEvent == AmSipCall.sSessionEvent.eSession_Active)  {
                    setSessionEvent(fSessionVideoEvent);
                }
            }
        }

        public final void Free() { _Free(true); }

        public final boolean getInDestroy() { return fInDestroy; }

        public int getDID() {
            return fdid;
        }

        public int getCID() {
            return fcid;
        }

        public int getTID() {
            return ftid;
        }

        public void setTID(int itid) { ftid = itid; }

        public void setCID(int icid) { fcid = icid; }

        public void setDID(int idid) { fdid = idid; }

        public String getCallLineID() { return (fCallLineID == null) ? "":fCallLineID; }

        public void setCallLineID(String iCallLineID) { fCallLineID=iCallLineID; }

        public AmSipCall getAmSipCall() {
            return fAmSipCall;
        }

        /**
         * iReset clears the counter. Otherwise the first three calls count up and return false,
         * and every later call returns true without counting further: after a reset, calls 1–3
         * return false and call 4 returns true.
         */
        public boolean RequestFailure(boolean iReset) {
            if (iReset) {
                fRequestfailureCpt = 0;
            } else {
                if (fRequestfailureCpt >= 3) {
                    return true;
                }
                ++fRequestfailureCpt;
            }
            return false;
        }

        /**
         * fDTMFToSend holds the pending digits and fDTMFIdx the next one to send; an index of 0
         * means no send loop is running. fHandler is created on first use with the no-argument
         * Handler constructor, so sendDTMFs needs a thread with a Looper.
         */
        private int fDTMFIdx;
        private boolean fDTMFSIPInfoMode;
        private String fDTMFToSend = "";
        private Handler fHandler;
        /**
         * Sends one digit per run, through amsessionsenddtmfwithduration (250) in info mode or
         * amsessionsendrtpdtmf otherwise, and reposts itself 300 ms later until the queue is done.
         * E.g. "12": the first run sends '1' and reposts, the second sends '2' and clears the
         * queue. With no did or nothing left, it just clears the queue. An exception ends the loop
         * silently.
         */
        private final Runnable fRunnable= new Runnable() {
            @Override
            public void run() {
                try {
                    if (fdid > 0 && fDTMFIdx < fDTMFToSend.length()) {
                        if (fDTMFSIPInfoMode) {
                            fAmSipTask.amsessionsenddtmfwithduration(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)), 250);
                        } else {
                            fAmSipTask.amsessionsendrtpdtmf(fdid, String.valueOf(fDTMFToSend.charAt(fDTMFIdx)));
                        }
                        ++fDTMFIdx;
                        if (fDTMFIdx >= fDTMFToSend.length())  {
                            fDTMFToSend = "";
                            fDTMFIdx = 0;
                        }
                        if (fDTMFIdx != 0) {
                            fHandler.postDelayed(this, 300);
                        }
                    } else {
                        fDTMFToSend = "";
                        fDTMFIdx = 0;
                    }
                }
                catch (Exception e){
                }
            }
        };

        /**
         * Handles the engine's reply to the last request. A pending hold (1) or off-hold (-1) is
         * confirmed into fHolded and reported as held, or as active plus mute if muted; a new
         * request follows if the wish changed meanwhile. Otherwise a pending transfer sends a
         * REFER to the target's refer-to value, or else to the part of its peer name between '<'
         * and '>'. With neither pending, the session simply becomes active.
         */
        public void doOnCallAnswered() {
            if (fWaitHold != 0) {
                fHolded = (fWaitHold == 1);
                fWaitHold = 0;
                if (fHolded) {
                    setSessionEvent(sSessionEvent.eSession_Held);
                } else {
                    setSessionEvent(sSessionEvent.eSession_Active);
                    if (fMuted) {
                        setSessionEvent(sSessionEvent.eSession_Mute);
                    }
                }
                if (fHolded != fWantedHold) {
                    hold(fWantedHold);
                }
            } else if (fTransfertWith > 0) {
                AmSipSession ses;
                int idid = fTransfertWith;
                fTransfertWith = 0;
                ses = fAmSipCall.fSoftphoneTerminal.findSessionByDID(idid);
                if (ses != null) {
                    String vPeerToCallStr = fAmSipTask.amsessiongetreferto(idid);
                    if (vPeerToCallStr == null || vPeerToCallStr.length() == 0) {
                        vPeerToCallStr = (ses.fPeerName != null) ? (ses.fPeerName.contains("<") ? ses.fPeerName.substring(ses.fPeerName.indexOf("<") + 1, ses.fPeerName.indexOf(">")) : ses.fPeerName) : "";
                    }
                    fAmSipTask.amsessionrefer(fdid, "<" + vPeerToCallStr + ">", fAmSipCall.fSoftphoneTerminal.getIdentity());
                }
            } else {
                setSessionEvent(sSessionEvent.eSession_Active);
            }
        }

        public boolean getNeedRingBacktone() {return fNeedRingBackTone; }
        public void setNeedRingBackTone(boolean iNeedRingBacktone) { fNeedRingBackTone = iNeedRingBacktone; }

        /**
         * Acts only while an answer is awaited: holds every other non-null call, accepts with
         * status 200 and marks the session active.
         */
        public void answer() {
            if (fWaitAnswer) {
                for (int i = 0; i < fAmSipCall.fSoftphoneTerminal.size(); i++) {
                    if (fAmSipCall.fSoftphoneTerminal.get(i) != null) {
                        if (fAmSipCall.fSoftphoneTerminal.get(i) != fAmSipCall) {
                            fAmSipCall.fSoftphoneTerminal.get(i).hold(true);
                        }
                    }
                }

                fAmSipTask.amsessionanswer(ftid, fdid, 200, 1);
                setSessionEvent(AmSipCall.sSessionEvent.eSession_Active);
                fWaitAnswer = false;
            }
        }

        /**
         * Stops the session in the engine but leaves it in its call.
         */
        public final void drop() {
            _Free(false);
        }

        /**
         * Appends the digits to the queue; the latest mode applies to all queued digits. The
         * runnable is posted only when no loop is running, and a running loop picks up the
         * appended digits, e.g. "12" followed by "3" while '1' is sent is finished as "123".
         */
        public void sendDTMFs(final String iDTMFs, boolean iSIPInfoMode) {
            if (fdid > 0) {
                fDTMFToSend += iDTMFs;
                fDTMFSIPInfoMode = iSIPInfoMode;
                if (fHandler == null) {
                    fHandler = new Handler();
                }
                if (fDTMFIdx == 0 && fDTMFToSend.length() != 0) {
                    fHandler.post(fRunnable);
                }
            }
        }

        /**
         * Answers with status 484, and only once a did exists.
         */
        public void sendNoAnwser() {
            if (fdid > 0) {
                fAmSipTask.amsessionanswer(ftid, fdid, 484, 0);
            }
        }

        /**
         * Acts only with a positive did and a real change. In SIP mute mode fMuted follows the
         * engine's result. Otherwise it copies the terminal's mute flag, so the request takes
         * effect only if the terminal agrees. Muting reports eSession_Mute, which may mute the
         * whole call. Unmuting is skipped while the state is still eSession_Create; once unmuted,
         * the session reports held or active.
         */
        public void mute(final boolean iMute) {
            if (fdid > 0 && iMute != fMuted) {
                if (iMute) {
                    if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {
                        if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                            fMuted = (fAmSipTask.amsessionmute(fdid) >= 0);
                        } else {
                            fMuted = false;
                        }
                    } else {
                        fMuted = fAmSipCall.fSoftphoneTerminal.getMute();
                    }
                    if (fMuted) {
                        setSessionEvent(sSessionEvent.eSession_Mute);
                    }
                } else if (fSessionEvent != sSessionEvent.eSession_Create) {
                    if (fAmSipCall.fSoftphoneTerminal.getMuteModeIsSIPMode()) {
                        fMuted = false;
                        if (fSessionEvent != sSessionEvent.eSession_Destroy) {
                            fAmSipTask.amsessionunmute(fdid);
                        }
                    } else {
                        fMuted = fAmSipCall.fSoftphoneTerminal.getMute();
                    }
                    if (fMuted == false) {
                        if (fHolded) {
                            setSessionEvent(sSessionEvent.eSession_Held);
                        } else {
                            setSessionEvent(sSessionEvent.eSession_Active);
                        }
                    }
                }
            }
        }

        /**
         * Needs a positive did and a live state (after eSession_Destroy). It records the wish and,
         * if no request is pending and the state differs, sends one hold or off-hold request and
         * marks it pending. A wish made while a request is pending is applied later by
         * doOnCallAnswered.
         */
        public void hold(final boolean iHold) {
            if (fdid > 0 && fSessionEvent.ordinal() > sSessionEvent.eSession_Destroy.ordinal()) {
                fWantedHold = iHold;
                if (fWaitHold == 0 && fHolded != fWantedHold) {
                    if (fWantedHold) {
                        fWaitHold = 1;
                        fAmSipTask.amsessionhold(fdid, "");
                    } else {
                        fWaitHold = -1;
                        fAmSipTask.amsessionoffhold(fdid);
                    }
                }
            }
        }

        public boolean getHeld() {
            return fHolded;
        }

        public final int getSessionID() {
            return fdid;
        }

        /**
         * removeSession returns the session after it has left its old call, possibly freeing that
         * call, and addSession then takes it in.
         */
        public void mergeWithCall(AmSipCall iWithAmSipCall) {
            if (iWithAmSipCall != null && iWithAmSipCall != fAmSipCall) {
                iWithAmSipCall.addSession(fAmSipCall.removeSession(this));
            }
        }

        /**
         * Checks that iDid belongs to a session the terminal knows, then asks the engine to make
         * this session inactive. On a non-negative result it remembers iDid so doOnCallAnswered
         * sends the REFER, and returns true.
         */
        public boolean transfertTo(int iDid) {
            AmSipSession ses;
            boolean vAllow = false;
            ses =  fAmSipCall.fSoftphoneTerminal.findSessionByDID(iDid);
            if (ses != null) {
                int num = fAmSipTask.amsessioninactive(fdid);
                if (num > -1) {
                    fTransfertWith = iDid;
                    vAllow = true;
                }
            }
            return vAllow;
        }

        /**
         * Does nothing while video already runs. A forced start within 2 s of the last stop
         * becomes another stop: stopped at t=10000 ms and forced at 11500 ms gives 12000 ≥ 11500,
         * so video stops. Otherwise the state goes to VideoStart. An unforced start also lifts
         * video rejection, adds video in the engine and moves to VideoRun.
         */
        public void startVideo(boolean iForceVideoStart) {
            if (fSessionVideoEvent != AmSipCall.sSessionEvent.eSession_VideoRun) {
                if (iForceVideoStart && (fLastStopVideoTick + 2000) >= System.currentTimeMillis()) {
                    stopVideo();
                } else {
                    setVideoEvent(AmSipCall.sSessionEvent.eSession_VideoStart);
                    if (iForceVideoStart == false) {
                        fAmSipTask.amsessionrejectvideo(fdid, 0);
                        fAmSipTask.amsessionaddvideo(fdid);
                        setVideoEvent(AmSipCall.sSessionEvent.eSession_VideoRun);
                    }
                }
            }
        }

        /**
         * Stops and rejects video in the engine, then records VideoStop together with its time.
         */
        public void stopVideo() {
            fAmSipTask.amsessionstopvideo(fdid);
            fAmSipTask.amsessionrejectvideo(fdid, 1);
            setVideoEvent(AmSipCall.sSessionEvent.eSession_VideoStop);
        }

        public boolean getWaitAnswer() {
            return fWaitAnswer;
        }

        public void setWaitAnswer(boolean iWaitAnswer) {
            if (fWaitAnswer != iWaitAnswer) {
                fWaitAnswer = iWaitAnswer;
            }
        }

        public void setIsReadyToSpeech(boolean istate) { fReadyToSpeech = istate; }

        public boolean getIsReadyToSpeech() { return fReadyToSpeech; }

        /**
         * Valid from the first stored state until the session is destroyed.
         */
        public boolean isValid() {
            return (fSessionEvent != AmSipCall.sSessionEvent.eSession_Destroy && fSessionEvent != AmSipCall.sSessionEvent.eSession_nil);
        }

        public void NeedAnswer() {
            answer();
        }

        public String getReferURI() { return (fReferRemoteURI != null) ? fReferRemoteURI : ""; }

        public String getReferTerminalDst() { return (fReferRemoteTerminalDst != null) ? fReferRemoteTerminalDst : ""; }

        public void clearReferURI(){ fReferRemoteURI = null;fReferRemoteTerminalDst = null; }

        /**
         * Stops the current dialog with status 486 and announces eSession_RequestDoREFER while
         * getReferURI still returns the target. It then starts a new engine call to iRemoteURI
         * through the terminal's proxy. A positive new call id becomes the cid, and did is reset
         * to 0 to wait for a new dialog. With no URI or no terminal, the owning call is marked
         * obsolete. Always returns true.
         */
        public boolean wantReferTo(String iRemoteURI, String iCallTerminalDst) {
            fAmSipTask.amsessionstop(fcid, fdid, 486);
            fReferRemoteURI = iRemoteURI;
            fReferRemoteTerminalDst = iCallTerminalDst;
            setSessionEvent(sSessionEvent.eSession_RequestDoREFER);
            if (fAmSipCall != null) {
                if (fAmSipCall.fSoftphoneTerminal != null) {
                    if (fReferRemoteURI != null && fReferRemoteURI.length() != 0) {
                        int vCall_id = fAmSipTask.amsessionstart(fAmSipCall.fSoftphoneTerminal.getIdentity(), iRemoteURI, fAmSipCall.fSoftphoneTerminal.getProxyFullAdd(), null);
                        if (vCall_id > 0) {
                            setCID(vCall_id);
                            setDID(0);
                        }
                    } else {
                        fAmSipCall.setAsObsolete();
                    }
                } else {
                    fAmSipCall.setAsObsolete();
                }
            }
            fReferRemoteURI = null;
            fReferRemoteTerminalDst = null;
            return true;
        }

        public sSessionEvent getSessionEvent() { return fSessionEvent; }
        public sSessionEvent getSessionEventPrev() { return fSessionEventPrev; }
        public sSessionEvent getSessionVideoEvent() { return fSessionVideoEvent; }

        public boolean hasDuration() { return (fTimeActiveStart != 0); }

        /**
         * Formats the time since fTimeActiveStart: under a minute as "Ns", otherwise as h:mm:ss
         * with zero-padded minutes and seconds. E.g. 3725 s gives hours 1, mins 2 and secs 5;
         * "2:05" has length 4, so it becomes "1:02:05". Seconds are masked with 0x007fffff, and a
         * session that never started gives "0".
         */
        public String getDurationStr() {
            if (fTimeActiveStart != 0) {
                long tmp = (System.currentTimeMillis() - fTimeActiveStart) / 1000;
                int vTimeInSec = (int) (tmp & 0x007fffff);
                String vDuration = "";
                int hours;
                int mins;
                int secs;
                if (vTimeInSec < 60) {
                    vDuration = String.valueOf(vTimeInSec) + "s";
                } else {
                    hours = vTimeInSec / 3600;
                    vTimeInSec -= (hours * 3600);
                    mins = vTimeInSec / 60;
                    vTimeInSec -= (mins * 60);
                    secs = vTimeInSec;
                    String vSuffixZero1 = "";
                    String vSuffixZero2 = "";

                    String vSecsStr = String.valueOf(secs);
                    if (vSecsStr.length()==1) {
                        vSuffixZero1 = "0";
                    }
                    vDuration = String.valueOf(mins) + ":" + vSuffixZero1 + vSecsStr;
                    if (vDuration.length() == 4) {
                        vSuffixZero2 = "0"; // min have only one number
                    }
                    vDuration = String.valueOf(hours) + ":" + vSuffixZero2 + vDuration;
                }
                return vDuration;
            }
            return "0";
        }

        public long getStartTime()   { return fTimeActiveStart; }

        /**
         * Whole seconds since the start time, masked with 0x007fffff, so the result is at most
         * 8388607.
         */
        public int getDuration() {
            long vTimeInMs = (System.currentTimeMillis() - fTimeActiveStart) / 1000;
            return (int)(vTimeInMs & 0x007fffff);
        }

        /**
         * Extracts a display name from a raw peer like "\"name\" <uri>", returning the text before
         * '<' with its quotes removed. With nothing before '<', it takes the text from ':' up to
         * '@' or '>', and a leading ':' is then stripped; e.g. "<sip:100@host>" gives ":100", then
         * "100". Values without '<' are returned unchanged.
         */
        public String getPeerName() {
            String vPeerName = (fPeerName == null) ? "" : fPeerName;
            if (fPeerName != null && fPeerName.contains("<")) {
                vPeerName = fPeerName.substring(0, fPeerName.indexOf("<"));
                if (vPeerName.length() == 0) {
                    if (fPeerName.contains("@")) {
                        vPeerName = fPeerName.substring(fPeerName.indexOf(":"), fPeerName.indexOf("@"));
                    } else if (fPeerName.contains(">")) {
                        vPeerName = fPeerName.substring(fPeerName.indexOf(":"), fPeerName.indexOf(">"));
                    }
                }
                if (vPeerName.indexOf("\"") == 0) {
                    String[] vParts = vPeerName.split("\"");
                    vPeerName = vParts[1];
                }
                if (vPeerName.indexOf(":") == 0) {
                    String[] vParts = vPeerName.split(":");
                    vPeerName = vParts[1];
                }
            }
            return vPeerName;
        }

        public void setPeerNameRaw(String iPeerName) { fPeerName = iPeerName; }
        public void setServiceInfoRaw(String iServiceInfo) { fServiceInfo = iServiceInfo; }

        /**
         * Takes the text from '<' up to '>' and, if it contains '@', keeps only what lies between
         * the first ':' and '@'; e.g. "\"name\" <sip:100@host>" gives "100". Values without '<'
         * are returned unchanged.
         */
        public String getPeerNumber() {
            String vPeerNumb = (fPeerName == null) ? "" : fPeerName;
            if (fPeerName != null && fPeerName.contains("<")) {
                vPeerNumb = fPeerName.substring(fPeerName.indexOf("<"), fPeerName.indexOf(">"));
                if (vPeerNumb.length() != 0) {
                    if (vPeerNumb.contains("@")) {
                        vPeerNumb = vPeerNumb.substring(vPeerNumb.indexOf(":")+1, vPeerNumb.indexOf("@"));
                    }
                }
            }
            return vPeerNumb;
        }

        /**
         * Returns the raw service info with each "Service-info: " text removed, or "" when none is
         * set.
         */
        public String getServiceInfo() {
            String vServiceInfo = "";

            if (fServiceInfo != null) {
                vServiceInfo = fServiceInfo.replace("Service-info: ","");
            }

            return vServiceInfo;
        }

        /**
         * With iWithCode it returns the code followed by the text, e.g. code 486 with text "x"
         * gives "486 x", or "" when the code is 0. Without it, the text alone is returned.
         */
        public String getLastErrorStr(boolean iWithCode) {
            String vErrorStr = "";
            if (iWithCode) {
                if (fErrorCode != 0) {
                    vErrorStr = String.valueOf(fErrorCode);
                    if (fErrorStr != null && fErrorStr.length() != 0) vErrorStr += " " + fErrorStr;
                }
            } else {
                if (fErrorStr != null) vErrorStr = fErrorStr;
            }
            return vErrorStr;
        }

        public int getLastErrorCode() { return fErrorCode; }

        public int getQuality() { return fQuality; }

        /**
         * Rates incoming audio by comparing engine bandwidth snapshots; the first snapshot becomes
         * the baseline and sets quality to unknown. Loss sets the level: under 2% good, under 5%
         * medium, else poor. Out-of-time packets of 5% or more give medium and 15% or more poor;
         * discarded packets do the same at 5% and 10%. E.g. 200 new expected packets with 6 lost:
         * 6*100/200 = 3%, so medium. A failed query drops the baseline so the next snapshot starts
         * afresh.
         */
        public final void checkQuality() {
            long vSipAudioBandWidthStatsQuality;
            if (fdid != 0 && fInDestroy == false) {
                // Each query returns a new stats handle. The previous handle is compared against;
                // on evaluation it is released and the new one becomes the baseline, otherwise
                // the new one is released.
                vSipAudioBandWidthStatsQuality = fAmSipTask.amsessiongetaudiobandwidth(fdid);
                if (vSipAudioBandWidthStatsQuality != 0) {
                    if (fLastSipAudioBandWidthStatsQuality != 0) {
                        int vCurrNbExpectedPacket = fAmSipTask.amsessionbandwidthgetvalue(vSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_expected);
                        int vQualityEvalNbPackets = vCurrNbExpectedPacket - fLastNbExpectedPacket;
                        // Quality is evaluated only after more than 50 new expected packets since
                        // the last evaluation. Smaller steps keep the quality and the stats
                        // baseline.
                        if (vQualityEvalNbPackets > 50) {
                            // Re-reads the expected count from the new snapshot, so the next
                            // baseline matches the handle kept below.
                            fLastNbExpectedPacket = fAmSipTask.amsessionbandwidthgetvalue(vSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_expected);
                            // Integer percent; vQualityEvalNbPackets is over 50 here, so the
                            // division never hits zero.
                            int vPourcentLost = fAmSipTask.amsessionbandwidthcalcdiff(vSipAudioBandWidthStatsQuality, fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_packetloss) * 100 / vQualityEvalNbPackets;
                            int vQuality;
                            if (vPourcentLost < 2) {
                                vQuality = eQualityIsGood;
                            } else {
                                if (vPourcentLost < 5) {
                                    vQuality = eQualityIsMedium;
                                } else {
                                    vQuality = eQualityIsPoor;
                                }
                            }
                            // Late and discarded packets can only lower the quality
                            if (vQuality != eQualityIsPoor) {
                                vPourcentLost = fAmSipTask.amsessionbandwidthcalcdiff(vSipAudioBandWidthStatsQuality, fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_outoftime) * 100 / vQualityEvalNbPackets;
                                if (vPourcentLost >= 5) {
                                    if (vPourcentLost < 15) {
                                        vQuality = eQualityIsMedium;
                                    } else {
                                        vQuality = eQualityIsPoor;
                                    }
                                }
                            }
                            if (vQuality != eQualityIsPoor) {
                                vPourcentLost = fAmSipTask.amsessionbandwidthcalcdiff(vSipAudioBandWidthStatsQuality, fLastSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_discarded) * 100 / vQualityEvalNbPackets;
                                if (vPourcentLost >= 5) {
                                    if (vPourcentLost < 10) {
                                        vQuality = eQualityIsMedium;
                                    } else {
                                        vQuality = eQualityIsPoor;
                                    }
                                }
                            }
                            fQuality = vQuality;
                            fAmSipTask.ambandwidthrelease(fLastSipAudioBandWidthStatsQuality);
                            fLastSipAudioBandWidthStatsQuality = vSipAudioBandWidthStatsQuality;
                        } else {
                            fAmSipTask.ambandwidthrelease(vSipAudioBandWidthStatsQuality);
                        }
                    } else {
                        fQuality = eQualityIsUnknown;
                        fLastNbExpectedPacket = fAmSipTask.amsessionbandwidthgetvalue(vSipAudioBandWidthStatsQuality, AmsipTask.eBandwidthfield_incoming_expected);
                        fLastSipAudioBandWidthStatsQuality = vSipAudioBandWidthStatsQuality;
                    }
                } else {
                    if (fLastSipAudioBandWidthStatsQuality != 0) {
                        fAmSipTask.ambandwidthrelease(fLastSipAudioBandWidthStatsQuality);
                    }
                    fLastSipAudioBandWidthStatsQuality = 0;
                    fLastNbExpectedPacket = 0;
                }
            }
        }

        /**
         * Records the code and text, reports eSession_Error and, when fatal, frees the session
         * and, if it was the last one, its call.
         */
        public void setSessionError(int iErrorCode, String iErrorStr, boolean IsAFatalError) {
            if (fSessionEvent != AmSipCall.sSessionEvent.eSession_Error) {
                fErrorCode = iErrorCode;
                fErrorStr = iErrorStr;
                setSessionEvent(AmSipCall.sSessionEvent.eSession_Error);
                if (IsAFatalError) {
                    Free();
                }
            }
        }
    }
}
