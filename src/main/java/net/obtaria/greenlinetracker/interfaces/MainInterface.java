package net.obtaria.greenlinetracker.interfaces;

import net.obtaria.greenlinetracker.models.Stop;
import net.obtaria.greenlinetracker.models.Trip;

public interface MainInterface {
	public void showError(CharSequence message, boolean showReportMessage);
	public void hideError(boolean animated);
	public boolean isShowingError();
	/**
	 * Takes both the selected and the destination stop. cancelAlarm and isAlarmRunning are the
	 * matching stop and query calls.
	 */
	public void setAlarm(Stop selectedStop, Stop destinationStop);
	public void cancelAlarm();
	public boolean isAlarmRunning();
	public void shareThisApp();
	public void createStopShortcut(Stop stop);
	public void showStops(String shortname, String routetag);
	public void showFavorites();
	public void showVehicleOnMap(Stop stop, Trip trip);
	public void showAllTrainsOnMap();
	public void trackVehicles(Stop stop);
	public void showLoading(boolean visible);
	public void showMBTAMap();
	public void showToolbar(boolean visible);
	public boolean isFragmentOnTopByTag(String tag);
	public void showServiceAlerts();
	public void requestPremium();
	public long getServerTimeDifference();
}
