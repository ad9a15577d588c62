/*
 * Keeps per-feature loading state for a fixed set of call-service features keyed by integer
 * command ids, plus static helpers that copy, compare and match the xsi library's feature data
 * objects. Each listed id maps through getFeature and setFeature to one LoaderDataEntry slot,
 * which holds an atomic load status, a supported flag, a data object and a matched flag. The
 * status, flag and data accessors reach that entry through getFeature. A loader claims a feature
 * with requestLoading, stores data with setFeatureData and marks it with Loaded. clearFeatureData
 * returns the feature to the unloaded state so it can be claimed again. The copyFrom overloads
 * that hold lists rebuild the target's lists with fresh element copies, the equals overloads
 * compare field by field and list element by element in order, and the isDataMatched overloads
 * test whether a feature's settings point at a given number using PhoneNumberUtils.compare.
 */
package org.belrito.mobilelinkcore.util;

import android.telephony.PhoneNumberUtils;

import com.belrito.android.xsilibrary.core.BroadWorksAnywhereData;
import com.belrito.android.xsilibrary.core.BroadWorksAnywhereLocData;
import com.belrito.android.xsilibrary.core.BroadWorksMobilityData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceGreetingsData;
import com.belrito.android.xsilibrary.core.BroadWorksVoiceMailData;
import com.belrito.android.xsilibrary.core.CallCenterData;
import com.belrito.android.xsilibrary.core.CallCenterQueueData;
import com.belrito.android.xsilibrary.core.CallCenterUnavailableCodesData;
import com.belrito.android.xsilibrary.core.CallForwardData;
import com.belrito.android.xsilibrary.core.SequentialRingCriteriaData;
import com.belrito.android.xsilibrary.core.SequentialRingData;
import com.belrito.android.xsilibrary.core.SequentialRingLocationData;
import com.belrito.android.xsilibrary.core.SimRingData;
import com.belrito.android.xsilibrary.core.SimRingLocData;

import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds one LoaderDataEntry per feature, all created in the constructor, so a fresh instance
 * answers every listed id with an unloaded, unsupported, empty entry. Instance state lives only in
 * these slots. Every copyFrom, equals and isDataMatched overload is static and so touches no slot,
 * which means those helpers work without an instance.
 */
public class LoaderData {
    // the current data based on the command
    private volatile LoaderDataEntry dnd = null;
    /**
     * Each field is one feature's slot, reached only through the switches in getFeature and
     * setFeature. Being volatile, a slot replaced by setFeature on one thread is seen by the next
     * getFeature on another. That applies to the slot reference only, not to the entry's own
     * fields; status is separately an AtomicLong.
     */
    private volatile LoaderDataEntry callFwdAlways = null;
    private volatile LoaderDataEntry callFwdNoAnswer = null;
    private volatile LoaderDataEntry callFwdBusy = null;
    private volatile LoaderDataEntry callFwdNotReachable = null;
    private volatile LoaderDataEntry remoteOffice = null;
    private volatile LoaderDataEntry callingIdBlocking = null;
    private volatile LoaderDataEntry broadworksAnywhere = null;
    private volatile LoaderDataEntry broadworksMobility = null;
    private volatile LoaderDataEntry license19 = null;
    private volatile LoaderDataEntry simRing = null;
    private volatile LoaderDataEntry seqRing = null;
    private volatile LoaderDataEntry callCenter = null;
    private volatile LoaderDataEntry basicCallLogs = null;
    private volatile LoaderDataEntry enhancedCallLogs = null;
    private volatile LoaderDataEntry voiceManagement = null;
    private volatile LoaderDataEntry voiceGreetings = null;
    private volatile LoaderDataEntry voiceMessages = null;

    // command ids of the features, in the same order as featureNames
    public static int[] featureSetCommands = { 200,
            201,
            202,
            203,
            204,
            205,
            206,
            207,
            208,
            210,
            211,
            213,
            216,
            217,
            218,
            214,
            220,
            221 };

    /**
     * Parallel to featureSetCommands: the name at index i labels the id at index i, so both arrays
     * must keep the same length (18) and the same order when a feature is added. For example,
     * index 15 pairs id 214 with "Voice Management", so 214 sits after 218 in the id list rather
     * than in numeric order.
     */
    public static String[] featureNames = { "Do Not Disturb",
            "Call Forwarding Always", "Call Forwarding No Answer",
            "Call Forwarding Busy", "Call Forwarding Not Reachable",
            "Remote Office", "Calling Line ID Delivery Blocking",
            "BroadWorks Anywhere", "BroadWorks Mobility", "Client License 19",
            "Simultaneous Ring Personal", "Sequential Ring", "Call Center -",
            "Basic Call Logs", "Enhanced Call Logs", "Voice Management",
            "Greetings", "Visual Voice Mail" };

    /**
     * Maps a command id to its slot with a switch over the 18 ids in featureSetCommands. Ids not
     * listed there, such as 209, 212, 215 or 219, fall to the default and yield null.
     * clearFeatureData and clearAllSupportedFlags test for that null. Loaded, isFeatureLoaded,
     * requestLoading and the get/set accessors call straight through, so an unlisted id passed to
     * them throws NullPointerException.
     */
    public LoaderDataEntry getFeature(int feature) {
        LoaderDataEntry entry;
        switch (feature) {
        case 200:
            entry = dnd;
            break;
        case 201:
            entry = callFwdAlways;
            break;
        case 202:
            entry = callFwdNoAnswer;
            break;
        case 203:
            entry = callFwdBusy;
            break;
        case 204:
            entry = callFwdNotReachable;
            break;
        case 205:
            entry = remoteOffice;
            break;
        case 206:
            entry = callingIdBlocking;
            break;
        case 207:
            entry = broadworksAnywhere;
            break;
        case 208:
            entry = broadworksMobility;
            break;
        case 210:
            entry = license19;
            break;
        case 211:
            entry = simRing;
            break;
        case 213:
            entry = seqRing;
            break;
        case 214:
            entry = voiceManagement;
            break;
        case 216:
            entry = callCenter;
            break;
        case 217:
            entry = basicCallLogs;
            break;
        case 218:
            entry = enhancedCallLogs;
            break;
        case 220:
            entry = voiceGreetings;
            break;
        case 221:
            entry = voiceMessages;
            break;
        // Unknown ids give null rather than an exception, which is what lets the clear methods
        // skip them with a null test.
        default:
            entry = null;
        }
        return entry;
    }

