/*
 * Static helpers: turning a JSON array into a string list, resolving file names against the app's
 * external files directory, reducing text to underscore-joined ASCII, printing a SparseArray of
 * route points, and checking connectivity with an error dialog when it fails.
 */
package pt.beware.RouteCore;

import android.util.SparseArray;

import com.renleren.common.CFActivity;
import com.renleren.common.utils.NetworkingUtils;
import com.renleren.common.widgets.LoadingDialog;

import java.io.File;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.JSONArray;

import pt.beware.common.Localization;

public final class Utils {

	public static String NO_INTERNET = TranslationKeys.NO_INTERNET;

	private Utils() {
	}

	static ArrayList<String> JSONArrayToListString(JSONArray jsonArr) {
		// Returns null rather than an empty list for a null or empty array.
		if (jsonArr == null || jsonArr.length() == 0) return null;
		ArrayList<String> list = new ArrayList<String>(jsonArr.length());
		for (int i = 0; i < jsonArr.length(); i++) {
			list.add(jsonArr.optString(i));
		}
		return list;
	}

	/**
	 * An absolute path is used as is only if the file exists. Otherwise the name is resolved under
	 * the external files directory, so a missing "/x.json" becomes that directory plus "x.json".
	 */
	public static File getFullPath(String name) {
		if (name.startsWith("/")) {
			File file = new File(name);
			if (file.exists()) return file;
		}
		return new File(RouteCore.getInstance().context.getExternalFilesDir(null), name);
	}

	public static String machinify(String str) {
		// replace makes a single left-to-right pass, so three spaces become "___" and then "__".
		// Next, ASCIIfy decomposes accents, turning "Café" into "Cafe".
		str = str.trim().replace(" ", "_").replace("__", "_");
		str = ASCIIfy(str);
		return str;
	}

	public static String ASCIIfy(String value) {
		String nfdNormalizedString = Normalizer.normalize(value, Normalizer.Form.NFD);
		// pattern compiled lazily on first use
		if (ASCIIfyPattern == null) {
			ASCIIfyPattern = Pattern.compile("[^\\p{ASCII}]");
		}
		return ASCIIfyPattern.matcher(nfdNormalizedString).replaceAll("");
	}

	private static Pattern ASCIIfyPattern;

	public static String PrintSparseArray(SparseArray<RoutePoint> list){
		String result = "[";
		for (int i = 0; i < list.size(); i++){
			result += list.keyAt(i)+":"+list.valueAt(i)+",";
		}
		// drop the trailing comma, if any
		if (list.size() > 0) {
			result = result.substring(0, result.length() - 1);
		}
		result += "]";
		return result;
	}

	public static boolean checkForInternet() {
		return checkForInternet(null);
	}

	/**
	 * The Runnable goes to the error dialog; when no dialog is available it is not run. The method
	 * returns false in both cases.
	 */
	public static boolean checkForInternet(Runnable r) {
		if (NetworkingUtils.hasInternet()) return true;
		LoadingDialog dialog = CFActivity.getDialogOnLatestActivity();
		if (dialog != null) {
			dialog.showAndDismissError(Localization.tf(NO_INTERNET, "You are not connected to the Internet."), r);
		}
		return false;
	}
}
