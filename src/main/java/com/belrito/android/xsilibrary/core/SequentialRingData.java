/*
 * Holds the sequential ring settings: how the base location rings, up to five further locations
 * rung in turn, and the criteria that switch the service on. XsiParser fills the location list
 * from the fixed slots location1 to location5, skipping slots without an address. The builder
 * writes the list back into those slots in order and clears the rest, so list position decides the
 * slot.
 */
package com.belrito.android.xsilibrary.core;

import java.util.ArrayList;

public class SequentialRingData {

	private boolean bRingBaseLocationFirst;
	/**
	 * Ring count for the base location; it reads 0 when the reply lacks it.
	 */
	private int mBaseLocationNumberOfRings;
	private boolean bContinueIfBaseLocationIsBusy;
	private boolean bCallerMayStopSearch;
	/**
	 * Both lists start empty. The setters replace them with XsiParser's lists and may also set
	 * null, which isEnabled and the builder both handle.
	 */
	private ArrayList<SequentialRingLocationData> mSeqRingLocations = new ArrayList<SequentialRingLocationData>();
	private ArrayList<SequentialRingCriteriaData> mSeqRingCriterias = new ArrayList<SequentialRingCriteriaData>();

	public boolean toRingBaseLocationFirst() {
		return bRingBaseLocationFirst;
	}

	public void setToRingBaseLocationFirst(boolean ringBaseLocationFirst) {
		bRingBaseLocationFirst = ringBaseLocationFirst;
	}

	public int getBaseLocationNumberOfRings() {
		return mBaseLocationNumberOfRings;
	}

	public void setBaseLocationNumberOfRings(int baseLocationNumberOfRings) {
		mBaseLocationNumberOfRings = baseLocationNumberOfRings;
	}

	public boolean toContinueIfBaseLocationIsBusy() {
		return bContinueIfBaseLocationIsBusy;
	}

	public void setToContinueIfBaseLocationIsBusy(boolean continueIfBaseLocationIsBusy) {
		bContinueIfBaseLocationIsBusy = continueIfBaseLocationIsBusy;
	}

	public boolean mayCallerStopSearch() {
		return bCallerMayStopSearch;
	}

	public void setMayCallerStopSearch(boolean callerMayStopSearch) {
		bCallerMayStopSearch = callerMayStopSearch;
	}

	public ArrayList<SequentialRingLocationData> getSeqRingLocations() {
		return mSeqRingLocations;
	}

	public void setSeqRingLocations(ArrayList<SequentialRingLocationData> seqRingLocations) {
		mSeqRingLocations = seqRingLocations;
	}

	public ArrayList<SequentialRingCriteriaData> getSeqRingCriterias() {
		return mSeqRingCriterias;
	}

	public void setSeqRingCriterias(ArrayList<SequentialRingCriteriaData> seqRingCriterias) {
		mSeqRingCriterias = seqRingCriterias;
	}

	/**
	 * The service has no on/off of its own: it rings while any of its criteria is active.
	 */
	public boolean isEnabled() {
		// A null list counts as having no active criteria, so the result is false. For criteria
		// [inactive, active], the loop returns true at the second one.
		if (mSeqRingCriterias != null) {
			for (SequentialRingCriteriaData criteria : mSeqRingCriterias) {
				if (criteria.isActive()) {
					return true;
				}
			}
		}
		return false;
	}
}