    /**
     * Replaces the slot for a listed id with the given entry. Its status, flags and data then come
     * from whatever that entry already holds. Passing null empties the slot, after which
     * getFeature returns null for that id. An unlisted id falls to the default branch and nothing
     * is stored.
     */
    public void setFeature(int feature, LoaderDataEntry entry) {
        switch (feature) {
        case 200:
            dnd = entry;
            break;
        case 201:
            callFwdAlways = entry;
            break;
        case 202:
            callFwdNoAnswer = entry;
            break;
        case 203:
            callFwdBusy = entry;
            break;
        case 204:
            callFwdNotReachable = entry;
            break;
        case 205:
            remoteOffice = entry;
            break;
        case 206:
            callingIdBlocking = entry;
            break;
        case 207:
            broadworksAnywhere = entry;
            break;
        case 208:
            broadworksMobility = entry;
            break;
        case 210:
            license19 = entry;
            break;
        case 211:
            simRing = entry;
            break;
        case 213:
            seqRing = entry;
            break;
        case 214:
            voiceManagement = entry;
            break;
        case 216:
            callCenter = entry;
            break;
        case 217:
            basicCallLogs = entry;
            break;
        case 218:
            enhancedCallLogs = entry;
            break;
        case 220:
            voiceGreetings = entry;
            break;
        case 221:
            voiceMessages = entry;
            break;
        default:
            break;
        }
    }

    // status to check if currently loading
    final long NOTLOADED = 0;
    /**
     * The three values used in each entry's status. A feature moves from NOTLOADED to LOADING only
     * through requestLoading, to LOADED through Loaded, and back to NOTLOADED through
     * clearFeatureData. Field initializers run before the constructor body, so these hold their
     * values when the entries are created.
     */
    final long LOADING = 1;
    final long LOADED = 2;

    /**
     * Creates a separate entry for each of the 18 slots, so getFeature returns non-null for every
     * listed id until setFeature puts null in a slot. Each new entry starts with status NOTLOADED,
     * bSupported false, data null and bDataMatched false, from LoaderDataEntry's field
     * initializers.
     */
    public LoaderData() {
        dnd = new LoaderDataEntry();
        callFwdAlways = new LoaderDataEntry();
        callFwdNoAnswer = new LoaderDataEntry();
        callFwdBusy = new LoaderDataEntry();
        callFwdNotReachable = new LoaderDataEntry();
        remoteOffice = new LoaderDataEntry();
        callingIdBlocking = new LoaderDataEntry();
        broadworksAnywhere = new LoaderDataEntry();
        broadworksMobility = new LoaderDataEntry();
        license19 = new LoaderDataEntry();
        simRing = new LoaderDataEntry();
        seqRing = new LoaderDataEntry();
        callCenter = new LoaderDataEntry();
        basicCallLogs = new LoaderDataEntry();
        enhancedCallLogs = new LoaderDataEntry();
        voiceManagement = new LoaderDataEntry();
        voiceGreetings = new LoaderDataEntry();
        voiceMessages = new LoaderDataEntry();
    }

    /**
     * Sets the status to LOADED unconditionally, without checking that requestLoading claimed the
     * feature first, so a NOTLOADED entry also jumps straight to LOADED. The id must be one listed
     * in featureSetCommands.
     */
    public void Loaded(int feature) {
        getFeature(feature).status.set(LOADED);
    }

    /**
     * True only when status is exactly LOADED. A feature still LOADING reads as not loaded, so
     * this alone cannot tell "never requested" from "in progress".
     */
    public boolean isFeatureLoaded(int feature) {
        return getFeature(feature).status.get() == LOADED;
    }

    /**
     * Claims a feature's load by an atomic compare-and-set from NOTLOADED to LOADING, so among
     * callers racing on one id just one gets true. It returns false while the status is LOADING or
     * LOADED. For example, a first call returns true and a second returns false; after
     * clearFeatureData, a third call returns true again.
     */
    public boolean requestLoading(int feature) {
        return getFeature(feature).status.compareAndSet(NOTLOADED, LOADING);
    }

    /**
     * Reads the matched flag, which only setFeatureDataMatched sets and clearFeatureData resets to
     * false. The static isDataMatched overloads compute such results, but nothing here writes them
     * into this flag on its own.
     */
    public boolean isFeatureDataMatched(int feature) {
        return getFeature(feature).bDataMatched;
    }

    /**
     * Stores the given result as is; it stays until clearFeatureData or another call here replaces
     * it.
     */
    public void setFeatureDataMatched(int feature, boolean dataMatched) {
        getFeature(feature).bDataMatched = dataMatched;
    }

    /**
     * Reads the supported flag. clearFeatureData leaves it alone, so support survives a data
     * clear; only setFeatureSupported and clearAllSupportedFlags change it.
     */
    public boolean isFeatureSupported(int feature) {
        return getFeature(feature).bSupported;
    }

    /**
     * Sets the flag for one id. Unlike clearAllSupportedFlags, an unlisted id here throws because
     * getFeature returns null.
     */
    public void setFeatureSupported(int feature, boolean featureSupported) {
        getFeature(feature).bSupported = featureSupported;
    }

    /**
     * Returns the stored payload typed as Object, so the caller must cast it to that feature's
     * data type. The value is null before setFeatureData is called and again after
     * clearFeatureData.
     */
    public Object getFeatureData(int feature) {
        return getFeature(feature).data;
    }

    /**
     * Stores the reference itself, so later changes to that object show through getFeatureData.
     * Storing data does not touch the status, which Loaded moves.
     */
    public void setFeatureData(int feature, Object featuredata) {
        getFeature(feature).data = featuredata;
    }

    /**
     * Returns one feature to its initial unloaded state so requestLoading can claim it again:
     * status goes to NOTLOADED, the matched flag to false and the data to null. bSupported is
     * kept. An unlisted id, or a slot set to null, is skipped by the null test instead of
     * throwing.
     */
    public void clearFeatureData(int feature) {
        if (getFeature(feature) != null) {
            getFeature(feature).status.set(NOTLOADED);
            getFeature(feature).bDataMatched = false;
            getFeature(feature).data = null;
        }
    }

    /**
     * Walks every id in featureSetCommands and clears only the supported flag, leaving status,
     * data and matched flags as they are. The null test skips any slot that setFeature has
     * emptied.
     */
    public void clearAllSupportedFlags() {
        for (int i = 0; i < featureSetCommands.length; ++i) {
            if (getFeature(featureSetCommands[i]) != null) {
                getFeature(featureSetCommands[i]).bSupported = false;
            }
        }
    }

    /**
     * Runs clearFeatureData for every listed id, so all features become claimable again while
     * their supported flags stay unchanged; clearAllSupportedFlags handles those.
     */
    public void clearAllFeaturesData() {
        for (int i = 0; i < featureSetCommands.length; ++i) {
            clearFeatureData(featureSetCommands[i]);
        }
    }

