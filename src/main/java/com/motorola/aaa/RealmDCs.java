package com.motorola.aaa;

import java.net.InetAddress;
import java.util.Vector;

/**
 * Holds a realm's DCs in preference order, with index 0 the most preferred. It also holds the
 * current DC chosen from them and the paged search decision.
 */
public class RealmDCs {
	protected static AAALogger log = new AAALogger("com.motorola.aaa.RealmDCs");

	private String realm;

	private DCInfo currentDC;
	private long currentDCTimeStamp;

	private Vector<DCInfo> dcs;

	private boolean usePagedSearch;
	private boolean pagedSearchSupportHadBeenSet;

	/**
	 * Creates an empty DC list for the given realm. Fails if DCs are already
	 * registered for this realm.
	 * 
	 * @param inRealm
	 *            the realm name
	 */
	protected RealmDCs(String inRealm) throws AAAException {
		currentDC = null;
		currentDCTimeStamp = 0;
		dcs = new Vector<DCInfo>();
		usePagedSearch = false;
		pagedSearchSupportHadBeenSet = false;
		realm = inRealm.trim().toLowerCase();
		try {
			// A realm that already has DCs registered is refused with code 1.
			if (AAARealmInformation.getDomainControllers(inRealm) != null) {
				String msg = "RealmDCs Already had been created for realm "
						+ inRealm
						+ "\n"
						+ "This indicates bad loading of realm information.\n"
						+ "Look at AAA_API documentation!";
				log.fatal(msg);
				System.err.println(msg);

				throw new AAAException(AAAException.GENERAL_ERROR, msg);
			}
		} catch (NullPointerException e) {
			// A NullPointerException from the lookup is only logged, and construction goes on.
			log.debug(AAAException.StackTrace(e));
		} catch (AAAException e) {
			// an unknown realm is expected here; anything else is rethrown
			if (e.errCode != AAAException.REALM_ERROR)
			{
				throw e;
			}
		}

	} // constructor

	/**
	 * Gets the preferred current DC. A new current DC is voted if none is set,
	 * or if the current one was not the top-most DC and the dead DC recheck
	 * period has passed.
	 * 
	 * @return The preferred DC or null if No DCs available.
	 */
	public DCInfo getCurrentDC() {
		// A zero timestamp means the top-most DC is current, so no periodic revote happens. A
		// nonzero one marks when a lower DC took over. Once DEAD_DC_RECHECK_PERIOD_MS has passed,
		// every call revotes to try to return to a preferred DC.
		long currTimeDiff = System.currentTimeMillis() - currentDCTimeStamp;

		if ((null == currentDC)
				|| (currentDCTimeStamp > 0 && currTimeDiff > AAARealmInformation.DEAD_DC_RECHECK_PERIOD_MS)) {
			voteNewCurrentDC();
		}

		return currentDC;
	} // getCurrentDC

	/**
	 * Adds new DC to the realm list, unless it is already present.
	 * 
	 * @param ip
	 *            The ip address of the new DC
	 * @return always true
	 */
	public boolean addDC(InetAddress ip) {
		// A null ip throws NullPointerException here.
		log.debug("RealmDCs.addDC(InetAddress " + ip.toString() + ")");

		// Duplicates are detected through DCInfo equality. New DCs go to the end, so they rank
		// below existing ones.
		DCInfo dci = new DCInfo(ip, realm);

		if (dcs.contains(dci) == false) {
			dcs.add(dci);
			log.debug("Adding DC " + dci.hostName() + "/" + dci.ipAddrStr()
					+ " to vector of realm " + realm);
		}
		return true;
	} // addDC(inetaddress)

	/**
	 * returns list of registered (configured or additionally added) DCs
	 * 
	 */
	public Vector<DCInfo> getRealmDCs() {
		// Returns the live vector, not a copy, so reordering it changes the preference used in
		// voting.
		return dcs;
	}

	/**
	 * ** must not be called as part of normal API usage ** Checks whether some
	 * not responsive DCs (the ones marked as Bad) are back on the air. If so,
	 * the status will be updated, and if preferred (as the coded order may
	 * imply), it will be switched to be the current one.
	 */
	public void voteNewCurrentDC() {
		this.voteNewCurrentDC(AAARealmInformation.DEAD_DC_RECHECK_PERIOD_MS);
	}

