/*
 * Shows a single-choice list of either routes or route points, depending on which setup overload
 * was called before the fragment was attached. onCreateView builds the list, and onActivityCreated
 * fills it, giving routes priority when both were set. Each row click checks its row and reports
 * the position to the hosting activity, which must be a GalleryPhoto. The updated flag becomes
 * true once a list has been filled.
 */
package pt.beware.mysight.routes;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.renleren.common.utils.CodeUtils;

import java.util.ArrayList;
import java.util.List;

import pt.beware.RouteCore.Route;
import pt.beware.RouteCore.RoutePoint;
import pt.beware.mysight.MySightFragment;
import pt.beware.mysight.R;
import pt.beware.mysight.gallery.GalleryPhoto;

public class RouteChooser extends MySightFragment {

	private static final String TAG = CodeUtils.getTag(RouteChooser.class);

	public boolean updated = false;

	private int routeSelected;
	private int pointSelected;

	private ArrayList<Route> routes = null;
	private ArrayList<RoutePoint> routePoints = null;
	private ListView list;

	/**
	 * This is route mode; selected is the row to check, or -1 to check the first row.
	 */
	public void setup(ArrayList<Route> routes, int selected) {
		this.routes = routes;
		this.routeSelected = selected;
	}

	/**
	 * The parameter order is swapped relative to the route overload because both lists erase to
	 * ArrayList, and the same order would give two methods with one signature.
	 */
	public void setup(int selected, ArrayList<RoutePoint> points) {
		this.routePoints = points;
		this.pointSelected = selected;
	}

	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.route_chooser_list, container, false);

		list = (ListView) view.findViewById(R.id.list);
		list.setChoiceMode(ListView.CHOICE_MODE_SINGLE);

		return view;
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Filling waits until now because the adapters need the activity; routes win when both
		// lists were set.
		if (routes != null) setRouteList();
		else if (routePoints != null) setPointList(routePoints);
	}

	public void setRouteList() {
		RoutesAdapter adapter = new RoutesAdapter(getActivity(), routes);

		list.setAdapter(adapter);
		// -1 falls back to the first row, so a routeSelected of -1 checks row 0.
		if (routeSelected != -1) {
			list.setItemChecked(routeSelected, true);
		} else {
			list.setItemChecked(0, true);
		}
		Log.v("MySight","Selecting route "+routeSelected);
		updated = true;
	}

	public void setPointList(ArrayList<RoutePoint> routePoints) {
		if (getActivity() == null) {
			Log.v("MySight", "Activity is null!!!!"); //$NON-NLS-1$
		} else {
			if (routePoints != null) {
				PointsAdapter adapter = new PointsAdapter(getActivity(), routePoints);
				list.setAdapter(adapter);
			}
		}

		if (pointSelected != -1) {
			list.setItemChecked(pointSelected, true);
		} else {
			list.setItemChecked(0, true);
		}
		updated = true;
	}

	public void setSelected(int position) {
		list.setItemChecked(position, true);
	}

	public class PointsAdapter extends ArrayAdapter<RoutePoint> {

		ArrayList<RoutePoint> values = null;
		Context context;
		int layoutResourceId = R.layout.chooser_list_item;

		public PointsAdapter(Context context, List<RoutePoint> values) {
			super(context, R.layout.chooser_list_item, values);
			this.context = context;
			// getView reads rows from this separate copy of the passed list.
			this.values = new ArrayList<RoutePoint>();
			this.values.addAll(values);
		}

		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final RoutePoint point = values.get(position);

			View row = convertView;

			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(layoutResourceId, parent, false);
			}

			TextView text = (TextView) row.findViewById(R.id.text);
			text.setText(point.getName());

			// The listener is set on every bind, so recycled rows report their current position;
			// the cast requires the host to be a GalleryPhoto.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					list.setItemChecked(position, true);
					((GalleryPhoto) getActivity()).pointSelected(position);
				}
			});

			return row;
		}

	}

	public class RoutesAdapter extends ArrayAdapter<Route> {

		ArrayList<Route> values = null;
		Context context;
		int layoutResourceId = R.layout.chooser_list_item;

		public RoutesAdapter(Context context, List<Route> values) {
			super(context, R.layout.chooser_list_item, values);
			this.context = context;
			this.values = new ArrayList<Route>();
			this.values.addAll(values);
		}

		public void update() {
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			final Route route = values.get(position);

			View row = convertView;

			if (row == null) {
				row = getActivity().getLayoutInflater().inflate(layoutResourceId, parent, false);
			}

			TextView text = (TextView) row.findViewById(R.id.text);
			text.setText(route.getName());

			// Same as the points adapter, except that the position goes to routeSelected.
			row.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					list.setItemChecked(position, true);
					((GalleryPhoto) getActivity()).routeSelected(position);
				}
			});

			return row;
		}

	}

}