    // copy the from data to the to data making a deep copy as necessary
    // clear out the data
    public static void copyFrom(BroadWorksAnywhereData toData,
            BroadWorksAnywhereData fromData) {
        // A null source resets the target: alert-all goes false and the location list becomes
        // null. Otherwise the target keeps its own list object, empties it and refills it with a
        // fresh BroadWorksAnywhereLocData per source location, so the two objects share no list or
        // element. A source whose list is null still leaves an empty, non-null list in the target.
        // For example, copying {alert=true, locations=null} gives {alert=true, locations=[]},
        // which equals then treats as different from the source.
        if (fromData == null) {
            toData.setAlertAllLocations(false);
            toData.setLocations(null);
        } else {
            toData.setAlertAllLocations(fromData.shouldAlertAllLocations());
            // Creating the list when absent lets the clear and add steps below assume a non-null
            // target list.
            if (toData.getLocations() == null) {
                toData.setLocations(new ArrayList<BroadWorksAnywhereLocData>());
            }
            if (!toData.getLocations().isEmpty()) {
                toData.getLocations().clear();
            }
            if (fromData.getLocations() != null) {
                BroadWorksAnywhereLocData bwAnywhereloc;
                for (int i = 0; i < fromData.getLocations().size(); ++i) {
                    bwAnywhereloc = new BroadWorksAnywhereLocData();
                    // A null element in the source list leaves the fresh location at its
                    // constructor defaults, because the per-location copyFrom does nothing for a
                    // null source. The target list therefore receives an object for every source
                    // element.
                    copyFrom(bwAnywhereloc, fromData.getLocations().get(i));
                    toData.getLocations().add(bwAnywhereloc);
                }
            }
        }
    }

    // copy the from data to the to data
    public static void copyFrom(BroadWorksAnywhereLocData toData,
            BroadWorksAnywhereLocData fromData) {
        // Copies all six location fields. Unlike the other copyFrom overloads, a null source
        // leaves the target unchanged instead of resetting it.
        if (fromData != null) {
            toData.setActive(fromData.isActive());
            toData.setAnswerConfirmation(fromData.hasAnswerConfirmation());
            toData.setCallControl(fromData.hasCallControl());
            toData.setUseDiversionInhibitor(fromData.useDiversionInhibitor());
            toData.setDescription(fromData.getDescription());
            toData.setTelephoneNumber(fromData.getTelephoneNumber());
        }
    }

    // copy the from data to the to data making a deep copy as necessary
    // reset all fields if null
    public static void copyFrom(BroadWorksMobilityData toData,
            BroadWorksMobilityData fromData) {
        // A null source resets every field to null or false. Otherwise all eight fields are
        // assigned directly, as this type has no list to rebuild.
        if (fromData == null) {
            toData.setMobilePhoneNumber(null);
            toData.setPhonesToRing(null);
            toData.setActive(false);
            toData.setToAlertClickToDialCalls(false);
            toData.setToAlertGroupPagingCalls(false);
            toData.setHasCallControl(false);
            toData.setToUseDiversionInhibitor(false);
            toData.setHasAnswerConfirmation(false);
        } else {
            toData.setMobilePhoneNumber(fromData.getMobilePhoneNumber());
            toData.setPhonesToRing(fromData.getPhonesToRing());
            toData.setActive(fromData.isActive());
            toData.setToAlertClickToDialCalls(fromData
                    .toAlertClickToDialCalls());
            toData.setToAlertGroupPagingCalls(fromData
                    .toAlertGroupPagingCalls());
            toData.setHasCallControl(fromData.hasCallControl());
            toData.setToUseDiversionInhibitor(fromData
                    .toUseDiversionInhibitor());
            toData.setHasAnswerConfirmation(fromData.hasAnswerConfirmation());
        }
    }

    // copy the from data to the to data making a deep copy as necessary
    public static void copyFrom(CallCenterData toData, CallCenterData fromData) {
        // A null source sets the ACD state, unavailable code, queue list and codes holder to null.
        // Otherwise the scalars are assigned and the queue list is emptied and refilled with fresh
        // CallCenterQueueData copies. The unavailable-codes holder is kept or created, and its two
        // flags and two string lists are copied element by element, so the target owns its own
        // lists.
        if (fromData == null) {
            toData.setAgentACDState(null);
            toData.setAgentUnavailableCode(null);
            toData.setCallCenterQueues(null);
            toData.setUnavailableCodesData(null);
        } else {
            toData.setAgentACDState(fromData.getAgentACDState());
            toData.setAgentUnavailableCode(fromData.getAgentUnavailableCode());

            // Ensures a queue list exists so the clear and add below can run. As with the other
            // list copies, a source with no queue list leaves the target with an empty list rather
            // than null.
            if (toData.getCallCenterQueues() == null) {
                toData.setCallCenterQueues(new ArrayList<CallCenterQueueData>());
            }

            if (!toData.getCallCenterQueues().isEmpty()) {
                toData.getCallCenterQueues().clear();
            }

            if (fromData.getCallCenterQueues() != null) {
                CallCenterQueueData callCenterQueue;
                for (int i = 0; i < fromData.getCallCenterQueues().size(); ++i) {
                    callCenterQueue = new CallCenterQueueData();
                    // Each queue is copied into a new object, so later edits to the target's
                    // queues do not reach the source's queues.
                    copyFrom(callCenterQueue, fromData.getCallCenterQueues()
                            .get(i));
                    toData.getCallCenterQueues().add(callCenterQueue);
                }
            }

            toData.setAgentUnavailableCode(fromData.getAgentUnavailableCode());
            // A source with no unavailable-codes holder leaves the target with none; otherwise a
            // holder is created when the target has none, so the following null check passes.
            if (fromData.getUnavailableCodesData() == null) {
                toData.setUnavailableCodesData(null);
            } else if (toData.getUnavailableCodesData() == null) {
                toData.setUnavailableCodesData(new CallCenterUnavailableCodesData());
            }
            // This branch runs only when the source has a holder, since a null source holder set
            // the target's to null just above. That is what lets the reads of
            // fromData.getUnavailableCodesData() inside go without a null test.
            if (toData.getUnavailableCodesData() != null) {
                toData.getUnavailableCodesData().setEnableAgentUnavailableCodes(
                        fromData.getUnavailableCodesData()
                                .isEnableAgentUnavailableCodes());
                toData.getUnavailableCodesData()
                        .setForceUseOfAgentUnavailableCodes(
                                fromData.getUnavailableCodesData()
                                        .isForceUseOfAgentUnavailableCodes());

                // Each of the two string lists is reused when present, emptied, then filled in
                // source order; the strings themselves are added by reference.
                if (toData.getUnavailableCodesData().getUnavailableCodes() == null) {
                    toData.getUnavailableCodesData().setUnavailableCodes(
                            new ArrayList<String>());
                }
                if (!toData.getUnavailableCodesData().getUnavailableCodes()
                        .isEmpty()) {
                    toData.getUnavailableCodesData().getUnavailableCodes()
                            .clear();
                }
                // A source holder whose codes list is null still leaves the target with an empty
                // codes list; the description list below behaves the same way.
                if (fromData.getUnavailableCodesData().getUnavailableCodes() != null) {
                    for (int i = 0; i < fromData.getUnavailableCodesData()
                            .getUnavailableCodes().size(); ++i) {
                        toData.getUnavailableCodesData().getUnavailableCodes()
                                .add(fromData.getUnavailableCodesData()
                                        .getUnavailableCodes().get(i));
                    }
                }

                if (toData.getUnavailableCodesData().getUnavailableDesc() == null) {
                    toData.getUnavailableCodesData().setUnavailableDesc(
                            new ArrayList<String>());
                }
                if (!toData.getUnavailableCodesData().getUnavailableDesc()
                        .isEmpty()) {
                    toData.getUnavailableCodesData().getUnavailableDesc()
                            .clear();
                }
                if (fromData.getUnavailableCodesData().getUnavailableDesc() != null) {
                    for (int i = 0; i < fromData.getUnavailableCodesData()
                            .getUnavailableDesc().size(); ++i) {
                        toData.getUnavailableCodesData().getUnavailableDesc()
                                .add(fromData.getUnavailableCodesData()
                                        .getUnavailableDesc().get(i));
                    }
                }
            }
        }
    }