	public void updateAllDCStatus() {
		// Probes every DC regardless of BAD timestamps. updateDCStatus returns true when the DC is
		// BAD.
		log.security("Checking, and Updating all DCs status, of realm " + realm);

		for (int i = 0; i < dcs.size(); i++) {
			DCInfo dcI = dcs.get(i);
			if (dcI.updateDCStatus()) {
				log.warn("DC " + dcI.hostName() + "[" + dcI.ipAddrStr() + "] is BAD !");
			} else {
				log.info("DC " + dcI.hostName() + "[" + dcI.ipAddrStr() + "] is GOOD ");
			}
		} // loop over all DCs
	}

	/**
	 * ** must not be called as part of normal API usage **
	 */

	public void voteNewCurrentDC(long badDCExpiration) {
		DCInfo oldCur = currentDC;

		if (null != oldCur) {
			log.debug("Checking if current DC " + oldCur.hostName()
					+ " should remain, or be demoted.");
		} else {
			log.info("Trying to select current DC for realm " + realm);
		}

		// The first GOOD DC in list order wins. A BAD DC is reprobed only once it has been BAD
		// longer than badDCExpiration ms.
		for (int i = 0; i < dcs.size(); i++) {
			DCInfo dcI = dcs.get(i);
			if (false == dcI.getDCStatus()) {
				currentDC = dcI;
				// update timestamp only if current was changed:
				// reset it when the top-most DC is current, start it when
				// moving away from the top-most DC (or from none)
				if (currentDC != oldCur) {
					// Index 0 resets the timestamp to 0, and leaving index 0 or none starts it.
					// Moving between two lower DCs keeps it. With A, B, C and A BAD, picking B
					// from none at T stores T, and a later switch to C still keeps T.
					if (i == 0) {
						// reset the timestamp
						currentDCTimeStamp = 0;
					} else if ((null == oldCur) || (oldCur == dcs.get(0))) {
						currentDCTimeStamp = System.currentTimeMillis();
					}
					log.info("voted DC " + dcI.hostName()
							+ " as Current DC for realm " + realm);
				} else {
					log
							.debug("Current DC for realm " + realm
									+ " was not changed. " + dcI.hostName()
									+ " Rules!");
				}
				return;
			}
			else // not a GOOD DC, but may be bad for long and needs to be
			// rechecked.
			{
				if ((System.currentTimeMillis() - dcI.dcBADTimeStamp) > badDCExpiration) {

					// The 10000 ms threshold only chooses whether to log this message.
					if (badDCExpiration > 10000) {
						log.info("DC " + dcI.hostName()
								+ " was marked BAD long time ago");
					} // info mode.

					// updateDCStatus returns true if the dc is still BAD.
					if (!dcI.updateDCStatus()) {
						// is marked as GOOD
						currentDC = dcI;
						log.info("DC " + dcI.hostName()
								+ " was rechecked and marked as GOOD");

						log.info("voted DC " + dcI.hostName()
								+ " as Current DC for realm " + realm);

						if (currentDC == oldCur) {
							log
									.fatal("we have a code error. this assertion should not have been succeeded");
							log
									.fatal("can't be that a bad GW was checked good, revoted current DC, and equals to old Current. this is coding error");
							return;
						}

						if (i == 0) {
							// reset the timestamp
							currentDCTimeStamp = 0;
						} else if ((null == oldCur) || (oldCur == dcs.get(0))) {
							currentDCTimeStamp = System.currentTimeMillis();
						}

						return;
					} else {
						log.info("DC " + dcI.hostName()
								+ " was checked, and is still BAD.");
					} // remains the same status ! normal bad dc
				} else {
					log
							.debug("DC "
									+ dcI.hostName()
									+ "BAD timestamp is too recent, not checked if it's better");
				} // too soon (or recent) to recheck
			} // a bad DC
		} // main for loop selecting current
		log.warn("Realm " + realm + " has no available DC!");

		// The timestamp is left as it was. A null current DC forces a revote on the next
		// getCurrentDC.
		currentDC = null;
	} // voteNewCurrentDC

	public void SetSupportPagedSearch(boolean support) {
	    // Records that a decision was made, so a false from requirePagedSearch can be told apart
	    // from no decision yet.
	    pagedSearchSupportHadBeenSet = true;
	    usePagedSearch = support;
	}
	
	public boolean requirePagedSearch() {
	    return usePagedSearch;
	}
	public boolean isPagedSearchUsageAlreadyDecided() {
	    return pagedSearchSupportHadBeenSet;
	}

} // class RealmDCs
