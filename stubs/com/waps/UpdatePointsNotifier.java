/*
 * Stand-in for the WAPS ad SDK's points callback, which no registry serves: only the members
 * MainActivity uses.
 */
package com.waps;

public interface UpdatePointsNotifier {
	void getUpdatePoints(String currencyName, int points);

	void getUpdatePointsFailed(String error);
}