    // copy the from data to the to data
    public static void copyFrom(CallCenterQueueData toData,
            CallCenterQueueData fromData) {
        // Copies the four queue fields; a null source resets them to null and false.
        if (fromData == null) {
            toData.setServiceUserId(null);
            toData.setPhoneNumber(null);
            toData.setAvailable(false);
            toData.setLogOffAllowed(false);
        } else {
            toData.setServiceUserId(fromData.getServiceUserId());
            toData.setPhoneNumber(fromData.getPhoneNumber());
            toData.setAvailable(fromData.isAvailable());
            toData.setLogOffAllowed(fromData.isLogOffAllowed());
        }
    }

    // copy the from data to the to data making a deep copy as necessary
    // clear out the data
    public static void copyFrom(SequentialRingData toData,
            SequentialRingData fromData) {
        // A null source zeros the four settings and sets both lists to null. Otherwise the
        // location and criteria lists are each emptied and refilled with fresh copies, locations
        // first. A null source list still leaves an empty list in the target. For example, a
        // source with 2 locations and a null criteria list gives a target with 2 new location
        // objects and an empty criteria list.
        if (fromData == null) {
            toData.setToRingBaseLocationFirst(false);
            toData.setBaseLocationNumberOfRings(0);
            toData.setToContinueIfBaseLocationIsBusy(false);
            toData.setMayCallerStopSearch(false);
            toData.setSeqRingLocations(null);
            toData.setSeqRingCriterias(null);
        } else {
            toData.setToRingBaseLocationFirst(fromData
                    .toRingBaseLocationFirst());
            toData.setBaseLocationNumberOfRings(fromData
                    .getBaseLocationNumberOfRings());
            toData.setToContinueIfBaseLocationIsBusy(fromData
                    .toContinueIfBaseLocationIsBusy());
            toData.setMayCallerStopSearch(fromData.mayCallerStopSearch());
            if (toData.getSeqRingLocations() == null) {
                toData.setSeqRingLocations(new ArrayList<SequentialRingLocationData>());
            }
            if (!toData.getSeqRingLocations().isEmpty()) {
                toData.getSeqRingLocations().clear();
            }
            if (fromData.getSeqRingLocations() != null) {
                SequentialRingLocationData seqRingLocationData;
                for (int i = 0; i < fromData.getSeqRingLocations().size(); ++i) {
                    seqRingLocationData = new SequentialRingLocationData();
                    // A null source element yields a location reset to no confirmation, 0 rings
                    // and a null address, because the location copyFrom resets on a null source.
                    copyFrom(seqRingLocationData,
                            fromData.getSeqRingLocations().get(i));
                    toData.getSeqRingLocations().add(seqRingLocationData);
                }
            }

            if (toData.getSeqRingCriterias() == null) {
                toData.setSeqRingCriterias(new ArrayList<SequentialRingCriteriaData>());
            }
            if (!toData.getSeqRingCriterias().isEmpty()) {
                toData.getSeqRingCriterias().clear();
            }
            if (fromData.getSeqRingCriterias() != null) {
                SequentialRingCriteriaData seqRingCriteriaData;
                for (int i = 0; i < fromData.getSeqRingCriterias().size(); ++i) {
                    seqRingCriteriaData = new SequentialRingCriteriaData();
                    copyFrom(seqRingCriteriaData,
                            fromData.getSeqRingCriterias().get(i));
                    toData.getSeqRingCriterias().add(seqRingCriteriaData);
                }
            }
        }
    }

    // copy the from data to the to data
    public static void copyFrom(SequentialRingLocationData toData,
            SequentialRingLocationData fromData) {
        // Copies the confirmation flag, ring count and address; a null source resets them to
        // false, 0 and null.
        if (fromData == null) {
            toData.setAnswerConfirmationRequired(false);
            toData.setNumberOfRings(0);
            toData.setAddress(null);
        } else {
            toData.setAnswerConfirmationRequired(fromData
                    .isAnswerConfirmationRequired());
            toData.setNumberOfRings(fromData.getNumberOfRings());
            toData.setAddress(fromData.getAddress());
        }
    }

    // copy the from data to the to data
    public static void copyFrom(SequentialRingCriteriaData toData,
            SequentialRingCriteriaData fromData) {
        // Copies the active flag and criteria name; a null source resets them to false and null.
        if (fromData == null) {
            toData.setActive(false);
            toData.setCriteriaName(null);
        } else {
            toData.setActive(fromData.isActive());
            toData.setCriteriaName(fromData.getCriteriaName());
        }
    }

    // copy the from data to the to data making a deep copy as necessary
    // clear out the data
    public static void copyFrom(SimRingData toData, SimRingData fromData) {
        // A null source clears both flags and sets the item list to null. Otherwise the flags are
        // copied and the target's item list is emptied and refilled with new SimRingLocData
        // copies, ending non-null even when the source list is null.
        if (fromData == null) {
            toData.setEnabled(false);
            toData.setDoNotRing(false);
            toData.setSimRingItems(null);
        } else {
            toData.setEnabled(fromData.isEnabled());
            toData.setDoNotRing(fromData.isDoNotRing());
            if (toData.getSimRingItems() == null) {
                toData.setSimRingItems(new ArrayList<SimRingLocData>());
            }
            if (!toData.getSimRingItems().isEmpty()) {
                toData.getSimRingItems().clear();
            }
            if (fromData.getSimRingItems() != null) {
                SimRingLocData simRingloc;
                for (int i = 0; i < fromData.getSimRingItems().size(); ++i) {
                    simRingloc = new SimRingLocData();
                    // A null element in the source list becomes a location with no confirmation
                    // and a null address, because the item copyFrom resets on a null source.
                    copyFrom(simRingloc, fromData.getSimRingItems().get(i));
                    toData.getSimRingItems().add(simRingloc);
                }
            }
        }
    }

