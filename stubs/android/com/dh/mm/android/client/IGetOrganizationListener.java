/*
 * Stand-in for the organization-tree progress callback of the Dahua client SDK (not available here).
 */
package com.dh.mm.android.client;

public interface IGetOrganizationListener {
	int onGetOrganizationProgress(int arg0, int arg1, int arg2, int arg3);
}