    // copy the from data to the to data
    public static void copyFrom(SimRingLocData toData, SimRingLocData fromData) {
        // Copies the two location fields, or resets them to false and null for a null source.
        if (fromData == null) {
            toData.setAnswerConfirmationRequired(false);
            toData.setAddress(null);
        } else {
            toData.setAnswerConfirmationRequired(fromData
                    .isAnswerConfirmationRequired());
            toData.setAddress(fromData.getAddress());
        }
    }

    /**
     * Assigns the fourteen voicemail settings one to one. A null source sets every flag to false
     * and the processing value to null. It sets the three e-mail fields and the transfer number to
     * empty strings rather than null.
     */
    public static void copyFrom(BroadWorksVoiceMailData toData,
            BroadWorksVoiceMailData fromData) {
        if (fromData == null) {
            toData.setActive(false);
            toData.setCarbonCopyEmail("");
            toData.setNotifyMeEmail("");
            toData.setProcessing(null);
            toData.setSendUnansweredCalls(false);
            toData.setToRedirectOutOfPrimaryZoneToVoiceMail(false);
            toData.setToSendAllCalls(false);
            toData.setToSendBusyCalls(false);
            toData.setToSendCarbonCopyVoiceMessage(false);
            toData.setToSendVoiceMessageNotifyEmail(false);
            toData.setToTransferOnZeroToPhoneNumber(false);
            toData.setTransferPhoneNumber("");
            toData.setUsePhoneMessageWaitingIndicator(false);
            toData.setVoiceMessageDeliveryEmailAddress("");
        } else {
            toData.setActive(fromData.isActive());
            toData.setCarbonCopyEmail(fromData.getCarbonCopyEmail());
            toData.setNotifyMeEmail(fromData.getNotifyMeEmail());
            toData.setProcessing(fromData.getProcessing());
            toData.setSendUnansweredCalls(fromData.isToSendUnansweredCalls());
            toData.setToRedirectOutOfPrimaryZoneToVoiceMail(fromData
                    .toRedirectOutOfPrimaryZoneToVoiceMail());
            toData.setToSendAllCalls(fromData.toSendAllCalls());
            toData.setToSendBusyCalls(fromData.toSendBusyCalls());
            toData.setToSendCarbonCopyVoiceMessage(fromData
                    .toSendCarbonCopyVoiceMessage());
            toData.setToSendVoiceMessageNotifyEmail(fromData
                    .toSendVoiceMessageNotifyEmail());
            toData.setToTransferOnZeroToPhoneNumber(fromData
                    .toTransferOnZeroToPhoneNumber());
            toData.setTransferPhoneNumber(fromData.getTransferPhoneNumber());
            toData.setUsePhoneMessageWaitingIndicator(fromData
                    .toUsePhoneMessageWaitingIndicator());
            toData.setVoiceMessageDeliveryEmailAddress(fromData
                    .getVoiceMessageDeliveryEmailAddress());
        }
    }

    /**
     * Copies the five greeting settings. A null source does not zero everything:
     * disconnect-after-greetings is set true and the ring count to 3, while the other two flags go
     * false and the forwarding number goes to null.
     */
    public static void copyFrom(BroadWorksVoiceGreetingsData toData,
            BroadWorksVoiceGreetingsData fromData) {
        if (fromData == null) {
            toData.setDisableMessageDeposit(false);
            toData.setDisconnectAfterCallGreetings(true);
            toData.setForwardAfterGreeting(false);
            toData.setForwardAfterGreetingTelephone(null);
            toData.setNbRingsBeforeGreetings(3);
        } else {
            toData.setDisableMessageDeposit(fromData
                    .getDisableMessageDeposit());
            toData.setDisconnectAfterCallGreetings(fromData
                    .getDisconnectAfterCallGreetings());
            toData.setForwardAfterGreeting(fromData.getForwardAfterGreeting());
            toData.setForwardAfterGreetingTelephone(fromData
                    .getForwardAfterGreetingTelephone());
            toData.setNbRingsBeforeGreetings(fromData
                    .getNbRingsBeforeGreetings());
        }
    }

    // compare the two sets of data for anywhere if they are the same
    public static boolean equals(BroadWorksAnywhereData leftData,
            BroadWorksAnywhereData rightData) {
        // Two objects are equal when the alert-all flag matches, the location lists are both null
        // or of equal size, and each pair of locations at the same index is equal. The comparison
        // is order-sensitive: [A, B] and [B, A] fail at index 0 even though they hold the same
        // locations. A null list and an empty list differ, since only null against null passes the
        // null test.
        boolean bEquals = false;
        if (leftData == null) {
            // only equal if the other side is also null
            bEquals = (rightData == null);
        } else if (leftData.shouldAlertAllLocations() != rightData
                .shouldAlertAllLocations()
                || ((leftData.getLocations() == null) && (rightData
                        .getLocations() != null))
                || ((leftData.getLocations() != null) && (rightData
                        .getLocations() == null))
                || ((leftData.getLocations() != null) && (leftData
                        .getLocations().size() != rightData.getLocations()
                        .size()))) {
            bEquals = false;
        } else {
            bEquals = true;
            // Only the left list needs a null test here, because the condition above already ruled
            // out one null and one non-null list.
            if (leftData.getLocations() != null) {
                for (int i = 0; i < leftData.getLocations().size(); ++i) {
                    if (!equals(leftData.getLocations().get(i), rightData
                            .getLocations().get(i))) {
                        bEquals = false;
                        break;
                    }
                }
            }
        }
        return bEquals;
    }

    // compare the two sets of data for anywhere loc if they are the same
    public static boolean equals(BroadWorksAnywhereLocData leftData,
            BroadWorksAnywhereLocData rightData) {
        // Compares description and telephone number with the null-safe equals(String, String),
        // then the four flags with ==. A null left side matches only a null right side.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return (equals(leftData.getDescription(), rightData.getDescription())
                && equals(leftData.getTelephoneNumber(),
                        rightData.getTelephoneNumber())
                && (leftData.isActive() == rightData.isActive())
                && (leftData.hasAnswerConfirmation() == rightData
                        .hasAnswerConfirmation())
                && (leftData.hasCallControl() == rightData.hasCallControl())
                && (leftData.useDiversionInhibitor() == rightData
                        .useDiversionInhibitor()));
    }

    // compare the two sets of data for mobility if they are the same
    public static boolean equals(BroadWorksMobilityData leftData,
            BroadWorksMobilityData rightData) {
        // Compares the two strings null-safely and the six flags with ==. The phones-to-ring value
        // is compared exactly, case included, whereas isDataMatched reads it case-insensitively.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return (equals(leftData.getMobilePhoneNumber(),
                rightData.getMobilePhoneNumber())
                && equals(leftData.getPhonesToRing(),
                        rightData.getPhonesToRing())
                && (leftData.isActive() == rightData.isActive())
                && (leftData.toAlertClickToDialCalls() == rightData
                        .toAlertClickToDialCalls())
                && (leftData.toAlertGroupPagingCalls() == rightData
                        .toAlertGroupPagingCalls())
                && (leftData.hasCallControl() == rightData.hasCallControl())
                && (leftData.toUseDiversionInhibitor() == rightData
                        .toUseDiversionInhibitor()) && (leftData
                .hasAnswerConfirmation() == rightData.hasAnswerConfirmation()));
    }

    // compare the two sets of data for call center if they are the same
    public static boolean equals(CallCenterData leftData,
            CallCenterData rightData) {
        // Checks the ACD state and unavailable code with the equals overload matching their type,
        // and the codes holder with the CallCenterUnavailableCodesData overload. It then compares
        // the queue lists by null-ness, size and element by element in order. Any one difference,
        // such as two queues swapped in position, gives false.
        boolean bEquals = false;
        if (leftData == null) {
            // only equal if the other side is also null
            bEquals = (rightData == null);
        } else if (!equals(leftData.getAgentACDState(),
                rightData.getAgentACDState())
                || !equals(leftData.getAgentUnavailableCode(),
                        rightData.getAgentUnavailableCode())
                || !equals(leftData.getUnavailableCodesData(),
                        rightData.getUnavailableCodesData())
                || ((leftData.getCallCenterQueues() == null) && (rightData
                        .getCallCenterQueues() != null))
                || ((leftData.getCallCenterQueues() != null) && (rightData
                        .getCallCenterQueues() == null))
                || ((leftData.getCallCenterQueues() != null) && (leftData
                        .getCallCenterQueues().size() != rightData
                        .getCallCenterQueues().size()))) {
            bEquals = false;
        } else {
            bEquals = true;
            if (leftData.getCallCenterQueues() != null) {
                for (int i = 0; i < leftData.getCallCenterQueues().size(); ++i) {
                    if (!equals(leftData.getCallCenterQueues().get(i),
                            rightData.getCallCenterQueues().get(i))) {
                        bEquals = false;
                        break;
                    }
                }
            }
        }
        return bEquals;
    }

    // compare the two sets of data for callcenter queue data if they are the
    // same
    public static boolean equals(CallCenterQueueData leftData,
            CallCenterQueueData rightData) {
        // Equal when both flags match and the service user id and phone number pass the null-safe
        // equals overload. The number is compared that way, not with PhoneNumberUtils.compare as
        // in the isDataMatched overloads.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return ((leftData.isAvailable() == rightData.isAvailable())
                && (leftData.isLogOffAllowed() == rightData.isLogOffAllowed())
                && equals(leftData.getServiceUserId(),
                        rightData.getServiceUserId()) && equals(
                    leftData.getPhoneNumber(), rightData.getPhoneNumber()));
    }

    // compare the two sets of data for call center unavailable codes if they
    // are the same
    public static boolean equals(CallCenterUnavailableCodesData leftData,
            CallCenterUnavailableCodesData rightData) {
        // Compares both flags, then the codes list, then the description list, each by null-ness,
        // size and element order. The codes loop returns false at the first differing string, and
        // the descriptions are checked only once the codes agree. For example, codes [x, y]
        // against [x, z] stop at index 1 without the descriptions being read.
        boolean bEquals = false;
        if (leftData == null) {
            // only equal if the other side is also null
            bEquals = (rightData == null);
        } else if (leftData.isEnableAgentUnavailableCodes() != rightData
                .isEnableAgentUnavailableCodes()
                || (leftData.isForceUseOfAgentUnavailableCodes() != rightData
                        .isForceUseOfAgentUnavailableCodes())
                || ((leftData.getUnavailableCodes() == null) && (rightData
                        .getUnavailableCodes() != null))
                || ((leftData.getUnavailableCodes() != null) && (rightData
                        .getUnavailableCodes() == null))
                || ((leftData.getUnavailableCodes() != null) && (leftData
                        .getUnavailableCodes().size() != rightData
                        .getUnavailableCodes().size()))) {
            bEquals = false;
        } else {
            bEquals = true;

            if (leftData.getUnavailableCodes() != null) {
                for (int i = 0; i < leftData.getUnavailableCodes().size(); ++i) {
                    if (!equals(leftData.getUnavailableCodes().get(i),
                            rightData.getUnavailableCodes().get(i))) {
                        return false;
                    }
                }
            }

            // Reached only when the flags and codes are equal, so from here the descriptions alone
            // decide the result.
            if (((leftData.getUnavailableDesc() == null) && (rightData
                    .getUnavailableDesc() != null))
                    || ((leftData.getUnavailableDesc() != null) && (rightData
                            .getUnavailableDesc() == null))
                    || ((leftData.getUnavailableDesc() != null) && (leftData
                            .getUnavailableDesc().size() != rightData
                            .getUnavailableDesc().size()))) {
                bEquals = false;
            } else {
                bEquals = true;

                if (leftData.getUnavailableDesc() != null) {
                    for (int i = 0; i < leftData.getUnavailableDesc().size(); ++i) {
                        if (!equals(leftData.getUnavailableDesc().get(i),
                                rightData.getUnavailableDesc().get(i))) {
                            bEquals = false;
                            break;
                        }
                    }
                }
            }
        }
        return bEquals;
    }

    // compare the two sets of data for sequential ring if they are the same
    public static boolean equals(SequentialRingData leftData,
            SequentialRingData rightData) {
        boolean bEquals = false;
        // Compares the four scalar settings, then the locations, then the criteria, each list by
        // null-ness, size and order. A location mismatch returns at once, so the criteria are then
        // not examined. For example, equal settings with 3 locations on each side but criteria
        // lists of sizes 1 and 2 give false from the criteria size test.
        if (leftData == null) {
            // only equal if the other side is also null
            bEquals = (rightData == null);
        } else if ((leftData.toRingBaseLocationFirst() != rightData
                .toRingBaseLocationFirst())
                || (leftData.getBaseLocationNumberOfRings() != rightData
                        .getBaseLocationNumberOfRings())
                || (leftData.toContinueIfBaseLocationIsBusy() != rightData
                        .toContinueIfBaseLocationIsBusy())
                || (leftData.mayCallerStopSearch() != rightData
                        .mayCallerStopSearch())
                || ((leftData.getSeqRingLocations() == null) && (rightData
                        .getSeqRingLocations() != null))
                || ((leftData.getSeqRingLocations() != null) && (rightData
                        .getSeqRingLocations() == null))
                || ((leftData.getSeqRingLocations() != null) && (leftData
                        .getSeqRingLocations().size() != rightData
                        .getSeqRingLocations().size()))) {
            bEquals = false;
        } else {
            bEquals = true;
            if (leftData.getSeqRingLocations() != null) {
                for (int i = 0; i < leftData.getSeqRingLocations().size(); ++i) {
                    if (!equals(leftData.getSeqRingLocations().get(i),
                            rightData.getSeqRingLocations().get(i))) {
                        return false;
                    }
                }
            }
            // Reached only when the settings and all locations agree, so the criteria now decide
            // the result.
            if (((leftData.getSeqRingCriterias() == null) && (rightData
                    .getSeqRingCriterias() != null))
                    || ((leftData.getSeqRingCriterias() != null) && (rightData
                            .getSeqRingCriterias() == null))
                    || ((leftData.getSeqRingCriterias() != null) && (leftData
                            .getSeqRingCriterias().size() != rightData
                            .getSeqRingCriterias().size()))) {
                bEquals = false;
            } else {
                bEquals = true;
                if (leftData.getSeqRingCriterias() != null) {
                    for (int i = 0; i < leftData.getSeqRingCriterias().size(); ++i) {
                        if (!equals(leftData.getSeqRingCriterias().get(i),
                                rightData.getSeqRingCriterias().get(i))) {
                            bEquals = false;
                            break;
                        }
                    }
                }
            }
        }
        return bEquals;
    }

    // compare the two sets of data for sequential ring location if they are the
    // same
    public static boolean equals(SequentialRingLocationData leftData,
            SequentialRingLocationData rightData) {
        // Equal when the confirmation flag and ring count match and the addresses pass the
        // null-safe equals overload, with null matching only null.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return ((leftData.isAnswerConfirmationRequired() == rightData
                .isAnswerConfirmationRequired())
                && (leftData.getNumberOfRings() == rightData.getNumberOfRings()) && equals(
                    leftData.getAddress(), rightData.getAddress()));
    }

    // compare the two sets of data for sequential ring criteria if they are the
    // same
    public static boolean equals(SequentialRingCriteriaData leftData,
            SequentialRingCriteriaData rightData) {
        // Equal when the active flags match and the criteria names pass the null-safe string
        // comparison.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return ((leftData.isActive() == rightData.isActive()) && equals(
                leftData.getCriteriaName(), rightData.getCriteriaName()));
    }

    // compare the two sets of data for sim ring if they are the same
    public static boolean equals(SimRingData leftData, SimRingData rightData) {
        boolean bEquals = false;
        // Compares the two flags, then the item lists by null-ness, size and order, each pair
        // through the location overload below.
        if (leftData == null) {
            // only equal if the other side is also null
            bEquals = (rightData == null);
        } else if ((leftData.isEnabled() != rightData.isEnabled())
                || (leftData.isDoNotRing() != rightData.isDoNotRing())
                || ((leftData.getSimRingItems() == null) && (rightData
                        .getSimRingItems() != null))
                || ((leftData.getSimRingItems() != null) && (rightData
                        .getSimRingItems() == null))
                || ((leftData.getSimRingItems() != null) && (leftData
                        .getSimRingItems().size() != rightData
                        .getSimRingItems().size()))) {
            bEquals = false;
        } else {
            bEquals = true;
            if (leftData.getSimRingItems() != null) {
                for (int i = 0; i < leftData.getSimRingItems().size(); ++i) {
                    if (!equals(leftData.getSimRingItems().get(i),
                            rightData.getSimRingItems().get(i))) {
                        bEquals = false;
                        break;
                    }
                }
            }
        }
        return bEquals;
    }

    // compare the two sets of data for sim ring location if they are the same
    public static boolean equals(SimRingLocData leftData, SimRingLocData rightData) {
        // Tests the confirmation flag first and the address second, returning false at the first
        // difference. The address goes through the equals overload, not PhoneNumberUtils.compare.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        } else if (leftData.isAnswerConfirmationRequired() != rightData
                .isAnswerConfirmationRequired()) {
            return false;
        } else if (!equals(leftData.getAddress(), rightData.getAddress())) {
            return false;
        }
        return true;
    }

    /**
     * Compares the fourteen voicemail fields that copyFrom assigns, strings through the null-safe
     * overload and flags with ==, and returns false as soon as any differs.
     */
    public static boolean equals(BroadWorksVoiceMailData leftData,
            BroadWorksVoiceMailData rightData) {
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return ((leftData.isActive() == rightData.isActive())
                && equals(leftData.getCarbonCopyEmail(),
                        rightData.getCarbonCopyEmail())
                && equals(leftData.getNotifyMeEmail(),
                        rightData.getNotifyMeEmail()) && equals(
                    leftData.getProcessing(), rightData.getProcessing())
                && (leftData.isToSendUnansweredCalls() == rightData
                        .isToSendUnansweredCalls())
                && (leftData.toRedirectOutOfPrimaryZoneToVoiceMail() == rightData
                        .toRedirectOutOfPrimaryZoneToVoiceMail())
                && (leftData.toSendAllCalls() == rightData.toSendAllCalls())
                && (leftData.toSendBusyCalls() == rightData.toSendBusyCalls())
                && (leftData.toSendCarbonCopyVoiceMessage() == rightData
                        .toSendCarbonCopyVoiceMessage())
                && (leftData.toSendVoiceMessageNotifyEmail() == rightData
                        .toSendVoiceMessageNotifyEmail())
                && (leftData.toTransferOnZeroToPhoneNumber() == rightData
                        .toTransferOnZeroToPhoneNumber())
                && equals(leftData.getTransferPhoneNumber(),
                        rightData.getTransferPhoneNumber())
                && (leftData.toUsePhoneMessageWaitingIndicator() == rightData
                        .toUsePhoneMessageWaitingIndicator()) && equals(
                    leftData.getVoiceMessageDeliveryEmailAddress(),
                    rightData.getVoiceMessageDeliveryEmailAddress()));
    }

    /**
     * Compares three flags and the ring count with ==, and the forwarding number through the
     * null-safe overload.
     */
    public static boolean equals(BroadWorksVoiceGreetingsData leftData,
            BroadWorksVoiceGreetingsData rightData) {
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        }
        return ((leftData.getDisableMessageDeposit() == rightData
                .getDisableMessageDeposit())
                && (leftData.getDisconnectAfterCallGreetings() == rightData
                        .getDisconnectAfterCallGreetings())
                && (leftData.getForwardAfterGreeting() == rightData
                        .getForwardAfterGreeting())
                && equals(leftData.getForwardAfterGreetingTelephone(),
                        rightData.getForwardAfterGreetingTelephone()) && (leftData
                .getNbRingsBeforeGreetings() == rightData
                .getNbRingsBeforeGreetings()));
    }

    // compare the two sets of data if they are the same
    public static boolean equals(String leftData, String rightData) {
        // Null-safe string equality: null equals only null, and otherwise String.equals decides,
        // so case and spacing count. For example, "Busy" against "busy" is false, and null against
        // null is true.
        if (leftData == null) {
            // only equal if the other side is also null
            return (rightData == null);
        } else if (!leftData.equals(rightData)) {
            return false;
        }
        return true;
    }

    // determines if sim ring location data matches the mobile number needed
    public static boolean isDataMatched(SimRingData data,
            String thisMobileNumber) {
        // True when any sim-ring item's address is the same number as thisMobileNumber by
        // PhoneNumberUtils.compare, which compares them as phone numbers rather than as exact
        // text. A null item list or a null or empty number gives false without looping. The
        // enabled flag is not consulted, so a disabled sim ring can still match.
        if ((data.getSimRingItems() != null)
                && (thisMobileNumber != null)
                && (thisMobileNumber.length() != 0)) {
            for (int i = 0; i < data.getSimRingItems().size(); ++i) {
                if (PhoneNumberUtils.compare(data.getSimRingItems().get(i)
                        .getAddress(), thisMobileNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    // determines if sequential ring location data matches the mobile number
    // needed
    public static boolean isDataMatched(SequentialRingData data,
            String thisMobileNumber) {
        // Same test as the sim ring overload, applied to the sequential ring locations: the first
        // location whose address compares equal returns true. No base-location or criteria setting
        // is considered.
        if ((data.getSeqRingLocations() != null)
                && (thisMobileNumber != null)
                && (thisMobileNumber.length() != 0)) {
            for (int i = 0; i < data.getSeqRingLocations().size(); ++i) {
                if (PhoneNumberUtils.compare(data.getSeqRingLocations().get(i)
                        .getAddress(), thisMobileNumber)) {
                    return true;
                }
            }
        }
        return false;
    }

    // determines if anywhere location data matches the mobile number needed
    public static boolean isDataMatched(BroadWorksAnywhereData data,
            String thisMobileNumber, boolean bActiveRequired) {
        // With bActiveRequired false, any location whose number matches counts, whatever its
        // flags. With it true, the alert-all flag must be set and only active locations are
        // compared. For example, alert-all false with one active matching location gives false
        // when bActiveRequired is true and true when it is false.
        if (((!bActiveRequired) || (data.shouldAlertAllLocations()))
                && data.getLocations() != null && thisMobileNumber != null
                && thisMobileNumber.length() != 0) {
            for (int i = 0; i < data.getLocations().size(); ++i) {
                if (((bActiveRequired) && (data.getLocations().get(i)
                        .isActive())) || (!bActiveRequired)) {
                    if (PhoneNumberUtils.compare(data.getLocations().get(i)
                            .getTelephoneNumber(), thisMobileNumber)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /**
     * Gives the same result as isDataMatched(data, number, true): it needs the alert-all flag set
     * and returns true for the first active location whose number compares equal.
     */
    public static boolean isDataMatchedAnyWhere(BroadWorksAnywhereData data,
            String thisMobileNumber) {

        if (data.shouldAlertAllLocations() && data.getLocations() != null
                && thisMobileNumber != null && thisMobileNumber.length() != 0) {
            for (int i = 0; i < data.getLocations().size(); ++i) {
                if (!data.shouldAlertAllLocations()) {
                    continue;
                }
                if (data.getLocations().get(i).isActive()) {
                    if (PhoneNumberUtils.compare(data.getLocations().get(i)
                            .getTelephoneNumber(), thisMobileNumber)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    // determines if mobility data matches the mobile number needed
    public static boolean isDataMatched(BroadWorksMobilityData data,
            String thisMobileNumber) {

        // Matches only when mobility is active, the phones-to-ring value is "Both" or "Mobile" in
        // any letter case, the number is non-empty, and it compares equal to the mobility number.
        // For example, active with "MOBILE" and an equal number gives true, while the same data
        // with any other phones-to-ring value gives false.
        if (data.isActive()
                && (data.getPhonesToRing().equalsIgnoreCase("Both") || data
                        .getPhonesToRing().equalsIgnoreCase("Mobile"))
                && thisMobileNumber != null && thisMobileNumber.length() > 0) {
            if (PhoneNumberUtils.compare(thisMobileNumber,
                    data.getMobilePhoneNumber())) {
                return true;
            }
        }

        return false;
    }

    // call center data is never treated as matching the mobile number
    public static boolean isDataMatched(CallCenterData data,
            String thisMobileNumber) {
        return false;
    }

    // determines if call forward data matches the mobile number needed
    public static boolean isDataMatched(CallForwardData data,
            String thisMobileNumber) {
        // True only for an active forward whose forward number compares equal, by
        // PhoneNumberUtils.compare, to a non-empty thisMobileNumber. An inactive forward returns
        // false without reading the number.
        if (data.isActive()) {
            if ((thisMobileNumber != null) && (thisMobileNumber.length() > 0)) {
                if (PhoneNumberUtils.compare(thisMobileNumber,
                        data.getForwardNumber())) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Per-feature record held in the slots above, with its status starting at NOTLOADED. As a
     * non-static inner class, it can be created only with an enclosing LoaderData. The outer
     * methods read and write its private fields directly.
     */
    class LoaderDataEntry {
        /**
         * An AtomicLong, so requestLoading's compare-and-set can move it from NOTLOADED to LOADING
         * as one atomic step across threads.
         */
        private AtomicLong status = new AtomicLong(NOTLOADED);
        /**
         * Cleared by clearAllSupportedFlags but kept by clearFeatureData, so support outlives a
         * data clear.
         */
        private boolean bSupported = false;
        /**
         * Payload for the feature, stored and returned as Object; null until setFeatureData and
         * again after clearFeatureData.
         */
        private Object data = null;
        /**
         * Holds whatever setFeatureDataMatched last stored; reset to false by clearFeatureData.
         */
        private boolean bDataMatched = false;
    }

}
